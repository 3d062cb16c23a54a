// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.Font (only what the mod uses).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Matrix4f;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Measures text with a fixed advance of 6 pixels per character; drawing does nothing. */
public class Font {
    public final int f_92710_ = 9;
    private final StringSplitter splitter = new StringSplitter((codePoint, style) -> 6.0F);

    public int m_92895_(String text) {
        return text == null ? 0 : (int) Math.ceil(this.splitter.m_92353_(text));
    }

    public int m_92852_(FormattedText text) {
        return (int) Math.ceil(this.splitter.m_92384_(text));
    }

    public int m_92724_(FormattedCharSequence text) {
        int[] count = new int[1];
        text.m_13731_((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * 6;
    }

    public int m_92883_(PoseStack poseStack, String text, float x, float y, int color) {
        return (int) x + this.m_92895_(text);
    }

    public int m_92750_(PoseStack poseStack, String text, float x, float y, int color) {
        return (int) x + this.m_92895_(text) + 1;
    }

    public int m_92889_(PoseStack poseStack, Component text, float x, float y, int color) {
        return (int) x + this.m_92852_(text);
    }

    public int m_92763_(PoseStack poseStack, Component text, float x, float y, int color) {
        return (int) x + this.m_92852_(text) + 1;
    }

    public int m_92877_(PoseStack poseStack, FormattedCharSequence text, float x, float y, int color) {
        return (int) x + this.m_92724_(text);
    }

    public int m_92744_(PoseStack poseStack, FormattedCharSequence text, float x, float y, int color) {
        return (int) x + this.m_92724_(text) + 1;
    }

    public int m_92811_(String text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                        MultiBufferSource buffer, boolean transparent, int backgroundColor, int packedLight) {
        return (int) x + this.m_92895_(text) + (dropShadow ? 1 : 0);
    }

    public int m_92841_(Component text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                        MultiBufferSource buffer, boolean transparent, int backgroundColor, int packedLight) {
        return (int) x + this.m_92852_(text) + (dropShadow ? 1 : 0);
    }

    public int m_92733_(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                        MultiBufferSource buffer, boolean transparent, int backgroundColor, int packedLight) {
        return (int) x + this.m_92724_(text) + (dropShadow ? 1 : 0);
    }

    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedText line : this.splitter.m_92414_(text, maxWidth, Style.f_131099_)) {
            lines.add(sequence(line));
        }
        return lines;
    }

    public String m_92834_(String text, int maxWidth) {
        return this.splitter.m_92410_(text, maxWidth, Style.f_131099_);
    }

    public FormattedText m_92854_(FormattedText text, int maxWidth) {
        return this.splitter.m_92389_(text, maxWidth, Style.f_131099_);
    }

    public StringSplitter m_92865_() {
        return this.splitter;
    }

    /**
     * Every code point of each piece goes to the sink as it is, section-sign codes included, so
     * m_92724_ also counts them at 6 pixels each. Minecraft's visual-order sequences drop those
     * codes and apply their style instead.
     */
    private static FormattedCharSequence sequence(FormattedText line) {
        return sink -> line.m_7451_((style, piece) -> {
            for (int i = 0; i < piece.length(); ) {
                int cp = piece.codePointAt(i);
                if (!sink.m_6411_(i, style, cp)) {
                    return Optional.of(Boolean.FALSE);
                }
                i += Character.charCount(cp);
            }
            return Optional.empty();
        }, Style.f_131099_).isEmpty();
    }
}
