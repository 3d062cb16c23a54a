/*
 * Builds the comparator a storage chest sorts by, choosing one order per chest kind. Every key
 * that needs gear data calls GearDataCache.readVaultGear on demand. As a result, a single
 * comparison can read the same stack's data several times.
 */
package selnenor.vault.block.storage;

import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.ReadOnlyVaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModGearAttributes;

import java.util.Comparator;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class VaultStorageChestSorting {
    
    /**
     * String.valueOf turns a missing registry name into the text null instead of throwing.
     */
    private static final Comparator<ItemStack> BY_ITEM_ID = Comparator.comparing(stack -> String.valueOf(stack.m_41720_().getRegistryName()));
    private static final Comparator<ItemStack> BY_NAME = Comparator.comparing(stack -> stack.m_41786_().getString());

    private VaultStorageChestSorting() {}

    public static Comparator<ItemStack> orderFor(VaultStorageChestKind kind) {
        // Only GILDED gets the jewel order; ORNATE and every other kind use the gear order.
        return kind == VaultStorageChestKind.GILDED ? jewelOrder() : gearOrder();
    }

    private static Comparator<ItemStack> jewelOrder() {
        // Jewels group by the id of their first affix other than size, with the higher value of
        // that affix first (for example 5.0 before 3.0). Ties go to the smaller size, then the
        // higher rarity, then the name.
        return Comparator.comparing(VaultStorageChestSorting::firstAffixId)
                .thenComparing(VaultStorageChestSorting::firstAffixValue, Comparator.reverseOrder())
                .thenComparingInt(VaultStorageChestSorting::jewelSize)
                .thenComparing(VaultStorageChestSorting::rarityRank, Comparator.reverseOrder())
                .thenComparing(BY_NAME);
    }

    private static Comparator<ItemStack> gearOrder() {
        // false sorts before true, so identified gear and non-gear items come first. Within each
        // group, items order by slot rank, item id, descending rarity, descending item level, then
        // name.
        return Comparator.comparing(VaultStorageChestSorting::isUnidentified)
                .thenComparingInt(VaultStorageChestSorting::equipmentSlotRank)
                .thenComparing(BY_ITEM_ID)
                .thenComparing(VaultStorageChestSorting::rarityRank, Comparator.reverseOrder())
                .thenComparing(stack -> gearOf(stack).getItemLevel(), Comparator.reverseOrder())
                .thenComparing(BY_NAME);
    }

    private static ReadOnlyVaultGearData gearOf(ItemStack stack) {
        return GearDataCache.readVaultGear(stack);
    }

    private static boolean isUnidentified(ItemStack stack) {
        return stack.m_41720_() instanceof VaultGearItem
                && gearOf(stack).getState() != VaultGearState.IDENTIFIED;
    }

    private static int rarityRank(ItemStack stack) {
        // Unidentified gear ranks -1, below every ordinal, so it comes last under the reversed
        // rarity key.
        return isUnidentified(stack) ? -1 : gearOf(stack).getRarity().ordinal();
    }

    private static int equipmentSlotRank(ItemStack stack) {
        EquipmentSlot slot = LivingEntity.m_147233_(stack);
        // Covers all six slot values without a default, ranking armour from head to feet and then
        // main hand and off hand.
        return switch (slot) {
            case HEAD -> 0;
            case CHEST -> 1;
            case LEGS -> 2;
            case FEET -> 3;
            case MAINHAND -> 4;
            case OFFHAND -> 5;
        };
    }

    private static String firstAffixId(ItemStack stack) {
        for (VaultGearModifier<?> affix : gearOf(stack).getAllModifierAffixes()) {
            if (affix.getAttribute() != ModGearAttributes.JEWEL_SIZE) {
                return String.valueOf(affix.getAttribute().getRegistryName());
            }
        }
        return "";
    }

    /**
     * Scans the same way as firstAffixId, so the value belongs to the same affix. A non-number
     * value counts as 0.0, as does a jewel with no affix besides size.
     */
    private static Double firstAffixValue(ItemStack stack) {
        for (VaultGearModifier<?> affix : gearOf(stack).getAllModifierAffixes()) {
            if (affix.getAttribute() != ModGearAttributes.JEWEL_SIZE) {
                return affix.getValue() instanceof Number number ? number.doubleValue() : 0.0D;
            }
        }
        return 0.0D;
    }

    private static int jewelSize(ItemStack stack) {
        // A jewel without the size attribute counts as size 0.
        return gearOf(stack).getFirstValue(ModGearAttributes.JEWEL_SIZE).orElse(0);
    }
}
