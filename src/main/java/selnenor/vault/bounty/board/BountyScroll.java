/*
 * Models one bounty card: its identity, the task template it was written from, a working progress
 * copy of that task, display text, reward, renown, reputation, status and progress counters.
 * Progress runs on a copy made by startProgress, so the template itself is never advanced. There
 * are two serialisation paths. NBT saving keeps both tasks and the renown bonus. The client buffer
 * drops the tasks and sends the card icon, time limit and timed objective keys instead, derived
 * from the config and the template. Loading from NBT re-syncs the template's timed windows against
 * the configured task, which may restart progress.
 */
package selnenor.vault.bounty.board;

import selnenor.vault.config.bounty.BountyBoardTasksConfig;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.task.Task;
import selnenor.vault.task.board.TaskTargets;
import selnenor.vault.world.VaultDifficulty;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

public class BountyScroll {

    private final UUID id;
    private final String taskId;
    /**
     * Null on copies built by readForClient, and on NBT loads where the task could not be read
     * back.
     */
    @Nullable
    private final Task template;
    /**
     * Null until startProgress runs and again after clearProgress, so null means no progress is
     * being tracked.
     */
    @Nullable
    private Task progressTask;
    private final String title;
    private final String flavor;
    private final String type;
    private final VaultDifficulty writtenFor;
    private final ItemStack reward;
    private final VaultGearRarity rarity;
    private final int renown;
    private final int reputation;
    private Status status;
    private int progressCurrent;
    private int progressTarget;
    /**
     * Both characters are replaced with commas in loaded titles by withCommaSeparators.
     */
    private static final char NO_BREAK_SPACE = '\u00a0';
    private static final char NARROW_NO_BREAK_SPACE = '\u202f';

    public BountyScroll(UUID id, String taskId, @Nullable Task template, @Nullable Task progressTask, String title,
            String flavor, String type, VaultDifficulty writtenFor, ItemStack reward, VaultGearRarity rarity,
            int renown, int reputation, Status status, int progressCurrent, int progressTarget) {
        this.id = id;
        this.taskId = taskId;
        this.template = template;
        this.progressTask = progressTask;
        this.title = title;
        this.flavor = flavor;
        this.type = type;
        this.writtenFor = writtenFor;
        this.reward = reward;
        this.rarity = rarity;
        this.renown = renown;
        this.reputation = reputation;
        this.status = status;
        this.progressCurrent = progressCurrent;
        this.progressTarget = progressTarget;
    }

    public enum Status {
        OFFERED,
        ACTIVE,
        FINISHED
    } // Scrolls can be on offer, taken or completed.

    /**
     * These three are only assigned in readForClient; on server-side instances they keep their
     * defaults of an empty string, zero and an empty set.
     */
    private String cardIcon = "";
    private long timeLimitTicks;
    // Bonus rate applied to the stored Renown when it is paid out.
    private float renownBonus;
    private Set<String> timedObjectiveKeys = Set.of();

    public UUID getId() {
        return this.id;
    }

    public long getTimeLimitTicks() {
        return this.timeLimitTicks;
    }

    public Set<String> getTimedObjectiveKeys() {
        return this.timedObjectiveKeys;
    }

    public String getTaskId() {
        return this.taskId;
    }

    @Nullable
    public Task getTemplate() {
        return this.template;
    }

    @Nullable
    public Task getProgressTask() {
        return this.progressTask;
    }

    /**
     * Resets the counter even when the template is null, leaving progressTask null in that case.
     */
    public void startProgress() {
        this.progressTask = this.template == null ? null : this.template.copy();
        this.progressCurrent = 0;
    }

    // Re-derives a restored template's timed windows from the configured task.
    // If anything changed and progress had started, progress restarts from the
    // updated template.
    private void restoreLostTimedWindows() {
        if (this.template == null)
            return;

        // An unknown task id gives an empty result, which falls back to false, so nothing is
        // restarted.
        boolean restored = selnenor.vault.init.ModConfigs.BOUNTY_BOARD_TASKS.getTask(this.taskId)
                .map(BountyBoardTasksConfig.Entry::getTask)
                .map(source -> TaskTargets.restoreLostTimedWindows(this.template, source))
                .orElse(false);
        // Offered scrolls with no progress yet keep a null progress task; only a scroll whose
        // progress had started is restarted, losing its current count.
        if (restored && this.progressTask != null)
            this.startProgress();
    }

    public void clearProgress() {
        this.progressTask = null;
        this.progressCurrent = 0;
    }

    public String getTitle() {
        return this.title;
    }

    public String getFlavor() {
        return this.flavor;
    }

    public String getType() {
        return this.type;
    }

