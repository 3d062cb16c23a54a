/*
 * Runs a chain of randomly rolled sub-tasks inside a vault. onPopulate rolls how many finishes are
 * needed and starts the first task, which is picked from a level-filtered weighted pool and scaled
 * for party size and modifier rules. onTick advances the clock: a finish adds a rolled blessing
 * and carries part of the leftover ticks into the next task, while a timeout adds a curse and
 * rolls a fresh task with no carry. Chain state is saved through bits and NBT, and Config holds
 * the pools, reward tables and messages in bit, NBT and JSON form. onAttach populates on first
 * use, and getCurrentTaskTicksAt needs stampCurrentTaskTicks to have been called before it can
 * extrapolate.
 */
package selnenor.vault.task;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.Modifiers;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.modifier.ChaosTaskRuleModifier;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.task.counter.TargetTaskCounter;
import selnenor.vault.task.renderer.BingoRenderer;
import selnenor.vault.task.renderer.TaskRenderer;
import selnenor.vault.task.source.EntityTaskSource;
import selnenor.vault.task.util.IProgressTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.ToDoubleFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Implements ILevelEntry through getLevel, which reports the level stored in the config.
 */
public class ChaosTask extends ConfiguredTask<ChaosTask.Config> implements LevelEntryList.ILevelEntry {

    /**
     * Floor for a rolled task budget: 30 * 20 = 600 ticks. rollTaskTicks applies it before carried
     * ticks are added, so carry-over can lift a budget above it but rules cannot push one below
     * it.
     */
    private static final int MIN_TICKS_PER_TASK = 30 * 20;
    /**
     * Sentinel for currentTaskTicksStampGlobalTime. While it is set, getCurrentTaskTicksAt returns
     * the stored tick count unchanged, and readNbt falls back to it when no stamp key exists.
     */
    private static final int TICKS_NOT_STAMPED = -1;
    /**
     * Upper cap on the summed carry-over rule percent, so at most every banked tick moves to the
     * next task. For example, a summed 150 is treated as 100.
     */
    private static final float MAX_CARRY_OVER_PERCENT = 100F;

    /**
     * Colour of the lead word in the default blessing message, used for the field default and as
     * the NBT and JSON fallback.
     */
    private static final int BLESSING_LEAD_RGB = 0xBBF333;
    private static final int CURSE_LEAD_RGB = 0xFF5555;

    /**
     * Number of finishes needed, rolled once in onPopulate within minTasks to maxTasks. It stays 0
     * until population, and areAllCompleted never treats 0 as done.
     */
    private int requiredCompletions;
    /**
     * Tasks finished so far, raised only in onTick when the current task completes. Timeouts leave
     * it unchanged.
     */
    private int completedCount;

    /**
     * The running copy drawn from the pool and exposed as the only child. It is null before
     * population, after the last required finish, or when a roll found no eligible task.
     */
    private Task currentTask;
    /**
     * Ticks spent on the current task. startNextTask resets it to 0, and each onTick raises it by
     * one before the completion and timeout checks.
     */
    private int currentTaskTicks;
    /**
     * The vault global time {@link #currentTaskTicks} was last brought up to date at, or
     * {@link #TICKS_NOT_STAMPED}.
     */
    private int currentTaskTicksStampGlobalTime = TICKS_NOT_STAMPED;
    /**
     * Budget for the current task: rolled ticks plus any carried ticks. Read it through
     * getCurrentTaskTotalTicks, which substitutes the config's ticksPerTask while it is 0 or less.
     */
    private int currentTaskTotalTicks;
    /**
     * Set on every roll by generateTask. isCurrentTaskHidden combines it with the task's progress.
     */
    private boolean currentTaskMystery;

    /**
     * Runner count that the current task's targets have been scaled for; it is at least 1 after
     * onPopulate. It only grows: onTick rescales when more runners appear and never lowers it.
     */
    private int partySize;
    /**
     * Positions of the last noRepeatWithin rolled tasks, oldest first, counted in the pool order
     * taken before condition filtering. withoutRecentTasks consults it.
     */
    private final List<Integer> recentTaskIndices = new ArrayList<>();

    /**
     * One RGB value per finished task in finish order, taken from ChaosTaskCategory.rgbOf and
     * cleared on populate.
     */
    private final List<Integer> completedTaskColors = new ArrayList<>();

    public ChaosTask() {
        super(new Config());
    }

    public ChaosTask(Config config) {
        super(config);
    }

    @Override
    public int getLevel() {
        return this.getConfig().level;
    }

    /**
     * Returns a read-only view: callers cannot change the recorded colours, but they do see
     * colours added later.
     */
    public List<Integer> getCompletedTaskColors() {
        return Collections.unmodifiableList(this.completedTaskColors);
    }

    public int getRequiredCompletions() {
        return this.requiredCompletions;
    }

    public int getCompletedCount() {
        return this.completedCount;
    }

    /**
     * Stored count as of the last tick or load, without extrapolation.
     */
    public int getCurrentTaskTicks() {
        return this.currentTaskTicks;
    }

    /**
     * @return {@link #getCurrentTaskTicks} advanced by the time elapsed since the last stamp, capped at the
     *         task's total ticks.
     */
    public int getCurrentTaskTicksAt(int vaultGlobalTime) {
        // Without a stamp there is no reference time, so only the stored count can be returned.
        if (this.currentTaskTicksStampGlobalTime == TICKS_NOT_STAMPED) {
            return this.currentTaskTicks;
        }
        // Example: stamp 1000, stored ticks 200, total 4800. At time 1100 the result is 300, and
        // at time 5900 it caps at 4800. A time before the stamp clamps elapsed to 0 and yields
        // 200.
        int elapsed = Math.max(0, vaultGlobalTime - this.currentTaskTicksStampGlobalTime);
        return Math.min(this.getCurrentTaskTotalTicks(), this.currentTaskTicks + elapsed);
    }

