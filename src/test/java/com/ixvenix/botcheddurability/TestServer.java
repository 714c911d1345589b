package com.ixvenix.botcheddurability;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.Console;
import standin.StandInPlayer;

/** The stand-in server in a folder of its own, loading the plugin from plugin.yml, driven by console lines. */
final class TestServer {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final File folder;
    private final List<String> standIns;
    private Console console;

    private TestServer(File folder, List<String> standIns) {
        this.folder = folder;
        this.standIns = standIns;
    }

    /** A new server folder; the stand-ins named are loaded before the plugin. */
    static TestServer start(String... standIns) throws Exception {
        TestServer s = new TestServer(Files.createTempDirectory("server").toFile(), List.of(standIns));
        return s.restart();
    }

    /** Starts (again) on the same folder, as the start command does. */
    TestServer restart() throws Exception {
        buffer.reset();
        console = Console.start(folder, new File("target/classes"), standIns, new PrintStream(buffer, true, StandardCharsets.UTF_8));
        return this;
    }

    /** What the lines printed. */
    String run(String... lines) {
        buffer.reset();
        for (String line : lines) console.line(line);
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /** What the start printed, until the first run. */
    String log() {
        return buffer.toString(StandardCharsets.UTF_8);
    }

    File dataFolder() {
        return new File(folder, "plugins/BotchedDurability");
    }

    YamlConfiguration config() {
        return YamlConfiguration.loadConfiguration(new File(dataFolder(), "config.yml"));
    }

    /** Replaces config.yml in the data folder with the given text. */
    void writeConfig(String yaml) throws Exception {
        Files.writeString(Path.of(dataFolder().getPath(), "config.yml"), yaml);
    }

    StandInPlayer player(String name) {
        return console.server().player(name);
    }

    Console console() {
        return console;
    }
}
