package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.NotNull;

/**
 * The background of one menu slot, usually a result slot with its larger picture: the picture is
 * centred on the slot's 16 px item area, placed from the slot's position in the menu, and drawn
 * while the slot is active. The item itself is drawn by the menu screen.
 */
public class OutputSlotElement<E extends OutputSlotElement<E>> extends AbstractSpatialElement<E> implements IRenderedElement {

    private static final int ITEM_SIZE = 16;

    protected final Slot slot;
    protected final TextureAtlasRegion slotTexture;
    protected boolean visible;

    public OutputSlotElement(ISpatial spatial, Slot slot, TextureAtlasRegion slotTexture) {
        super(Spatials.copy(spatial).size(slotTexture.size()));
        this.slot = slot;
        this.slotTexture = slotTexture;
        this.visible = true;
    }

    public Slot getSlot() {
        return this.slot;
    }

    @Override
    public void onLayout(ISize screen, ISpatial gui, ISpatial parent) {
        super.onLayout(screen, gui, parent);
        this.worldSpatial.translateXY(
                this.slot.f_40220_ + (ITEM_SIZE - this.slotTexture.width()) / 2,
                this.slot.f_40221_ + (ITEM_SIZE - this.slotTexture.height()) / 2);
    }

    @Override
    public boolean isVisible() {
        return this.visible && this.slot.m_6659_();
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        if (this.slot.m_6659_()) {
            renderer.render(this.slotTexture, poseStack, this.worldSpatial);
        }
    }

}
