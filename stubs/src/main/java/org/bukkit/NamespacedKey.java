// Stand-in for Paper's org.bukkit.NamespacedKey: a namespace:key pair.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    /**
     * Parts are lower-cased and never checked here, where Paper throws on invalid characters.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName(), key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    /** "ns:key", or a bare "key" in the minecraft namespace; null when either part is empty. */
    public static NamespacedKey fromString(String text) {
        // Null or empty text gives null here; Paper throws IllegalArgumentException.
        if (text == null || text.isEmpty()) return null;
        int colon = text.indexOf(':');
        String ns = colon < 0 ? "minecraft" : text.substring(0, colon);
        String k = colon < 0 ? text : text.substring(colon + 1);
        if (ns.isEmpty() || k.isEmpty() || k.indexOf(':') >= 0) return null;
        return new NamespacedKey(ns, k);
    }

    public String getNamespace() { return namespace; }

    public String getKey() { return key; }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() { return Objects.hash(namespace, key); }

    @Override
    public String toString() { return namespace + ":" + key; }
}
