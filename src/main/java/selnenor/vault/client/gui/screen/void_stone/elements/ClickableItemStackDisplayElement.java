/*
 * Shows one item stack as a clickable grid cell and keeps a blacklisted flag that controls a
 * tinted slot highlight behind the item. A click sends the item's registry name to the supplied
 * callback. The flag flips only when that callback returns true, so the highlight follows the
 * callback's verdict. Each frame, the base container renders first, then the highlight when
 * flagged, then the item at the element's world x and y, scaled by the scale field.
 */
package selnenor.vault.client.gui.screen.void_stone.elements;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.element.ClickableItemSlotElement;
import selnenor.vault.client.gui.framework.element.ElasticContainerElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class ClickableItemStackDisplayElement<E extends ClickableItemStackDisplayElement<E>> extends ElasticContainerElement<E> {
    private final ItemStack display;
    private float scale = 1.0F;
    /**
     * Read by render to decide whether the highlight is drawn; changed by setBlacklisted and by
     * any click the callback accepts.
     */
    private boolean isBlacklisted = false;

    /**
     * Called with the clicked item's registry name; its Boolean result decides whether
     * isBlacklisted toggles.
     */
    private final Function<ResourceLocation, Boolean> onItemClick;

    public ClickableItemStackDisplayElement(ISpatial spatial, ItemStack display, boolean isBlacklisted, Function<ResourceLocation, Boolean> onItemClick) {
        super(spatial);
        this.display = display;
        this.isBlacklisted = isBlacklisted;
        this.onItemClick = onItemClick;
    }

    public ItemStack getDisplay() {
        return this.display;
    }

    public float getScale() {
        return this.scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public boolean isBlacklisted() {
        return isBlacklisted;
    }

    public void setBlacklisted(boolean blacklisted) {
        isBlacklisted = blacklisted;
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        super.render(renderer, poseStack, mouseX, mouseY, partialTick);
        if (isBlacklisted) {
            poseStack.m_85836_();
            poseStack.m_85837_(0.0, 0.0, -10.0);

            // Drawn at the element's world x and y, before the item, so the item is drawn after
            // and over it.
            ClickableItemSlotElement.renderSlotHighlight(poseStack, this.worldSpatial.x(), this.worldSpatial.y(), 0, 0x77ff0000);

            poseStack.m_85849_();
        }

        // The scale applies to x and y only; the z factor passed below stays 1.0.
        float scale = this.getScale();

        PoseStack mvStack = RenderSystem.m_157191_();
        mvStack.m_85836_();
        // Uses the element's own z plus 10, so the item sits at a depth 10 beyond the element.
        mvStack.m_85837_(this.worldSpatial.x(), this.worldSpatial.y(), (this.worldSpatial.z() + 10));
        mvStack.m_85841_(scale, scale, 1.0F);

        // Actual render
        ItemRenderer ir = Minecraft.m_91087_().m_91291_();
        ir.m_115123_(this.getDisplay(), 0, 0);

        mvStack.m_85849_();
        RenderSystem.m_157182_();

    }

    @Override
    public boolean onMouseClicked(double mouseX, double mouseY, int buttonIndex) {
        // Invoke callback for item click.
        boolean success = onItemClick.apply(display.m_41720_().getRegistryName());
        // A false result leaves the flag unchanged. The click is passed to the superclass either
        // way, and its result is what this method returns.
        if (success) isBlacklisted = !isBlacklisted;
        return super.onMouseClicked(mouseX, mouseY, buttonIndex);
    }
}
