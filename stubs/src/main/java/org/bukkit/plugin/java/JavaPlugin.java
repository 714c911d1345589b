// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: the server hands a plugin its
// description, data folder and file through init, then enables it. config.yml in the data folder
// is read on first use; resources come from the plugin's own jar (or classes folder).
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private File file;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    /** Called by the server once, before onEnable. */
    public final void init(Server server, PluginMeta meta, File dataFolder, File file, Logger logger) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.file = file;
        this.logger = logger;
    }

    public void onEnable() {}

    public void onDisable() {}

    /** Called by the server: enables (onEnable) or disables (onDisable) the plugin. */
    public final void setEnabled(boolean on) {
        if (enabled == on) return;
        enabled = on;
        if (on) onEnable();
        else onDisable();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    @Override
    public final boolean isEnabled() { return enabled; }

    @Override
    public final String getName() { return meta.getName(); }

    public final PluginMeta getPluginMeta() { return meta; }

    @Override
    public final Logger getLogger() { return logger; }

    public final Server getServer() { return server; }

    public final File getDataFolder() { return dataFolder; }

    /** The plugin's command of that name or alias, declared in plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        return server.getCommandMap().getCommand(name) instanceof PluginCommand pc && pc.getPlugin() == this ? pc : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        File configFile = new File(dataFolder, "config.yml");
        config = configFile.exists() ? YamlConfiguration.loadConfiguration(configFile) : new YamlConfiguration();
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + new File(dataFolder, "config.yml"), e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** A file from the plugin's jar, or null when it has none of that name. */
    public InputStream getResource(String name) {
        try {
            if (file.isDirectory()) {
                File f = new File(file, name);
                return f.isFile() ? Files.newInputStream(f.toPath()) : null;
            }
            ZipFile zip = new ZipFile(file);
            var entry = zip.getEntry(name);
            if (entry == null) {
                zip.close();
                return null;
            }
            return new java.io.FilterInputStream(zip.getInputStream(entry)) {
                @Override
                public void close() throws IOException {
                    super.close();
                    zip.close();
                }
            };
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a jar resource into the data folder; a missing resource is an error. */
    public void saveResource(String name, boolean replace) {
        File out = new File(dataFolder, name);
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found in " + file);
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getAbsoluteFile().getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }
}
