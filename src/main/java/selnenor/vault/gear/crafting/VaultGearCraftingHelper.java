package selnenor.vault.gear.crafting;

import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Crafting potential: every paid modification spends some of the gear's potential, at most the
 * share the modification config allows of the gear's maximum.
 */
public class VaultGearCraftingHelper {
    private static final int BASE_POTENTIAL_USE = 5;

    /**
     * The potential the modification takes from gear worked on by this player.
     */
    public static int potentialUse(Player player, GearModification modification) {
        float share = ModConfigs.VAULT_GEAR_MODIFICATION_CONFIG == null ? 1.0F
                : ModConfigs.VAULT_GEAR_MODIFICATION_CONFIG.getMaxPotentialLossShare(modification);
        return Math.max(1, Math.round(BASE_POTENTIAL_USE * Math.max(0.0F, Math.min(1.0F, share)) * 2.0F));
    }

    /**
     * Spends the potential on the stack; false (and the stack unchanged) when too little is left.
     */
    public static boolean reducePotential(ItemStack stack, Player player, GearModification modification) {
        if (!VaultGearData.hasData(stack)) {
            return false;
        }
        VaultGearData data = VaultGearData.read(stack);
        int potential = data.getFirstValue(ModGearAttributes.CRAFTING_POTENTIAL).orElse(0);
        int use = potentialUse(player, modification);
        if (potential < use) {
            return false;
        }
        data.createOrReplaceAttributeValue(ModGearAttributes.CRAFTING_POTENTIAL, potential - use);
        data.write(stack);
        return true;
    }
}
