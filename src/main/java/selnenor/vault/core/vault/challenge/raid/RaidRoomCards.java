/*
 * Sorts a room's challenge actions into three groups: rewards, attribute riders and mob
 * challengers. Each action becomes a card line through RaidPactCard, and the groups are joined
 * into one list with a coloured rule line between the rewards and the rest. Within each group,
 * lines keep the order of the action list. The rule colour comes from the last tile reward whose
 * placeholder type maps to a hoard kind.
 */
package selnenor.vault.core.vault.challenge.raid;

import selnenor.vault.block.PlaceholderBlock;
import selnenor.vault.core.vault.challenge.action.AddMobsChallengeAction;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.action.FloatingItemRewardChallengeAction;
import selnenor.vault.core.vault.challenge.action.TileRewardChallengeAction;
import selnenor.vault.core.vault.challenge.action.VanillaAttributeChallengeAction;
import selnenor.vault.core.vault.objective.raid.RaidCardLine;
import selnenor.vault.core.vault.objective.raid.RaidHoardKind;
import selnenor.vault.core.vault.objective.raid.RaidPactCard;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

/**
 * Translates a room's {@link ChallengeAction}s into card lines:
 * rewards on top, then a rule line in the hoard kind's colour, followed by
 * the attribute modifiers and the mob lines with their heads.
 */
public final class RaidRoomCards {
    private RaidRoomCards() {
    }

    /** Builds the card lines for a room's actions. */
    public static List<RaidCardLine> cardFor(List<ChallengeAction<?>> actions) {
        List<RaidCardLine> rewards = new ArrayList<>();
        List<RaidCardLine> riders = new ArrayList<>();
        List<RaidCardLine> challengers = new ArrayList<>();
        // White default rule colour, used when no tile reward maps to a hoard kind. A later tile
        // reward overrides an earlier one.
        int ruleRgb = 0xFFFFFF;

        for (ChallengeAction<?> challengeAction : actions) {
            String text = challengeAction.getText().getString();
            // Branch order matters here. The unique-gear test must come before the plain
            // FloatingItemRewardChallengeAction branch, or unique gear would get the generic grey
            // line.
            if (challengeAction instanceof TileRewardChallengeAction tileAction) {
                // The rule colour follows the hoard kind of the reward tile's placeholder type.
                ruleRgb = RaidHoardKind.ofPlaceholder(tileAction.getConfig().tile.getState().get(PlaceholderBlock.TYPE))
                        .map(RaidHoardKind::getRgb).orElse(ruleRgb);
                rewards.add(RaidCardLine.text(RaidPactCard.numbersWhite(text, 0xC6C6C6)));
            } else if (challengeAction instanceof FloatingItemRewardChallengeAction fireportAction && fireportAction.isUniqueGear()) {
                // Unique gear gets its own lines instead of a generic reward line.
                rewards.addAll(RaidPactCard.uniqueLines(fireportAction.getRewardName(), fireportAction.getConfig().item));
            } else if (challengeAction instanceof FloatingItemRewardChallengeAction) {
                rewards.add(RaidCardLine.text(RaidPactCard.numbersWhite(text, 0xC6C6C6)));
            } else if (challengeAction instanceof VanillaAttributeChallengeAction) {
                // Attribute modifiers go to riders with 0xFF5544 as the colour passed to
                // numbersWhite. They end up above the mob lines.
                riders.add(RaidCardLine.text(RaidPactCard.numbersWhite(text, 0xFF5544)));
            } else if (challengeAction instanceof AddMobsChallengeAction mobsAction) {
                ResourceLocation entityId = mobsAction.getConfig().getEntity().getId();
                MutableComponent body = RaidPactCard.numbersWhite(text, 0xFFAA66);
                // A mob with no entity id gets a plain text line; otherwise the line carries that
                // mob's head as its icon.
                challengers.add(entityId == null
                        ? RaidCardLine.text(body)
                        : RaidCardLine.withIcon(body, RaidPactCard.mobHead(entityId)));
            } else {
                // Any other action type counts as a reward and uses its own text component instead
                // of going through numbersWhite.
                rewards.add(RaidCardLine.text(challengeAction.getText().m_6881_()));
            }
        }

        // Rewards first; the rule line and the modifiers and mobs below it are only added
        // when there is at least one modifier or mob.
        List<RaidCardLine> lines = new ArrayList<>(rewards);
        if (!riders.isEmpty() || !challengers.isEmpty()) {
            lines.add(RaidCardLine.rule(ruleRgb));
            lines.addAll(riders);
            lines.addAll(challengers);
        }
        // An empty action list yields an empty list.
        return lines;
    }
}
