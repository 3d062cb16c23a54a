package selnenor.vault.client.gui.helper;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Rectangle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;

import org.lwjgl.opengl.GL11;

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
     * A styled component wrapped to maxWidth, one tooltip line per wrapped line, each piece
     * keeping its own style.
     */
    public static List<Component> wrapToTooltipLines(Component text, int maxWidth) {
        List<Component> lines = new ArrayList<>();
        for (FormattedText line : getLines(text, maxWidth)) {
            net.minecraft.network.chat.MutableComponent styled = new TextComponent("");
            line.m_7451_((style, piece) -> {
                styled.m_7220_(new TextComponent(piece).m_6270_(style));
                return java.util.Optional.empty();
            }, Style.f_131099_);
            lines.add(styled);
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


    /**
     * Text already wrapped and laid out for centred drawing: each line with its width, and the
     * height one line takes. Built once by wrapCentered and drawn any number of times.
     */
    public static final class WrappedLines {
        private final List<FormattedCharSequence> lines;
        private final int[] widths;
        private final int lineHeight;

        private WrappedLines(List<FormattedCharSequence> lines, int[] widths, int lineHeight) {
            this.lines = lines;
            this.widths = widths;
            this.lineHeight = lineHeight;
        }

        public List<FormattedCharSequence> lines() {
            return this.lines;
        }

        public int lineCount() {
            return this.lines.size();
        }

        public int height() {
            return this.lines.size() * this.lineHeight;
        }

        public int width() {
            int max = 0;
            for (int width : this.widths) {
                max = Math.max(max, width);
            }
            return max;
        }
    }

    /**
     * Wraps the text to maxWidth for drawing centred on x 0, with lineSpacing extra pixels between
     * lines. The text keeps its own styles and colours.
     */
    public static WrappedLines wrapCentered(Component text, int maxWidth, int lineSpacing) {
        Font font = font();
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedText line : getLines(text, maxWidth)) {
            lines.add(Language.m_128107_().m_5536_(line));
        }
        int[] widths = new int[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            widths[i] = font.m_92724_(lines.get(i));
        }
        return new WrappedLines(List.copyOf(lines), widths, font.f_92710_ + lineSpacing);
    }

    /**
     * Draws wrapped lines centred on x 0, the first at y, in white where the text has no colour of
     * its own.
     */
    public static void drawCenteredLines(PoseStack poseStack, WrappedLines wrapped, int y) {
        if (wrapped == null) {
            return;
        }
        Font font = font();
        for (int i = 0; i < wrapped.lines.size(); i++) {
            font.m_92877_(poseStack, wrapped.lines.get(i), -wrapped.widths[i] / 2.0F, y + i * wrapped.lineHeight, 0xFFFFFFFF);
        }
    }

    /**
     * Draws the background, then the content clipped to what the background covered: the
     * background is also written to the stencil buffer, and the content is drawn only where it
     * was. The stencil is cleared again afterwards.
     */
    public static void renderOverflowHidden(PoseStack poseStack, Consumer<PoseStack> background, Consumer<PoseStack> content) {
        setStencilTest(true);
        RenderSystem.m_69421_(GL11.GL_STENCIL_BUFFER_BIT, Minecraft.f_91002_);
        RenderSystem.m_69960_(0xFF);
        RenderSystem.m_69925_(GL11.GL_ALWAYS, 1, 0xFF);
        RenderSystem.m_69927_(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_REPLACE);
        background.accept(poseStack);

        RenderSystem.m_69960_(0x00);
        RenderSystem.m_69925_(GL11.GL_EQUAL, 1, 0xFF);
        content.accept(poseStack);

        RenderSystem.m_69925_(GL11.GL_ALWAYS, 0, 0xFF);
        RenderSystem.m_69960_(0xFF);
        RenderSystem.m_69421_(GL11.GL_STENCIL_BUFFER_BIT, Minecraft.f_91002_);
        setStencilTest(false);
    }

    /**
     * The host's render state has no switch for the stencil test, so it is set on GL directly;
     * a host without GL (no native library) has nothing to clip and is left as it is.
     */
    private static void setStencilTest(boolean enabled) {
        try {
            if (enabled) {
                GL11.glEnable(GL11.GL_STENCIL_TEST);
            } else {
                GL11.glDisable(GL11.GL_STENCIL_TEST);
            }
        } catch (LinkageError e) {
            // no GL here
        }
    }

    /**
     * Draws a living entity standing at the pose's origin at the given scale, its body and head
     * turned toward a point lookX/lookY pixels from it (as the inventory draws the player toward
     * the mouse).
     */
    public static void drawFacingEntity(LivingEntity entity, PoseStack poseStack, int lookX, int lookY, float scale) {
        PoseStack modelView = RenderSystem.m_157191_();
        modelView.m_85836_();
        modelView.m_85850_().m_85861_().m_27644_(poseStack.m_85850_().m_85861_());
        RenderSystem.m_157182_();
        InventoryScreen.m_98850_(0, 0, Math.round(scale), -lookX, -lookY, entity);
        modelView.m_85849_();
        RenderSystem.m_157182_();
    }

    /**
     * Draws a bordered box from the bound GUI texture: the four corners and edges are taken from
     * the texture at (u, v), the edge widths given per side, and the inside is filled with the
     * content colour.
     */
    public static void renderContainerBorder(GuiComponent gui, PoseStack poseStack, Rectangle bounds, int u, int v,
                                             int left, int right, int top, int bottom, int contentColor) {
        int x = bounds.x;
        int y = bounds.y;
        int width = bounds.width;
        int height = bounds.height;
        int innerWidth = Math.max(0, width - left - right);
        int innerHeight = Math.max(0, height - top - bottom);
        // Corners.
        gui.m_93228_(poseStack, x, y, u, v, left, top);
        gui.m_93228_(poseStack, x + width - right, y, u + left + 1, v, right, top);
        gui.m_93228_(poseStack, x, y + height - bottom, u, v + top + 1, left, bottom);
        gui.m_93228_(poseStack, x + width - right, y + height - bottom, u + left + 1, v + top + 1, right, bottom);
        // Edges, stretched one texture pixel at a time.
        for (int i = 0; i < innerWidth; i++) {
            gui.m_93228_(poseStack, x + left + i, y, u + left, v, 1, top);
            gui.m_93228_(poseStack, x + left + i, y + height - bottom, u + left, v + top + 1, 1, bottom);
        }
        for (int i = 0; i < innerHeight; i++) {
            gui.m_93228_(poseStack, x, y + top + i, u, v + top, left, 1);
            gui.m_93228_(poseStack, x + width - right, y + top + i, u + left + 1, v + top, right, 1);
        }
        GuiComponent.m_93172_(poseStack, x + left, y + top, x + left + innerWidth, y + top + innerHeight, contentColor);
    }

}
