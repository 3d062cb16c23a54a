/*
 * Tracks, per player, the board tasks attached while that player is in a vault world, and reports
 * their progress and completion back to the boards that supplied them. Tasks are attached on vault
 * join, on login inside a virtual world, and on refresh. Once every 20 server ticks each tracked
 * player's attachment keys are compared with the stored ones, a change rebuilds the tasks, and
 * then progress is checked. Leaving a vault or logging out runs a final check before detaching,
 * while a missing player, a failed check or server stop detach without a final check. The two
 * UUID-keyed maps are the shared state: the key map marks a player as attached, the task map holds
 * only non-empty task lists.
 */
package selnenor.vault.task.board;

import selnenor.vault.VaultMod;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.task.Task;
import selnenor.vault.task.TaskContext;
import selnenor.vault.task.source.EntityTaskSource;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber
public final class VaultTaskAttachments {

    /** How often the player state is checked for drift and progress updates, in ticks. */
    private static final int CHECK_INTERVAL_TICKS = 20;

    private static final int AFTER_TASK_LISTENERS = -1;
    /**
     * Order matters: stored attachment keys are index-aligned with this list, so registering a
     * board changes the key list's length and makes the next tick rebuild every tracked player.
     */
    private static final List<Board> BOARDS = new ArrayList<>();
    private static final Map<UUID, List<AttachedTask>> ATTACHED_TASKS_BY_PLAYER = new HashMap<>();
    /**
     * Presence here, not in the task map, is what makes a player count as attached and be visited
     * by the tick loop, even when no board supplied a task.
     */
    private static final Map<UUID, List<Integer>> ATTACHMENT_KEYS_BY_PLAYER = new HashMap<>();

    public interface Board {
        List<BoardTask> getTasksToAttach(ServerPlayer player);

        /**
         * A value that differs from the stored one on a later tick makes the player's tasks be
         * checked, detached and rebuilt.
         */
        default int getAttachmentKey(ServerPlayer player) {
            return 0;
        }

        void onTaskCompleted(ServerPlayer player, BoardTask task);

        void onVaultLeft(MinecraftServer server, UUID playerId);

        void onProgressChanged(ServerPlayer player);
    }

    public record BoardTask(String key, Task task) {
    }

    private static final class AttachedTask {
        private final Board board;
        private final BoardTask boardTask;
        /**
         * Clamped current value of each progress part, compared by equals to spot changes.
         */
        private List<Integer> lastProgress;

        private AttachedTask(Board board, BoardTask boardTask, List<Integer> lastProgress) {
            this.board = board;
            this.boardTask = boardTask;
            this.lastProgress = lastProgress;
        }

        private Board board() {
            return this.board;
        }

        private BoardTask boardTask() {
            return this.boardTask;
        }

        private List<Integer> lastProgress() {
            return this.lastProgress;
        }

        private void setLastProgress(List<Integer> lastProgress) {
            this.lastProgress = lastProgress;
        }
    }

    private VaultTaskAttachments() {
    }

    public static void register(Board board) {
        BOARDS.add(board);
    }

    /**
     * Detaching first clears the key entry so attach's guard lets it rebuild; outside a virtual
     * world or without a vault the player stays detached.
     */
    public static void refresh(ServerPlayer player) {
        detach(player.m_142081_());
        if (player.m_183503_() instanceof VirtualWorld) {
            ServerVaults.get(player.m_183503_()).ifPresent(vault -> attach(player, vault));
        }
    }

    private static void attach(ServerPlayer player, Vault vault) {
        // Players that are already attached keep their current tasks
        if (ATTACHMENT_KEYS_BY_PLAYER.containsKey(player.m_142081_())) {
            return;
        }

        // Keys are stored before asking boards for tasks, so a player with no tasks is still
        // tracked for key changes.
        ATTACHMENT_KEYS_BY_PLAYER.put(player.m_142081_(), BOARDS.stream().map(board -> board.getAttachmentKey(player)).toList());
        List<AttachedTask> attachedTasks = new ArrayList<>();

        for (Board board : BOARDS) {
            for (BoardTask boardTask : board.getTasksToAttach(player)) {
                EntityTaskSource source = EntityTaskSource.ofUuids(JavaRandom.ofNanoTime(), player.m_142081_());
                boardTask.task().onAttach(TaskContext.of(source, player.m_20194_()).setVault(vault));
                // The baseline progress is taken right after onAttach, so the first check only
                // notifies if progress actually moved.
                attachedTasks.add(new AttachedTask(board, boardTask, currentProgressOf(boardTask.task())));
            }
        }

        if (!attachedTasks.isEmpty()) {
            ATTACHED_TASKS_BY_PLAYER.put(player.m_142081_(), attachedTasks);
        }
    }

    /**
     * Checking first lets a task finished just before leaving reach onTaskCompleted instead of
     * being silently detached; onVaultLeft goes to every board even when the player is offline.
     */
    private static void leaveVault(UUID playerId, @Nullable ServerPlayer player) {
        if (player != null) {
            check(player);
        }

        detach(playerId);

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        for (Board board : BOARDS) {
            board.onVaultLeft(server, playerId);
            if (player != null) {
                board.onProgressChanged(player);
            }
        }
    }

