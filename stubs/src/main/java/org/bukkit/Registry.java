// Stand-in for Paper's org.bukkit.Registry: the sound registry, looked up by key.
package org.bukkit;

public interface Registry<T> {

    Registry<Sound> SOUND_EVENT = key -> {
        for (Sound s : Sound.values()) if (s.getKey().equals(key)) return s;
        return null;
    };

    T get(NamespacedKey key);
}