    /**
     * Records the vault global time at which {@link #getCurrentTaskTicks} was last provided, so
     * {@link #getCurrentTaskTicksAt} can extrapolate from it.
     */
    public void stampCurrentTaskTicks(int vaultGlobalTime) {
        // Only sets the reference point and leaves currentTaskTicks untouched, so stamp at the
        // same moment the stored count is read or sent.
        this.currentTaskTicksStampGlobalTime = vaultGlobalTime;
    }

    public int getCurrentTaskTotalTicks() {
        // A stored 0, as after readNbt finds no total key, falls back to the configured base
        // budget: 4800 ticks with the defaults.
        return this.currentTaskTotalTicks > 0 ? this.currentTaskTotalTicks : this.getConfig().ticksPerTask;
    }

    public Task getCurrentTask() {
        return this.currentTask;
    }

    public boolean isCurrentTaskMystery() {
        return this.currentTaskMystery;
    }

    /**
     * @return Whether a mystery task is still unrevealed - its progress counter has not moved yet.
     */
    public boolean isCurrentTaskHidden() {
        // A non-mystery task is never hidden. A mystery task is revealed once the first progress
        // counter in its tree goes above 0. If the tree holds no IProgressTask, the task stays
        // hidden for its whole run.
        return this.currentTaskMystery && getProgressOf(this.currentTask)
                .map(progress -> progress.getProgress().getCurrent().doubleValue() <= 0.0)
                .orElse(true);
    }

    /**
     * The first {@link IProgressTask} inside {@code task}'s tree. {@link Optional#empty()} when there isn't one.
     */
    public static Optional<IProgressTask> getProgressOf(Task task) {
        if (task == null) {
            return Optional.empty();
        }
        // When a tree holds several progress tasks, the order of streamSelfAndDescendants decides
        // which one is reported.
        return task.streamSelfAndDescendants()
                .filter(child -> child instanceof IProgressTask)
                .map(child -> (IProgressTask) child)
                .findFirst();
    }

    /**
     * @return The icons of every configured task whose leaf renderer has one.
     */
    public List<ResourceLocation> getTaskIcons() {
        // Walks every level's pool in the config, not just those unlocked at the current level,
        // and keeps repeats when several tasks share an icon.
        List<ResourceLocation> icons = new ArrayList<>();
        this.getConfig().tasks.values().forEach(pool -> pool.keySet().forEach(task ->
                leafOf(task).filter(leaf -> leaf.icon != null).ifPresent(leaf -> icons.add(leaf.icon))));
        return icons;
    }

    /**
     * The {@link BingoRenderer.Leaf} look of a task: {@code task} itself when it is a leaf, else the first leaf
     * anywhere in its tree. {@link Optional#empty()} when nothing in the tree has a leaf renderer.
     */
    public static Optional<BingoRenderer.Leaf> leafOf(Task task) {
        if (task == null) {
            return Optional.empty();
        }
        // Checks each node in stream order and takes the first with a BingoRenderer.Leaf renderer.
        // Nodes with any other renderer map to null and are skipped.
        return task.streamSelfAndDescendants()
                .map(ChaosTask::leafRendererOf)
                .filter(Objects::nonNull)
                .findFirst();
    }

    private static BingoRenderer.Leaf leafRendererOf(Task task) {
        TaskRenderer<?, ?> renderer = task.getRenderer();
        // Returns null instead of throwing so that leafOf can filter the node out.
        return renderer instanceof BingoRenderer.Leaf leaf ? leaf : null;
    }

    @Override
    public boolean isCompleted() {
        return this.areAllCompleted();
    }

    public boolean areAllCompleted() {
        // Example: 5 required and 5 completed gives true. Before onPopulate both are 0, and the
        // second test keeps that state from counting as done.
        return this.completedCount >= this.requiredCompletions && this.requiredCompletions > 0;
    }

    @Override
    public Iterable<Task> getChildren() {
        // Exposes only the running task, so tree walks over this task see at most one child, and
        // none once the chain is finished.
        return this.currentTask == null ? Collections.emptyList() : Collections.singletonList(this.currentTask);
    }

    @Override
    public void onPopulate(TaskContext context) {
        int min = this.getConfig().minTasks;
        int max = this.getConfig().maxTasks;

        // The bound max - min + 1 covers the inclusive range. With the defaults 3 and 7 the call
        // is nextInt(5), giving 3 to 7 required finishes; this needs maxTasks >= minTasks.
        this.requiredCompletions = min + context.getSource().getRandom().nextInt(max - min + 1);
        this.completedCount = 0;
        this.completedTaskColors.clear();
        // Clamped to 1 so that party scaling adds nothing for a solo player or a source that is
        // not an entity source.
        this.partySize = Math.max(1, runnerCount(context));

        // The first task starts with no carried ticks.
        this.startNextTask(context, 0);
    }

    /**
     * Order matters: the roll sets currentTaskMystery and produces the copy, party scaling then
     * applies to that copy, and the clock resets before the new budget is set.
     */
    private void startNextTask(TaskContext context, int carriedTicks) {
        this.currentTask = this.generateTask(context);
        this.scaleCurrentTaskForParty(context);
        this.currentTaskTicks = 0;
        // Carried ticks are added after rollTaskTicks applies its 600-tick floor.
        this.currentTaskTotalTicks = this.rollTaskTicks(context) + carriedTicks;
    }

