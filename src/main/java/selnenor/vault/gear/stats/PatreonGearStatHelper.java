/*
 * Decides which item stacks carry vault-gear stats and under which UUID. getGearId returns an id
 * only for a VaultGearItem stack that passes the first stack check and holds attribute gear data.
 * The two trackable checks sort a stack by gear type: swords and axes on one side, the four armour
 * types on the other. Both return false for any item that is not vault gear.
 */
package selnenor.vault.gear.stats;

import selnenor.vault.gear.VaultGearType;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.gear.item.VaultGearItem;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public final class PatreonGearStatHelper {
    private static final Set<VaultGearType> TRACKED_ARMOR = EnumSet.of(
            VaultGearType.HELMET,
            VaultGearType.CHESTPLATE,
            VaultGearType.LEGGINGS,
            VaultGearType.BOOTS
    );

    private PatreonGearStatHelper() {}

    public static Optional<UUID> getGearId(ItemStack stack) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof VaultGearItem)) {
            return Optional.empty();
        }

        // Gear items without attribute data have no id to key stats by, so they are skipped before
        // the read.
        if (!AttributeGearData.hasData(stack)) {
            return Optional.empty();
        }

        return AttributeGearData.readUUID(stack);
    }

    public static boolean isTrackableDamage(ItemStack stack) {
        if (!(stack.m_41720_() instanceof VaultGearItem gearItem)) {
            return false;
        }
        return gearItem.getGearType(stack) == VaultGearType.SWORD
                || gearItem.getGearType(stack) == VaultGearType.AXE;
    }

    public static boolean isTrackableArmor(ItemStack stack) {
        if (!(stack.m_41720_() instanceof VaultGearItem gearItem)) {
            return false;
        }
        return TRACKED_ARMOR.contains(gearItem.getGearType(stack));
    }
}
