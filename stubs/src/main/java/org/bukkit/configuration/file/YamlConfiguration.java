// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration, through SnakeYAML. A map
// whose "==" key names org.bukkit.inventory.ItemStack is read back as an item stack.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Only ItemStack maps are rebuilt here, and a top level that is not a map is skipped quietly;
 * Bukkit rebuilds any registered serializable type and rejects such a top level with
 * InvalidConfigurationException.
 */
public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options);
    }

    @Override
    public String saveToString() {
        Map<String, Object> maps = toMaps();
        return maps.isEmpty() ? "" : yaml().dump(maps);
    }

    @Override
    public void load(Reader reader) throws IOException {
        map.clear();
        Object root = yaml().load(reader);
        if (root instanceof Map<?, ?> m) m.forEach((k, v) -> set(String.valueOf(k), read(v)));
    }

    /** Item stacks back from their serialized maps; other values as they are. */
    @SuppressWarnings("unchecked")
    private static Object read(Object value) {
        if (value instanceof Map<?, ?> m) {
            if ("org.bukkit.inventory.ItemStack".equals(m.get("=="))) return ItemStack.deserialize((Map<String, Object>) m);
            Map<Object, Object> out = new java.util.LinkedHashMap<>();
            m.forEach((k, v) -> out.put(k, read(v)));
            return out;
        }
        if (value instanceof List<?> l) return new java.util.ArrayList<>(l);
        return value;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (Exception e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (Exception e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
