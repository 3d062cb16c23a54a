/*
 * Runs a bingo-board objective for a vault, either as one shared board (TASK) or, when the vault
 * also holds a PvPObjective, as one copied board per runner kept in TASKS. initServer wires join,
 * leave and gateway events and attaches the boards. Each server tick snapshots board progress,
 * ticks the boards, then applies optional progress-reset and shuffle modifiers and re-scales
 * targets every 20 ticks. Changes reach clients through a hash-based dirty check. Child objectives
 * only tick, count as active or render once the gateway is ready: one bingo, or the full board in
 * blackout mode. On the client, scroll input and the board overlay are handled while the bingo
 * keybind is held.
 */
package selnenor.vault.core.vault.objective;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.ClientEvents;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.greed.GreedVaults;
import selnenor.vault.core.vault.modifier.modifier.BingoProgressResetModifier;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModKeybinds;
import selnenor.vault.task.BingoTask;
import selnenor.vault.task.Task;
import selnenor.vault.task.TaskContext;
import selnenor.vault.task.TaskSyncState;
import selnenor.vault.task.counter.TargetTaskCounter;
import selnenor.vault.task.renderer.context.TaskRendererContext;
import selnenor.vault.task.source.EntityTaskSource;
import selnenor.vault.task.source.TaskSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The pvp flag chooses between the shared TASK board and the per-runner TASKS map. Nearly every
 * method branches on it, so it must be set by initServer or initClient before ticking or
 * rendering.
 */
