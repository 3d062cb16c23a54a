package selnenor.vault.client.gui.framework.element.spi;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderer;

import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.NotNull;

/**
 * An element that may show a tooltip while the mouse is over it. Returns true when it drew one.
 */
public interface ITooltipElement extends ISpatialElement {

    boolean onHoverTooltip(ITooltipRenderer tooltipRenderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, TooltipFlag tooltipFlag);

}
