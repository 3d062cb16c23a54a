package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.NotNull;

/**
 * The backgrounds of a menu's slots. Each active slot gets an 18 px picture one pixel up and left
 * of the slot's own position, measured from the element's position (normally the window's top
 * left). The picture is chosen per slot; a slot with none is left bare. The element covers the
 * slots it draws.
 */
public class SlotsElement<E extends SlotsElement<E>> extends AbstractSpatialElement<E> implements IRenderedElement {

    public static final int SLOT_SIZE = 18;

    protected final List<Slot> slots;
    protected final Function<Slot, TextureAtlasRegion> textureFunction;
    protected boolean visible;

    /**
     * All slots of the screen's menu, on the plain slot background.
     */
    public SlotsElement(AbstractContainerScreen<?> screen) {
        this(Spatials.zero(), screen.m_6262_().f_38839_);
    }

    public SlotsElement(ISpatial spatial, List<Slot> slots) {
        this(spatial, slots, ScreenTextures.INSET_ITEM_SLOT_BACKGROUND);
    }

    public SlotsElement(ISpatial spatial, List<Slot> slots, TextureAtlasRegion texture) {
        this(spatial, slots, slot -> texture);
    }

    public SlotsElement(ISpatial spatial, List<Slot> slots, Function<Slot, TextureAtlasRegion> textureFunction) {
        super(Spatials.copy(spatial).size(coveredWidth(slots), coveredHeight(slots)));
        this.slots = new ArrayList<>(slots);
        this.textureFunction = textureFunction;
        this.visible = true;
    }

    private static int coveredWidth(List<Slot> slots) {
        int width = 0;
        for (Slot slot : slots) {
            width = Math.max(width, slot.f_40220_ - 1 + SLOT_SIZE);
        }
        return width;
    }

    private static int coveredHeight(List<Slot> slots) {
        int height = 0;
        for (Slot slot : slots) {
            height = Math.max(height, slot.f_40221_ - 1 + SLOT_SIZE);
        }
        return height;
    }

    public List<Slot> getSlots() {
        return this.slots;
    }

    /**
     * The picture drawn behind the slot, or null for none.
     */
    @Nullable
    public TextureAtlasRegion getSlotTexture(Slot slot) {
        return this.textureFunction.apply(slot);
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        for (Slot slot : this.slots) {
            if (!slot.m_6659_()) {
                continue;
            }
            TextureAtlasRegion texture = this.getSlotTexture(slot);
            if (texture != null) {
                renderer.render(texture, poseStack, this.worldSpatial.x() + slot.f_40220_ - 1, this.worldSpatial.y() + slot.f_40221_ - 1, this.worldSpatial.z(), SLOT_SIZE, SLOT_SIZE);
            }
        }
    }

}
