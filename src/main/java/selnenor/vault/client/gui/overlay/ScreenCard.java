/*
 * Keeps a render-thread list of block cards, one per HoverTextFocus, which showForBlock refreshes
 * on every tick the block is hovered. Each frame, render drops stale cards, runs each card's open,
 * re-entry and fade state, projects its world point to the screen and calls draw. It then steps
 * the shared dust emitter once per elapsed game tick. draw measures the lines, clamps the card to
 * the screen and below a recently reported top HUD, scales it with a pop, and staggers line
 * arrivals. It returns how many lines have brushed dust, so each line brushes only once per
 * entrance. keepClearBelowTopHud only affects cards for 250 ms after each call, so a HUD must
 * report every frame it is shown.
 */
package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.entity.HoverTextFocus;
import selnenor.vault.block.render.HoverTextProfile;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.util.ScreenProjection;
import selnenor.vault.util.ScreenParticle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws multi-line cards in screen space for hovered blocks: staggered line entrances, per-line shake, pop-in scaling
 * and dust brushed off each line as it lands.
 */
@OnlyIn(Dist.CLIENT)
public final class ScreenCard {
    /** Minimum distance in GUI pixels between a card and the screen edges. */
    public static final float SCREEN_MARGIN = 8.0F;
    /** Multi-line motion: the first line appears instantly, later lines are staggered and slide in from alternating sides. */
    private static final long FIRST_LINE_AT_MS = 220L;
    /**
     * A later line's arrival progress runs for this long after its start time, while its 28-pixel
     * side offset eases out to zero.
     */
    private static final long LINE_SLIDE_MS = 280L;
    private static final float LINE_SLIDE_PIXELS = 28.0F;
    /** Vertical spacing between lines. */
    private static final float LINE_GAP = 3.0F;
    /** Extra space added above a line that starts a group. */
    private static final float GROUP_GAP = 5.0F;
    /**
     * Unscaled height of one text line; every use multiplies it by the line's scale.
     */
    private static final float FONT_LINE_HEIGHT = 9.0F;
    /**
     * Padding is applied on both sides, so a card is 24 pixels wider and 18 pixels taller than its
     * content.
     */
    private static final int PADDING_X = 12;
    private static final int PADDING_Y = 9;
    /**
     * Z translation pushed before drawing, so the card is placed at this depth.
     */
    private static final int CARD_Z = 200;
    private static final float DIVIDER_ALPHA = 0.6F;
    /** Size of the square icon drawn left of a line's text, and the gap between icon and text. */
    private static final int ICON_SIZE = 9;
    private static final int ICON_GAP = 2;
    /** How far the icon's top sits above the line's vertical centre. */
    private static final float ICON_TOP_ABOVE_LINE_CENTRE = 4.5F;
    /** Header lines reserve room for rules of at least this width on each side. */
    private static final float HEADER_RULE_MIN_WIDTH = 15.0F;
    private static final float HEADER_RULE_GAP = 4.0F;
    /** Dust colour for lines whose text carries no colour, plus the gold palette that rides along with every brush. */
    private static final int DEFAULT_DUST_RGB = 0xFFD86B;
    private static final int[] DUST_GOLD_COLORS = {0xFFF3D6, 0xFFD86B, 0xFCBA03};

    /** After this many ticks without a refresh, a block card is dropped. */
    private static final long STALE_AFTER_TICKS = 2L;
    /** How long a top-HUD report keeps pushing cards down. */
    private static final long TOP_HUD_STAYS_FRESH_MS = 250L;
    /**
     * Sentinel shared by topHudReportedAtMs and BlockCard.hideStartedAtMs; the hide checks test
     * for any negative value.
     */
    private static final long NEVER_REPORTED = -1L;

    /**
     * One emitter is shared by every card. brushDust overwrites the colours, angle range, position
     * and area on each burst, while speed, lifespan, size and quantity stay as set here.
     */
    private static final ScreenParticle DUST = new ScreenParticle()
        .angleRange(150.0F, 210.0F)
        .speedRange(0.6F, 1.8F)
        .lifespanRange(10, 22)
        .sizeRange(1, 2)
        .quantityRange(10, 16);

