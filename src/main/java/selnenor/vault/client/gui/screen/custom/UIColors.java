package selnenor.vault.client.gui.screen.custom;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Shared UI colors and drawing utilities for custom Vault GUIs.
 * Centralizes color constants and common drawing patterns.
 */
public class UIColors {

    // ===== Background Colors =====
    public static final int PANEL_BG = 0xFF141414;           // Main panel background
    /**
     * Colors are packed as 0xAARRGGBB, the layout that drawTintedTexture unpacks.
     */
    public static final int CARD_BG = 0xFF212121;            // Card/list item background
    public static final int CARD_HOVER = 0xFF262523;         // Hovered card background
    public static final int BORDER = 0xFF383838;             // Subtle border (lighter)
    public static final int ACCENT = 0xFFFCBA03;             // Primary accent (amber)
    public static final int ACCENT_LIGHT = 0xFFFFC526;       // Highlighted/pressed state
    public static final int ACCENT_SOFT = 0xFF6C5CE7;        // Subtle accent

    // ===== Text Colors =====
    public static final int TEXT_PRIMARY = 0xFFE8E8E8;
    public static final int TEXT_SECONDARY = 0xFF888888;

    // ===== Status Colors =====
    public static final int SUCCESS = 0xFF27AE60;
    public static final int DANGER = 0xFFE74C3C;

    // ===== Overlay =====
    public static final int DIM_OVERLAY = 0x99000000;        // Semi-transparent dark overlay


    // ===== Icon Types =====
    public enum IconType {
        /**
         * A type needs an entry in ICON_TEXTURES or a case in drawIcon's switch; with neither,
         * drawIcon draws nothing for it.
         */
        DELETE,
        SHARE,
        NAVIGATE,
        BACK,
        ADD,
        CLOSE,
        CHECK,
        TOGGLE_ON,
        TOGGLE_OFF
    }

    /**
     * Fills the whole screen with the given color.
     */
    public static void fillScreen(PoseStack poseStack, int screenWidth, int screenHeight, int color) {
        GuiComponent.m_93172_(poseStack, 0, 0, screenWidth, screenHeight, color);
    }

    /**
     * Draws a rectangle fill.
     */
    public static void fill(PoseStack poseStack, int x, int y, int width, int height, int color) {
        // Converts x, y, width and height into the two corners that m_93172_ takes; the other fill
        // helpers here go through this.
        GuiComponent.m_93172_(poseStack, x, y, x + width, y + height, color);
    }

    /**
     * Draws a solid filled rectangle.
     * Radius parameter is ignored.
     */
    public static void drawRoundedRect(PoseStack poseStack, int x, int y, int width, int height, int radius, int color) {
        fill(poseStack, x, y, width, height, color);
    }

    /**
     * Draws an outlined rectangle with the given thickness.
     * Radius parameter is ignored.
     */
    public static void drawRoundedRectOutline(PoseStack poseStack, int x, int y, int width, int height, int radius, int thickness, int color) {
        // Top border
        fill(poseStack, x, y, width, thickness, color);
        // Bottom border
        fill(poseStack, x, y + height - thickness, width, thickness, color);
        // Left border
        fill(poseStack, x, y, thickness, height, color);
        // Right border
        fill(poseStack, x + width - thickness, y, thickness, height, color);
    }

    /**
     * Draws a soft shadow behind a panel.
     */
    public static void drawShadow(PoseStack poseStack, int x, int y, int width, int height) {
        // Both layers are offset down and right, so only their edges show around the panel drawn
        // over them. Example: a panel from x 100 to 380 gets outer shadow to 384 and inner to 382,
        // so 380..382 has both layers stacked and 382..384 only the outer.
        int shadowOffset = 4;
        // Outer shadow (darker)
        fill(poseStack, x + shadowOffset, y + shadowOffset, width, height, 0x30000000);
        // Inner shadow (lighter)
        fill(poseStack, x + shadowOffset / 2, y + shadowOffset / 2, width, height, 0x20000000);
    }