    /**
     * Unlike detach, each distinct board with remaining tasks gets one onProgressChanged; if check
     * removed every task the entry is already gone and this returns early.
     */
    private static void checkAndDetach(ServerPlayer player) {
        // Record the latest progress before the tasks are detached
        check(player);

        ATTACHMENT_KEYS_BY_PLAYER.remove(player.m_142081_());
        List<AttachedTask> attachedTasks = ATTACHED_TASKS_BY_PLAYER.remove(player.m_142081_());
        if (attachedTasks == null) {
            return;
        }

        attachedTasks.forEach(attached -> attached.boardTask().task().onDetach());
        attachedTasks.stream().map(AttachedTask::board).distinct().forEach(board -> board.onProgressChanged(player));
    }

    /**
     * Detaches silently: no board callback is made.
     */
    private static void detach(UUID playerId) {
        ATTACHMENT_KEYS_BY_PLAYER.remove(playerId);
        List<AttachedTask> attachedTasks = ATTACHED_TASKS_BY_PLAYER.remove(playerId);
        if (attachedTasks != null) {
            attachedTasks.forEach(attached -> attached.boardTask().task().onDetach());
        }
    }

    /**
     * A fully completed task is detached and reported through onTaskCompleted and does not count
     * as a progress change. Each board whose tasks moved is notified once after the loop; two
     * changed tasks of one board give a single onProgressChanged.
     */
    private static void check(ServerPlayer player) {
        List<AttachedTask> attachedTasks = ATTACHED_TASKS_BY_PLAYER.get(player.m_142081_());
        if (attachedTasks == null) {
            return;
        }

        List<Board> changedBoards = new ArrayList<>();
        Iterator<AttachedTask> iterator = attachedTasks.iterator();
        while (iterator.hasNext()) {
            AttachedTask attached = iterator.next();
            Task task = attached.boardTask().task();

            if (TaskTargets.isFullyCompleted(task)) {
                iterator.remove();
                task.onDetach();
                attached.board().onTaskCompleted(player, attached.boardTask());
                continue;
            }

            // For parts 3/10 and 7/5 this gives [3, 5], since current is clamped to the target.
            List<Integer> progress = currentProgressOf(task);
            if (!progress.equals(attached.lastProgress())) {
                attached.setLastProgress(progress);

                if (!changedBoards.contains(attached.board())) {
                    changedBoards.add(attached.board());
                }
            }
        }

        changedBoards.forEach(board -> board.onProgressChanged(player));

        // Only the task entry is dropped; the key entry stays, so the player keeps being checked
        // for key changes.
        if (attachedTasks.isEmpty()) {
            ATTACHED_TASKS_BY_PLAYER.remove(player.m_142081_());
        }
    }

    private static List<Integer> currentProgressOf(Task task) {
        return TaskTargets.findProgressParts(task).stream().map(TaskTargets.ProgressPart::current).toList();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only at the end phase and not at all when no player is tracked.
        if (event.phase != TickEvent.Phase.END || ATTACHMENT_KEYS_BY_PLAYER.isEmpty()) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.m_129921_() % 20 != 0) {
            return;
        }

        // The key set is copied because detach and refresh remove entries during the loop.
        for (UUID playerId : List.copyOf(ATTACHMENT_KEYS_BY_PLAYER.keySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            // An offline player is detached without a final check or board notification.
            if (player == null) {
                detach(playerId);
                continue;
            }

            try {
                List<Integer> attachmentKeys = BOARDS.stream().map(board -> board.getAttachmentKey(player)).toList();
                // A changed key checks the old tasks and then rebuilds the player's tasks, so check
                // below sees only the new tasks.
                if (!attachmentKeys.equals(ATTACHMENT_KEYS_BY_PLAYER.get(playerId))) {
                    // This check reports progress of the old tasks before refresh replaces them.
                    check(player);
                    refresh(player);
                }

                check(player);
            } catch (RuntimeException exception) {
                VaultMod.LOGGER.error("Task board check failed for {}", player.m_36316_().getName(), exception);
                // Detaching drops the player's key, so the failing tasks are not checked again
                // until something reattaches the player.
                detach(playerId);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only players logging in inside a virtual world that has a vault get tasks.
        if (!(event.getPlayer() instanceof ServerPlayer player) || !(player.m_183503_() instanceof VirtualWorld)) {
            return;
        }

        ServerVaults.get(player.m_183503_()).ifPresent(vault -> attach(player, vault));
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            checkAndDetach(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Copied because detach removes keys while iterating; boards receive no callbacks here.
        List.copyOf(ATTACHMENT_KEYS_BY_PLAYER.keySet()).forEach(VaultTaskAttachments::detach);
    }

    static {
        // Registered once when the class is initialized; only Runner listeners with an online
        // player get tasks.
        CommonEvents.LISTENER_JOIN.register(VaultTaskAttachments.class, data -> {
            Listener listener = data.getListener();
            if (listener instanceof Runner runner) {
                runner.getPlayer().ifPresent(player -> attach(player, data.getVault()));
            }
        }, AFTER_TASK_LISTENERS);

        CommonEvents.LISTENER_LEAVE.register(VaultTaskAttachments.class, data -> {
            Listener listener = data.getListener();
            if (listener instanceof Runner runner) {
                // The runner's id is passed separately so the leave path still runs onVaultLeft
                // when the player is offline.
                leaveVault(runner.getId(), runner.getPlayer().orElse(null));
            }
        }, AFTER_TASK_LISTENERS);
    }
}
