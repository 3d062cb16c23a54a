package selnenor.vault.core.vault;

import selnenor.vault.world.data.TeamTaskData;

import net.minecraft.server.MinecraftServer;

/**
 * Admin operations on the team tasks every team works on (kept in TeamTaskData).
 */
public final class TeamTaskManager {

    private TeamTaskManager() {
    }

    /**
     * Gives every team a fresh copy of the task with the id, with no progress; false when no team
     * has such a task.
     */
    public static boolean refreshTask(MinecraftServer server, String taskId) {
        return TeamTaskData.get(server).refreshTask(taskId, server);
    }

    /**
     * Gives every team a fresh set of the configured tasks.
     */
    public static void resetTasks(MinecraftServer server) {
        TeamTaskData.get(server).resetTasks(server);
    }
}
