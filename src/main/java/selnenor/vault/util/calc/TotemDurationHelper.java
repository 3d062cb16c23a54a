/*
 * Scales totem durations by the player's best TOTEM_DURATION etching value, optionally followed by
 * the general effect-duration adjustment.
 */
package selnenor.vault.util.calc;

import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;

import net.minecraft.server.level.ServerPlayer;

public class TotemDurationHelper {
    private TotemDurationHelper() {}

    public static int adjustTotemDurationTicks(ServerPlayer player, int durationTicks) {
        float ancestralWardBonus = EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.TOTEM_DURATION).orElse(0f);
        // The etching value is a fraction added to 1; e.g. 100 ticks with 0.25 gives 125, and no
        // etching leaves the duration unchanged.
        return Math.round(durationTicks * (1.0F + ancestralWardBonus));
    }

    public static int adjustTotemDurationTicksWithEffectDuration(ServerPlayer player, int durationTicks) {
        return EffectDurationHelper.adjustEffectDurationFloor(player, adjustTotemDurationTicks(player, durationTicks));
    }
}
