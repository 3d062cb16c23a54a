/*
 * Shortens a starting ability cooldown using the player's unlocked CooldownRefundTalent entries,
 * each of which must pass an Entropy roll before its refund counts.
 */
package selnenor.vault.util.calc;

import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.talent.type.CooldownRefundTalent;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.util.Entropy;
import selnenor.vault.world.data.PlayerTalentsData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

public class CooldownRefundHelper {
    public static int adjustInitialCooldown(ServerPlayer player, int cooldownTicks) {
        // Zero or negative cooldowns return before any talent data is loaded.
        if (cooldownTicks <= 0) {
            return cooldownTicks;
        }

        TalentTree talents = PlayerTalentsData.get(player.m_183503_()).getTalents(player);
        float bestRefundPercent = 0.0F;

        List<CooldownRefundTalent> refundTalents = talents.getAll(CooldownRefundTalent.class, Skill::isUnlocked);
        for (CooldownRefundTalent talent : refundTalents) {
            // A talent is rolled only if its percent beats the current best, so once a high refund
            // succeeds, lower ones are never rolled; talent order decides which rolls happen.
            if (talent.getRefundPercent() > bestRefundPercent && 
                Entropy.canExecute(player, Entropy.Stat.ABILITY_COOLDOWN_REFUND, talent.getChance())) {
                bestRefundPercent = talent.getRefundPercent();
            }
        }

        if (bestRefundPercent <= 0.0F) {
            return cooldownTicks;
        }
        // For 100 ticks and a best refund of 0.25, Mth.m_14143_ of 25.0 is subtracted; the result
        // is never below 0.
        return Math.max(0, cooldownTicks - Mth.m_14143_(cooldownTicks * bestRefundPercent));

    }
}