    private int rollTaskTicks(TaskContext context) {
        // Sums the time rule over the vault's ChaosTaskRuleModifier entries.
        float timePercent = sumOfRule(context, ChaosTaskRuleModifier.Properties::getTaskTimePercent);
        // Example: ticksPerTask 4800 with a summed -25 percent gives round(4800 * 0.75) = 3600. A
        // summed -90 percent gives 480, which the floor raises to 600.
        return Math.max(MIN_TICKS_PER_TASK,
                Math.round(this.getConfig().ticksPerTask * (1.0F + timePercent / 100.0F)));
    }

    private static float sumOfRule(TaskContext context, ToDoubleFunction<ChaosTaskRuleModifier.Properties> rule) {
        // Every rule reads as 0 when the context has no vault, so budget, targets, mystery chance
        // and carry-over fall back to the config values alone.
        return context.getVault() == null ? 0F
                : ChaosTaskRuleModifier.sumOver(context.getVault(), rule);
    }

    private Task generateTask(TaskContext context) {
        // Tasks whose condition is unmet are removed from the pool before the roll.
        WeightedList<Task> pool = this.getConfig().getTasks(context);
        // Snapshot of the order before condition filtering. The positions kept in
        // recentTaskIndices refer to this list, not to the filtered pool.
        List<Task> poolOrder = new ArrayList<>(pool.keySet());

        // Counters are populated before the conditions are tested.
        pool.keySet().forEach(existing -> existing.getSelfAndChildren().forEach(task -> {
            if (task instanceof ProgressConfiguredTask<?, ?> progressTask) {
                progressTask.getCounter().populate(context);
            }
        }));
        // Roots that are not ProgressConfiguredTask, or that have no condition, stay eligible.
        // Only roots are tested here; conditions on nested tasks are not consulted.
        pool.keySet().removeIf(existing -> existing instanceof ProgressConfiguredTask<?, ?> progressTask
                && progressTask.getCondition() != null
                && !progressTask.getCondition().isConditionFulfilled(progressTask, context));

        // Recent tasks are left out first. If that leaves nothing, the roll repeats on the whole
        // filtered pool, and only an empty pool gives null.
        Task picked = withoutRecentTasks(pool, poolOrder).getRandom(context.getSource().getRandom())
                .or(() -> pool.getRandom(context.getSource().getRandom()))
                .orElse(null);
        if (picked != null) {
            // The position is recorded from the pooled entry before copying.
            this.rememberRolledTask(poolOrder.indexOf(picked));
        }

        // Later changes (target multiplier, party scaling and progress) go to the result of
        // copy(), not to the entry kept in the config.
        Task task = picked == null ? null : picked.copy();
        if (task != null) {
            float targetPercent = sumOfRule(context, ChaosTaskRuleModifier.Properties::getTaskTargetPercent);
            // Example: a summed target rule of 50 gives a multiplier of 1.5, and -50 gives 0.5.
            TargetTaskCounter.applyTargetMultiplierToAll(task, 1F + targetPercent / 100F);
        }

        float mysteryChance = this.getConfig().mysteryChance
                + sumOfRule(context, ChaosTaskRuleModifier.Properties::getMysteryChance);
        // A null task is never marked mystery. A roll that did pick a task always draws one random
        // float, even when the chance is zero.
        this.currentTaskMystery = task != null && context.getSource().getRandom().nextFloat() < mysteryChance;

        return task;
    }

    /**
     * @return {@code pool} without the {@link Config#noRepeatWithin} most recently rolled roots; falls back to
     *         the full pool (rolled by the caller) when every root is recent, so a sparse non-empty pool never
     *         hands back nothing.
     */
    private WeightedList<Task> withoutRecentTasks(WeightedList<Task> pool, List<Task> poolOrder) {
        // A task counts as recent when its position in poolOrder matches a remembered index.
        WeightedList<Task> fresh = new WeightedList<>();
        pool.forEach((task, weight) -> {
            if (!this.recentTaskIndices.contains(poolOrder.indexOf(task))) {
                fresh.add(task, weight);
            }
        });
        return fresh;
    }

    private void rememberRolledTask(int poolIndex) {
        // Example with noRepeatWithin 2: [4], then a roll of 7 gives [4, 7], then a roll of 1
        // gives [4, 7, 1], which is trimmed from the front to [7, 1].
        int remembered = this.getConfig().noRepeatWithin;
        if (remembered <= 0) {
            // With the guard at 0 or below nothing is remembered, and earlier entries are dropped,
            // so withoutRecentTasks excludes nothing.
            this.recentTaskIndices.clear();
            return;
        }
        this.recentTaskIndices.add(poolIndex);
        while (this.recentTaskIndices.size() > remembered) {
            this.recentTaskIndices.remove(0);
        }
    }

    private static int runnerCount(TaskContext context) {
        // The entity count of an EntityTaskSource gives the party size; any other source counts as
        // one runner.
        return context.getSource() instanceof EntityTaskSource source ? source.getCount() : 1;
    }

    /**
     * Scales the current task's targets for every party member beyond the first.
     */
    private void scaleCurrentTaskForParty(TaskContext context) {
        if (this.currentTask != null) {
            // Passes the extra member count: a party of 1 passes 0 and a party of 4 passes 3.
            // TargetTaskCounter decides how targets grow with that count.
            TargetTaskCounter.scaleTargetsForParty(this.currentTask, Math.max(0, this.partySize - 1), context);
        }
    }

    @Override
    public void onAttach(TaskContext context) {
        // The first attach populates, so a fresh task gets its chain without a separate populate
        // call. A task loaded as populated keeps its stored state.
        if (!this.isPopulated()) {
            this.onPopulate(context);
            this.setPopulated(true);
        }

        // The child is attached only while the chain is still running.
        if (this.currentTask != null && !this.areAllCompleted()) {
            this.currentTask.onAttach(context);
        }
    }

