package selnenor.vault.greed;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.greed.node.SkillPointGreedNode;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.tree.SkillTree;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * Per-player root node for the Greed Tree system.
 *
 * Extends SkillTree and stores its child GreedNode skills in the inherited `skills` list,
 * plus the Greed-specific state below.
 *
 * NBT structure (on top of the SkillTree base):
 *   greedTier, greedReputation, treeVersion : int
 *   learnedGreedNodes : list of node id strings
 *   respecsThisTier, grantedSkillPoints, legacySkillPoints : int
 *   refundNoticePending, unlockSeen, tierResetNoticePending : boolean
 *   retiredQuestReputation, greedRushPick, greedRushDeepest, greedTierBeforeUpdate : int
 */
public class GreedTree extends SkillTree {

    /**
     * Saves whose treeVersion is below this are migrated in readNbt; new trees start at this
     * value.
     */
    public static final int CURRENT_TREE_VERSION = 2;
    /**
     * Below this, readNbt refunds legacy nodes and resets the tier; from here up to current, only
     * learned nodes are dropped.
     */
    private static final int REWORKED_TREE_VERSION = 1;

    // ---- Greed-specific state ----------------------------------------------------------------

    /**
     * The player's current Greed tier. Raised by {@link #incrementGreedTier()}.
     */
    @Getter @Setter
    protected int greedTier = 0;

    /**
     * Reputation gathered at the current greedTier.
     * Resets to 0 when the tier increments.
     */
    @Getter @Setter
    protected int greedReputation = 0;

    /** IDs of the learned Greed nodes, in learning order. */
    protected Set<String> learnedNodes = new LinkedHashSet<>();

    /**
     * How many times the player has respecced while at the current greedTier.
     * Resets to 0 when the greedTier increments.
     */
    @Getter @Setter
    protected int respecsThisTier = 0;

    /**
     * Skill points granted by the legacy node refund.
     */
    @Getter @Setter
    protected int grantedSkillPoints = 0;

    /**
     * Skill points held by unlocked legacy nodes when the old tree was refunded.
     */
    @Getter
    protected int legacySkillPoints = 0;

    /**
     * Reset-version marker (see {@link #CURRENT_TREE_VERSION}). Saves below
     * {@link #REWORKED_TREE_VERSION} get the legacy refund and progress reset;
     * saves below {@link #CURRENT_TREE_VERSION} have their learned nodes refunded.
     */
    @Getter
    protected int treeVersion = 0;

    /**
     * One-shot "your points were refunded" notice. Persisted to NBT only;
     * cleared by {@link #consumeRefundNotice()}.
     */
    private boolean refundNoticePending = false;

    /**
     * Quest reputation paid out by {@link #payTakenRetiredQuests} and not yet drained by
     * {@link #consumeRetiredQuestReputation()}. Persisted to NBT only.
     */
    private int retiredQuestReputation = 0;

    /**
     * Whether the player has already seen the Greed unlock.
     */
    @Getter @Setter
    protected boolean unlockSeen = false;

    /**
     * The tier the player picked to rush; 0 means no rush.
     */
    @Getter
    protected int greedRushPick = 0;

    /**
     * Deepest rush depth recorded for the player.
     */
    @Getter
    protected int greedRushDeepest = 0;

    /**
     * The Greed tier the player held before an old save's progress was reset.
     */
    @Getter
    protected int greedTierBeforeUpdate = 0;

    /**
     * One-shot notice flag for the tier reset of an old save. Persisted to NBT only;
     * cleared by {@link #consumeTierResetNotice()}.
     */
    private boolean tierResetNoticePending = false;

    /**
     * Fresh trees start at the current version, so no migration applies to them.
     */
    public GreedTree() {
        this.greedTier = 0;
        this.greedReputation = 0;
        this.learnedNodes = new LinkedHashSet<>();
        this.respecsThisTier = 0;
        this.grantedSkillPoints = 0;
        this.legacySkillPoints = 0;
        this.treeVersion = CURRENT_TREE_VERSION;
    }

    /**
     * Moves to the next tier, resetting the reputation and respec count of the tier.
     */
    public void incrementGreedTier() {
        // Granted and legacy skill points and learned nodes survive a tier change.
        this.greedTier++;
        this.greedReputation = 0;
        this.respecsThisTier = 0;
    }

    /** Returns whether the refund notice was pending and clears it. */
    public boolean consumeRefundNotice() {
        // A second call returns false until the flag is set again.
        boolean pending = this.refundNoticePending;
        this.refundNoticePending = false;
        return pending;
    }

    /** Returns whether the tier reset notice was pending and clears it. */
    public boolean consumeTierResetNotice() {
        boolean pending = this.tierResetNoticePending;
        this.tierResetNoticePending = false;
        return pending;
    }

