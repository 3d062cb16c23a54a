package selnenor.vault.client.gui.framework.element.spi;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;

import org.jetbrains.annotations.NotNull;

/**
 * An element that draws itself. Hidden elements are skipped by their owner.
 */
public interface IRenderedElement extends ISpatialElement {

    void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick);

    boolean isVisible();

    void setVisible(boolean visible);

}