    @Override
    public void onTick(TaskContext context) {
        // A finished chain, or one whose roll found no task, does nothing more, and its clock does
        // not advance.
        if (this.areAllCompleted() || this.currentTask == null) {
            return;
        }

        // A player joining mid-contract enlarges the party; scale the running task's counter targets up to match.
        int runners = runnerCount(context);
        // Only growth triggers a rescale; a smaller runner count leaves the targets as they are.
        if (runners > this.partySize) {
            this.partySize = runners;
            this.scaleCurrentTaskForParty(context);
        }

        // The tick is counted before the checks, so a task finished on its first tick banks total
        // - 1 ticks.
        this.currentTaskTicks++;

        // Done only when the root and every descendant report completed, so a composite task needs
        // all of its parts.
        boolean done = this.currentTask.streamSelfAndDescendants().allMatch(Task::isCompleted);
        if (done) {
            // Ticks left on the clock when the task was finished.
            int banked = Math.max(0, this.getCurrentTaskTotalTicks() - this.currentTaskTicks);
            this.completedCount++;
            // Remember the finished task's colour.
            this.completedTaskColors.add(ChaosTaskCategory.rgbOf(this.currentTask));
            // Detached while the reference is still held, before the next roll replaces the field.
            this.currentTask.onDetach();
            // The blessing is added after completedCount is raised, and this also happens for the
            // last required task.
            this.onTaskComplete(context);

            if (!this.areAllCompleted()) {
                // Only completion passes carried ticks; a timeout starts the next task with 0.
                this.startNextTask(context, this.carriedTicks(context, banked));
                if (this.currentTask != null) {
                    this.currentTask.onAttach(context);
                }
            } else {
                // Clearing the field empties getChildren and makes later ticks return early.
                this.currentTask = null;
            }
        } else if (this.currentTaskTicks >= this.getCurrentTaskTotalTicks()) {
            // Timed out
            this.currentTask.onDetach();
            // A timeout adds a curse but leaves completedCount alone, so the chain keeps rolling
            // new tasks until enough are finished.
            this.onTaskTimeout(context);

            this.startNextTask(context, 0);
            if (this.currentTask != null) {
                this.currentTask.onAttach(context);
            }
        }
    }

    /**
     * @return The ticks carried onto the next task: the {@code carryOverPercent} share of {@code banked},
     *         with the percent capped at {@link #MAX_CARRY_OVER_PERCENT}.
     */
    private int carriedTicks(TaskContext context, int banked) {
        // Example: 1000 banked ticks with a summed 40 gives 400. A summed 150 is capped to 100 and
        // gives 1000.
        float carryOverPercent = Math.min(MAX_CARRY_OVER_PERCENT,
                sumOfRule(context, ChaosTaskRuleModifier.Properties::getCarryOverPercent));
        return Math.round(banked * carryOverPercent / 100F);
    }

    private void onTaskComplete(TaskContext context) {
        // The sound and modifier steps each return early when the context has no vault.
        playToListeners(context, SoundEvents.f_12211_, 0.75F, 0.75F);
        addRolledModifier(context, this.getConfig().blessings, this.getConfig().blessingMessage);
    }

    private void onTaskTimeout(TaskContext context) {
        playToListeners(context, SoundEvents.f_11668_, 0.5F, 1.5F);
        addRolledModifier(context, this.getConfig().curses, this.getConfig().curseMessage);
    }

    private void addRolledModifier(TaskContext context, List<ModifierRoll> rolls, Component message) {
        Vault vault = context.getVault();
        if (vault == null) {
            return;
        }

        // Only modifiers still below their stack limit can be rolled.
        WeightedList<VaultModifier<?>> candidates = new WeightedList<>();
        // Every configured row is checked against the registry, so one unknown id throws even when
        // other rows could roll.
        for (ModifierRoll candidate : rolls) {
            Optional<VaultModifier<?>> modifier = VaultModifierRegistry.getOpt(candidate.modifier);
            if (modifier.isEmpty()) {
                throw new IllegalStateException("chaos.json names a blessing or curse that does not exist: "
                        + candidate.modifier);
            }
            // Example: maxStacks 1 with one live stack already present drops the row, while
            // maxStacks 3 with two live stacks keeps it.
            if (countLiveStacks(vault, candidate.modifier) < candidate.maxStacks) {
                candidates.add(modifier.get(), candidate.weight);
            }
        }

        // When every row is at its limit the weighted list is empty, and nothing is added or
        // announced.
        candidates.getRandom(context.getSource().getRandom()).ifPresent(modifier ->
                AddVaultModifierTask.addAndAnnounce(vault, List.of(modifier), message,
                        context.getSource().getRandom(), null));
    }

    /** How many un-expired stacks of {@code modifierId} the vault currently carries. */
    private static int countLiveStacks(Vault vault, ResourceLocation modifierId) {
        int stacks = 0;
        // Entries that have expired, or whose modifier is absent, are not counted.
        for (Modifiers.Entry entry : vault.get(Vault.MODIFIERS).getEntries()) {
            if (!entry.hasExpired() && entry.getModifier()
                    .map(modifier -> modifier.getId().equals(modifierId)).orElse(false)) {
                stacks++;
            }
        }
        return stacks;
    }