    /** Returns the retired quest reputation paid out so far and resets it to 0. */
    public int consumeRetiredQuestReputation() {
        // A second call returns 0 until another payout.
        int reputation = this.retiredQuestReputation;
        this.retiredQuestReputation = 0;
        return reputation;
    }

    /**
     * The Greed Tier to use for this run: the rush pick if one is set,
     * or the real tier otherwise. Only ever <= greedTier.
     */
    public int getPickedGreedTier() {
        // Example: at tier 5, a pick of 3 gives 3, a pick of 8 gives 5 and a pick of 0 gives 5.
        return this.greedRushPick <= 0 ? this.greedTier : Math.min(this.greedRushPick, this.greedTier);
    }

    /**
     * Sets the rush pick, clamped so 0 = no rush.
     */
    public void setGreedRushPick(int pick) {
        // Negative picks become 0; the upper bound is applied only when read, in
        // getPickedGreedTier.
        this.greedRushPick = Math.max(0, pick);
    }

    /**
     * Records the deepest rush depth. Returns true when the deepest grew.
     */
    public boolean recordGreedRushDepth(int survivedRun) {
        // An equal depth counts as no growth, so this method never lowers the recorded value.
        if (survivedRun <= this.greedRushDeepest) return false;
        this.greedRushDeepest = survivedRun;
        return true;
    }

    /**
     * Awards/removes REPUTATION.
     * @param amount        The amount to be added (negative to subtract).
     */
    public void addGreedReputation(int amount) {
        // No floor is applied; a large negative amount leaves reputation below zero.
        this.greedReputation += amount;
    }

    /**
     * Quests are retired: a tree has no active quest slot (the slots of old saves are paid out in
     * readNbt), so this is always null.
     */
    @javax.annotation.Nullable
    public GreedQuestSlot getActiveQuestSlot() {
        return null;
    }

    /** The index of the active quest slot; -1, as there is none. */
    public int getActiveQuestSlotIndex() {
        return -1;
    }

    /** Quests are retired (see getActiveQuestSlot): a tree keeps no quest slots, so this is empty. */
    public java.util.List<GreedQuestSlot> getQuestSlots() {
        return Collections.emptyList();
    }

    /**
     * Drops the quests still on offer, so only taken, finished and abandoned ones stay. With
     * quests retired there are none on offer.
     */
    public void rerollAvailableQuests() {
        this.getQuestSlots().removeIf(GreedQuestSlot::isAvailable);
    }

    /**
     * Challenges moved to the tier challenges (greed.challenge.TierChallenges), which keep their
     * own rows per player: a tree keeps no challenge slots, so this is empty.
     */
    public java.util.List<GreedChallengeSlot> getChallengeSlots() {
        return Collections.emptyList();
    }

    /** Challenges of earlier tiers; the tree keeps none, as it keeps no challenge slots. */
    public java.util.List<GreedChallengeSlot> getChallengeHistory() {
        return Collections.emptyList();
    }

    /**
     * Takes the challenge of an available slot, with a fresh id for its crystal, while no other
     * challenge is attempted. False when the slot can't be taken.
     */
    public boolean acceptChallenge(int slotIndex) {
        java.util.List<GreedChallengeSlot> slots = this.getChallengeSlots();
        if (slotIndex < 0 || slotIndex >= slots.size() || !slots.get(slotIndex).isAvailable()
                || slots.stream().anyMatch(GreedChallengeSlot::isAttempted)) {
            return false;
        }
        slots.get(slotIndex).setState(ChallengeState.ATTEMPTED);
        slots.get(slotIndex).setActiveChallengeUuid(java.util.UUID.randomUUID());
        return true;
    }

    /** Gives up the attempted challenge of the slot, which then shows as skipped. False when it isn't attempted. */
    public boolean abandonChallenge(int slotIndex) {
        java.util.List<GreedChallengeSlot> slots = this.getChallengeSlots();
        if (slotIndex < 0 || slotIndex >= slots.size() || !slots.get(slotIndex).isAttempted()) {
            return false;
        }
        slots.get(slotIndex).setState(ChallengeState.SKIPPED);
        slots.get(slotIndex).setActiveChallengeUuid(null);
        return true;
    }

    /** The tree's Greed nodes by id, in tree order. */
    public java.util.Map<String, GreedNode> getNodeMap() {
        java.util.Map<String, GreedNode> nodes = new java.util.LinkedHashMap<>();
        for (Skill skill : this.skills) {
            if (skill instanceof GreedNode node) {
                nodes.put(node.getId(), node);
            }
        }
        return nodes;
    }

    public boolean isNodeLearned(String id) {
        return learnedNodes.contains(id);
    }

    public Set<String> getLearnedNodes() {
        // Read-only view; changes go through learnNode, forgetNodes and clearLearnedNodes.
        return Collections.unmodifiableSet(this.learnedNodes);
    }