    /** Render thread only. */
    private static final List<BlockCard> BLOCK_CARDS = new ArrayList<>();
    /** Render thread only: the last game tick the dust was stepped up to. */
    private static long lastDustTick = -1L;
    /** Bottom of the top HUD in GUI-scale pixels, plus the wall-clock time it was reported. */
    private static float topHudBottom;
    private static long topHudReportedAtMs = NEVER_REPORTED;

    private ScreenCard() { }

    /**
     * One line of card text. {@code dividerRgb} draws a hairline above the line, {@code startsGroup} adds
     * {@link #GROUP_GAP} above it, {@code icon} is a small square drawn left of the text, and {@code header} flanks
     * the centred text with rules.
     */
    public record Line(
        FormattedCharSequence text, int rgb, float scale, boolean shakes,
        boolean startsGroup, int dividerRgb, @Nullable TextureAtlasRegion icon, boolean header
    ) {
        /**
         * Any divider colour equal to -1 reads as no divider, so that exact value can never be
         * drawn.
         */
        public static final int NO_DIVIDER = -1;

        /**
         * The line's rgb comes from the component's style colour, or the default dust colour when
         * the style has none. The text itself keeps its own formatting.
         */
        public static Line of(Component text, float scale) {
            var colour = text.m_7383_().m_131135_();
            return new Line(
                text.m_7532_(), colour == null ? DEFAULT_DUST_RGB : colour.m_131265_(),
                scale, false, false, NO_DIVIDER, null, false
            );
        }

        public static Line of(FormattedCharSequence text, int rgb, float scale, @Nullable TextureAtlasRegion icon) {
            return new Line(text, rgb, scale, false, false, NO_DIVIDER, icon, false);
        }

        /** A section header: centred text flanked by rules in the line's colour. */
        public static Line header(Component text, float scale, int rgb) {
            // Headers also start a group, so they always get the extra group gap above them.
            return new Line(text.m_7532_(), rgb, scale, false, true, NO_DIVIDER, null, true);
        }

        /**
         * The record is immutable; each of these builders returns a copy with one flag changed.
         */
        public Line shaking() {
            return new Line(text, rgb, scale, true, startsGroup, dividerRgb, icon, header);
        }

        public Line startingGroup() {
            return new Line(text, rgb, scale, shakes, true, dividerRgb, icon, header);
        }

        /**
         * Also marks the line as starting a group, because draw places the divider in the middle
         * of the group gap above the line.
         */
        public Line dividedGroup(int dividerRgb) {
            return new Line(text, rgb, scale, shakes, true, dividerRgb, icon, header);
        }

        public boolean dividerAbove() {
            return dividerRgb != NO_DIVIDER;
        }

        /** Unscaled width of the line, including the icon block or the room reserved for header rules. */
        private float width(Font font) {
            if (header) {
                // The rule room is divided by scale because callers multiply the width by scale.
                // The header therefore always reserves 38 scaled pixels for rules: at scale 2, 19
                // unscaled pixels are added.
                return font.m_92724_(text) + (HEADER_RULE_MIN_WIDTH + HEADER_RULE_GAP) * 2.0F / scale;
            }
            // Icon room is added unscaled, so the icon and its gap grow and shrink with the line.
            return font.m_92724_(text) + (icon == null ? 0 : ICON_SIZE + ICON_GAP);
        }
    }

    /**
     * Per-focus card state: on means the card is shown, shownAtMs is the entrance clock,
     * hideStartedAtMs is when fading began, and linesBrushed is the dust frontier. entrancesSeen
     * detects a fresh entrance while the card is already shown.
     */
    private static final class BlockCard {
        private final HoverTextFocus focus;
        private HoverTextProfile profile;
        private Vec3 point;
        private Supplier<List<Line>> lines;
        private long refreshedAtGameTime;
        private boolean on;
        private long shownAtMs;
        private long hideStartedAtMs = NEVER_REPORTED;
        private int linesBrushed;
        private int entrancesSeen;

