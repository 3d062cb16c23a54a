package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * A fake item slot that can show itself as selected: with a selected picture, that picture
 * replaces the slot picture while selected and enabled; without one, the slot is lit by a light
 * overlay instead. Whether it is selected is asked of a supplier on every frame.
 */
public class SelectableFakeItemSlotElement<E extends SelectableFakeItemSlotElement<E>> extends FakeItemSlotElement<E> {

    private static final int SELECTED_OVERLAY_COLOR = 0x60FFFFFF;

    protected TextureAtlasRegion selectedTexture;
    protected Supplier<Boolean> selected;

    public SelectableFakeItemSlotElement(ISpatial spatial, Supplier<ItemStack> itemStack, TextureAtlasRegion slotTexture, TextureAtlasRegion disabledSlotTexture, Supplier<Boolean> disabled) {
        super(spatial, itemStack, slotTexture, disabledSlotTexture, disabled);
        this.selected = () -> false;
    }

    public E setSelected(Supplier<Boolean> selected) {
        this.selected = selected == null ? () -> false : selected;
        return this.me();
    }

    public E setSelectedTexture(TextureAtlasRegion selectedTexture) {
        this.selectedTexture = selectedTexture;
        return this.me();
    }

    public boolean isSelected() {
        return this.selected.get();
    }

    @Override
    public TextureAtlasRegion getSlotTexture() {
        if (this.selectedTexture != null && !this.isDisabled() && this.isSelected()) {
            return this.selectedTexture;
        }
        return super.getSlotTexture();
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        super.render(renderer, poseStack, mouseX, mouseY, partialTick);
        if (this.selectedTexture == null && !this.isDisabled() && this.isSelected()) {
            renderer.renderColoredQuad(poseStack, SELECTED_OVERLAY_COLOR, this.worldSpatial.x() + 1, this.worldSpatial.y() + 1, this.worldSpatial.z() + 200,
                    this.worldSpatial.width() - 2, this.worldSpatial.height() - 2);
        }
    }

    @SuppressWarnings("unchecked")
    private E me() {
        return (E) this;
    }

}
