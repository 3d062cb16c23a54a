package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderer;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.NotNull;

/**
 * A container that draws its children only inside its own rectangle. Whatever reaches past its
 * edges is cut off, and the cut-off parts show no tooltips and take no clicks.
 */
public class ClipContainerElement<E extends ClipContainerElement<E>> extends ContainerElement<E> {

    public ClipContainerElement(ISpatial spatial) {
        super(spatial);
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        renderer.beginClipRegion(this.worldSpatial);
        try {
            super.render(renderer, poseStack, mouseX, mouseY, partialTick);
        } finally {
            renderer.endClipRegion();
        }
    }

    @Override
    public boolean onHoverTooltip(ITooltipRenderer tooltipRenderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, TooltipFlag tooltipFlag) {
        return this.containsMouse(mouseX, mouseY) && super.onHoverTooltip(tooltipRenderer, poseStack, mouseX, mouseY, tooltipFlag);
    }

}
