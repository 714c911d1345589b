// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration: a section that is
// loaded from and saved to a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    public abstract String saveToString();

    public abstract void load(Reader reader) throws IOException;

    public void save(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        java.nio.file.Files.writeString(file.toPath(), saveToString());
    }

    /**
     * Bukkit's version also throws InvalidConfigurationException on bad YAML; here only
     * IOException.
     */
    public void load(File file) throws IOException {
        try (Reader reader = java.nio.file.Files.newBufferedReader(file.toPath())) {
            load(reader);
        }
    }
}
