/*
 * Stand-in for Paper's API and server, written for this project: tasks run on the server's ticks,
 * the earliest on the next one.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void runTask(Plugin plugin, Runnable task) { runTaskTimer(plugin, task, 1L, 0L); }

    public void runTaskLater(Plugin plugin, Runnable task, long delay) { runTaskTimer(plugin, task, delay, 0L); }

    /** Runs after the delay, then every period ticks; a period of 0 runs once. */
    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(plugin, task, currentTick + Math.max(1L, delay), period));
    }

    public void cancelTasks(Plugin plugin) { tasks.removeIf(task -> task.plugin == plugin); }

    /** Advances one tick and runs the tasks due then. */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.dueTick > currentTick || !tasks.contains(task)) continue;
            if (task.period > 0L) task.dueTick += task.period; else tasks.remove(task);
            task.runnable.run();
        }
    }

    private static final class Task {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long dueTick;

        private Task(Plugin plugin, Runnable runnable, long dueTick, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.dueTick = dueTick;
            this.period = period;
        }
    }
}