    // ===== Icon Textures =====
    private static final Map<IconType, ResourceLocation> ICON_TEXTURES = Map.of(
            IconType.BACK, VaultMod.id("textures/gui/options/icon_back.png"),
            IconType.CLOSE, VaultMod.id("textures/gui/options/icon_close.png"),
            IconType.DELETE, VaultMod.id("textures/gui/options/icon_close.png"),
            IconType.NAVIGATE, VaultMod.id("textures/gui/options/chevron_right.png"),
            IconType.CHECK, VaultMod.id("textures/gui/options/icon_check.png"),
            IconType.ADD, VaultMod.id("textures/gui/options/icon_plus.png"),
            IconType.SHARE, VaultMod.id("textures/gui/options/icon_share.png")
    );

    // ===== Tooltip Configuration =====
    private static final int TOOLTIP_BG = 0xFF000000;
    private static final int TOOLTIP_TEXT = 0xFFFFFFFF;
    private static final int TOOLTIP_MAX_WIDTH = 180;
    private static final int TOOLTIP_PADDING = 6;
    private static final int TOOLTIP_LINE_HEIGHT = 10;

    /**
     * Draws an icon at the specified position.
     * Uses textures for DELETE, SHARE, NAVIGATE, BACK, CLOSE, CHECK, ADD.
     * Draws programmatically for TOGGLE_ON, TOGGLE_OFF.
     */
    public static void drawIcon(PoseStack poseStack, IconType type, int x, int y, int size, int color) {
        // Textures take priority; only types missing from ICON_TEXTURES reach the switch.
        ResourceLocation texture = ICON_TEXTURES.get(type);
        if (texture != null) {
            drawTintedTexture(poseStack, texture, x, y, size, size, color);
        } else {
            switch (type) {
                // Toggles are drawn 1.8 times size wide, wider than the size x size box used by
                // texture icons.
                case TOGGLE_ON -> drawToggleOn(poseStack, x, y, size, color);
                case TOGGLE_OFF -> drawToggleOff(poseStack, x, y, size, color);
            }
        }
    }

    /**
     * Draws a texture multiplied by the given color.
     */
    private static void drawTintedTexture(PoseStack poseStack, ResourceLocation texture, int x, int y, int width, int height, int color) {
        // Unpacks 0xAARRGGBB into channels in 0..1 for the shader color.
        float a = ((color >> 24) & 0xFF) / 255f;
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        // Alpha 0 is treated as opaque, so an RGB-only value such as 0xFCBA03 still tints.
        if (a == 0) a = 1.0f;

        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, texture);
        RenderSystem.m_157429_(r, g, b, a);
        RenderSystem.m_69478_();

        // Draws the whole texture scaled into width x height: UV starts at 0,0 and the texture
        // size is given equal to the draw size.
        GuiComponent.m_93133_(poseStack, x, y, 0, 0, width, height, width, height);

