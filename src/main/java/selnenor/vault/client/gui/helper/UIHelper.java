package selnenor.vault.client.gui.helper;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.FormattedCharSequence;

/**
 * Text helpers shared by screens and HUD pieces: time formatting, wrapping and wrapped drawing.
 */
public class UIHelper {

    private static final int TICKS_PER_SECOND = 20;

    /**
     * Ticks as a clock: "m:ss", or "h:mm:ss" from an hour up; 1800 ticks give "1:30". Negative
     * values count as 0.
     */
    public static String formatTimeString(long ticks) {
        long seconds = Math.max(0L, ticks) / TICKS_PER_SECOND;
        long hours = seconds / 3600L;
        long minutes = seconds / 60L % 60L;
        long secs = seconds % 60L;
        if (hours > 0L) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format("%d:%02d", minutes, secs);
    }

    /**
     * Ticks as a short duration naming at most the two largest units: "45s", "1m 30s", "2h 5m".
     * Negative values count as 0.
     */
    public static String formatShortTimeString(long ticks) {
        long seconds = Math.max(0L, ticks) / TICKS_PER_SECOND;
        long hours = seconds / 3600L;
        long minutes = seconds / 60L % 60L;
        long secs = seconds % 60L;
        if (hours > 0L) {
            return minutes > 0L ? hours + "h " + minutes + "m" : hours + "h";
        }
        if (minutes > 0L) {
            return secs > 0L ? minutes + "m " + secs + "s" : minutes + "m";
        }
        return secs + "s";
    }

    private static Font font() {
        return Minecraft.m_91087_().f_91062_;
    }

    /**
     * The text broken into lines no wider than maxWidth, keeping its styles.
     */
    public static List<FormattedText> getLines(FormattedText text, int maxWidth) {
        return font().m_92865_().m_92414_(text, maxWidth, Style.f_131099_);
    }

    /**
     * Plain text wrapped to maxWidth, one tooltip line per wrapped line, in the given formatting.
     */
    public static List<Component> wrapToTooltipLines(String text, int maxWidth, ChatFormatting formatting) {
        List<Component> lines = new ArrayList<>();
        for (FormattedText line : font().m_92865_().m_92432_(text, maxWidth, Style.f_131099_)) {
            lines.add(new TextComponent(line.getString()).m_130940_(formatting));
        }
        return lines;
    }

    /**
     * Draws the text wrapped to width, each line centred on x 0 (the caller translates to the
     * centre), starting at y. Returns the number of lines drawn.
     */
    public static int renderCenteredWrappedCenterAlignText(PoseStack poseStack, Component text, int width, int y) {
        Font font = font();
        List<FormattedText> lines = getLines(text, width);
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence sequence = Language.m_128107_().m_5536_(lines.get(i));
            font.m_92877_(poseStack, sequence, -font.m_92724_(sequence) / 2.0F, y + i * font.f_92710_, 0xFFFFFF);
        }
        return lines.size();
    }

    /**
     * Draws the text wrapped to width, left aligned at x 0, starting at y. Returns the number of
     * lines drawn.
     */
    public static int renderWrappedText(PoseStack poseStack, Component text, int width, int y) {
        Font font = font();
        List<FormattedText> lines = getLines(text, width);
        for (int i = 0; i < lines.size(); i++) {
            font.m_92877_(poseStack, Language.m_128107_().m_5536_(lines.get(i)), 0.0F, y + i * font.f_92710_, 0xFFFFFF);
        }
        return lines.size();
    }

}