    public VaultDifficulty getWrittenFor() {
        return this.writtenFor;
    }

    public ItemStack getReward() {
        return this.reward;
    }

    public VaultGearRarity getRarity() {
        return this.rarity;
    }

    public int getRenown() {
        return this.renown;
    }

    /**
     * Negative bonuses are clamped to zero, so the paid amount is never below the base renown.
     */
    public void recordRenownBonus(float bonus) {
        this.renownBonus = Math.max(0f, bonus);
    }

    // The stored base Renown with the recorded bonus applied.
    public int getPaidRenown() {
        // For example, renown 40 with bonus 0.25 pays 40 × 1.25 = 50, and renown 7 with bonus 0.1
        // gives 7.7, which rounds to 8.
        return Math.round(this.renown * (1f + this.renownBonus));
    }

    public int getReputation() {
        return this.reputation;
    }

    /**
     * Only positive reputation counts; zero or negative reputation makes an ordinary bounty.
     */
    public boolean isGreedBounty() {
        return this.reputation > 0;
    }

    public Status getStatus() {
        return this.status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public boolean isOffered() {
        return this.status == Status.OFFERED;
    }

    public boolean isActive() {
        return this.status == Status.ACTIVE;
    }

    public boolean isFinished() {
        return this.status == Status.FINISHED;
    }

    public String getCardIcon() {
        return this.cardIcon;
    }

    public int getProgressCurrent() {
        return this.progressCurrent;
    }

    public int getProgressTarget() {
        return this.progressTarget;
    }

    // Returns whether the progress actually changed.
    public boolean setProgress(int current, int target) {
        // Returning false lets callers skip work such as resyncing when nothing changed.
        if (this.progressCurrent == current && this.progressTarget == target) {
            return false;
        }

        this.progressCurrent = current;
        this.progressTarget = target;
        return true;
    }

    public CompoundTag writeNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128362_("id", this.id);
        nbt.m_128359_("taskId", this.taskId);
        // Both tasks are optional; readNbt tolerates their absence.
        if (this.template != null) {
            // If the adapter yields nothing, the key is simply left out and readNbt restores null.
            Adapters.TASK.writeNbt(this.template).ifPresent(t -> nbt.m_128365_("template", t));
        }
        if (this.progressTask != null) {
            Adapters.TASK.writeNbt(this.progressTask).ifPresent(t -> nbt.m_128365_("progressTask", t));
        }
        nbt.m_128359_("title", this.title);
        nbt.m_128359_("flavor", this.flavor);
        nbt.m_128359_("type", this.type);
        nbt.m_128359_("writtenFor", this.writtenFor.getKey());
        // The stack is written as a single item and its real size goes under rewardCount; for
        // example, a reward of 64 is saved as one item plus rewardCount 64, and readRewardNbt
        // reapplies the count.
        nbt.m_128365_("reward", singleOf(this.reward).m_41739_(new CompoundTag()));
        nbt.m_128405_("rewardCount", this.reward.m_41613_());
        nbt.m_128359_("rarity", this.rarity.name());
        nbt.m_128405_("renown", this.renown);
        nbt.m_128405_("reputation", this.reputation);
        nbt.m_128359_("status", this.status.name());
        nbt.m_128405_("progressCurrent", this.progressCurrent);
        nbt.m_128405_("progressTarget", this.progressTarget);
        // A zero bonus is not written; when the key is missing, the float read in readNbt falls
        // back to zero.
        if (this.renownBonus > 0f) {
            nbt.m_128350_("renownBonus", this.renownBonus);
        }
        return nbt;
    }

    public static BountyScroll readNbt(CompoundTag nbt) {
        Task template = nbt.m_128441_("template") ? Adapters.TASK.readNbt(nbt.m_128423_("template")).orElse(null) : null;
        Task progressTask = nbt.m_128441_("progressTask")
                ? Adapters.TASK.readNbt(nbt.m_128423_("progressTask")).orElse(null)
                : null;
        // A missing or unknown difficulty name falls back to NORMAL, but rarity and status go
        // through Enum.valueOf and must hold an exact constant name or the load throws.
        VaultDifficulty writtenFor = Objects
                .requireNonNullElse(VaultDifficulty.byName(nbt.m_128461_("writtenFor")), VaultDifficulty.NORMAL);
        // Only the title is passed through withCommaSeparators; flavor and type are restored as
        // saved.
        BountyScroll scroll = new BountyScroll(nbt.m_128342_("id"), nbt.m_128461_("taskId"), template, progressTask,
                withCommaSeparators(nbt.m_128461_("title")), nbt.m_128461_("flavor"), nbt.m_128461_("type"), writtenFor,
                readRewardNbt(nbt), VaultGearRarity.valueOf(nbt.m_128461_("rarity")), nbt.m_128451_("renown"),
                nbt.m_128451_("reputation"), Status.valueOf(nbt.m_128461_("status")), nbt.m_128451_("progressCurrent"),
                nbt.m_128451_("progressTarget"));
        // This runs before the bonus is assigned and may call startProgress, which resets
        // progressCurrent to zero even though it was just loaded.
        scroll.restoreLostTimedWindows();
        scroll.renownBonus = nbt.m_128457_("renownBonus");

        return scroll;
    }

