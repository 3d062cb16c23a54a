/*
 * Implements the improve-rarity operation around one private step table, next, which maps each
 * rarity to the one above it or to empty. canApply refuses with "max_rarity" when next gives
 * nothing. doModification repeats that check, sets the new rarity and overwrites the prefix and
 * suffix slot counts with GearRollHelper's counts for that rarity, then writes the data back.
 */
package selnenor.vault.gear.modification.operation;

import selnenor.vault.VaultMod;
import selnenor.vault.gear.GearRollHelper;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;

import java.util.Optional;
import java.util.Random;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Raises the gear one rarity (common to rare to epic to omega), opening the affix slots of the new
 * rarity.
 */
public class ImproveRarityModification extends GearModification {
    public ImproveRarityModification() {
        super(VaultMod.id("improve_rarity"));
    }

    @Override
    public ItemStack getDisplayStack() {
        return new ItemStack(ModItems.PYRETIC_FOCUS);
    }

    /**
     * Returns the rarity one step up: SCRAPPY gives COMMON and EPIC gives OMEGA. OMEGA and any
     * rarity not listed fall to default and give empty, which both callers treat as the top.
     */
    private static Optional<VaultGearRarity> next(VaultGearRarity rarity) {
        return switch (rarity) {
            case SCRAPPY -> Optional.of(VaultGearRarity.COMMON);
            case COMMON -> Optional.of(VaultGearRarity.RARE);
            case RARE -> Optional.of(VaultGearRarity.EPIC);
            case EPIC -> Optional.of(VaultGearRarity.OMEGA);
            default -> Optional.empty();
        };
    }

    @Override
    public Result canApply(ItemStack stack, ItemStack materialStack, Player player, Random rand) {
        Result result = super.canApply(stack, materialStack, player, rand);
        if (result.success() && next(VaultGearData.read(stack).getRarity()).isEmpty()) {
            return Result.makeActionError("max_rarity");
        }
        return result;
    }

    @Override
    public Result doModification(ItemStack stack, ItemStack materialStack, Player player, Random rand) {
        VaultGearData data = VaultGearData.read(stack);
        Optional<VaultGearRarity> next = next(data.getRarity());
        // Repeats canApply's check, so this method on its own never advances past the top rarity.
        if (next.isEmpty()) {
            return Result.makeActionError("max_rarity");
        }
        data.setRarity(next.get());
        // The slot counts are replaced, not added to, so the gear ends with exactly the counts
        // GearRollHelper gives for the new rarity. This method does not touch the affix lists
        // themselves.
        data.createOrReplaceAttributeValue(ModGearAttributes.PREFIXES, GearRollHelper.getPrefixSlots(next.get()));
        data.createOrReplaceAttributeValue(ModGearAttributes.SUFFIXES, GearRollHelper.getSuffixSlots(next.get()));
        data.write(stack);
        return Result.makeSuccess();
    }
}
