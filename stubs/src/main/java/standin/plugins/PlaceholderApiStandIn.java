// Stand-in for the PlaceholderAPI plugin: holds the registered expansions while enabled.
package standin.plugins;

import java.util.LinkedHashMap;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderApiStandIn extends JavaPlugin {
    private final Map<String, PlaceholderExpansion> expansions = new LinkedHashMap<>();

    public Map<String, PlaceholderExpansion> expansions() { return expansions; }

    @Override
    public void onDisable() { expansions.clear(); }
}
