package selnenor.vault.client.gui.framework.render.spi;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.item.TooltipFlag;

/**
 * A tooltip an element shows while hovered. Returns true when it drew something, which stops
 * other elements from drawing theirs.
 */
@FunctionalInterface
public interface ITooltipRenderFunction {

    ITooltipRenderFunction NONE = (tooltipRenderer, poseStack, mouseX, mouseY, tooltipFlag) -> false;

    boolean onHoverTooltip(ITooltipRenderer tooltipRenderer, PoseStack poseStack, int mouseX, int mouseY, TooltipFlag tooltipFlag);

}
