package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiComponent;
import net.minecraft.world.item.ItemStack;

/**
 * A fake item slot that hands the pressed mouse button to its callback while it is enabled.
 */
public class ClickableItemSlotElement<E extends ClickableItemSlotElement<E>> extends FakeItemSlotElement<E> {

    private static final int HIGHLIGHT_SIZE = 16;

    protected final IntConsumer onButtonClick;

    public ClickableItemSlotElement(ISpatial spatial, Supplier<ItemStack> itemStack, TextureAtlasRegion slotTexture, Supplier<Boolean> disabled, IntConsumer onButtonClick) {
        super(spatial, itemStack, slotTexture, slotTexture, disabled);
        this.onButtonClick = onButtonClick;
    }

    @Override
    public boolean onMouseClicked(double mouseX, double mouseY, int button) {
        super.onMouseClicked(mouseX, mouseY, button);
        if (!this.isDisabled() && this.onButtonClick != null) {
            this.onButtonClick.accept(button);
        }
        return true;
    }

    /**
     * Fills the 16 px item area of a slot whose item sits at the given point with a colour
     * (ARGB), at the given depth.
     */
    public static void renderSlotHighlight(PoseStack poseStack, int x, int y, int z, int color) {
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.0, z);
        GuiComponent.m_93172_(poseStack, x, y, x + HIGHLIGHT_SIZE, y + HIGHLIGHT_SIZE, color);
        poseStack.m_85849_();
    }

}
