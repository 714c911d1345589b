// Stand-in for Paper's io.papermc.paper.plugin.configuration.PluginMeta: what plugin.yml
// declares (name, version, main class, commands, permission defaults).
package io.papermc.paper.plugin.configuration;

import java.util.Map;

public record PluginMeta(String name, String version, String main, Map<String, Map<?, ?>> commands,
                         Map<String, String> permissionDefaults) {

    public String getName() { return name; }

    public String getVersion() { return version; }
}