    private void playToListeners(TaskContext context, SoundEvent sound, float volume, float basePitch) {
        if (context.getVault() == null) {
            return;
        }

        // Plays for each listener whose player is present and skips the others.
        for (var listener : context.getVault().get(Vault.LISTENERS).getAll()) {
            // The last argument adds a per-player random share, scaled by 0.25, on top of
            // basePitch.
            listener.getPlayer().ifPresent(player -> player.f_19853_.m_6269_(null, player, sound, SoundSource.MASTER, volume, basePitch + player.f_19853_.m_5822_().nextFloat() * 0.25F));
        }
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // An unpopulated task carries only the base state. readBits makes the same check, so both
        // sides must agree on the populated flag that super handles.
        if (!this.isPopulated()) {
            return;
        }

        // Field order here must match readBits exactly, so a new field has to be added at the same
        // spot on both sides.
        Adapters.INT_SEGMENTED_3.writeBits(this.requiredCompletions, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(this.completedCount, buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.currentTaskTicks, buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.currentTaskTotalTicks, buffer);
        Adapters.BOOLEAN.writeBits(this.currentTaskMystery, buffer);

        Adapters.INT_SEGMENTED_3.writeBits(this.partySize, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(this.recentTaskIndices.size(), buffer);
        this.recentTaskIndices.forEach(index -> Adapters.INT_SEGMENTED_7.writeBits(index, buffer));

        // The presence bit comes first because the task adapter is only written for a non-null
        // task.
        Adapters.BOOLEAN.writeBits(this.currentTask != null, buffer);
        if (this.currentTask != null) {
            Adapters.TASK.writeBits(this.currentTask, buffer);
        }
    }

    @Override
    public void readBits(BitBuffer buffer) {
        // super reads the populated flag that gates everything below.
        super.readBits(buffer);
        if (!this.isPopulated()) {
            return;
        }

        this.requiredCompletions = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        this.completedCount = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        this.currentTaskTicks = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
        this.currentTaskTotalTicks = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
        // The mystery flag and the presence bit fall back to false when absent, while the counters
        // throw on a missing value.
        this.currentTaskMystery = Adapters.BOOLEAN.readBits(buffer).orElse(false);

        this.partySize = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        // Cleared first so that a repeated read replaces the list rather than appending to it.
        this.recentTaskIndices.clear();
        int recentSize = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        for (int i = 0; i < recentSize; i++) {
            this.recentTaskIndices.add(Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow());
        }

        boolean hasCurrent = Adapters.BOOLEAN.readBits(buffer).orElse(false);
        this.currentTask = hasCurrent ? Adapters.TASK.readBits(buffer).orElse(null) : null;
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // An unpopulated task stores only the base tag, and readNbt returns early under the
            // same check.
            if (!this.isPopulated()) {
                return nbt;
            }

            Adapters.INT.writeNbt(this.requiredCompletions).ifPresent(tag -> nbt.m_128365_("requiredCompletions", tag));
            Adapters.INT.writeNbt(this.completedCount).ifPresent(tag -> nbt.m_128365_("completedCount", tag));
            Adapters.INT.writeNbt(this.currentTaskTicks).ifPresent(tag -> nbt.m_128365_("currentTaskTicks", tag));
            // The stamp is saved so that getCurrentTaskTicksAt can keep extrapolating after a
            // reload.
            Adapters.INT.writeNbt(this.currentTaskTicksStampGlobalTime).ifPresent(tag -> nbt.m_128365_("currentTaskTicksStamp", tag));
            Adapters.INT.writeNbt(this.currentTaskTotalTicks).ifPresent(tag -> nbt.m_128365_("currentTaskTotalTicks", tag));
            Adapters.BOOLEAN.writeNbt(this.currentTaskMystery).ifPresent(tag -> nbt.m_128365_("currentTaskMystery", tag));

            Adapters.INT.writeNbt(this.partySize).ifPresent(tag -> nbt.m_128365_("partySize", tag));
            // readNbt reads these two keys back as integers.
            nbt.m_128408_("recentTasks", this.recentTaskIndices);
            nbt.m_128408_("completedTaskColors", this.completedTaskColors);

            Adapters.TASK_NBT.writeNbt(this.currentTask).ifPresent(tag -> nbt.m_128365_("currentTask", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag tag) {
        super.readNbt(tag);
        if (!this.isPopulated()) {
            return;
        }

        // Missing keys default to 0 or false. A missing stamp becomes TICKS_NOT_STAMPED, and a
        // missing total falls back through getCurrentTaskTotalTicks.
        this.requiredCompletions = Adapters.INT.readNbt(tag.m_128423_("requiredCompletions")).orElse(0);
        this.completedCount = Adapters.INT.readNbt(tag.m_128423_("completedCount")).orElse(0);
        this.currentTaskTicks = Adapters.INT.readNbt(tag.m_128423_("currentTaskTicks")).orElse(0);
        this.currentTaskTicksStampGlobalTime = Adapters.INT.readNbt(tag.m_128423_("currentTaskTicksStamp"))
                .orElse(TICKS_NOT_STAMPED);
        this.currentTaskTotalTicks = Adapters.INT.readNbt(tag.m_128423_("currentTaskTotalTicks")).orElse(0);
        this.currentTaskMystery = Adapters.BOOLEAN.readNbt(tag.m_128423_("currentTaskMystery")).orElse(false);

        // A missing size reads as 0, and onTick treats any runner count above it as growth.
        this.partySize = Adapters.INT.readNbt(tag.m_128423_("partySize")).orElse(0);
        this.recentTaskIndices.clear();
        for (int index : tag.m_128465_("recentTasks")) {
            this.recentTaskIndices.add(index);
        }

        this.completedTaskColors.clear();
        for (int color : tag.m_128465_("completedTaskColors")) {
            this.completedTaskColors.add(color);
        }

        this.currentTask = Adapters.TASK_NBT.readNbt(tag.m_128423_("currentTask")).orElse(null);
        if (this.currentTask != null) {
            // The loaded child is pointed back at this task as its parent.
            this.currentTask.parent = this;
        }
    }

    /**
     * Only the base task's JSON is written; the chain's runtime state has no JSON form.
     */
    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson();
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
    }

    /**
     * Static setup for a chain: completion range, base budget, mystery chance, repeat guard,
     * level-keyed task pools, the blessing and curse tables, and their messages.
     */
    public static class Config extends ConfiguredTask.Config {

        /**
         * Level this entry belongs to, reported by getLevel. It is required when reading NBT and
         * JSON.
         */
        private int level;

        private int minTasks = 3;
        private int maxTasks = 7;
        /**
         * 4 * 60 * 20 = 4800 ticks, before rules and the floor apply.
         */
        private int ticksPerTask = 4 * 60 * 20;
        /**
         * Base mystery chance. The summed rule is added to it before the comparison with a random
         * float on each roll.
         */
        private float mysteryChance = 0.30F;

        /** How many recently-rolled tasks must not repeat in a row; 0 disables the guard. */
        private int noRepeatWithin;

        /**
         * Pools keyed by unlock level; getTasks merges every pool at or below the context level.
         */
        private final Map<Integer, WeightedList<Task>> tasks = new HashMap<>();
        private final List<ModifierRoll> blessings = new ArrayList<>();
        private final List<ModifierRoll> curses = new ArrayList<>();
        private Component blessingMessage = defaultMessage("Blessing! ", BLESSING_LEAD_RGB);
        private Component curseMessage = defaultMessage("Curse! ", CURSE_LEAD_RGB);

        /**
         * Nothing checks that min <= max, but onPopulate relies on it.
         */
        public void setTaskRange(int min, int max) {
            this.minTasks = min;
            this.maxTasks = max;
        }

        private WeightedList<Task> getTasks(TaskContext context) {
            // Example: pools at levels 0, 20 and 50 with a context level of 30 merge the 0 and 20
            // pools. A new list is built on each call, so the filtering in generateTask works on
            // that list.
            WeightedList<Task> result = new WeightedList<>();
            this.tasks.forEach((level, list) -> {
                if (level <= context.getLevel()) {
                    result.putAll(list);
                }
            });

            return result;
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);

            Adapters.INT_SEGMENTED_7.writeBits(this.level, buffer);

            Adapters.INT_SEGMENTED_7.writeBits(this.minTasks, buffer);
            Adapters.INT_SEGMENTED_7.writeBits(this.maxTasks, buffer);
            Adapters.INT_SEGMENTED_7.writeBits(this.ticksPerTask, buffer);
            Adapters.FLOAT.writeBits(this.mysteryChance, buffer);
            Adapters.INT_SEGMENTED_3.writeBits(this.noRepeatWithin, buffer);

            // Written as a level count, then for each level its level, entry count and task/weight
            // pairs. readBits reads back the same layout.
            Adapters.INT_SEGMENTED_7.writeBits(this.tasks.size(), buffer);
            this.tasks.forEach((level, list) -> {
                Adapters.INT_SEGMENTED_7.writeBits(level, buffer);
                Adapters.INT_SEGMENTED_7.writeBits(list.size(), buffer);
                list.forEach((task, weight) -> {
                    Adapters.TASK.writeBits(task, buffer);
                    Adapters.DOUBLE.writeBits(weight, buffer);
                });
            });

            writeRollBits(this.blessings, buffer);
            writeRollBits(this.curses, buffer);
            Adapters.COMPONENT.writeBits(this.blessingMessage, buffer);
            Adapters.COMPONENT.writeBits(this.curseMessage, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);

            this.level = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();

            this.minTasks = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
            this.maxTasks = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
            this.ticksPerTask = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
            // Only mysteryChance has a fallback; every other value throws when missing.
            this.mysteryChance = Adapters.FLOAT.readBits(buffer).orElse(0.30F);
            this.noRepeatWithin = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();

            // Cleared so that a read replaces the pools instead of merging into them.
            this.tasks.clear();
            int size = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
            for (int i = 0; i < size; i++) {
                int level = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();

                int listSize = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
                WeightedList<Task> list = new WeightedList<>();
                for (int j = 0; j < listSize; j++) {
                    Task task = Adapters.TASK.readBits(buffer).orElseThrow();
                    double weight = Adapters.DOUBLE.readBits(buffer).orElseThrow();
                    list.add(task, weight);
                }

                this.tasks.put(level, list);
            }

            readRollBits(this.blessings, buffer);
            readRollBits(this.curses, buffer);
            this.blessingMessage = Adapters.COMPONENT.readBits(buffer).orElseThrow();
            this.curseMessage = Adapters.COMPONENT.readBits(buffer).orElseThrow();
        }

        private static void writeRollBits(List<ModifierRoll> rolls, BitBuffer buffer) {
            // Row count first, then each row in list order.
            Adapters.INT_SEGMENTED_3.writeBits(rolls.size(), buffer);
            rolls.forEach(roll -> roll.writeBits(buffer));
        }

        private static void readRollBits(List<ModifierRoll> rolls, BitBuffer buffer) {
            // Cleared before reading so that the table is replaced, not extended.
            rolls.clear();
            int size = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
            for (int i = 0; i < size; i++) {
                rolls.add(ModifierRoll.readBits(buffer));
            }
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                Adapters.INT.writeNbt(this.level).ifPresent(tag -> nbt.m_128365_("level", tag));

                Adapters.INT.writeNbt(this.minTasks).ifPresent(tag -> nbt.m_128365_("minTasks", tag));
                Adapters.INT.writeNbt(this.maxTasks).ifPresent(tag -> nbt.m_128365_("maxTasks", tag));
                Adapters.INT.writeNbt(this.ticksPerTask).ifPresent(tag -> nbt.m_128365_("ticksPerTask", tag));
                Adapters.FLOAT.writeNbt(this.mysteryChance).ifPresent(tag -> nbt.m_128365_("mysteryChance", tag));
                Adapters.INT.writeNbt(this.noRepeatWithin).ifPresent(tag -> nbt.m_128365_("noRepeatWithin", tag));

                // Pools are flattened into one list: each task's own tag gets level and weight
                // keys added. A task whose tag is not a compound is left out.
                ListTag tagList = new ListTag();
                this.tasks.forEach((level, list) -> {
                    list.forEach((task, weight) -> {
                        Adapters.TASK.writeNbt(task).ifPresent(tag -> {
                            if (tag instanceof CompoundTag compound) {
                                Adapters.INT.writeNbt(level).ifPresent(tag2 -> compound.m_128365_("level", tag2));
                                Adapters.DOUBLE.writeNbt(weight).ifPresent(tag2 -> compound.m_128365_("weight", tag2));
                                tagList.add(tag);
                            }
                        });
                    });
                });
                nbt.m_128365_("tasks", tagList);

                nbt.m_128365_("blessings", writeRollNbt(this.blessings));
                nbt.m_128365_("curses", writeRollNbt(this.curses));
                Adapters.COMPONENT.writeNbt(this.blessingMessage).ifPresent(tag -> nbt.m_128365_("blessingMessage", tag));
                Adapters.COMPONENT.writeNbt(this.curseMessage).ifPresent(tag -> nbt.m_128365_("curseMessage", tag));
                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            // Level has no fallback and throws when missing; the other scalars fall back to the
            // field defaults.
            this.level = Adapters.INT.readNbt(nbt.m_128423_("level")).orElseThrow();

            this.minTasks = Adapters.INT.readNbt(nbt.m_128423_("minTasks")).orElse(3);
            this.maxTasks = Adapters.INT.readNbt(nbt.m_128423_("maxTasks")).orElse(7);
            this.ticksPerTask = Adapters.INT.readNbt(nbt.m_128423_("ticksPerTask")).orElse(4 * 60 * 20);
            this.mysteryChance = Adapters.FLOAT.readNbt(nbt.m_128423_("mysteryChance")).orElse(0.30F);
            this.noRepeatWithin = Adapters.INT.readNbt(nbt.m_128423_("noRepeatWithin")).orElse(0);

            this.tasks.clear();
            // Only compound entries are read. Each is regrouped under its level key (default 0),
            // with a weight defaulting to 1.
            ListTag tagList = nbt.m_128437_("tasks", 10);
            tagList.forEach(tag -> {
                if (tag instanceof CompoundTag compound) {
                    Adapters.TASK.readNbt(tag).ifPresent(task -> {
                        int level = Adapters.INT.readNbt(compound.m_128423_("level")).orElse(0);
                        double weight = Adapters.DOUBLE.readNbt(compound.m_128423_("weight")).orElse(1.0D);
                        this.tasks.computeIfAbsent(level, k -> new WeightedList<>()).add(task, weight);
                    });
                }
            });

            readRollNbt(this.blessings, nbt.m_128437_("blessings", 10));
            readRollNbt(this.curses, nbt.m_128437_("curses", 10));
            // A missing message falls back to a newly built default, the same as the field
            // initialiser.
            this.blessingMessage = Adapters.COMPONENT.readNbt(nbt.m_128423_("blessingMessage"))
                    .orElse(defaultMessage("Blessing! ", BLESSING_LEAD_RGB));
            this.curseMessage = Adapters.COMPONENT.readNbt(nbt.m_128423_("curseMessage"))
                    .orElse(defaultMessage("Curse! ", CURSE_LEAD_RGB));
        }

        private static ListTag writeRollNbt(List<ModifierRoll> rolls) {
            ListTag list = new ListTag();
            rolls.forEach(roll -> list.add(roll.writeNbt()));
            return list;
        }

        private static void readRollNbt(List<ModifierRoll> rolls, ListTag list) {
            rolls.clear();
            list.forEach(tag -> {
                if (tag instanceof CompoundTag compound) {
                    rolls.add(ModifierRoll.readNbt(compound));
                }
            });
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                Adapters.INT.writeJson(this.level).ifPresent(tag -> json.add("level", tag));

                Adapters.INT.writeJson(this.minTasks).ifPresent(tag -> json.add("minTasks", tag));
                Adapters.INT.writeJson(this.maxTasks).ifPresent(tag -> json.add("maxTasks", tag));
                Adapters.INT.writeJson(this.ticksPerTask).ifPresent(tag -> json.add("ticksPerTask", tag));
                Adapters.FLOAT.writeJson(this.mysteryChance).ifPresent(tag -> json.add("mysteryChance", tag));
                Adapters.INT.writeJson(this.noRepeatWithin).ifPresent(tag -> json.add("noRepeatWithin", tag));

                // Same flattening as the NBT form: each task object gets level and weight keys,
                // and non-object results are dropped.
                JsonArray list = new JsonArray();
                this.tasks.forEach((level, tasks) -> {
                    tasks.forEach((task, weight) -> {
                        Adapters.TASK.writeJson(task).ifPresent(tag -> {
                            if (tag instanceof JsonObject object) {
                                Adapters.INT.writeJson(level).ifPresent(n -> object.add("level", n));
                                Adapters.DOUBLE.writeJson(weight).ifPresent(n -> object.add("weight", n));
                                list.add(tag);
                            }
                        });
                    });
                });
                json.add("tasks", list);

                json.add("blessings", writeRollJson(this.blessings));
                json.add("curses", writeRollJson(this.curses));
                Adapters.COMPONENT.writeJson(this.blessingMessage).ifPresent(tag -> json.add("blessingMessage", tag));
                Adapters.COMPONENT.writeJson(this.curseMessage).ifPresent(tag -> json.add("curseMessage", tag));
                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            // The level key is required here as well.
            this.level = Adapters.INT.readJson(json.get("level")).orElseThrow();

            this.minTasks = Adapters.INT.readJson(json.get("minTasks")).orElse(3);
            this.maxTasks = Adapters.INT.readJson(json.get("maxTasks")).orElse(7);
            this.ticksPerTask = Adapters.INT.readJson(json.get("ticksPerTask")).orElse(4 * 60 * 20);
            this.mysteryChance = Adapters.FLOAT.readJson(json.get("mysteryChance")).orElse(0.30F);
            this.noRepeatWithin = Adapters.INT.readJson(json.get("noRepeatWithin")).orElse(0);

            this.tasks.clear();
            // A missing tasks array leaves the pools empty rather than failing.
            JsonArray list = json.getAsJsonArray("tasks");
            if (list != null) {
                list.forEach(jsonElement -> {
                    if (jsonElement instanceof JsonObject object) {
                        Adapters.TASK.readJson(jsonElement).ifPresent(task -> {
                            int level = Adapters.INT.readJson(object.get("level")).orElse(0);
                            double weight = Adapters.DOUBLE.readJson(object.get("weight")).orElse(1.0D);

                            this.tasks.computeIfAbsent(level, k -> new WeightedList<>()).add(task, weight);
                        });
                    }
                });
            }

            // readRollJson also tolerates a missing array, leaving that table empty.
            readRollJson(this.blessings, json.getAsJsonArray("blessings"));
            readRollJson(this.curses, json.getAsJsonArray("curses"));
            this.blessingMessage = Adapters.COMPONENT.readJson(json.get("blessingMessage"))
                    .orElse(defaultMessage("Blessing! ", BLESSING_LEAD_RGB));
            this.curseMessage = Adapters.COMPONENT.readJson(json.get("curseMessage"))
                    .orElse(defaultMessage("Curse! ", CURSE_LEAD_RGB));
        }

        private static JsonArray writeRollJson(List<ModifierRoll> rolls) {
            JsonArray array = new JsonArray();
            rolls.forEach(roll -> array.add(roll.writeJson()));
            return array;
        }

        private static void readRollJson(List<ModifierRoll> rolls, JsonArray array) {
            rolls.clear();
            if (array == null) {
                return;
            }
            array.forEach(element -> {
                if (element instanceof JsonObject object) {
                    rolls.add(ModifierRoll.readJson(object));
                }
            });
        }

    }

    /**
     * One rollable reward: a vault modifier id and how likely it is to be the one picked.
     */
    public static class ModifierRoll {

        /**
         * Registry id that addRolledModifier looks up; an unknown id throws there.
         */
        private final ResourceLocation modifier;
        /**
         * Relative weight among the rows still under their stack limit.
         */
        private final double weight;

        /** Live (un-expired) stacks of {@link #modifier} the vault may carry before this row stops rolling; 1 = not stackable. */
        private final int maxStacks;

        public ModifierRoll(ResourceLocation modifier, double weight, int maxStacks) {
            this.modifier = modifier;
            this.weight = weight;
            this.maxStacks = maxStacks;
        }

        /**
         * The order id, weight, maxStacks must match readBits.
         */
        private void writeBits(BitBuffer buffer) {
            Adapters.IDENTIFIER.writeBits(this.modifier, buffer);
            Adapters.DOUBLE.writeBits(this.weight, buffer);
            Adapters.INT_SEGMENTED_3.writeBits(this.maxStacks, buffer);
        }

        private static ModifierRoll readBits(BitBuffer buffer) {
            return new ModifierRoll(
                    Adapters.IDENTIFIER.readBits(buffer).orElseThrow(),
                    Adapters.DOUBLE.readBits(buffer).orElseThrow(),
                    Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow()
            );
        }

        private CompoundTag writeNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.m_128359_("modifier", this.modifier.toString());
            nbt.m_128347_("weight", this.weight);
            nbt.m_128405_("maxStacks", this.maxStacks);
            return nbt;
        }

        /**
         * Unlike readJson, this applies no defaults and takes the keys as writeNbt stored them.
         */
        private static ModifierRoll readNbt(CompoundTag nbt) {
            return new ModifierRoll(
                    ResourceLocation.parse(nbt.m_128461_("modifier")),
                    nbt.m_128459_("weight"),
                    nbt.m_128451_("maxStacks")
            );
        }

        private JsonObject writeJson() {
            JsonObject json = new JsonObject();
            json.addProperty("modifier", this.modifier.toString());
            json.addProperty("weight", this.weight);
            json.addProperty("maxStacks", this.maxStacks);
            return json;
        }

        private static ModifierRoll readJson(JsonObject json) {
            // A row without an id is rejected at load time; weight and maxStacks default to 1.
            if (!json.has("modifier")) {
                throw new IllegalStateException("chaos.json has a blessing or curse without a modifier: " + json);
            }
            return new ModifierRoll(
                    ResourceLocation.parse(json.get("modifier").getAsString()),
                    json.has("weight") ? json.get("weight").getAsDouble() : 1.0D,
                    json.has("maxStacks") ? json.get("maxStacks").getAsInt() : 1
            );
        }

    }

    /**
     * Builds the default announcement from an empty root and four pieces: the lead word in
     * leadRgb, a gray "Added ", a literal ${modifiers} token, and a gray full stop.
     */
    private static Component defaultMessage(String lead, int leadRgb) {
        return new TextComponent("")
                .m_7220_(new TextComponent(lead).m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(leadRgb))))
                .m_7220_(new TextComponent("Added ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(new TextComponent("${modifiers}"))
                .m_7220_(new TextComponent(".").m_130940_(ChatFormatting.GRAY));
    }

}
