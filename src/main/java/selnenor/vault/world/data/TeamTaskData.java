/*
 * Team task progress is kept as task id to (team name to count), and a task exists only as a key
 * of that table. Changes go through setTaskProgress, refreshTask and resetTasks. Each marks the
 * data for saving and then sends the change to every online player. A client gets the whole table
 * on login, through the same writeTasks encoding that goes to disk. A new world starts from the
 * configured task ids through create; a loaded world keeps the ids it saved.
 */
package selnenor.vault.world.data;

import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.RemoveTeamTasksMessage;
import selnenor.vault.network.message.UpdateAllTeamTasksMessage;
import selnenor.vault.network.message.UpdateTeamTasksMessage;
import selnenor.vault.task.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The team tasks every team works on (the tasks of the team tasks config, by id) and each team's
 * progress on them, by team name; plus the vaults that run as bingo-bust vaults. Clients get all
 * of it on login and every change after.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class TeamTaskData extends SavedData {
    protected static final String DATA_NAME = "the_vault_TeamTasks";

    /** Task id to (team name to progress). */
    private final Map<String, Map<String, Integer>> progress = new LinkedHashMap<>();
    private final Set<UUID> bingoBustVaults = new HashSet<>();

    public Stream<String> streamAssignedTaskIds() {
        return this.progress.keySet().stream();
    }

    /** The names of the world's teams. */
    public List<String> getTeamNames() {
        MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        // With no running server this is empty, so getTaskProgress then lists only the teams that
        // have stored progress.
        return server == null ? List.of() : TeamData.get(server).getAllTeams().stream().map(TeamData.Team::getName).toList();
    }

    /** Each team's progress on the task (every team listed, 0 when it has none); empty for an unknown task. */
    public Map<String, Number> getTaskProgress(String taskId) {
        Map<String, Integer> byTeam = this.progress.get(taskId);
        Map<String, Number> result = new LinkedHashMap<>();
        if (byTeam != null) {
            // Current teams come first and default to 0; putIfAbsent then adds stored names that
            // are no longer teams. Example: teams A, B and stored {B:3, C:1} give {A:0, B:3, C:1}.
            this.getTeamNames().forEach(team -> result.put(team, byTeam.getOrDefault(team, 0)));
            byTeam.forEach(result::putIfAbsent);
        }
        return result;
    }

    public boolean setTaskProgress(String teamName, String taskId, int value, MinecraftServer server) {
        // Only an assigned task can be set. The value has no range check, and the team name need
        // not be a current team.
        Map<String, Integer> byTeam = this.progress.get(taskId);
        if (byTeam == null) {
            return false;
        }

        byTeam.put(teamName, value);
        this.m_77762_();
        // Clients get only the one changed entry, not the whole table.
        this.broadcast(server, new UpdateTeamTasksMessage(taskId, Map.of(teamName, value)));
        return true;
    }

    /** Starts the task over for every team; false for a task no team has. */
    public boolean refreshTask(String taskId, MinecraftServer server) {
        Map<String, Integer> byTeam = this.progress.get(taskId);
        if (byTeam == null) {
            return false;
        }

        // The zeros are copied before clear, because clear empties the map they are read from.
        // Example: {A:5, B:2} sends {A:0, B:0} and stores {}, which getTaskProgress reads as 0 for
        // every team.
        Map<String, Integer> cleared = new HashMap<>();
        byTeam.keySet().forEach(team -> cleared.put(team, 0));
        byTeam.clear();
        this.m_77762_();
        this.broadcast(server, new UpdateTeamTasksMessage(taskId, cleared));
        return true;
    }

    /** Gives every team a fresh set of the configured tasks. */
    public void resetTasks(MinecraftServer server) {
        // Ids that the new config no longer has stay in this list. Example: old [x, y] and config
        // [y, z] leave [x]. Progress on y is dropped as well, since the whole table is cleared.
        List<String> removed = new ArrayList<>(this.progress.keySet());
        this.progress.clear();
        this.addConfiguredTasks();
        removed.removeAll(this.progress.keySet());
        this.m_77762_();
        if (!removed.isEmpty()) {
            this.broadcast(server, new RemoveTeamTasksMessage(removed));
        }
        // The full table follows the removal, so clients also see the zeroed progress of the tasks
        // that were kept.
        this.broadcast(server, new UpdateAllTeamTasksMessage(this.writeTasks()));
    }

    private void addConfiguredTasks() {
        // Tasks with a null id are skipped, and a repeated id keeps one empty entry. Insertion
        // order follows the config stream.
        ModConfigs.TEAM_TASKS.streamTasks().map(Task::getId).filter(Objects::nonNull)
            .forEach(taskId -> this.progress.put(taskId, new HashMap<>()));
    }

    /** A new world's data: every team starts on the configured tasks. */
    private static TeamTaskData create() {
        TeamTaskData data = new TeamTaskData();
        data.addConfiguredTasks();
        // A fresh world's task list is marked for saving before any progress is made.
        data.m_77762_();
        return data;
    }

    public boolean isBingoBustVault(UUID vaultId) {
        return this.bingoBustVaults.contains(vaultId);
    }

    /** For the vault start: marks the vault as a bingo-bust vault. */
    public void addBingoBustVault(UUID vaultId) {
        // Set.add returns false for an id already present, so a repeat does not mark the data.
        if (this.bingoBustVaults.add(vaultId)) {
            this.m_77762_();
        }
    }

    private <MSG> void broadcast(MinecraftServer server, MSG message) {
        server.m_6846_().m_11314_().forEach(player -> ModNetwork.sendTo(message, player));
    }

    private CompoundTag writeTasks() {
        CompoundTag tasks = new CompoundTag();
        this.progress.forEach((taskId, byTeam) -> {
            CompoundTag teams = new CompoundTag();
            byTeam.forEach(teams::m_128405_);
            tasks.m_128365_(taskId, teams);
        });
        return tasks;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("Tasks", this.writeTasks());
        ListTag vaults = new ListTag();
        // Each vault id is stored as an int-array tag, which is why load reads this list with
        // element type 11.
        this.bingoBustVaults.forEach(vaultId -> vaults.add(NbtUtils.m_129226_(vaultId)));
        tag.m_128365_("BingoBustVaults", vaults);
        return tag;
    }

    private static TeamTaskData load(CompoundTag tag) {
        TeamTaskData data = new TeamTaskData();
        CompoundTag tasks = tag.m_128469_("Tasks");
        for (String taskId : tasks.m_128431_()) {
            CompoundTag teams = tasks.m_128469_(taskId);
            Map<String, Integer> byTeam = new HashMap<>();
            teams.m_128431_().forEach(team -> byTeam.put(team, teams.m_128451_(team)));
            data.progress.put(taskId, byTeam);
        }
        ListTag vaults = tag.m_128437_("BingoBustVaults", 11);
        for (int i = 0; i < vaults.size(); i++) {
            data.bingoBustVaults.add(NbtUtils.m_129233_(vaults.get(i)));
        }
        return data;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            ModNetwork.sendTo(new UpdateAllTeamTasksMessage(get(player.m_20194_()).writeTasks()), player);
        }
    }

    public static TeamTaskData get(MinecraftServer server) {
        // load is used when the world has this data saved; otherwise create seeds the configured
        // tasks.
        return server.m_129783_().m_8895_().m_164861_(TeamTaskData::load, TeamTaskData::create, DATA_NAME);
    }
}