    public void learnNode(String id) {
        // Re-learning an id keeps its first position and adds no duplicate.
        this.learnedNodes.add(id);
    }

    public void clearLearnedNodes() {
        this.learnedNodes.clear();
    }

    public void forgetNodes(Collection<String> ids) {
        // Ids that were never learned are ignored.
        this.learnedNodes.removeAll(ids);
    }

    public void countRespec() {
        this.respecsThisTier += 1;
    }

    /**
     * Refunds the skill points of every unlocked legacy node, clears the tree
     * and flags the refund notice.
     */
    private void refundLegacyNodes() {
        // Only unlocked SkillPointGreedNode entries count; unlocked nodes worth 2 and 3 points
        // refund 5.
        int cost = 0;
        for (Skill skill : this.skills) {
            if (skill instanceof SkillPointGreedNode gn && gn.isUnlocked()) {
                cost += gn.getSkillPoints();
            }
        }
        // Both fields are overwritten with the sum, not added to.
        this.legacySkillPoints = cost;
        this.grantedSkillPoints = cost;
        // Every skill is dropped, not just the unlocked ones.
        this.skills.clear();
        this.learnedNodes.clear();
        this.treeVersion = CURRENT_TREE_VERSION;
        this.refundNoticePending = true;
    }

    /**
     * Resets the Greed progress of an old save, remembering the tier it had.
     */
    private void resetGreedProgressFromOldSave() {
        // A tier 0 save keeps its rush data and the refund notice; only tiered saves are reset.
        if (this.greedTier <= 0) return;
        this.greedTierBeforeUpdate = this.greedTier; // remember the real tier before zeroing it
        this.greedTier = 0;
        this.greedReputation = 0;
        this.retiredQuestReputation = 0;
        this.respecsThisTier = 0;
        this.greedRushPick = 0;
        this.greedRushDeepest = 0;
        // Replaces the refund notice raised by refundLegacyNodes, so the player sees one notice.
        this.refundNoticePending = false;
        this.tierResetNoticePending = true;
    }

    /**
     * Forgets the learned nodes of a version 1 save and flags the refund notice.
     */
    private void refundForNodePass() {
        // Nodes in skills and the granted points stay; only the learned ids are dropped.
        this.learnedNodes.clear();
        this.treeVersion = CURRENT_TREE_VERSION;
        this.refundNoticePending = true;
    }

    /**
     * Pays out the rolled reputation reward of every active quest slot, crediting it
     * to both greedReputation and retiredQuestReputation.
     */
    private void payTakenRetiredQuests(ListTag questSlots) {
        for (int i = 0; i < questSlots.size(); i++) {
            CompoundTag slot = questSlots.m_128728_(i);
            // Inactive slots pay nothing; a missing reward key reads as 0.
            if (!slot.m_128471_("active")) continue;
            int cap = slot.m_128451_("rolledReputationReward");
            // The same amount goes to both: to reputation now, and to retiredQuestReputation until
            // it is drained.
            this.greedReputation += cap;
            this.retiredQuestReputation += cap;
        }
    }

    // ---- IAdaptable serialisation ------------------------------------------------------------

