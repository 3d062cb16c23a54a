package selnenor.vault.util;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.util.calc.PlayerStat;

import net.minecraft.world.entity.LivingEntity;

/**
 * How much better than normal the player heals: 0.2 is 20% more healing.
 */
public class PlayerRecoveryHelper {

    public static float getHealingEfficiency(LivingEntity entity) {
        return CommonEvents.PLAYER_STAT.invoke(PlayerStat.HEALING_EFFECTIVENESS, entity, 1.0F).getValue() - 1.0F;
    }
}