        private BlockCard(
            HoverTextFocus focus,
            HoverTextProfile profile,
            Vec3 point,
            Supplier<List<Line>> lines,
            long refreshedAtGameTime
        ) {
            this.focus = focus;
            // Copying the current entrance count keeps a new card from counting as a re-entry; its
            // first entrance starts when the focus is open and the card is not yet on.
            this.entrancesSeen = focus.entrances();
            this.profile = profile;
            this.point = point;
            this.lines = lines;
            this.refreshedAtGameTime = refreshedAtGameTime;
        }
    }

    /**
     * Screen-space bounds after the card's scale is applied, plus the updated dust frontier.
     */
    public record Drawn(float left, float top, float right, float bottom, int linesBrushed) {
        public boolean contains(float x, float y) {
            return x >= left && x <= right && y >= top && y <= bottom;
        }
    }

    /** Shows or refreshes a block's card; a card not refreshed for more than {@link #STALE_AFTER_TICKS} is dropped. */
    public static void showForBlock(
        HoverTextFocus focus, HoverTextProfile profile, Vec3 point, Supplier<List<Line>> lines, long gameTime
    ) {
        // Focuses are matched by identity. A refresh replaces the profile, point, lines and time
        // but keeps the animation state running.
        for (BlockCard card : BLOCK_CARDS) {
            if (card.focus == focus) {
                card.profile = profile;
                card.point = point;
                card.lines = lines;
                card.refreshedAtGameTime = gameTime;
                return;
            }
        }
        BLOCK_CARDS.add(new BlockCard(focus, profile, point, lines, gameTime));
    }

    /** Reports the bottom of the top HUD, in the pose stack's local coordinates, so cards stay below it. */
    public static void keepClearBelowTopHud(PoseStack poseStack, float localHudBottomY) {
        // The HUD reports in its own pose-stack space, so the value is converted to GUI screen
        // pixels before cards compare against it.
        topHudBottom = ScreenProjection.guiScreenY(poseStack, localHudBottomY);
        topHudReportedAtMs = Util.m_137550_();
    }

    /** Highest allowed card top: below a freshly reported top HUD if that HUD ends above the screen's centre. */
    private static float highestCardTop(int screenHeight) {
        // A report counts for 250 ms. On a 240-pixel-high screen, a fresh bottom at 40 gives a top
        // limit of 48, while a bottom at 150 lies below the centre line of 120 and is ignored,
        // giving 8.
        boolean fresh = topHudReportedAtMs != NEVER_REPORTED
            && Util.m_137550_() - topHudReportedAtMs <= TOP_HUD_STAYS_FRESH_MS;
        return fresh && topHudBottom < screenHeight / 2.0F ? topHudBottom + SCREEN_MARGIN : SCREEN_MARGIN;
    }

    /**
     * Without a level, every card is dropped. Cards are drawn before the dust is stepped and
     * rendered, so dust brushed this frame appears above the cards.
     */
    static void render(PoseStack poseStack, Font font, int width, int height, float partialTick) {
        var level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            BLOCK_CARDS.clear();
            return;
        }
        drawBlockCards(poseStack, font, level.m_46467_(), width, height);

