package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * A check box: a small button that shows a mark while its check reads true. Clicking it runs
 * onClick, which is expected to flip whatever the check reads.
 */
public class CheckButtonElement extends ButtonElement<CheckButtonElement> {

    /**
     * Colour of the mark, the game's dark label grey.
     */
    private static final int MARK_COLOR = 0xFF404040;
    private static final int MARK_INSET = 3;

    private Supplier<Boolean> checked = () -> false;

    public CheckButtonElement(ISpatial spatial, Runnable onClick) {
        super(spatial, ScreenTextures.BUTTON_EMPTY_16_TEXTURES, onClick);
    }

    public CheckButtonElement setChecked(Supplier<Boolean> checked) {
        this.checked = checked;
        return this;
    }

    public boolean isChecked() {
        return Boolean.TRUE.equals(this.checked.get());
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        super.render(renderer, poseStack, mouseX, mouseY, partialTick);
        if (this.isChecked()) {
            renderer.renderColoredQuad(poseStack, MARK_COLOR,
                    this.worldSpatial.x() + MARK_INSET, this.worldSpatial.y() + MARK_INSET, this.worldSpatial.z() + 1,
                    this.worldSpatial.width() - 2 * MARK_INSET, this.worldSpatial.height() - 2 * MARK_INSET);
        }
    }

}
