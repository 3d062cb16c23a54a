/*
 * Dyeable item form of the companion home block, whose colour is kept in the stack's display tag
 * under "color". The creative tab gets one stack per dye colour. setColour writes the value, and
 * getColour reads it back for tint index 0 and for the name text.
 */
package selnenor.vault.block.item;

import selnenor.vault.init.ModItems;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.NotNull;

public class CompanionHomeBlockItem extends BlockItem implements DyeableLeatherItem {

    public CompanionHomeBlockItem(Block blockIn) {
        super(blockIn, new Properties().m_41491_(ModItems.VAULT_MOD_GROUP));
    }

    @Override
    public void m_6787_(CreativeModeTab group, NonNullList<ItemStack> items) {
        // Adds one stack per DyeColor value, each tagged with that dye's numeric colour from
        // m_41071_.
        if (this.m_41389_(group)) {
            for (DyeColor color : DyeColor.values()) {
                ItemStack stack = new ItemStack(this);
                CompanionHomeBlockItem.setColour(stack, color.m_41071_());
                items.add(stack);
            }
        }
    }

    /**
     * Only tint index 0 is coloured; other indices, and stacks without a display "color" entry,
     * get 0xFFFFFF.
     */
    public static int getColour(ItemStack stack, int tintIndex) {
        if (tintIndex == 0) {
            if (stack.m_41782_() && stack.m_41784_().m_128441_("display")
                    && stack.m_41784_().m_128469_("display").m_128441_("color")) {
                return stack.m_41698_("display").m_128451_("color");
            } else {
                return 0xFFFFFF;
            }
        } else {
            return 0xFFFFFF;
        }
    }

    public static void setColour(ItemStack stack, int colour) {
        stack.m_41698_("display").m_128405_("color", colour);
    }

    @Override
    public @NotNull Component m_7626_(ItemStack stack) {
        int color = getColour(stack, 0);
        TextComponent name = new TextComponent("Companion Home");
        // The name is always the fixed text Companion Home, tinted with the tint-index-0 colour,
        // so an undyed stack shows in 0xFFFFFF.
        return name.m_130938_(style -> style.m_178520_(color));
    }
}