        tickDust(level);
        DUST.render(poseStack, partialTick);
    }

    private static void drawBlockCards(
        PoseStack poseStack, Font font, long gameTime, int width, int height
    ) {
        // Removes cards refreshed more than two ticks ago, as well as cards stamped in the future
        // after the clock went back. A card refreshed at tick 100 survives through tick 102 and is
        // removed at tick 103.
        BLOCK_CARDS.removeIf(
            entry -> gameTime < entry.refreshedAtGameTime
                || gameTime - entry.refreshedAtGameTime > STALE_AFTER_TICKS
        );
        long now = Util.m_137550_();
        for (BlockCard card : BLOCK_CARDS) {
            boolean open = card.focus.isOpen();
            // Restart the entrance when the focus opens or enters again.
            if (open && !card.on || card.on && card.entrancesSeen != card.focus.entrances()) {
                card.on = true;
                card.shownAtMs = now;
                card.linesBrushed = 0;
            }
            card.entrancesSeen = card.focus.entrances();
            // The fade start is recorded only once per hide, and reopening clears it, so an
            // interrupted fade returns to full alpha.
            if (open) {
                card.hideStartedAtMs = NEVER_REPORTED;
            } else if (card.on && card.hideStartedAtMs < 0L) {
                card.hideStartedAtMs = now;
            }
            if (!card.on) {
                continue;
            }
            // Alpha falls from 1 as fade progress grows; the max of 1 keeps a zero fade time from
            // being used as a duration.
            float alpha = card.hideStartedAtMs < 0L
                ? 1.0F
                : 1.0F - GuiMotion.progress(now - card.hideStartedAtMs, Math.max(1, card.profile.fadeMs()));
            // A fully faded card turns off but stays in the list until it goes stale; opening
            // again restarts its entrance from zero.
            if (alpha <= 0.0F) {
                card.on = false;
                continue;
            }
            var point = ScreenProjection.worldToGuiScreen(card.point);
            // If the point cannot be projected, the card is skipped for this frame but keeps its
            // state.
            if (point.isEmpty()) {
                continue;
            }
            // For ABOVE_BLOCK, the projected point marks the card's bottom edge instead of its
            // centre.
            boolean pointIsCardBottom = card.profile.screenSpot() == HoverTextProfile.ScreenSpot.ABOVE_BLOCK;
            var drawn = draw(
                poseStack, font, point.get(), pointIsCardBottom, card.lines.get(), now - card.shownAtMs, alpha,
                card.profile, 0.0F, card.linesBrushed, width, height
            );
            // Saving the frontier keeps each line from brushing again on later frames; it resets
            // to 0 when the entrance restarts.
            card.linesBrushed = drawn.linesBrushed();
            // The card is reported as aimed at when the screen centre falls inside its scaled
            // bounds.
            if (drawn.contains(width / 2.0F, height / 2.0F)) {
                card.focus.markScreenCardAimed(now);
            }
        }
    }

    /**
     * Draws a card at {@code point}, clamped to the screen. {@code elapsedMs} is the card's own clock; line k (k &gt; 0)
     * arrives at {@code FIRST_LINE_AT_MS + (k - 1) * lineStaggerMs}. Lines at or past {@code linesBrushed} brush dust
     * when they appear; the returned {@link Drawn} carries the new frontier.
     */
    public static Drawn draw(
        PoseStack poseStack, Font font, Vec2 point, boolean pointIsCardBottom, List<Line> lines, long elapsedMs,
        float alpha, HoverTextProfile profile, float shakeOffset, int linesBrushed, int screenWidth, int screenHeight
    ) {
        // Each line adds its optional group gap, its scaled height and a trailing gap; the last
        // trailing gap is removed below. Two lines at scale 1, the second starting a group, give
        // 12 + 17 = 29, then 26, so the card is 44 pixels high.
        float contentWidth = 0;
        float contentHeight = 0;
        for (Line line : lines) {
            contentWidth = Math.max(contentWidth, line.width(font) * line.scale());
            contentHeight += (line.startsGroup() ? GROUP_GAP : 0.0F) + FONT_LINE_HEIGHT * line.scale() + LINE_GAP;
        }
        int cardWidth = Math.round(contentWidth) + PADDING_X * 2;
        int cardHeight = Math.round(contentHeight - LINE_GAP) + PADDING_Y * 2;
        // With a pop time of 0, the card is drawn at full size at once.
        float pop = profile.popMs() > 0 ? GuiMotion.progress(elapsedMs, profile.popMs()) : 1.0F;
        float cardScale = profile.screenCardScale()
            * (profile.popFrom() + (1.0F - profile.popFrom()) * GreedBannerOverlay.easeOutBack(pop));

        // When the point is the card's bottom, the centre is raised by half the unscaled card
        // height.
        float wantedCentreY = pointIsCardBottom ? point.f_82471_ - cardHeight / 2.0F : point.f_82471_;
        float centreX = Mth.m_14036_(point.f_82470_, cardWidth / 2.0F + SCREEN_MARGIN, screenWidth - cardWidth / 2.0F - SCREEN_MARGIN);
        float centreY = Mth.m_14036_(wantedCentreY, highestCardTop(screenHeight) + cardHeight / 2.0F, screenHeight - cardHeight / 2.0F - SCREEN_MARGIN);

        // Only the SEAL_DRAW_IN entrance staggers lines, slides them in and brushes dust; in every
        // other entrance, all lines follow the pop progress together.
        boolean drawsIn = profile.entrance() == HoverTextProfile.Entrance.SEAL_DRAW_IN;
        poseStack.m_85836_();
        poseStack.m_85837_(centreX, centreY, CARD_Z);
        poseStack.m_85841_(cardScale, cardScale, 1.0F);
        // Lines are laid out in card-local coordinates centred on the origin, starting below the
        // top padding.
        float lineTop = -cardHeight / 2.0F + PADDING_Y;
        int brushed = linesBrushed;
        for (int index = 0; index < lines.size(); index++) {
            Line line = lines.get(index);
            if (line.startsGroup()) {
                lineTop += GROUP_GAP;
            }
            float lineHeight = FONT_LINE_HEIGHT * line.scale();
            float arrival = index == 0 || !drawsIn
                ? pop
                : GuiMotion.progressAfter(elapsedMs, FIRST_LINE_AT_MS + (long) (index - 1) * profile.lineStaggerMs(), LINE_SLIDE_MS);
            // A divider appears only once its line starts arriving, fades in with it, and sits
            // halfway up the group gap.
            if (line.dividerAbove() && arrival > 0.0F) {
                drawDivider(poseStack, 0.0F, lineTop - GROUP_GAP / 2.0F, cardWidth / 2.0F - PADDING_X, line.dividerRgb(), alpha * arrival);
            }
            // Lines that have not arrived still advance the layout, so later lines do not jump
            // when earlier ones appear.
            if (arrival <= 0.0F) {
                lineTop += lineHeight + LINE_GAP;
                continue;
            }
            // Even lines get +1 and odd lines get -1. A line starts 28 pixels along that sign on
            // the x axis and eases back to zero, and the same sign steers its dust.
            float side = index % 2 == 0 ? 1.0F : -1.0F;
            float slide = index == 0 || !drawsIn ? 0.0F : side * LINE_SLIDE_PIXELS * (1.0F - Easing.EASE_OUT_CUBIC.calc(arrival));
            float shake = line.shakes() ? shakeOffset : 0.0F;
            float lineCentreY = lineTop + lineHeight / 2.0F;
            drawLine(poseStack, font, line, slide + shake, lineCentreY, alpha * arrival, cardWidth / 2.0F - PADDING_X);
            // A line brushes dust the first frame it is drawn at or past the frontier, and the
            // frontier then moves past it.
            if (drawsIn && index >= brushed) {
                brushed = index + 1;
                // Dust spawns in screen coordinates, so map the line back out of the card's pose.
                float lineWidth = line.width(font) * line.scale() * cardScale;
                // The horizontal span is centred on the card centre and ignores the line's slide
                // and shake.
                brushDust(centreX - lineWidth / 2.0F, centreY + lineCentreY * cardScale - lineHeight * cardScale / 2.0F, lineWidth, lineHeight * cardScale, side, line.rgb());
            }
            lineTop += lineHeight + LINE_GAP;
        }
        poseStack.m_85849_();
        // The bounds use the scaled size, unlike the clamping above, which uses the unscaled size.
        float halfWidth = cardWidth * cardScale / 2.0F;
        float halfHeight = cardHeight * cardScale / 2.0F;
        return new Drawn(centreX - halfWidth, centreY - halfHeight, centreX + halfWidth, centreY + halfHeight, brushed);
    }

    /** A one-pixel horizontal hairline, dimmed to {@link #DIVIDER_ALPHA} of the given alpha. */
    public static void drawDivider(PoseStack poseStack, float centreX, float y, float halfWidth, int rgb, float alpha) {
        // At alpha 1, the divider alpha is round(255 × 0.6) = 153. rgb is ORed in below, so it
        // must carry no alpha bits.
        int dividerAlpha = Math.round(0xFF * DIVIDER_ALPHA * Mth.m_14036_(alpha, 0.0F, 1.0F));
        if (dividerAlpha <= 0) {
            return;
        }
        GuiComponent.m_93172_(
            poseStack, Math.round(centreX - halfWidth), Math.round(y), Math.round(centreX + halfWidth),
            Math.round(y) + 1, (dividerAlpha << 24) | rgb
        );
    }

    /** Rules on both sides of a header's text, from the gap beside the text out to {@code halfWidth}. */
    public static void drawHeaderRules(PoseStack poseStack, Font font, Line line, float centreX, float centreY, float halfWidth, float alpha) {
        // The rules run from 4 pixels beyond the text edge out to halfWidth. With halfWidth 60 and
        // text 40 pixels wide, each rule is 36 wide and centred at ±42, spanning 24 to 60 from the
        // centre.
        float textHalfWidth = font.m_92724_(line.text()) * line.scale() / 2.0F;
        float ruleWidth = halfWidth - textHalfWidth - HEADER_RULE_GAP;
        if (ruleWidth <= 0.0F) {
            return;
        }
        drawDivider(poseStack, centreX - textHalfWidth - HEADER_RULE_GAP - ruleWidth / 2.0F, centreY, ruleWidth / 2.0F, line.rgb(), alpha);
        drawDivider(poseStack, centreX + textHalfWidth + HEADER_RULE_GAP + ruleWidth / 2.0F, centreY, ruleWidth / 2.0F, line.rgb(), alpha);
    }

    /** Draws one line centred on {@code centreX}; an icon line centres the {icon, gap, text} block as a whole. */
    private static void drawLine(PoseStack poseStack, Font font, Line line, float centreX, float centreY, float alpha, float ruleHalfWidth) {
        // Rules are drawn before the text, so the text lies over them.
        if (line.header()) {
            drawHeaderRules(poseStack, font, line, centreX, centreY, ruleHalfWidth, alpha);
        }
        if (line.icon() == null) {
            GreedBannerOverlay.drawCenteredWithShadow(poseStack, font, line.text(), centreX, centreY, line.scale(), alpha);
            return;
        }
        // The icon is drawn in the line's scaled space at the left edge of the whole line width,
        // 4.5 units above the centre.
        poseStack.m_85836_();
        poseStack.m_85837_(centreX, centreY, 0.0);
        poseStack.m_85841_(line.scale(), line.scale(), 1.0F);
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        // The shader colour carries the alpha for the blit and is reset afterwards, so later draws
        // are not tinted.
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, Mth.m_14036_(alpha, 0.0F, 1.0F));
        line.icon().blit(poseStack, Math.round(-line.width(font) / 2.0F), Math.round(-ICON_TOP_ABOVE_LINE_CENTRE), 0, ICON_SIZE, ICON_SIZE);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        poseStack.m_85849_();
        // The text centre moves right by half the icon block: 5.5 pixels at scale 1.
        float textCentreX = centreX + (ICON_SIZE + ICON_GAP) * line.scale() / 2.0F;
        GreedBannerOverlay.drawCenteredWithShadow(poseStack, font, line.text(), textCentreX, centreY, line.scale(), alpha);
    }

    /** One burst of dust over a landed line, in the line's colour plus the gold palette, drifting away from its slide side. */
    private static void brushDust(float left, float top, float width, float height, float side, int lineRgb) {
        // Line and palette colours are forced fully opaque. A positive side aims the dust between
        // -30 and 30 degrees and a negative side between 150 and 210, and the spawn area is at
        // least 1 × 1.
        DUST.colors(0xFF000000 | lineRgb, 0xFF000000 | DUST_GOLD_COLORS[0], 0xFF000000 | DUST_GOLD_COLORS[1], 0xFF000000 | DUST_GOLD_COLORS[2])
            .angleRange(side > 0.0F ? -30.0F : 150.0F, side > 0.0F ? 30.0F : 210.0F)
            .spawnedPosition(Math.round(left), Math.round(top))
            .spawnedWidthHeight(Math.max(1, Math.round(width)), Math.max(1, Math.round(height)))
            .pop();
    }

    private static void tickDust(ClientLevel level) {
        // Step the dust once per elapsed game tick; on first use or when time goes backwards, just resync.
        long gameTime = level.m_46467_();
        if (lastDustTick < 0L || gameTime < lastDustTick) {
            lastDustTick = gameTime;
            return;
        }
        // Runs one dust tick for each game tick since the last call, so dropped frames do not slow
        // the particles.
        for (long tick = lastDustTick; tick < gameTime; tick++) {
            DUST.tick();
        }
        lastDustTick = gameTime;
    }
}
