/*
 * Holds an unmodifiable slot-to-item map that TransmogFigureTooltipComponent reads one slot at a
 * time through wornIn when it dresses its figure.
 */
package selnenor.vault.client.gui.tooltip;

import java.util.Map;

import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

// Carries the equipment drawn by TransmogFigureTooltipComponent. Slots without an entry are empty.
@OnlyIn(Dist.CLIENT)
public class TransmogFigureTooltip extends TextComponent implements TooltipComponent {

    private final Map<EquipmentSlot, ItemStack> wearing;

    public TransmogFigureTooltip(Map<EquipmentSlot, ItemStack> wearing) {
        super("");
        // Map.copyOf makes an unmodifiable copy, so later edits to the caller's map never reach
        // the figure. It throws if the map, a key or a value is null.
        this.wearing = Map.copyOf(wearing);
    }

    public ItemStack wornIn(EquipmentSlot slot) {
        return this.wearing.getOrDefault(slot, ItemStack.f_41583_);
    }

}
