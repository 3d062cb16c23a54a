package selnenor.vault.client.render;

import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.item.gear.VaultArmorItem;
import selnenor.vault.item.gear.VaultAxeItem;
import selnenor.vault.item.gear.VaultSwordItem;
import selnenor.vault.www.patreon.PatreonTier;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Bridges Patreon model rewards to the gear items registered with them: a reward is a gear model, applied to its
 * associated item, resolved on demand.
 */
public final class PatreonRewardGear {

    private PatreonRewardGear() {}

    /** The displayable stack for a model reward, or empty if the model isn't registered. */
    public static Optional<ItemStack> displayStack(ResourceLocation texture) {
        // Each call builds a new stack, so callers never share or alter one another's display
        // stacks.
        return ModDynamicModels.REGISTRIES.getModelAndAssociatedItem(texture).map(entry -> {
            ItemStack stack = new ItemStack(entry.getSecond());
            // Gear data is read, edited, then written back. Without the write, the identified
            // state and model would not reach the stack.
            VaultGearData gearData = VaultGearData.read(stack);
            gearData.setState(VaultGearState.IDENTIFIED);
            gearData.createOrReplaceAttributeValue(ModGearAttributes.GEAR_MODEL, texture);
            gearData.write(stack);
            return stack;
        });
    }

    /** Every model reward a tier grants, cumulative down to earlier patron tiers. */
    public static List<ItemStack> rewardStacks(PatreonTier tier) {
        List<ItemStack> stacks = new ArrayList<>();
        for (PatreonTier granted : tier.getCurrentAndPreviousTiers()) {
            for (ResourceLocation texture : granted.getModelRewards()) {
                displayStack(texture).ifPresent(stacks::add);
            }
        }
        return stacks;
    }

    /**
     * Puts a tier's reward gear on a figure: armor to its slots, the first weapon of each tier to the main hand.
     */
    public static void dress(PlayerGearFigure figure, PatreonTier tier) {
        for (PatreonTier granted : tier.getCurrentAndPreviousTiers()) {
            // Reset per tier, so each tier may set the main hand once. A later tier's weapon
            // replaces an earlier one's, as later armor does for the same slot.
            boolean weaponTaken = false;
            for (ResourceLocation texture : granted.getModelRewards()) {
                Optional<ItemStack> display = displayStack(texture);
                if (display.isEmpty()) {
                    continue;
                }
                ItemStack stack = display.get();
                Item item = stack.m_41720_();
                if (item instanceof VaultArmorItem armor) {
                    // The supplier captures this tier's stack, so the figure keeps showing it
                    // until the slot is set again.
                    figure.setEquipment(armor.m_40402_(), () -> stack);
                } else if (!weaponTaken && (item instanceof VaultSwordItem || item instanceof VaultAxeItem)) {
                    figure.setMainHand(() -> stack);
                    weaponTaken = true;
                }
            }
        }
    }
}
