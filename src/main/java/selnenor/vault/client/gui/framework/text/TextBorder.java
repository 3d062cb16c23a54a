package selnenor.vault.client.gui.framework.text;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;

/**
 * How text is outlined when drawn: not at all, with a drop shadow, or with a border of one
 * colour on all four sides. Text is broken into lines by the wrap, each line placed by the align
 * inside the width, lines a font line apart starting at y.
 */
public abstract class TextBorder {

    public static final Supplier<Font> DEFAULT_FONT = () -> Minecraft.m_91087_().f_91062_;

    /** Colour used when the text's own style carries none. */
    public static final int DEFAULT_COLOR = 0x404040;

    public static TextBorder none() {
        return new None();
    }

    public static Shadow shadow() {
        return new Shadow(null);
    }

    /**
     * A drop shadow in the given colour.
     */
    public static Shadow shadow(TextColor color) {
        return new Shadow(color);
    }

    /**
     * A one pixel border on all four sides in the given colour.
     */
    public static TextBorder border4(TextColor color) {
        return new Border4(color);
    }

    public void render(IElementRenderer renderer, PoseStack poseStack, Component text, TextWrap wrap, TextAlign align, int x, int y, int z, int width) {
        Font font = DEFAULT_FONT.get();
        int color = textColor(text);
        List<FormattedCharSequence> lines = wrap.process(text, width);
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence line = lines.get(i);
            int lineX = x + align.offset(font.m_92724_(line), width);
            int lineY = y + i * font.f_92710_;
            this.renderLine(renderer, poseStack, font, line, lineX, lineY, z, color);
        }
    }

    protected abstract void renderLine(IElementRenderer renderer, PoseStack poseStack, Font font, FormattedCharSequence line, int x, int y, int z, int color);

    protected static int textColor(Component text) {
        TextColor color = text.m_7383_().m_131135_();
        return color == null ? DEFAULT_COLOR : color.m_131265_();
    }

    /**
     * The darker colour the game uses for the shadow of a text colour.
     */
    protected static int shadowOf(int color) {
        return (color & 0xFCFCFC) >> 2;
    }

    public static class None extends TextBorder {
        @Override
        protected void renderLine(IElementRenderer renderer, PoseStack poseStack, Font font, FormattedCharSequence line, int x, int y, int z, int color) {
            renderer.renderPlain(line, font, poseStack, x, y, z, color);
        }
    }

    /**
     * A drop shadow one pixel down and right: in its own colour if one was given, otherwise in
     * the darkened text colour.
     */
    public static class Shadow extends TextBorder {
        private final TextColor color;

        protected Shadow(TextColor color) {
            this.color = color;
        }

        @Override
        protected void renderLine(IElementRenderer renderer, PoseStack poseStack, Font font, FormattedCharSequence line, int x, int y, int z, int color) {
            int shadow = this.color == null ? shadowOf(color) : this.color.m_131265_();
            renderer.renderPlain(line, font, poseStack, x + 1, y + 1, z, shadow);
            renderer.renderPlain(line, font, poseStack, x, y, z, color);
        }
    }

    public static class Border4 extends TextBorder {
        private final TextColor color;

        protected Border4(TextColor color) {
            this.color = color;
        }

        @Override
        protected void renderLine(IElementRenderer renderer, PoseStack poseStack, Font font, FormattedCharSequence line, int x, int y, int z, int color) {
            int border = this.color.m_131265_();
            renderer.renderPlain(line, font, poseStack, x - 1, y, z, border);
            renderer.renderPlain(line, font, poseStack, x + 1, y, z, border);
            renderer.renderPlain(line, font, poseStack, x, y - 1, z, border);
            renderer.renderPlain(line, font, poseStack, x, y + 1, z, border);
            renderer.renderPlain(line, font, poseStack, x, y, z, color);
        }
    }
}
