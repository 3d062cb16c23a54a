/*
 * Draws a prestige header whose position and size come from its style: an optional translucent
 * container panel, a tinted header bar over its top, and a centred label. render pushes the pose
 * and moves it to the style's x and y, so every piece is laid out in local coordinates starting at
 * (0, 0). It then draws the panel first, so the bar overlays it, followed by the bar and the text,
 * and finally pops the pose. Both boxes take their art from the UI texture bound at the start of
 * render.
 */
package selnenor.vault.client.gui.screen.player.legacy.widget;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.LightmapHelper;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.config.entry.PrestigeHeaderStyle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.FormattedCharSequence;

public class PrestigeHeaderWidget {
    /**
     * Pixel size of the corner and edge slices; a box needs a width, and the panel a container
     * height, of at least twice this so the stretched slices keep non-negative sizes.
     */
    private static final int CORNER_WIDTH = 3;
    /**
     * ARGB tint for the panel: an alpha of 0x80 gives about half opacity over white.
     */
    private static int CONTAINER_COLOR = 0x80ffffff;
    private final PrestigeHeaderStyle style;

    public PrestigeHeaderWidget(PrestigeHeaderStyle style) {
        this.style = style;
    }

    public void render(PoseStack matrixStack) {
        RenderSystem.m_157456_(0, ScreenTextures.UI_RESOURCE);

        matrixStack.m_85836_();
        matrixStack.m_85837_(this.style.x, this.style.y, 0);

        // A container height of zero or less skips the panel and draws only the bar and the text.
        if (this.style.containerHeight > 0) {
            renderContainerBox(matrixStack);
        }

        renderHeaderBox(matrixStack);
        renderText(matrixStack);

        matrixStack.m_85849_();
    }

    private void renderContainerBox(PoseStack matrixStack) {
        final int w = style.width;
        final int h = style.containerHeight;

        // Nine-slice panel: the 3-pixel corners are copied from texture columns 166–168 and
        // 170–172 at rows 20–22 and 24–26, while 1-pixel strips at column 169 and row 23 are
        // stretched along the edges and across the middle. For a 100 × 60 panel, the top strip is
        // 94 wide at x = 3 and the middle piece fills 94 × 54 starting at (3, 3).
        ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_, buf -> {
            // top left corner
            ScreenDrawHelper.rect(buf, matrixStack, CORNER_WIDTH, CORNER_WIDTH)
                    .texVanilla(166, 20, 3, CORNER_WIDTH)
                    .color(CONTAINER_COLOR)
                    .draw();

            // top straight piece
            ScreenDrawHelper.rect(buf, matrixStack, w - 2 * CORNER_WIDTH, CORNER_WIDTH)
                    .at(CORNER_WIDTH, 0)
                    .texVanilla(169, 20, 1, CORNER_WIDTH)
                    .color(CONTAINER_COLOR)
                    .draw();

            // top right corner
            ScreenDrawHelper.rect(buf, matrixStack, CORNER_WIDTH, CORNER_WIDTH)
                    .at(w - CORNER_WIDTH, 0)
                    .texVanilla(170, 20, 3, CORNER_WIDTH)
                    .color(CONTAINER_COLOR)
                    .draw();

            // left straight piece
            ScreenDrawHelper.rect(buf, matrixStack, CORNER_WIDTH, h - 2 * CORNER_WIDTH)
                    .at(0, CORNER_WIDTH)
                    .texVanilla(166, 23, CORNER_WIDTH, 1)
                    .color(CONTAINER_COLOR)
                    .draw();

            // right straight piece
            ScreenDrawHelper.rect(buf, matrixStack, CORNER_WIDTH, h - 2 * CORNER_WIDTH)
                    .at(w - CORNER_WIDTH, CORNER_WIDTH)
                    .texVanilla(170, 23, CORNER_WIDTH, 1)
                    .color(CONTAINER_COLOR)
                    .draw();

            // bottom left corner
            ScreenDrawHelper.rect(buf, matrixStack, CORNER_WIDTH, CORNER_WIDTH)
                    .at(0, h - CORNER_WIDTH)
                    .texVanilla(166, 24, 3, CORNER_WIDTH)
                    .color(CONTAINER_COLOR)
                    .draw();

            // bottom straight piece
            ScreenDrawHelper.rect(buf, matrixStack, w - 2 * CORNER_WIDTH, CORNER_WIDTH)
                    .at(CORNER_WIDTH, h - CORNER_WIDTH)
                    .texVanilla(169, 24, 1, CORNER_WIDTH)
                    .color(CONTAINER_COLOR)
                    .draw();

            // bottom right corner
            ScreenDrawHelper.rect(buf, matrixStack, CORNER_WIDTH, CORNER_WIDTH)
                    .at(w - CORNER_WIDTH, h - CORNER_WIDTH)
                    .texVanilla(170, 24, 3, CORNER_WIDTH)
                    .color(CONTAINER_COLOR)
                    .draw();

            // middle piece
            ScreenDrawHelper.rect(buf, matrixStack, w - 2 * CORNER_WIDTH, h - 2 * CORNER_WIDTH)
                    .at(3, 3)
                    .texVanilla(169, 23, 1, 1)
                    .color(CONTAINER_COLOR)
                    .draw();
        });
    }

    private void renderHeaderBox(PoseStack matrixStack) {
        final int color = style.headerColor;
        final int w = style.width;
        final int h = style.height;

        // Three-slice bar: the 20-pixel-tall texture columns are stretched vertically to
        // style.height, and the 1-pixel middle column is stretched to the width minus both ends,
        // all tinted with headerColor.
        ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_, buf -> {
            // left straight piece
            ScreenDrawHelper.rect(buf, matrixStack, CORNER_WIDTH, h)
                    .texVanilla(166, 0, 3, 20)
                    .color(color)
                    .draw();

            // middle piece
            ScreenDrawHelper.rect(buf, matrixStack, w - 2 * CORNER_WIDTH, h)
                    .at(CORNER_WIDTH, 0)
                    .texVanilla(169, 0, 1, 20)
                    .color(color)
                    .draw();

            // right straight piece
            ScreenDrawHelper.rect(buf, matrixStack, CORNER_WIDTH, h)
                    .at(w - CORNER_WIDTH, 0)
                    .texVanilla(170, 0, 3, 20)
                    .color(color)
                    .draw();
        });
    }

    private void renderText(PoseStack matrixStack) {
        Font font = Minecraft.m_91087_().f_91062_;

        FormattedCharSequence text = Language.m_128107_().m_5536_(new TextComponent(this.style.text));
        // Centres the label in the bar rather than in the whole panel. With a width of 100, a text
        // 40 pixels wide, a height of 20 and f_92710_ at 9, textX = 50 − 20 = 30 and textY = 10 −
        // 4.5 = 5.5.
        float textX = this.style.width / 2.0f - (float) font.m_92724_(text) / 2.0F;
        float textY = this.style.height / 2.0f - (float) font.f_92710_ / 2.0F;
        MultiBufferSource.BufferSource renderBuffer = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());
        // The label uses the translated pose, so it inherits the style offset; it is drawn with a
        // shadow and full-bright light into a buffer created just for this call.
        font.m_92733_(text, textX, textY, this.style.textColor, true, matrixStack.m_85850_().m_85861_(), renderBuffer, false, 0, LightmapHelper.getPackedFullbrightCoords());
        // The buffer is ended here, so the text is drawn now rather than batched with later
        // drawing.
        renderBuffer.m_109911_();
        RenderSystem.m_69482_();
        RenderSystem.m_69478_();
    }
}
