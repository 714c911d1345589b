// Stand-in for Paper's org.bukkit.plugin.ServicesManager: providers of a service by priority.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new RegisteredServiceProvider<>(service, provider, plugin, priority));
    }

    /** Drops every service the plugin registered, as a server does when it disables the plugin. */
    public void unregisterAll(Plugin plugin) {
        providers.removeIf(p -> p.getPlugin() == plugin);
    }

    /** Highest priority first, then in the order registered. */
    @SuppressWarnings("unchecked")
    public <T> List<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> out = new ArrayList<>();
        for (RegisteredServiceProvider<?> p : providers) if (p.service() == service) out.add((RegisteredServiceProvider<T>) p);
        out.sort(Comparator.comparing((RegisteredServiceProvider<T> p) -> p.getPriority()).reversed());
        return out;
    }

    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<T>> all = getRegistrations(service);
        return all.isEmpty() ? null : all.get(0);
    }
}
