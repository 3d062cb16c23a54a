package selnenor.vault.item.bottle;

import selnenor.vault.gear.trinket.effects.InstantItemUseTrinket;
import selnenor.vault.skill.prestige.InstantItemUsePrestigePower;

import net.minecraft.world.entity.player.Player;

/** Sources of extra charges for an active potion. */
public final class PotionCharges {
    private PotionCharges() {
    }

    /**
     * The charges a worn trinket and an active prestige power add to the max charge.
     */
    public static int extraMaxCharges(Player player) {
        // The trinket adds 2 and the prestige power adds 1, so both together give 3 extra charges.
        int extra = 0;

        if (InstantItemUseTrinket.isWornAndUsable(player)) {
            extra += 2;
        }

        if (InstantItemUsePrestigePower.isActiveFor(player)) {
            extra++;
        }

        return extra;
    }
}
