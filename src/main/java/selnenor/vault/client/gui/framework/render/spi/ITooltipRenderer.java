/*
 * Each call takes a pose stack, the mouse position the tooltip is placed from, and a side; the
 * calls differ only in the lines they take.
 */
package selnenor.vault.client.gui.framework.render.spi;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.render.TooltipDirection;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Draws tooltips next to the mouse, opening toward the given side.
 */
public interface ITooltipRenderer {

    /**
     * One line of text.
     */
    void renderTooltip(PoseStack poseStack, Component component, int mouseX, int mouseY, TooltipDirection direction);

    /**
     * Several lines together with an item stack.
     */
    void renderTooltip(PoseStack poseStack, List<Component> components, int mouseX, int mouseY, ItemStack itemStack, TooltipDirection direction);

    /**
     * Several lines whose list may be typed as any Component subtype.
     */
    void renderComponentTooltip(PoseStack poseStack, List<? extends Component> components, int mouseX, int mouseY, TooltipDirection direction);

}
