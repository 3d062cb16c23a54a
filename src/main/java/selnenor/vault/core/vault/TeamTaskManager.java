package selnenor.vault.core.vault;

import selnenor.vault.init.ModConfigs;
import selnenor.vault.task.board.TaskTargets;
import selnenor.vault.task.board.VaultTaskAttachments;
import selnenor.vault.world.data.TeamData;
import selnenor.vault.world.data.TeamTaskData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Admin operations on the team tasks every team works on (kept in TeamTaskData), and the board
 * that attaches a copy of each team task to a team's player in a vault and adds what the player
 * does to the team's progress.
 */
public final class TeamTaskManager implements VaultTaskAttachments.Board {
    private static final TeamTaskManager INSTANCE = new TeamTaskManager();
    /** Each player's attached team task copies and the progress of each already added to the team's. */
    private static final Map<UUID, Map<VaultTaskAttachments.BoardTask, Integer>> COUNTED_BY_PLAYER = new HashMap<>();

    private TeamTaskManager() {
    }

    public static void init() {
        VaultTaskAttachments.register(INSTANCE);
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

    @Override
    public List<VaultTaskAttachments.BoardTask> getTasksToAttach(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (TeamData.get(server).getTeam(player.m_142081_()).isEmpty()) {
            return List.of();
        }
        List<String> assigned = TeamTaskData.get(server).streamAssignedTaskIds().toList();
        List<VaultTaskAttachments.BoardTask> tasks = ModConfigs.TEAM_TASKS.streamTasks().filter(task -> assigned.contains(task.getId()))
                .map(task -> new VaultTaskAttachments.BoardTask(task.getId(), task)).toList();
        Map<VaultTaskAttachments.BoardTask, Integer> counted = new HashMap<>();
        tasks.forEach(task -> counted.put(task, 0));
        COUNTED_BY_PLAYER.put(player.m_142081_(), counted);
        return tasks;
    }

    @Override
    public void onTaskCompleted(ServerPlayer player, VaultTaskAttachments.BoardTask task) {
        Map<VaultTaskAttachments.BoardTask, Integer> counted = COUNTED_BY_PLAYER.getOrDefault(player.m_142081_(), new HashMap<>());
        addToTeam(player, task, counted);
        counted.remove(task);
    }

    @Override
    public void onVaultLeft(MinecraftServer server, UUID playerId) {
        COUNTED_BY_PLAYER.remove(playerId);
    }

    @Override
    public void onProgressChanged(ServerPlayer player) {
        Map<VaultTaskAttachments.BoardTask, Integer> counted = COUNTED_BY_PLAYER.getOrDefault(player.m_142081_(), new HashMap<>());
        List.copyOf(counted.keySet()).forEach(task -> addToTeam(player, task, counted));
    }

    /** Adds the task's progress since it was last counted to the player's team's progress on it. */
    private static void addToTeam(ServerPlayer player, VaultTaskAttachments.BoardTask task, Map<VaultTaskAttachments.BoardTask, Integer> counted) {
        int current = TaskTargets.findProgress(task.task()).map(progress -> progress.getCurrent().intValue()).orElse(0);
        Integer before = counted.put(task, current);
        MinecraftServer server = player.m_20194_();
        TeamTaskData data = TeamTaskData.get(server);
        if (before != null && current != before) {
            TeamData.get(server).getTeam(player.m_142081_()).map(TeamData.Team::getName).ifPresent(team -> data.setTaskProgress(team, task.key(),
                    data.getTaskProgress(task.key()).getOrDefault(team, 0).intValue() + current - before, server));
        }
    }
}
