/*
 * Item that holds one GearModification and shows it in its tooltip: a gray header line, then the
 * modification's own description lines for the stack, styled gold. SEAL_GEAR gets a different
 * header key from every other modification.
 */
package selnenor.vault.item.modification;

import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearModifications;
import selnenor.vault.item.BasicItem;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class GearModificationItem extends BasicItem {

    /**
     * Set once per item instance; the same object picks the header and supplies the description
     * lines.
     */
    private final GearModification modification;

    public GearModificationItem(ResourceLocation id, GearModification modification) {
        super(id);
        this.modification = modification;
    }

    public GearModificationItem(ResourceLocation id, GearModification modification, Item.Properties properties) {
        super(id, properties);
        this.modification = modification;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level worldIn, List<Component> tooltip, TooltipFlag flagIn) {
        // Until ModConfigs reports that it is initialized, nothing is added at all, not even the
        // header.
        if (!ModConfigs.isInitialized()) {
            return;
        }
        // Compared by reference, so only the exact SEAL_GEAR instance selects the sealer header.
        if (this.modification != ModGearModifications.SEAL_GEAR) {
            tooltip.add(new TranslatableComponent("the_vault.gear_modification.information").m_130940_(ChatFormatting.GRAY));
        } else {
            tooltip.add(new TranslatableComponent("the_vault.gear_modification.information_sealer").m_130940_(ChatFormatting.GRAY));
        }

        this.modification.getDescription(stack).forEach((cmp)-> tooltip.add(cmp.m_6881_().m_130940_(ChatFormatting.GOLD)));
    }
}
