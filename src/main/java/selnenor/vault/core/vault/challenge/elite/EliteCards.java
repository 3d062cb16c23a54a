/*
 * Builds the text lines for the two info cards shown for an elite fight: a pod card and a reward
 * card. The pod card shows the elite's name, its party-scaled health and auto-attack damage, then
 * its move list. The reward card wraps the reward lines in the same name header and divider.
 * Health is scaled with EliteSpawner.partyHealthMultiplier, the factor the spawner applies when it
 * spawns the elite, so the card matches the spawned elite.
 */
package selnenor.vault.core.vault.challenge.elite;

import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.raid.RaidRoomCards;
import selnenor.vault.core.vault.objective.raid.RaidCardLine;
import selnenor.vault.core.vault.objective.raid.RaidPactCard;
import selnenor.vault.entity.boss.fight.BossFightAttack;
import selnenor.vault.entity.entity.elite.fight.EliteFight;
import selnenor.vault.entity.entity.elite.fight.EliteFightKit;
import selnenor.vault.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.Difficulty;

public final class EliteCards {

    /**
     * Colour of the divider rule that separates the name header from moves or rewards on both
     * cards.
     */
    private static final int RULE_RGB = 0x7FD14A;

    private EliteCards() {
    }

    /**
     * The name line always comes first, so with both kit and stats null the card is just the name.
     * Without a kit the hit value is the raw attackDamage, and with a kit it is adjusted for
     * difficulty. The moves are listed as the rotation first, then the extra moves, each in list
     * order.
     */
    public static List<RaidCardLine> podCardFor(Component eliteName, @Nullable EliteFightKit kit,
                                                @Nullable EliteStats stats, int partySize, Difficulty difficulty) {
        List<RaidCardLine> lines = new ArrayList<>();
        lines.add(nameLine(eliteName));

        if (stats != null) {
            double autoAttackHit = kit == null
                    ? stats.attackDamage()
                    : kit.autoAttackHit(stats.attackDamage(), difficulty);
            lines.add(RaidCardLine.text(RaidPactCard.numbersWhite(healthText(stats, partySize), 0xC6C6C6)));
            lines.add(RaidCardLine.text(RaidPactCard.numbersWhite("Hits for " + TextUtil.compactNumber(autoAttackHit), 0xC6C6C6)));
        }

        if (kit != null) {
            lines.add(RaidCardLine.rule(RULE_RGB));
            addMoves(lines, kit.rotation());
            addMoves(lines, kit.extraMoves());
        }

        return lines;
    }

    /**
     * Returns an empty list instead of a name-only card when there are no reward lines, so an
     * empty result means there is nothing to show.
     */
    public static List<RaidCardLine> rewardCardFor(Component eliteName, List<ChallengeAction<?>> rewards) {
        List<RaidCardLine> rewardLines = RaidRoomCards.cardFor(rewards);

        if (rewardLines.isEmpty()) {
            return List.of();
        }

        List<RaidCardLine> lines = new ArrayList<>();
        lines.add(nameLine(eliteName));
        lines.add(RaidCardLine.rule(RULE_RGB));
        lines.addAll(rewardLines);
        return lines;
    }

    /**
     * Applies a style that carries the colour 0xFFFFFF, so the header is white whatever colour the
     * given component had.
     */
    private static RaidCardLine nameLine(Component eliteName) {
        return RaidCardLine.text(eliteName.m_6881_().m_6270_(
                Style.f_131099_.m_131148_(TextColor.m_131266_(0xFFFFFF))));
    }

    /**
     * Solo parties get "Health X", and a party of 3 gets "Health X for 3 players". X is the stat
     * health multiplied by the same party multiplier that is used at spawn.
     */
    private static String healthText(EliteStats stats, int partySize) {
        String health = "Health " + TextUtil.compactNumber(stats.health() * EliteSpawner.partyHealthMultiplier(partySize));

        return partySize > 1 ? health + " for " + partySize + " players" : health;
    }

    /**
     * Adds one grey (0xAAAAAA) line per move name and keeps the list order, so the caller controls
     * the order in which the moves appear.
     */
    private static void addMoves(List<RaidCardLine> lines, List<BossFightAttack<EliteFight, ?>> moves) {
        for (BossFightAttack<EliteFight, ?> move : moves) {
            lines.add(RaidCardLine.text(RaidPactCard.coloured(move.getName(), 0xAAAAAA)));
        }
    }
}
