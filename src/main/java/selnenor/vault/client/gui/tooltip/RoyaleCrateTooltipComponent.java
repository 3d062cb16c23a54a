/*
 * Draws a royale crate's contents as a grid of touching 18-pixel slots, nine per row, with each
 * non-empty stack placed at the cell given by its array index. Only indices below 27 are drawn.
 * The constructor counts the non-empty stacks, and both size methods are derived from that count.
 * The drawing reads the array directly, skips empty entries and leaves their cells blank.
 */
package selnenor.vault.client.gui.tooltip;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class RoyaleCrateTooltipComponent implements ClientTooltipComponent {
    private final ItemStack[] containedStacks;
    private final int totalSlots;
    private final int filledSlots;

    public RoyaleCrateTooltipComponent(ItemStack[] containedStacks) {
        this.containedStacks = containedStacks;
        this.totalSlots = 64;
        // The stream count is a long, cast to int for the size arithmetic.
        this.filledSlots = (int) Arrays.stream(containedStacks)
                .filter(stack -> !stack.m_41619_())
                .count();
    }

    @Override
    public int m_142069_(Font font) {
        int slotSize = 18;
        int slotsPerRow = 9;
        int rows = (int) Math.ceil((double) filledSlots / slotsPerRow);
        // One 18-pixel slot per filled stack, up to nine: 5 filled give 90, 12 or more give 162.
        return slotSize * Math.min(filledSlots, slotsPerRow);
    }

    @Override
    public int m_142103_() {
        int slotSize = 18;
        // The height counts rows of 9 filled slots and caps them at 59, e.g. 12 filled slots give
        // 36 and 20 filled slots give 54.
        int rows = (int) Math.ceil(filledSlots / 9.0);
        return Math.min(rows * slotSize, 59); // cap at 59
    }

    @Override
    public void m_183452_(Font font, int x, int y, PoseStack poseStack, ItemRenderer itemRenderer, int blitOffset) {
        int slotSize = 18;
        // Cells step by exactly one slot, so neighbouring frames touch.
        int slotPlusGap = slotSize; // no gap
        int slotsPerRow = 9;
        int maxRows = 3; // 3 rows maximum

        // Resets the colour to opaque white before the frames are drawn.
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_69478_();
        ResourceLocation SLOT_BACKGROUND = ResourceLocation.withDefaultNamespace("textures/gui/container/inventory.png");
        RenderSystem.m_157456_(0, SLOT_BACKGROUND);

        // Draw slot backgrounds first
        for (int i = 0; i < Math.min(containedStacks.length, maxRows * slotsPerRow); i++) {
            ItemStack stack = this.containedStacks[i];
            if (!stack.m_41619_()) {
                // Row-major placement: index 10 is row 1, column 1, drawn at (x + 18, y + 18).
                int row = i / slotsPerRow;
                int col = i % slotsPerRow;

                int slotX = x + col * slotPlusGap;
                int slotY = y + row * slotPlusGap;

                // Offset by 1 up and left so the 18-pixel frame surrounds the 16-pixel item.
                GuiComponent.m_93143_(poseStack, slotX - 1, slotY - 1, blitOffset, 7.0F, 7.0F, 18, 18, 256, 256);
            }
        }

        // Now draw items
        for (int i = 0; i < Math.min(containedStacks.length, maxRows * slotsPerRow); i++) {
            ItemStack stack = this.containedStacks[i];
            // Skipping empty entries without moving later stacks keeps every stack in its own
            // index's cell.
            if (!stack.m_41619_()) {
                int row = i / slotsPerRow;
                int col = i % slotsPerRow;

                int slotX = x + col * slotPlusGap;
                int slotY = y + row * slotPlusGap;

                itemRenderer.m_115203_(stack, slotX, slotY);
                // Decorations are drawn after the item at the same position, so they appear on top
                // of it.
                itemRenderer.m_115174_(font, stack, slotX, slotY, null);
            }
        }
    }
}
