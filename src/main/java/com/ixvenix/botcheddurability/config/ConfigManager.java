package com.ixvenix.botcheddurability.config;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds the plugin whose config.yml the managers read. onEnable creates it after the default
 * config is saved and migrated; the managers read the config through the plugin itself.
 */
public class ConfigManager {

    private final JavaPlugin plugin;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }
}