        // The shader color is global render state; resetting it to white keeps the tint off later
        // textured draws.
        RenderSystem.m_157429_(1f, 1f, 1f, 1f);
        RenderSystem.m_69461_();
    }

    /**
     * Draws an X icon for delete/close buttons.
     */
    private static void drawIconX(PoseStack poseStack, int x, int y, int size, int color) {
        int thickness = Math.max(1, size / 6);
        int padding = size / 4;

        // Draw X using two diagonal lines (approximated with small filled rects)
        drawLine(poseStack, x + padding, y + padding, x + size - padding, y + size - padding, thickness, color);
        drawLine(poseStack, x + size - padding, y + padding, x + padding, y + size - padding, thickness, color);
    }

    /**
     * Draws a share/export icon (up-right arrow).
     */
    private static void drawIconShare(PoseStack poseStack, int x, int y, int size, int color) {
        int thickness = Math.max(1, size / 6);
        int padding = size / 4;
        int arrowSize = size / 3;

        // Up-right arrow
        int startX = x + padding;
        int startY = y + size - padding;
        int endX = x + size - padding;
        int endY = y + padding;

        drawLine(poseStack, startX, startY, endX, endY, thickness, color);

        // Arrow head
        drawLine(poseStack, endX - arrowSize, endY, endX, endY, thickness, color);
        drawLine(poseStack, endX, endY, endX, endY + arrowSize, thickness, color);
    }

    /**
     * Draws a chevron/arrow pointing right.
     */
    private static void drawIconChevronRight(PoseStack poseStack, int x, int y, int size, int color) {
        int thickness = Math.max(1, size / 6);
        int padding = size / 3;
        int midY = y + size / 2;

        // Top arm
        drawLine(poseStack, x + padding, y + padding, x + size - padding, midY, thickness, color);
        // Bottom arm
        drawLine(poseStack, x + size - padding, midY, x + padding, y + size - padding, thickness, color);
    }

    /**
     * Draws a chevron/arrow pointing left.
     */
    private static void drawIconChevronLeft(PoseStack poseStack, int x, int y, int size, int color) {
        int thickness = Math.max(1, size / 6);
        int padding = size / 3;
        int midY = y + size / 2;

        // Top arm
        drawLine(poseStack, x + size - padding, y + padding, x + padding, midY, thickness, color);
        // Bottom arm
        drawLine(poseStack, x + padding, midY, x + size - padding, y + size - padding, thickness, color);
    }

    /**
     * Draws a plus icon.
     */
    private static void drawIconPlus(PoseStack poseStack, int x, int y, int size, int color) {
        int thickness = Math.max(1, size / 6);
        int padding = size / 4;
        int centerX = x + size / 2;
        int centerY = y + size / 2;

        // Horizontal line
        fill(poseStack, x + padding, centerY - thickness / 2, size - padding * 2, thickness, color);
        // Vertical line
        fill(poseStack, centerX - thickness / 2, y + padding, thickness, size - padding * 2, color);
    }

    /**
     * Draws a check/checkmark icon.
     */
    private static void drawIconCheck(PoseStack poseStack, int x, int y, int size, int color) {
        int thickness = Math.max(1, size / 6);
        int padding = size / 4;

        // Check mark shape: short leg then long leg
        drawLine(poseStack, x + padding, y + size / 2, x + size / 2 - 2, y + size - padding, thickness, color);
        drawLine(poseStack, x + size / 2 - 2, y + size - padding, x + size - padding, y + padding, thickness, color);
    }

    /**
     * Draws a toggle switch in "on" state.
     */
    private static void drawToggleOn(PoseStack poseStack, int x, int y, int size, int color) {
        // Example: size 16 gives a 28 x 16 track and a 12-pixel knob inset 2 pixels from the top.
        // In the on state the knob starts at x + 14 and ends 2 short of the right edge.
        int width = (int) (size * 1.8f);
        int height = size;
        int radius = height / 2;

        // Draw filled background (success color)
        drawRoundedRect(poseStack, x, y, width, height, radius, 0xFF27AE60);

        // Draw knob on right side
        int knobSize = height - 4;
        int knobX = x + width - knobSize - 2;
        drawRoundedRect(poseStack, knobX, y + 2, knobSize, knobSize, knobSize / 2, 0xFFFFFFFF);
    }

    /**
     * Draws a toggle switch in "off" state.
     */
    private static void drawToggleOff(PoseStack poseStack, int x, int y, int size, int color) {
        int width = (int) (size * 1.8f);
        int height = size;
        int radius = height / 2;

        // Draw outlined background
        drawRoundedRect(poseStack, x, y, width, height, radius, CARD_BG);
        // The outline goes after the fill so its 1-pixel border is not painted over.
        drawRoundedRectOutline(poseStack, x, y, width, height, radius, 1, BORDER);

        // Draw knob on left side
        int knobSize = height - 4;
        // The off knob mirrors the on knob, sitting 2 pixels in from the left edge.
        int knobX = x + 2;
        drawRoundedRect(poseStack, knobX, y + 2, knobSize, knobSize, knobSize / 2, TEXT_SECONDARY);
    }

    /**
     * Draws a simple line approximation using small rectangles.
     */
    private static void drawLine(PoseStack poseStack, int x1, int y1, int x2, int y2, int thickness, int color) {
        // Horizontal line
        if (y1 == y2) {
            int minX = Math.min(x1, x2);
            int maxX = Math.max(x1, x2);
            fill(poseStack, minX, y1 - thickness / 2, maxX - minX, thickness, color);
            return;
        }
        // Vertical line
        if (x1 == x2) {
            int minY = Math.min(y1, y2);
            int maxY = Math.max(y1, y2);
            fill(poseStack, x1 - thickness / 2, minY, thickness, maxY - minY, color);
            return;
        }

        // Diagonal line - approximate with multiple small rects
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int steps = Math.max(dx, dy);

        for (int i = 0; i <= steps; i++) {
            float t = steps == 0 ? 0 : (float) i / steps;
            int px = (int) (x1 + t * (x2 - x1));
            int py = (int) (y1 + t * (y2 - y1));
            GuiComponent.m_93172_(poseStack, px - thickness / 2, py - thickness / 2,
                    px + thickness / 2 + 1, py + thickness / 2 + 1, color);
        }
    }

    /**
     * Returns true if the point is within the given bounds.
     */
    public static boolean isInBounds(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open bounds, as in TabbedScreen's hit tests, so shapes placed edge to edge never
        // both match.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    // ===== Tooltip Drawing =====

    /**
     * Draws a tooltip above the given position (draws upward).
     * Text wraps if it exceeds TOOLTIP_MAX_WIDTH.
     *
     * @param poseStack The pose stack for rendering
     * @param font The font to use for text
     * @param lines The tooltip text lines
     * @param x Left edge X position
     * @param y Bottom edge Y position (tooltips draw upward from here)
     */
    public static void drawTooltip(PoseStack poseStack, Font font, List<Component> lines, int x, int y) {
        // A screenWidth of -1 disables the flip to the left.
        drawTooltip(poseStack, font, lines, x, y, -1, -1);
    }

    /**
     * Draws a tooltip with optional flip behavior.
     *
     * @param poseStack The pose stack for rendering
     * @param font The font to use for text
     * @param lines The tooltip text lines
     * @param x Left edge position; the tooltip ends here instead if it would overflow the right edge
     * @param bottomY Bottom edge Y position
     * @param screenWidth Screen width for flip detection, or -1 to disable flipping
     * @param screenHeight Screen height (currently unused)
     */
    public static void drawTooltip(PoseStack poseStack, Font font, List<Component> lines, int x, int bottomY, int screenWidth, int screenHeight) {
        // Null or empty input draws nothing.
        if (lines == null || lines.isEmpty()) return;

        // Wrap each line individually
        List<FormattedCharSequence> wrappedLines = new ArrayList<>();
        for (Component line : lines) {
            // Each Component wraps separately at 180 pixels, so one entry can become several rows.
            wrappedLines.addAll(font.m_92923_(line, TOOLTIP_MAX_WIDTH));
        }
        // Still returns if every entry wrapped to no rows.
        if (wrappedLines.isEmpty()) return;

        // Find max width
        int tooltipWidth = 0;
        for (FormattedCharSequence line : wrappedLines) {
            int lineWidth = font.m_92724_(line);
            if (lineWidth > tooltipWidth) {
                tooltipWidth = lineWidth;
            }
        }
        // Example: a widest row of 150 gives a 162-pixel box.
        tooltipWidth += TOOLTIP_PADDING * 2;

        // Example: 3 rows give 3 * 10 + 12 - 2 = 40 pixels of height.
        int tooltipHeight = wrappedLines.size() * TOOLTIP_LINE_HEIGHT + TOOLTIP_PADDING * 2 - 2;

        // Tooltip bottom should be at bottomY, draw upward
        int drawX = x;
        // Only the top is clamped; a bottomY below the screen is not moved.
        int drawY = bottomY - tooltipHeight;

        // Clamp to top of screen
        if (drawY < 0) {
            drawY = 0;
        }

        // Flip to left if overflowing right edge
        if (screenWidth > 0 && drawX + tooltipWidth > screenWidth) {
            // After the flip the tooltip ends at x instead of starting there; the left edge is not
            // clamped.
            drawX = x - tooltipWidth;
        }

        // Draw background
        fill(poseStack, drawX, drawY, tooltipWidth, tooltipHeight, TOOLTIP_BG);

        // Draw each text line
        int textY = drawY + TOOLTIP_PADDING;
        for (FormattedCharSequence line : wrappedLines) {
            // Rows start 6 pixels in from the top-left and advance 10 pixels each.
            font.m_92877_(poseStack, line, drawX + TOOLTIP_PADDING, textY, TOOLTIP_TEXT);
            textY += TOOLTIP_LINE_HEIGHT;
        }
    }
}
