/*
 * Builds a board tooltip as a list of text components while keeping a running width and height,
 * then draws it beside a node. Callers add a title and then plain lines, wrapped text, separators
 * or custom lines. Each non-title element gets a reveal from a shared counter. The title advances
 * that counter without taking a reveal, so the first body element gets index 1. Render then uses
 * the measured size to pick a side of the node and to centre the card vertically on it.
 */
package selnenor.vault.client.gui.screen.player.board;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.render.TooltipDirection;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderer;
import selnenor.vault.client.gui.tooltip.TooltipReveal;
import selnenor.vault.client.gui.tooltip.TooltipRevealLine;
import selnenor.vault.client.gui.tooltip.TooltipSeparator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.phys.Vec2;

/**
 * Tooltip card for the board, built on the vault tooltip framework: each element after the title carries a {@link TooltipReveal} with a rising index, so the
 * lines appear staggered in the order they were added. Tracks its own width and height so it can be placed beside a node.
 */
public final class BoardCard {
    /**
     * Wrap limit in font width units, used by wrap to decide where a line breaks.
     */
    public static final int DESCRIPTION_WIDTH = 190;

    private static final int TEXT_LINE_HEIGHT = 10;

    /** Height subtracted from the accumulated line heights when measuring the card. */
    private static final int FIRST_LINE_GAP = 2;
    private static final int SEPARATOR_HEIGHT = 8;
    private static final int GAP_FROM_NODE = 10;
    private static final int SCREEN_EDGE_GAP = 8;
    private static final int TOOLTIP_OFFSET = 12;

    private final List<Component> lines = new ArrayList<>();
    private final long openedAtMs;
    /**
     * Index for the next reveal. Each title and each revealed element bumps it, so the indexes
     * keep rising in the order elements are added.
     */
    private int revealIndex;
    /**
     * Widest line so far. It only grows, from the font's measure of each line or from the width a
     * caller passes.
     */
    private int width;
    private int height;

    public BoardCard(long openedAtMs) {
        this.openedAtMs = openedAtMs;
    }

    public static Component colored(String text, int rgb) {
        return new TextComponent(text).m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(rgb)));
    }

    /**
     * The title is stored as-is, with no reveal, and adds TOOLTIP_OFFSET rather than
     * TEXT_LINE_HEIGHT to the height. It still uses up a reveal index.
     */
    public void addTitle(String text, int rgb) {
        Component title = colored(text, rgb);
        this.lines.add(title);
        this.width = Math.max(this.width, font().m_92852_(title));
        this.height += TOOLTIP_OFFSET;
        this.revealIndex++;
    }

    public void addLine(String text, int rgb) {
        Component line = colored(text, rgb);
        this.lines.add(new TooltipRevealLine(line, nextReveal()));
        this.width = Math.max(this.width, font().m_92852_(line));
        this.height += TEXT_LINE_HEIGHT;
    }

    public void addWrapped(String text, int rgb) {
        for (String line : wrap(text)) addLine(line, rgb);
    }

    public void addSeparator() {
        this.lines.add(new TooltipSeparator(nextReveal()));
        this.height += SEPARATOR_HEIGHT;
    }

    /**
     * The built component is never measured here, so lineWidth alone decides how this line affects
     * the card width and placement.
     */
    public void addCustomLine(Function<TooltipReveal, Component> line, int lineWidth) {
        this.lines.add(line.apply(nextReveal()));
        this.width = Math.max(this.width, lineWidth);
        this.height += TEXT_LINE_HEIGHT;
    }

    private TooltipReveal nextReveal() {
        // Post-increment, so the current index is returned and the counter then moves on.
        return new TooltipReveal(this.openedAtMs, this.revealIndex++);
    }

    public List<Component> getLines() {
        return this.lines;
    }

    public int getWidth() {
        return this.width;
    }

    /**
     * Example: a title and two lines give 12 + 10 + 10 = 32, reported as 30.
     */
    public int getHeight() {
        return this.height - FIRST_LINE_GAP;
    }

    /** Renders the tooltip to the right of a board node, flipping to its left side when it would leave the screen. */
    public void render(ITooltipRenderer tooltipRenderer, PoseStack poseStack, float nodeX, float nodeY, float visualSize, Function<Vec2, Vec2> boardToScreen) {
        float minimumTooltipX = visualSize / 2f + GAP_FROM_NODE;
        Vec2 rightEdge = boardToScreen.apply(new Vec2(nodeX + minimumTooltipX, nodeY));
        Vec2 leftEdge = boardToScreen.apply(new Vec2(nodeX - minimumTooltipX, nodeY));
        int screenWidth = Minecraft.m_91087_().m_91268_().m_85445_();

        // Example: with screen width 400, right edge x 300 and card width 100, the check is 300 +
        // 100 + 8 = 408 > 400. The card therefore goes left, at left edge x minus 100.
        int tooltipX = Math.round(rightEdge.f_82470_) + getWidth() + SCREEN_EDGE_GAP > screenWidth ? Math.round(leftEdge.f_82470_) - getWidth() : Math.round(rightEdge.f_82470_);

        // Subtracting half the height centres the card on the node's screen y.
        int tooltipY = Math.round(rightEdge.f_82471_) - getHeight() / 2;
        tooltipRenderer.renderComponentTooltip(poseStack, this.lines, tooltipX - TOOLTIP_OFFSET, tooltipY + TOOLTIP_OFFSET, TooltipDirection.RIGHT);
    }

    private static Font font() {
        return Minecraft.m_91087_().f_91062_;
    }

    /**
     * Greedy wrap. Each "\n" starts a new paragraph, and words are split on single spaces.
     */
    public static List<String> wrap(String text) {
        List<String> result = new ArrayList<>();
        for (String paragraph : text.split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                // An empty line always accepts the next word, so a word wider than
                // DESCRIPTION_WIDTH stays on a line by itself instead of looping.
                if (line.isEmpty() || font().m_92895_(candidate) <= DESCRIPTION_WIDTH) {
                    line = new StringBuilder(candidate);
                } else {
                    result.add(line.toString());
                    line = new StringBuilder(word);
                }
            }
            // Flushes the last line of each paragraph. Empty text therefore still yields one empty
            // string.
            result.add(line.toString());
        }
        return result;
    }
}
