// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: tasks run on the next tick.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    void runTask(Plugin plugin, Runnable task);
}