    @Override
    public void writeBits(BitBuffer buffer) {
        // Call super first — it writes the SkillTree fields.
        super.writeBits(buffer);
        // Field order here must match readBits exactly. The notice flags, retiredQuestReputation
        // and greedTierBeforeUpdate are NBT only and are not sent.
        Adapters.INT.writeBits(this.greedTier,       buffer);
        Adapters.INT.writeBits(this.greedReputation, buffer);
        // the small counters are written segmented
        Adapters.INT_SEGMENTED_3.writeBits(this.treeVersion, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(this.learnedNodes.size(), buffer);
        for (String id : this.learnedNodes) Adapters.UTF_8.writeBits(id, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(this.respecsThisTier, buffer);
        Adapters.INT.writeBits(this.grantedSkillPoints, buffer);
        Adapters.INT.writeBits(this.legacySkillPoints, buffer);
        Adapters.BOOLEAN.writeBits(this.unlockSeen, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(this.greedRushPick, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(this.greedRushDeepest, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        // Same order as writeBits. No version migration runs on this path; treeVersion is taken as
        // read.
        super.readBits(buffer);
        this.greedTier       = Adapters.INT.readBits(buffer).orElse(0);
        this.greedReputation = Adapters.INT.readBits(buffer).orElse(0);
        // a missing marker is treated as up to date
        this.treeVersion = Adapters.INT_SEGMENTED_3.readBits(buffer).orElse(CURRENT_TREE_VERSION);
        int learnedCount = Adapters.INT_SEGMENTED_3.readBits(buffer).orElse(0);
        this.learnedNodes = new LinkedHashSet<>();
        // A failed string read drops that id, but the loop still runs learnedCount times.
        for (int i = 0; i < learnedCount; i++) Adapters.UTF_8.readBits(buffer).ifPresent(learnedNodes::add);
        this.respecsThisTier   = Adapters.INT_SEGMENTED_3.readBits(buffer).orElse(0);
        this.grantedSkillPoints = Adapters.INT.readBits(buffer).orElse(0);
        this.legacySkillPoints = Adapters.INT.readBits(buffer).orElse(0);
        this.unlockSeen = Adapters.BOOLEAN.readBits(buffer).orElse(false);
        this.greedRushPick      = Adapters.INT_SEGMENTED_3.readBits(buffer).orElse(0);
        this.greedRushDeepest   = Adapters.INT_SEGMENTED_3.readBits(buffer).orElse(0);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            nbt.m_128405_("greedTier",       greedTier);
            nbt.m_128405_("greedReputation", greedReputation);
            nbt.m_128405_("treeVersion", treeVersion);
            // Learned nodes are one ListTag of id strings.
            ListTag learned = new ListTag();
            for (String id : learnedNodes) learned.add(StringTag.m_129297_(id));
            // The list is written even when empty.
            nbt.m_128365_("learnedGreedNodes", learned);
            nbt.m_128405_("respecsThisTier", respecsThisTier);
            nbt.m_128405_("grantedSkillPoints", grantedSkillPoints);
            nbt.m_128405_("legacySkillPoints", legacySkillPoints);
            nbt.m_128379_("refundNoticePending", refundNoticePending);
            nbt.m_128405_("retiredQuestReputation", retiredQuestReputation);
            nbt.m_128379_("unlockSeen", unlockSeen);
            nbt.m_128405_("greedRushPick", greedRushPick);
            nbt.m_128405_("greedRushDeepest", greedRushDeepest);
            nbt.m_128405_("greedTierBeforeUpdate", greedTierBeforeUpdate);
            nbt.m_128379_("tierResetNoticePending", tierResetNoticePending);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.greedTier       = nbt.m_128451_("greedTier");
        this.greedReputation = nbt.m_128451_("greedReputation");
        // Read before the payout below, which adds to it; reading it afterwards would discard that
        // payout.
        this.retiredQuestReputation = nbt.m_128451_("retiredQuestReputation");
        // Credit the active quests stored in this save.
        payTakenRetiredQuests(nbt.m_128437_("questSlots", 10));
        this.learnedNodes = new LinkedHashSet<>();
        // Type 8 keeps only a list of strings; a list of any other type reads as empty.
        ListTag learned = nbt.m_128437_("learnedGreedNodes", 8);
        for (int i = 0; i < learned.size(); i++) this.learnedNodes.add(learned.m_128778_(i));
        this.respecsThisTier = nbt.m_128451_("respecsThisTier");
        this.grantedSkillPoints = nbt.m_128451_("grantedSkillPoints");
        this.legacySkillPoints = nbt.m_128451_("legacySkillPoints");
        this.refundNoticePending = nbt.m_128471_("refundNoticePending");
        this.unlockSeen = nbt.m_128471_("unlockSeen");
        this.greedRushPick    = nbt.m_128451_("greedRushPick");
        this.greedRushDeepest = nbt.m_128451_("greedRushDeepest");
        this.greedTierBeforeUpdate = nbt.m_128451_("greedTierBeforeUpdate");
        this.tierResetNoticePending = nbt.m_128471_("tierResetNoticePending");

        // Saves below the reworked version get the legacy refund and progress reset;
        // saves below the current version get their learned nodes refunded.
        this.treeVersion = nbt.m_128451_("treeVersion");
        // treeVersion is read last so migration runs after every field is loaded and loaded values
        // cannot undo it. A missing key reads 0 and takes the legacy path, unlike readBits. With
        // greedTier above 0, the reset clears the refund notice the refund just set, leaving only
        // the tier reset notice.
        if (this.treeVersion < REWORKED_TREE_VERSION) {
            refundLegacyNodes();
            // refund first, then strip the tier
            resetGreedProgressFromOldSave();
        } else if (this.treeVersion < CURRENT_TREE_VERSION) {
            refundForNodePass();
        }
    }

    /**
     * Only tier and reputation go to JSON; learned nodes, version, points and flags do not.
     */
    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            json.addProperty("greedTier",       greedTier);
            json.addProperty("greedReputation", greedReputation);
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // Missing keys read as 0; fields not in JSON keep their current values.
        this.greedTier       = json.has("greedTier")       ? json.get("greedTier").getAsInt()       : 0;
        this.greedReputation = json.has("greedReputation") ? json.get("greedReputation").getAsInt() : 0;
    }
}
