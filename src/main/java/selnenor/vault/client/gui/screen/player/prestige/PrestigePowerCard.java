/*
 * Builds the text cards that a prestige power or the ladder's apex opens in the info window. The
 * cards read prices, availability, board state and free knowledge from a PrestigeLadderPlan, and
 * the ladder settings from config. A card is built line by line in order: title, subtitle, an
 * optional description, then one status block chosen by the seal, the board state and the
 * availability. Both factories return a new BoardCard stamped with the time it was opened, and the
 * class keeps no state.
 */
package selnenor.vault.client.gui.screen.player.prestige;

import selnenor.vault.client.gui.screen.player.board.BoardCard;
import selnenor.vault.client.gui.screen.player.board.BoardNodeState;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.config.PrestigePowersConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.prestige.PrestigeLadder;

/** The card a prestige power opens in the shared info window. */
final class PrestigePowerCard {
    private static final int SUBTITLE_RGB = 0x8A8A8A;
    private static final int TEXT_RGB = 0xAAAAAA;
    private static final int DETAIL_RGB = 0x8A7C94;
    private static final int GOOD_RGB = 0x55FF55;
    private static final int PLANNED_RGB = 0xFFFF55;
    private static final int BLOCKED_RGB = 0xFF5555;
    private static final int SEALED_RGB = 0xC27BE6;
    private static final int APEX_TITLE_RGB = 0xF0A8FF;

    private PrestigePowerCard() {
    }

    /**
     * Explains the power on its prestige terms. A sealed power shows its price and the seal instead of its
     * planning state.
     */
    static BoardCard of(
            PrestigeLadderPlan plan, TieredSkill power, int tier, int tierCount,
            long openedAtMs, boolean sealed) {
        BoardCard card = new BoardCard(openedAtMs);
        // The accent depends on where the tier sits among tierCount, and the title blends it with
        // white by 0.35.
        int accent = PrestigeLadderPalette.tierColor(tier, tierCount);
        String numeral = PrestigeLadder.getTierNumeral(tier);

        card.addTitle(power.getName(), ColorUtil.mixRgb(accent, 0xFFFFFF, 0.35F));
        card.addLine("Tier " + numeral + " prestige power", SUBTITLE_RGB);

        String description = ModConfigs.SKILL_DESCRIPTIONS.getDescriptionFor(power.getId()).getString();
        // A blank description adds nothing, so the card never shows two separators in a row with
        // nothing between them.
        if (!description.isBlank()) {
            card.addSeparator();
            card.addWrapped(description, TEXT_RGB);
        }

        card.addSeparator();
        PrestigePowersConfig.Ladder ladder = PrestigeLadderPlan.ladder();

        // The sealed branch returns early, so a sealed power shows only its price and the seal
        // text, never planning or availability lines.
        if (sealed) {
            card.addLine("Costs " + PrestigeLadder.formatKnowledge(plan.getNextPrice(power)) + " Knowledge", 0x40D7B1);
            card.addLine(PrestigeLadder.describeSeal(ladder), SEALED_RGB);
            return card;
        }

        BoardNodeState state = plan.getState(power);
        if (state == BoardNodeState.LEARNED) {
            card.addLine("Learned", GOOD_RGB);
        } else if (state == BoardNodeState.PENDING) {
            // PENDING covers two cases: powers already sent to the server (committing) and powers
            // only planned on the client. Only the planned ones can be taken back, so the wording
            // depends on which case applies.
            card.addLine(plan.isCommitting(power.getId()) ? "Learning..." : "Planned. Click again to take it back.",
              PLANNED_RGB);
        } else {
            // The price is the tier's base price plus an extra for the powers already owned on that tier.
            int price = plan.getNextPrice(power);
            card.addLine("Costs " + PrestigeLadder.formatKnowledge(price) + " Knowledge", 0x40D7B1);
            int tierPrice = ladder.getTierPrice(tier);
            // The breakdown appears only when there is a surcharge. For example, with a tier price
            // of 100 and a price of 130, it reads "100 for tier …, +30 for the N tier … you own".
            if (price > tierPrice) {
                card.addLine(PrestigeLadder.formatKnowledge(tierPrice) + " for tier " + numeral + ", +"
                        + PrestigeLadder.formatKnowledge(price - tierPrice) + " for the "
                        + plan.countOwnedOnTier(tier) + " tier " + numeral + " you own", DETAIL_RGB);
            }

            PrestigeLadder.Availability availability = plan.getAvailability(power);
            // Free knowledge already has the pending plan and the unpaid committing powers taken
            // off, so this check matches canPlan.
            int free = plan.getFreeKnowledge();

            if (availability.isAvailable() && free >= price) {
                card.addLine("Click to plan it", GOOD_RGB);
            } else if (availability.isAvailable()) {
                // Free knowledge can go below zero once a plan exists, so it is shown as at least
                // 0, and the suffix explains that the plan used it up.
                card.addLine("Needs " + PrestigeLadder.formatKnowledge(price) + " Knowledge, you have "
                        + PrestigeLadder.formatKnowledge(Math.max(0, free))
                        + (plan.getPending().isEmpty() ? "" : " after your plan"), BLOCKED_RGB);
            } else if (availability.reason() == PrestigeLadder.Reason.NEEDS_LOWER_TIER) {
                String lowerNumeral = PrestigeLadder.getTierNumeral(tier - 1);
                card.addLine("Take another tier " + lowerNumeral + " power first", BLOCKED_RGB);
                card.addLine("(" + availability.ownedOnTierBelow() + " of tier " + lowerNumeral
                        + ", " + availability.ownedOnTier() + " of tier " + numeral + ")", DETAIL_RGB);
            }
        }

        return card;
    }

    /** The apex card, which has nothing to buy and only describes the ladder. */
    static BoardCard ofApex(PrestigeLadderPlan plan, int powerCount, int tierCount, long openedAtMs) {
        BoardCard card = new BoardCard(openedAtMs);
        card.addTitle("Prestige", APEX_TITLE_RGB);
        card.addLine("Powers bought with Knowledge", SUBTITLE_RGB);

        card.addSeparator();
        card.addWrapped(tierCount + " tiers. You can never own more powers of a tier than of the tier "
                + "below it, so every tier " + PrestigeLadder.getTierNumeral(tierCount) + " stands on a full pyramid.",
          TEXT_RGB);

        card.addSeparator();
        // The count comes from the board's shown-learned set, so it can differ from what the
        // server reports while changes are still being applied.
        card.addLine("You own " + plan.countShownLearned() + " of " + powerCount, 0xFFFFFF);
        card.addLine("Each one you own adds " + PrestigeLadderPlan.ladder().getStepPercentPerTierOwned()
                + "% to its tier", DETAIL_RGB);

        return card;
    }
}
