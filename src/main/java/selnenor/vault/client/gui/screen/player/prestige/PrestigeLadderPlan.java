package selnenor.vault.client.gui.screen.player.prestige;

import selnenor.vault.client.data.ClientGreedData;
import selnenor.vault.client.data.ClientPrestigePowersData;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.client.gui.screen.player.board.BoardNodeState;
import selnenor.vault.client.gui.screen.player.board.BoardPlan;
import selnenor.vault.config.PrestigePowersConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.network.message.ServerboundPrestigeLearnMessage;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.prestige.PrestigeLadder;
import selnenor.vault.skill.tree.PrestigeTree;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The planning half of the ladder screen.
 *
 * <p>The {@link BoardPlan} held here knows about batching: what is pending and what is committing. This class
 * adds the prestige side on top of it: availability, prices and the knowledge left to spend.
 *
 * <p>What the player is planning to own is {@code owned + pending}. That set is where the running-total
 * price is worked out, each power costing more as more are collected.
 */
final class PrestigeLadderPlan {
    /**
     * The owned set is read back from the server tree's learned ids on each call, so prices and
     * availability follow the latest tree the client holds.
     */
    private final BoardPlan board = new BoardPlan(
            () -> PrestigeLadder.getLearnedPowerIds(PrestigeLadderPlan.tree()),
            ClientPrestigePowersData::getTreeRevision,
            ClientPrestigePowersData::getAnswerRevision,
            ServerboundPrestigeLearnMessage::learn,
            90,
            45);

    static PrestigeTree tree() {
        return ClientPrestigePowersData.getTree();
    }

    static PrestigePowersConfig.Ladder ladder() {
        return ModConfigs.PRESTIGE_POWERS.getLadder();
    }

    /** Character facts the ladder gates on: vault level and whether the Herald is completed. */
    static PrestigeLadder.UnlockProgress unlockProgress() {
        return new PrestigeLadder.UnlockProgress(VaultBarOverlay.vaultLevel, ClientGreedData.isCompletedHerald());
    }

    /* ===== What the committing machinery holds ===== */

    /** The shared board state. */
    BoardPlan getBoard() {
        return board;
    }

    List<String> getPending() {
        return this.board.getPending();
    }

    boolean isBusy() {
        return this.board.isBusy();
    }

    Set<String> getOwned() {
        return this.board.getOwned();
    }

    boolean isCommitting(String powerId) {
        return this.board.isCommitting(powerId);
    }

    boolean isShownLearned(String powerId) {
        return this.board.isShownLearned(powerId);
    }

    /** Counts against the board's owned set. */
    int countOwnedOnTier(int tier) {
        return PrestigeLadder.countOwnedOnTier(tree(), this.getOwned(), tier);
    }

    int countShownLearned() {
        return this.board.getShownLearned().size();
    }

    /* ===== What the ladder tells us about the powers ===== */

    PrestigeLadder.Availability getAvailability(TieredSkill power) {
        return PrestigeLadder.getAvailability(ladder(), tree(), this.getOwned(), power.getId());
    }

    /** The price of this power given the board's owned set. */
    int getNextPrice(TieredSkill power) {
        return PrestigeLadder.getPrice(ladder(), tree(), this.getOwned(), power);
    }

    BoardNodeState getState(TieredSkill power) {
        return this.board.getState(power.getId(), this.getAvailability(power).isAvailable());
    }

    /** Knowledge left after the unpaid committing powers and the pending plan. */
    int getFreeKnowledge() {
        // This can go below zero, for example when prices rose after powers were planned. The card
        // clamps it at zero for display.
        return VaultBarOverlay.unspentKnowledgePoints - this.getUnpaidCommittedTotal() - this.getPendingTotal();
    }

    /** Price of the pending sequence, counted on top of the learned and committing powers. */
    int getPendingTotal() {
        // Committing powers count as owned here whether paid or not, because they are learned
        // before anything still pending.
        Set<String> start = new HashSet<>(PrestigeLadder.getLearnedPowerIds(tree()));
        start.addAll(this.board.getCommitting());
        return sequenceTotal(this.board.getPending(), start);
    }

    /**
     * Price of the committing powers the server has not reported as learned yet. Those it already reports
     * are paid, so counting them again would deduct them twice.
     */
    private int getUnpaidCommittedTotal() {
        // Only powers the server already reports are the base here. The unpaid committing ones are
        // then priced in their committing order on top of them.
        Set<String> serverLearned = PrestigeLadder.getLearnedPowerIds(tree());
        List<String> unpaid = this.board.getCommitting().stream()
                .filter(powerId -> !serverLearned.contains(powerId))
                .toList();

        return sequenceTotal(unpaid, serverLearned);
    }

    /**
     * Prices each power against everything owned before it in the sequence, so order matters. If
     * the first costs 10 and owning it lifts the second from 10 to 12, the total is 22, not 20.
     */
    private static int sequenceTotal(List<String> sequence, Set<String> ownedBefore) {
        Set<String> running = new HashSet<>(ownedBefore);
        int total = 0;

        for (String powerId : sequence) {
            Optional<TieredSkill> power = PrestigeLadder.findPower(tree(), powerId);
            if (power.isEmpty()) {
                // Ids the tree does not know add nothing and never join the running set.
                continue;
            }

            total += PrestigeLadder.getPrice(ladder(), tree(), running, power.get());
            running.add(powerId);
        }

        return total;
    }

    boolean canPlan(TieredSkill power) {
        // Free knowledge already deducts the pending plan, so this asks whether the power fits on
        // top of what is planned.
        return this.getAvailability(power).isAvailable() && this.getFreeKnowledge() >= this.getNextPrice(power);
    }

    /* ===== Planning ===== */

    void plan(String powerId) {
        this.board.plan(powerId);
    }

    /**
     * Drops a planned power. Later planned powers are kept only while they can still be planned.
     */
    int unplan(String powerId) {
        // The remaining planned powers are checked again against the shrunken plan. Any that no
        // longer pass canPlan are dropped.
        return this.board.unplan(
                powerId,
                plannedId -> PrestigeLadder.findPower(tree(), plannedId)
                        .filter(this::canPlan)
                        .isPresent());
    }

    List<String> cancelPending() {
        return this.board.cancelPending();
    }

    void confirmPending() {
        this.board.confirmPending();
    }

    List<String> catchUpWithServer() {
        return this.board.catchUpWithServer();
    }

    List<BoardPlan.ScheduledChange> applyDueChanges() {
        return this.board.applyDueChanges();
    }
}
