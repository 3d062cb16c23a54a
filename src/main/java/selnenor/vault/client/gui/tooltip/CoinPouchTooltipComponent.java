/*
 * Draws a coin pouch's non-empty stacks as one horizontal row of inventory slot frames, with each
 * item and its decorations drawn on top. The constructor filters out empty stacks once. Both size
 * methods and the drawing loops read that filtered list, so an empty pouch reports 0 for both
 * sizes and draws nothing.
 */
package selnenor.vault.client.gui.tooltip;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class CoinPouchTooltipComponent implements ClientTooltipComponent {
    private static final int SLOT_SIZE = 16;
    private static final int SLOT_GAP = 4;
    private static final int ROW_PADDING = 5;
    /**
     * Slot frames are cut from this texture as an 18x18 region starting at (7, 7).
     */
    private static final ResourceLocation SLOT_BACKGROUND = ResourceLocation.withDefaultNamespace("textures/gui/container/inventory.png");

    private final List<ItemStack> filledStacks;

    public CoinPouchTooltipComponent(ItemStack[] containedStacks) {
        // Filtering here means empty stacks never get a slot and every later index refers to a
        // filled stack.
        this.filledStacks = Arrays.stream(containedStacks).filter(stack -> !stack.m_41619_()).toList();
    }

    @Override
    public int m_142103_() {
        // One slot plus ROW_PADDING when there is anything to show, otherwise 0 so no blank row is
        // added.
        return this.filledStacks.isEmpty() ? 0 : SLOT_SIZE + ROW_PADDING;
    }

    @Override
    public int m_142069_(Font font) {
        if (this.filledStacks.isEmpty()) {
            return 0;
        }

        // Matches the spacing in slotX: n slots, n - 1 gaps, plus 1 pixel; for example 3 stacks
        // give 3*16 + 2*4 + 1 = 57.
        return this.filledStacks.size() * SLOT_SIZE + (this.filledStacks.size() - 1) * SLOT_GAP + 1;
    }

    @Override
    public void m_183452_(Font font, int x, int y, PoseStack poseStack, ItemRenderer itemRenderer, int blitOffset) {
        RenderSystem.m_157429_(1F, 1F, 1F, 1F);
        RenderSystem.m_69478_();
        RenderSystem.m_157456_(0, SLOT_BACKGROUND);

        // All frames are drawn in a first pass so that no frame is painted over an item drawn in
        // the second pass.
        for (int index = 0; index < this.filledStacks.size(); index++) {
            // The frame is shifted 1 pixel up and left so the 18-pixel frame surrounds the
            // 16-pixel item.
            GuiComponent.m_93143_(poseStack, this.slotX(x, index) - 1, y - 1, blitOffset, 7.0F, 7.0F, 18, 18, 256, 256);
        }

        for (int index = 0; index < this.filledStacks.size(); index++) {
            ItemStack stack = this.filledStacks.get(index);
            itemRenderer.m_115203_(stack, this.slotX(x, index), y);
            itemRenderer.m_115174_(font, stack, this.slotX(x, index), y, null);
        }
    }

    /**
     * Index 2 at tooltipX 10 gives 10 + 2*20 = 50.
     */
    private int slotX(int tooltipX, int index) {
        return tooltipX + index * (SLOT_SIZE + SLOT_GAP);
    }
}