    // Saved titles may use no-break spaces as digit separators; turn them into commas.
    private static String withCommaSeparators(String title) {
        // For example, a saved title reading "1 000" with a narrow no-break space between the
        // digits comes back as "1,000".
        return title.replace(NO_BREAK_SPACE, ',').replace(NARROW_NO_BREAK_SPACE, ',');
    }

    /**
     * The write order here must match readForClient exactly, field for field, or every later value
     * is read misaligned.
     */
    public void writeForClient(FriendlyByteBuf buffer) {
        buffer.m_130077_(this.id);
        buffer.m_130070_(this.taskId);
        buffer.m_130070_(this.title);
        buffer.m_130070_(this.flavor);
        buffer.m_130070_(this.type);
        buffer.m_130068_(this.writtenFor);
        buffer.m_130055_(singleOf(this.reward));
        buffer.m_130130_(this.reward.m_41613_());
        buffer.m_130068_(this.rarity);
        buffer.m_130130_(this.renown);
        buffer.m_130130_(this.reputation);
        buffer.m_130068_(this.status);
        buffer.m_130130_(this.progressCurrent);
        buffer.m_130130_(this.progressTarget);
        // The icon comes from the current config, not from saved state; a task id missing from the
        // config sends an empty string.
        buffer.m_130070_(
                selnenor.vault.init.ModConfigs.BOUNTY_BOARD_TASKS.getTask(this.taskId)
                        .map(BountyBoardTasksConfig.Entry::getCardIcon).orElse(""));
        // The template's duration (0 if none) and, when timed, the keys of its
        // finish objectives.
        long timeLimit = this.template == null ? 0L : TaskTargets.findDurationTicks(this.template);
        buffer.m_130103_(timeLimit);
        // Untimed scrolls send an empty set, so the finish-objective lookup only runs when the
        // duration is positive.
        buffer.m_178352_(timeLimit > 0L ? TaskTargets.findFinishObjectiveKeys(this.template) : Set.of(),
                FriendlyByteBuf::m_130070_);
    }

    public static BountyScroll readForClient(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so these reads follow the write order; both task
        // fields are null on the client.
        BountyScroll scroll = new BountyScroll(buffer.m_130259_(), buffer.m_130277_(), null, null, buffer.m_130277_(),
                buffer.m_130277_(), buffer.m_130277_(), buffer.m_130066_(VaultDifficulty.class), readRewardForClient(buffer),
                buffer.m_130066_(VaultGearRarity.class), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130066_(Status.class),
                buffer.m_130242_(), buffer.m_130242_());
        // These trailing values are read after the constructor in the same order writeForClient
        // appended them.
        scroll.cardIcon = buffer.m_130277_();
        scroll.timeLimitTicks = buffer.m_130258_();
        scroll.timedObjectiveKeys = Set.copyOf(buffer.m_178366_(FriendlyByteBuf::m_130277_));

        return scroll;
    }

    /**
     * Works on a copy resized to one, so the caller's reward keeps its count; an empty reward
     * returns the shared empty stack directly.
     */
    private static ItemStack singleOf(ItemStack reward) {
        if (reward.m_41619_())
            return ItemStack.f_41583_;
        ItemStack single = reward.m_41777_();
        single.m_41764_(1);
        return single;
    }

    private static ItemStack readRewardNbt(CompoundTag nbt) {
        ItemStack reward = ItemStack.m_41712_(nbt.m_128469_("reward"));
        // The count is applied only to a non-empty stack and only when rewardCount exists;
        // otherwise the stack keeps the count stored inside its own tag.
        if (!reward.m_41619_() && nbt.m_128441_("rewardCount"))
            reward.m_41764_(nbt.m_128451_("rewardCount"));

        return reward;
    }

    private static ItemStack readRewardForClient(FriendlyByteBuf buffer) {
        ItemStack reward = buffer.m_130267_();
        // The count is always consumed, even for an empty stack, so the following fields stay
        // aligned with what writeForClient sent.
        int count = buffer.m_130242_();
        if (!reward.m_41619_())
            reward.m_41764_(count);

        return reward;
    }
}