public class BingoObjective extends Objective {
    public static final SupplierKey<Objective> KEY = SupplierKey.of("bingo", Objective.class)
            .with(Version.v1_27, BingoObjective::new);
    /**
     * Extends the base objective's field registry, so the keys below are serialized alongside the
     * inherited ones.
     */
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());
    public static final FieldKey<Task> TASK = FieldKey.of("task", Task.class)
            .with(Version.v1_27, Adapters.TASK_NBT, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<TaskSource> TASK_SOURCE = FieldKey.of("task_source", TaskSource.class)
            .with(Version.v1_27, Adapters.TASK_SOURCE_NBT, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * Runner count used as the party size when scaling solo targets. It is incremented on each
     * join and recomputed from live runners on leave only before the vault timer starts.
     */
    public static final FieldKey<Integer> JOINED = FieldKey.of("joined", Integer.class)
            .with(Version.v1_27, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * Per-runner boards, used only in PvP mode.
     */
    public static final FieldKey<TaskMap> TASKS = FieldKey.of("tasks", TaskMap.class)
            .with(Version.v1_38, CompoundAdapter.of(TaskMap::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * When true, the gateway needs every tile completed, not just one bingo.
     */
    public static final FieldKey<Boolean> BLACKOUT = FieldKey.of("blackout", Boolean.class)
            .with(Version.v1_64, Adapters.BOOLEAN, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Set from the vault's PvPObjective entries in both initServer and initClient and never stored
     * as a field key, so each side derives it again.
     */
    private boolean pvp;
    // Cache last scaling inputs so changes to the joined count or greed multiplier trigger a re-scale during the 20-tick counter update
    private int lastScaledJoined = -1;
    /**
     * Starting lastScaledJoined at -1 forces the first 20-tick pass to scale, because JOINED is
     * read with a default of 0 and is never negative.
     */
    private float lastScaledGreedMultiplier = 1.0F;
    // Debounces bingo progress sync, including cases where task identity is unchanged but nested state changed
    private boolean taskSyncStateInitialized;
    /**
     * Hash of board state from the last sync. It is only meaningful once taskSyncStateInitialized
     * is true.
     */
    private long lastTaskSyncState;

    protected BingoObjective() {
        // Ensure the TASKS key always has a valid map
        this.set(TASKS, new TaskMap());
    }

    /**
     * Shorthand for a non-blackout board.
     */
    public static BingoObjective of(BingoTask task, int width, int height) {
        return of(task, width, height, false);
    }

    public static BingoObjective of(BingoTask task, int width, int height, boolean blackout) {
        // Mutates the passed task's config before storing that same instance, so the caller's task
        // gets the new size.
        task.getConfig().setSize(width, height);

        // TASKS gets a fresh map here even though the constructor already set one.
        return (BingoObjective) new BingoObjective()
                .set(TASK, task)
                .set(TASKS, new TaskMap())
                .set(BLACKOUT, blackout);
    }

    @Override
    public SupplierKey<Objective> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    /**
     * Shared context for the solo board. The first call creates TASK_SOURCE from the vault seed
     * and later calls reuse it, so runners added on join stay in the same source.
     */
    public TaskContext getContext(VirtualWorld world, Vault vault) {
        this.setIfAbsent(TASK_SOURCE, () -> EntityTaskSource.ofUuids(JavaRandom.ofInternal(vault.get(Vault.SEED))));

        return TaskContext.of(this.get(TASK_SOURCE), world.m_142572_())
                .setVault(vault);
    }

    /**
     * Per-runner context for PvP boards. It builds a new source each call from the same vault
     * seed, containing only the given runner.
     */
    private TaskContext getContext(VirtualWorld world, Vault vault, UUID uuid) {
        return TaskContext.of(EntityTaskSource.ofUuids(JavaRandom.ofInternal(vault.get(Vault.SEED)), uuid), world.m_142572_())
                .setVault(vault);
    }

    /**
     * In PvP the objective counts as complete as soon as any single runner's board is fully done.
     * An empty TASKS map gives false.
     */
    public boolean isCompleted() {
        if (this.pvp) {
            return this.get(TASKS).values()
                    .stream()
                    .anyMatch(t -> t instanceof BingoTask b && b.areAllCompleted());
        }

        return this.get(TASK) instanceof BingoTask bingo && bingo.areAllCompleted();
    }

    /**
     * Example: a non-blackout board with one completed line is ready; a blackout board with every
     * line but one done is not.
     */
    public boolean isGatewayReady() {
        if (this.getOr(BLACKOUT, false)) {
            return isCompleted();
        }
        return getBingos() > 0;
    }

    public int getBoardWidth() {
        return this.get(TASK) instanceof BingoTask board ? board.getWidth() : 0;
    }

    /**
     * In PvP this reports the best runner's bingo count, for example boards with 1, 3 and 0 bingos
     * give 3. An empty map gives 0.
     */
    public int getBingos() {
        if (this.pvp) {
            return this.get(TASKS).values()
                    .stream()
                    .filter(t -> t instanceof BingoTask)
                    .map(t -> (BingoTask) t)
                    .mapToInt(BingoTask::getCompletedBingos)
                    .max()
                    .orElse(0);
        }

        return this.get(TASK) instanceof BingoTask bingo ? bingo.getCompletedBingos() : 0;
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        this.pvp = vault.get(Vault.OBJECTIVES)
                .forEach(PvPObjective.class, p -> true);

        // Join handler: skips events from other vaults and listeners that are not runners.
        CommonEvents.LISTENER_JOIN.register(this, data -> {
            if (data.getVault() != vault) {
                return;
            }

            Listener listener = data.getListener();
            if (!(listener instanceof Runner runner)) {
                return;
            }

            if (this.pvp) {
                // A runner who already has a board keeps it, so rejoining does not reset PvP
                // progress.
                if (!this.get(TASKS).containsKey(runner.getId())) {
                    // Each new board is a copy of the TASK template, attached with a context
                    // holding only this runner.
                    BingoTask playerBoard = (BingoTask) this.get(TASK).copy();
                    playerBoard.onAttach(this.getContext(world, vault, runner.getId()));

                    this.get(TASKS).put(runner.getId(), playerBoard);
                }
            } else {
                TaskSource source = this.get(TASK_SOURCE);
                if (source instanceof EntityTaskSource entitySource) {
                    // Solo mode adds the runner to the shared source, and JOINED grows on every
                    // join event, including repeats by the same runner.
                    entitySource.add(runner.getId());
                }
                this.set(JOINED, this.getOr(JOINED, 0) + 1);
            }
        });

        CommonEvents.LISTENER_LEAVE.register(this, data -> {
            if (data.getVault() != vault) {
                return;
            }

            Listener listener = data.getListener();
            if (!(listener instanceof Runner runner)) {
                return;
            }

            // Leaving a blackout vault before the board is done records the runner's completion
            // stat as BAILED, if the runner has a stat collector.
            if (this.getOr(BLACKOUT, false) && !isCompleted()) {
                vault.ifPresent(Vault.STATS, stats -> {
                    StatCollector collector = stats.get(runner.getId());
                    if (collector != null) {
                        collector.set(StatCollector.COMPLETION, Completion.BAILED);
                    }
                });
            }

            if (this.pvp) {
                // The runner's PvP board is removed and detached, so their progress is lost if
                // they come back.
                BingoTask playerBoard = (BingoTask) this.get(TASKS).remove(runner.getId());
                if (playerBoard != null) {
                    playerBoard.onDetach();
                }
            } else {
                TaskSource source = this.get(TASK_SOURCE);
                if (source instanceof EntityTaskSource entitySource) {
                    entitySource.remove(runner.getId());
                }

                // Before the timer starts, JOINED follows the live runner count. After that,
                // leaving no longer lowers it, so targets already scaled for the party stay as
                // they are.
                if (!VaultUtils.hasTimerStarted(vault)) {
                    this.set(JOINED, vault.get(Vault.LISTENERS).getAll(Runner.class).size());
                }
            }
        });

        // Attaching TASK through the shared context also creates TASK_SOURCE as a side effect of
        // getContext.
        this.get(TASK).onAttach(this.getContext(world, vault));

        // If PvP, setup all participants with their own board
        if (this.pvp) {
            // Runners already present at init get their own boards here; later arrivals are
            // handled by the join handler.
            vault.get(Vault.LISTENERS)
                    .getAll(Runner.class)
                    .forEach(runner -> {
                        BingoTask player = (BingoTask) this.get(TASK).copy();
                        player.onAttach(this.getContext(world, vault, runner.getId()));

                        this.get(TASKS).put(runner.getId(), player);
                    });

            // In PvP the template is detached once its copies exist. It is only used as a copy
            // source afterwards, and releaseServer does not detach it again.
            this.get(TASK).onDetach();
        }

        // Gateway entities in this world receive the current bingo count, which in PvP is the best
        // runner's count.
        CommonEvents.GRID_GATEWAY_UPDATE.register(this, data -> {
            if (data.getLevel() != world) {
                return;
            }

            data.getEntity().setCompletedBingos(this.getBingos());
        });

        // Runs after the board and event setup above.
        super.initServer(world, vault);
    }

    @Override
    public void tickServer(VirtualWorld world, Vault vault) {
        // Children tick only once the gateway is ready. A completed board returns early, so boards
        // stop ticking and no modifiers are applied after completion.
        if (this.isGatewayReady()) {
            super.tickServer(world, vault);
            if (this.isCompleted()) {
                return;
            }
        }

        // Progress is snapshotted before onTick so that the modifier logic below can compare
        // before and after for this tick alone.
        int previousBingos = this.getBingos();
        Map<UUID, Integer> previousCompletedTiles = new HashMap<>();
        Map<UUID, Map<Integer, Integer>> previousCompletedDescendants = new HashMap<>();
        int previousCompletedTilesSolo = 0;
        Map<Integer, Integer> previousCompletedDescendantsSolo = new HashMap<>();
        if (this.pvp) {
            this.get(TASKS).forEach((uuid, task) -> {
                if (task instanceof BingoTask bingo) {
                    previousCompletedTiles.put(uuid, getCompletedTiles(bingo));
                    previousCompletedDescendants.put(uuid, getCompletedDescendants(bingo));
                }
            });
        } else if (this.get(TASK) instanceof BingoTask bingo) {
            previousCompletedTilesSolo = getCompletedTiles(bingo);
            previousCompletedDescendantsSolo = getCompletedDescendants(bingo);
        }

        // If PvP, tick all participant boards
        if (this.pvp) {
            this.get(TASKS).forEach((uuid, task) -> {
                if (task instanceof BingoTask bingo) {
                    bingo.onTick(this.getContext(world, vault, uuid));
                }
            });
        } else if (this.get(TASK) instanceof BingoTask bingo) {
            bingo.onTick(this.getContext(world, vault));
        }
        boolean forceTaskSync = false;
        Optional<BingoProgressResetModifier> progressResetModifier = getBingoProgressResetModifier(vault);
        if (progressResetModifier.isPresent()) {
            BingoProgressResetModifier modifier = progressResetModifier.get();
            // A one-element array lets the PvP lambda set the flag, since lambdas cannot assign
            // local variables.
            boolean[] resetAny = new boolean[] {false};
            if (this.pvp) {
                this.get(TASKS).forEach((uuid, task) -> {
                    if (task instanceof BingoTask bingo) {
                        int completed = getCompletedTiles(bingo);
                        // Defaulting to the current count makes the delta 0 for a board missing
                        // from the snapshot. Example: 4 completed tiles before and 6 after gives
                        // up to two random resets.
                        int completedDelta = completed - previousCompletedTiles.getOrDefault(uuid, completed);
                        // Incomplete tiles that gained completed sub-tasks this tick are passed as
                        // the excluded set for the reset.
                        Set<Integer> excludedTiles = getTilesWithNewCompletions(bingo, previousCompletedDescendants.getOrDefault(uuid, Map.of()));
                        TaskContext context = this.getContext(world, vault, uuid);
                        // Stop at the first tile that could not be reset
                        for (int i = 0; i < completedDelta && bingo.resetRandomProgressTile(context, modifier.shouldIncreaseRequirementsOnReset(), modifier.getRequirementMultiplier(), excludedTiles); i++) {
                            resetAny[0] = true;
                        }
                    }
                });
            } else if (this.get(TASK) instanceof BingoTask bingo) {
                int completed = getCompletedTiles(bingo);
                // A delta of zero or less skips the loop, so a tick with no newly completed tile
                // resets nothing.
                int completedDelta = completed - previousCompletedTilesSolo;
                Set<Integer> excludedTiles = getTilesWithNewCompletions(bingo, previousCompletedDescendantsSolo);
                TaskContext context = this.getContext(world, vault);
                // The loop stops early once resetRandomProgressTile returns false.
                for (int i = 0; i < completedDelta && bingo.resetRandomProgressTile(context, modifier.shouldIncreaseRequirementsOnReset(), modifier.getRequirementMultiplier(), excludedTiles); i++) {
                    resetAny[0] = true;
                }
            }
            // A reset may leave the board hash unchanged, so a sync is forced whenever any reset
            // happened.
            forceTaskSync = resetAny[0];
        }

        // If the number of completed bingos increased this tick, regenerate or shuffle the incomplete tiles when a shuffle modifier is present
        if (this.getBingos() > previousBingos) {
            // Only the first ObjectiveShuffleModifier is used. Regenerating rebuilds the
            // incomplete tiles, while shuffling only rearranges them.
            getBingoShuffleModifier(vault).ifPresent(shuffleModifier -> {
                if (shuffleModifier.shouldRegenerate()) {
                    if (this.pvp) {
                        this.get(TASKS).forEach((uuid, task) -> {
                            if (task instanceof BingoTask bingo) bingo.regenerateIncomplete(this.getContext(world, vault, uuid));
                        });
                    } else {
                        Object task = this.get(TASK);
                        if (task instanceof BingoTask bingo) {
                            bingo.regenerateIncomplete(this.getContext(world, vault));
                            // Setting this back to -1 forces the next 20-tick pass to scale the
                            // regenerated tiles even if JOINED and the greed multiplier are
                            // unchanged. PvP boards need no reset because they are re-scaled on
                            // every pass.
                            this.lastScaledJoined = -1;
                        }
                    }
                } else {
                    if (this.pvp) {
                        this.get(TASKS).forEach((uuid, task) -> {
                            if (task instanceof BingoTask bingo) {
                                bingo.shuffleIncomplete();
                            }
                        });
                    } else {
                        Object task = this.get(TASK);
                        if (task instanceof BingoTask bingo) {
                            bingo.shuffleIncomplete();
                        }
                    }
                }
            });
            // Forced whenever the bingo count rose, even when no shuffle modifier is present.
            forceTaskSync = true;
        }

        // Every second, re-scale targets on the board, distributing targets among players in lobby (if not PvP)
        if (world.getTickCount() % 20 == 0) {
            int joined = this.getOr(JOINED, 0);

            if (this.pvp) {
                this.get(TASKS).forEach((uuid, task) -> {
                    if (!(task instanceof BingoTask board)) return;

                    TaskContext context = this.getContext(world, vault, uuid);
                    // Completed tiles are skipped so their targets stay fixed. Each PvP board is
                    // scaled with 1 as the party argument on every pass, with no greed multiplier
                    // and no change check.
                    for (int i = 0; i < board.getWidth() * board.getHeight(); i++) {
                        if (board.isCompleted(i)) continue;

                        TargetTaskCounter.scaleTargetsForParty(board.getChild(i), 1, context);
                    }
                });
            } else if (this.get(TASK) instanceof BingoTask board) {
                float greedMultiplier = GreedVaults.targetMultiplier(vault);

                // Only re-scale if inputs have changed
                if (joined != this.lastScaledJoined || greedMultiplier != this.lastScaledGreedMultiplier) {
                    this.lastScaledJoined = joined;
                    this.lastScaledGreedMultiplier = greedMultiplier;

                    TaskContext context = this.getContext(world, vault);
                    // Additional party members beyond the first. For example, JOINED 3 gives 2,
                    // and JOINED 0 or 1 gives 0.
                    int additional = Math.max(joined - 1, 0);
                    for (int i = 0; i < board.getWidth() * board.getHeight(); i++) {
                        if (board.isCompleted(i)) continue;

                        TargetTaskCounter.scaleTargetsForParty(board.getChild(i), additional, greedMultiplier, context);
                    }
                }
            }
        }

        // Runs on every tick that is not cut short by completion, so progress from onTick alone
        // still reaches clients.
        markTaskProgressDirtyIfChanged(forceTaskSync);
    }

    /**
     * Compares a hash of the board state with the last synced one. Example: two ticks with the
     * same hash send nothing the second time unless force is true. The first call always syncs
     * because the initialized flag starts false.
     */
    private void markTaskProgressDirtyIfChanged(boolean force) {
        long syncState = getTaskSyncState();
        if (!force && this.taskSyncStateInitialized && this.lastTaskSyncState == syncState) {
            return;
        }

        this.taskSyncStateInitialized = true;
        this.lastTaskSyncState = syncState;
        markTaskProgressDirty();
    }

    private long getTaskSyncState() {
        // Hashes the whole PvP map or the single board, so any nested progress change shifts the
        // value.
        return this.pvp ? TaskSyncState.hashTaskMap(this.get(TASKS)) : TaskSyncState.hash(this.get(TASK));
    }

    // Mark one of the bingo task data fields as dirty so it will be synchronized to clients
    private void markTaskProgressDirty() {
        if (this.pvp) {
            // Re-put every entry from a copy of the entry set to mark the map dirty
            TaskMap tasks = this.get(TASKS);
            // Iterating a copy keeps the traversal separate from the puts on the live map.
            new ArrayList<>(tasks.entrySet()).forEach(entry -> tasks.put(entry.getKey(), entry.getValue()));
        } else this.markDirty(TASK);
    }

    @Override
    public void tickListener(VirtualWorld world, Vault vault, Listener listener) {
        // Add self to players that have joined, if not present
        if (listener instanceof Runner && listener.getPriority(this) < 0) {
            // A negative priority is used as the sign that this objective is not yet on the
            // runner.
            listener.addObjective(vault, this);
        }

        // Only progress children objectives once the gateway is ready
        if (listener instanceof Runner runner) {
            if (this.isGatewayReady()) {
                super.tickListener(world, vault, listener);
            }
        }
    }

    @Override
    public void releaseServer() {
        // Only the per-runner boards are detached in PvP, since the template was already detached
        // in initServer.
        if (this.pvp) {
            this.get(TASKS)
                    .values()
                    .forEach(task -> {
                        if (task != null) task.onDetach();
                    });
        } else this.get(TASK).onDetach();

        super.releaseServer();
    }

    /**
     * Moves the player's selected bingo line: scrolling down (negative delta) steps +1 and any
     * other delta, zero included, steps -1. It then forces a sync so the client sees the new line.
     */
    public void onScroll(Player player, double delta) {
        if (this.pvp) {
            // Players without a PvP board are ignored.
            if (!this.get(TASKS).containsKey(player.m_142081_())) {
                return;
            }

            Object task = this.get(TASKS).get(player.m_142081_());
            if (task instanceof BingoTask board) {
                board.progressBingoLine(player.m_142081_(), delta < 0 ? 1 : -1);
                markTaskProgressDirtyIfChanged(true);
            }
        } else if (this.get(TASK) instanceof BingoTask bingo) {
            bingo.progressBingoLine(player.m_142081_(), delta < 0 ? 1 : -1);
            markTaskProgressDirtyIfChanged(true);
        }
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void initClient(Vault vault) {
        // Recomputed on the client because pvp is not a synced field.
        this.pvp = vault.get(Vault.OBJECTIVES)
                .forEach(PvPObjective.class, p -> true);

        ClientEvents.MOUSE_SCROLL.register(vault, event -> {
            // Ignore scrolling while a screen is open
            if (Minecraft.m_91087_().f_91080_ != null) {
                return;
            }

            // Scrolling only affects the board while the openBingo keybind check passes.
            if (!ModKeybinds.openBingo.m_90857_()) {
                return;
            }

            // A scroll context has no pose stack and zero partial ticks; only the buffer source
            // and font are filled in.
            TaskRendererContext context = new TaskRendererContext(null, 0.0F,
                    MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_()),
                    Minecraft.m_91087_().f_91062_);

            UUID uuid = Minecraft.m_91087_().f_91074_ != null ? Minecraft.m_91087_().f_91074_.m_142081_() : null;
            context.setUuid(uuid);
            // PvP clients use their own board. With no local player, or outside PvP, the shared
            // TASK is used.
            Task task = this.pvp && uuid != null ? this.get(TASKS).get(uuid) : this.get(TASK);
            // Cancelling the event when the board handled the scroll stops it from reaching other
            // handlers.
            if (task != null && task.onMouseScrolled(event.getScrollDelta(), context)) {
                event.setCanceled(true);
            }
        });

        super.initClient(vault);
    }

    @Override
    public boolean shouldRender(Vault vault, Player player) {
        return true;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public boolean render(Vault vault, PoseStack poseStack, Window window, float partialTicks, Player player) {
        // Only the first PvPObjective's countdown is checked. Returning false while it runs draws
        // nothing.
        List<PvPObjective> objs = vault.get(Vault.OBJECTIVES)
                .getAll(PvPObjective.class);

        // Render nothing until the PvP countdown has finished
        if (!objs.isEmpty()) {
            PvPObjective objective = objs.get(0);

            if (!objective.has(PvPObjective.COUNTDOWN_FINISHED)) {
                return false;
            }
        }

        // After completion, children draw instead of the board unless no screen is open and the
        // bingo key is held. If no child renders, the board is drawn anyway.
        if (this.isCompleted() && (Minecraft.m_91087_().f_91080_ != null || !ModKeybinds.openBingo.m_90857_())) {
            boolean rendered = false;
            for (Objective objective : this.get(CHILDREN)) {
                rendered |= objective.render(vault, poseStack, window, partialTicks, player);
            }

            if (rendered) {
                return true;
            }
        }

        Task task = this.pvp ? this.get(TASKS).get(player.m_142081_()) : this.get(TASK);
        // A PvP player without a board still reports the overlay as handled.
        if (task == null) {
            return true;
        }

        TaskRendererContext context = new TaskRendererContext(poseStack, partialTicks,
                MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_()),
                Minecraft.m_91087_().f_91062_);

        task.onRender(context);
        if (this.getOr(BLACKOUT, false)) {
            Font font = Minecraft.m_91087_().f_91062_;
            String label = "BLACKOUT";
            int labelWidth = font.m_92895_(label);
            // Centres the label against window.m_85445_(). For example, 320 with a 50-wide label
            // gives x = 135.
            int x = (window.m_85445_() - labelWidth) / 2;
            int y = 4;
            font.m_92750_(poseStack, label, x, y, 0xFFFF4444);
        }
        return true;
    }

    /**
     * Before completion this objective itself is always active, and its children join in once the
     * gateway is ready. After completion only children can be active, so this returns false unless
     * a child claims the queried objective.
     */
    @Override
    public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
        // Before completion, children are only considered once the gateway is ready
        if (!isCompleted()) {
            if (this.isGatewayReady()) {
                for (Objective child : this.get(CHILDREN)) {
                    if (child.isActive(world, vault, objective)) {
                        return true;
                    }
                }
            }

            return objective == this;
        }

        for (Objective child : this.get(CHILDREN)) {
            if (child.isActive(world, vault, objective)) {
                return true;
            }
        }

        return false;
    }

    /**
     * UUID-keyed map of boards backed by a HashMap, serialized with the UUID and task NBT
     * adapters.
     */
    public static class TaskMap extends DataMap<TaskMap, UUID, Task> {
        public TaskMap() {
            super(new HashMap<>(), Adapters.UUID, Adapters.TASK_NBT);
        }
    }

    /**
     * Returns only the first shuffle modifier in the vault's modifier list, or empty when there is
     * none.
     */
    private java.util.Optional<selnenor.vault.core.vault.modifier.modifier.ObjectiveShuffleModifier> getBingoShuffleModifier(Vault vault) {
        return vault.get(Vault.MODIFIERS).getModifiers().stream()
                .filter(m -> m instanceof selnenor.vault.core.vault.modifier.modifier.ObjectiveShuffleModifier)
                .map(m -> (selnenor.vault.core.vault.modifier.modifier.ObjectiveShuffleModifier) m)
                .findFirst();
    }

    /**
     * Returns only the first progress-reset modifier, or empty when there is none.
     */
    private java.util.Optional<selnenor.vault.core.vault.modifier.modifier.BingoProgressResetModifier> getBingoProgressResetModifier(Vault vault) {
        return vault.get(Vault.MODIFIERS).getModifiers().stream()
                .filter(m -> m instanceof selnenor.vault.core.vault.modifier.modifier.BingoProgressResetModifier)
                .map(m -> (selnenor.vault.core.vault.modifier.modifier.BingoProgressResetModifier) m)
                .findFirst();
    }

    /**
     * Counts completed tiles across all width times height indices. A 5x5 board with 7 done tiles
     * gives 7.
     */
    private int getCompletedTiles(BingoTask bingo) {
        int completed = 0;
        for (int i = 0; i < bingo.getWidth() * bingo.getHeight(); i++) {
            if (bingo.isCompleted(i)) {
                completed++;
            }
        }
        return completed;
    }

    /**
     * Maps each tile index to the number of completed tasks among the tile and its descendants.
     * This gives the per-tile baseline that getTilesWithNewCompletions compares against.
     */
    private Map<Integer, Integer> getCompletedDescendants(BingoTask bingo) {
        Map<Integer, Integer> completed = new HashMap<>();
        for (int i = 0; i < bingo.getWidth() * bingo.getHeight(); i++) {
            completed.put(i, (int) bingo.getChild(i).streamSelfAndDescendants().filter(Task::isCompleted).count());
        }
        return completed;
    }

    /**
     * A tile missing from the baseline counts as 0 before, and completed tiles are never included.
     * Example: a tile whose count moves from 1 to 2 while still incomplete is added to the set.
     */
    private Set<Integer> getTilesWithNewCompletions(BingoTask bingo, Map<Integer, Integer> previousCompletedDescendants) {
        Set<Integer> indices = new HashSet<>();
        for (int i = 0; i < bingo.getWidth() * bingo.getHeight(); i++) {
            if (bingo.isCompleted(i)) {
                continue;
            }
            int previous = previousCompletedDescendants.getOrDefault(i, 0);
            int current = (int) bingo.getChild(i).streamSelfAndDescendants().filter(Task::isCompleted).count();
            if (current > previous) {
                indices.add(i);
            }
        }
        return indices;
    }
}
