/*
 * Draws a 12-pixel square button with a nine-slice face and a small pixel glyph centred on it.
 * Rendering lets the parent draw the button first, then plots each glyph pixel as an opaque 1x1
 * quad one depth step higher. The glyph colour follows the button's shown state, and the glyph
 * moves down one pixel while the button is pressed.
 */
package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.button.VaultButtonState;
import selnenor.vault.client.gui.button.VaultButtons;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.helper.PixelGlyph;

import java.util.function.IntSupplier;

import org.jetbrains.annotations.NotNull;

public class GlyphButtonElement extends NineSliceButtonElement<GlyphButtonElement> {

    /** Width and height of the square button. */
    public static final int SIZE = 12;

    private static final int GLYPH_Z_ABOVE = 1;
    /**
     * ORed into every colour so that 24-bit RGB values become fully opaque ARGB.
     */
    private static final int OPAQUE = 0xFF000000;

    private final PixelGlyph glyph;
    /**
     * The supplier is read on every render, so the idle tint can change between frames.
     */
    private IntSupplier idleGlyphRgb = () -> 0xFFFFFF;

    public GlyphButtonElement(int x, int y, PixelGlyph glyph, Runnable onClick) {
        super(Spatials.positionXY(x, y).size(SIZE, SIZE), ScreenTextures.BUTTON_EMPTY_TEXTURES, onClick);
        this.glyph = glyph;
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public GlyphButtonElement idleGlyphRgb(IntSupplier idleGlyphRgb) {
        this.idleGlyphRgb = idleGlyphRgb;
        return this;
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        super.render(renderer, poseStack, mouseX, mouseY, partialTick);

        VaultButtonState state = shownState();
        // Integer division rounds odd leftover space toward the top-left: a 5-wide glyph gets (12
        // - 5) / 2 = 3 pixels of left margin.
        int left = this.worldSpatial.x() + (SIZE - this.glyph.width()) / 2;
        int top = this.worldSpatial.y() + (SIZE - this.glyph.height()) / 2 + (state == VaultButtonState.PRESSED ? 1 : 0);
        // One above the button's depth, so the glyph pixels sit in front of the button face.
        int z = this.worldSpatial.z() + GLYPH_Z_ABOVE;
        this.glyph.draw(
                (x, y, rgb) -> renderer.renderColoredQuad(
                        poseStack,
                        OPAQUE | rgb,
                        Math.round(x), Math.round(y),
                        z, 1, 1
                ),
                left, top,
                VaultButtons.glyphRgb(state, this.idleGlyphRgb.getAsInt()),
                0x3F3F3F
        );
    }
}
