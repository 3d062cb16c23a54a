/*
 * Builds and draws the text card that floats over a hovered block. Callers tick the hover state
 * every frame through tick or tickWithScreenCard, which forward to HoverTextTrigger and, for
 * profiles that open a screen card, hand ScreenCard a supplier that lays the lines out only when
 * asked. drawCard turns Line values into Row values through layout, which bakes each row's fade
 * and height share, then drawRows stacks them upward from an anchor above the model and writes the
 * resulting box back to the HoverTextFocus with placeCard. Both paths share layout, and its
 * forScreen flag turns off all fading and applies a fallback wrap.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Matrix4f;

import selnenor.vault.block.entity.HoverTextFocus;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.FontHelper;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.overlay.ScreenCard;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.init.ModRenderTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Lines that float above a hovered block. A {@link HoverTextProfile} chooses whether they are
 * drawn in world space through {@link #drawCard} or shown on a screen card through
 * {@link ScreenCard#showForBlock}. {@link Line} is one line of text, with a role (title, line,
 * hint, detail, rule) that carries its own default styling.
 */
@OnlyIn(Dist.CLIENT)
public final class BlockHoverText {

    /** A row fainter than this is not drawn at all. */
    public static final float MIN_VISIBLE_ALPHA = 0.02f;
    /** World units per text pixel for drawTitleAndHint, the size of a name tag. */
    private static final float TITLE_AND_HINT_SCALE = 0.025f;

    /**
     * Height of a text row in Gui px; a rule row is {@link #RULE_HEIGHT}. Both are multiplied by
     * the row's share and then by the distance scale (see {@link HoverTextProfile#textScaleAt}).
     */
    private static final float LINE_HEIGHT = 11f;

    /**
     * With share 1 a rule row is 5 px against 11 for text, so a title, a rule and one line stack
     * to 27 px before scaling.
     */
    private static final float RULE_HEIGHT = 5f;

    /** Gui-px box reserved for a line's icon: the 9px quad plus a 2px gap before the text. */
    private static final int ICON_SIZE = 9;
    /**
     * Together these make an 11 px gutter that Row.width, the idle width in layout and
     * drawTextWithIcon all add the same way, so the card box and the centred icon-and-text unit
     * stay in agreement.
     */
    private static final int ICON_GAP = 2;

    /** Moves an icon's quad up one Gui px relative to its text row. */
    private static final float ICON_TOP_OFFSET = -1f;

    /**
     * Subtracted from a rule row's centre in drawRows: a full-share 5 px rule row starting at y
     * draws its divider at y + 2.5 - 1 = y + 1.5.
     */
    private static final float RULE_LINE_DROP = 1f;

    /** Rule brightness relative to its row's alpha. */
    private static final float RULE_ALPHA = 0.6f;

    /** Smallest wrap width (Gui px) for detail lines drawn in world space. */
    private static final int DETAIL_MIN_WRAP = 90;

    /** Wrap width (Gui px) for screen cards whose profile sets none. */
    private static final int SCREEN_CARD_FALLBACK_WRAP = 220;

    /**
     * Lower bounds for a screen card's point: the gap above the model, or the height on the
     * block.
     */
    private static final double SCREEN_CARD_MIN_GAP_ABOVE_MODEL = 0.1;
    private static final double SCREEN_CARD_MIN_HEIGHT_ON_BLOCK = 0.5;

    /** Colour used for rows whose text has no colour of its own. */
    private static final int UNCOLOURED_RGB = 0xFFFFFF;

    /**
     * Holds only static helpers and the two nested records, so it is never instantiated.
     */
    private BlockHoverText() {
    }

    /** One line of text with the styling its role implies. */
    public record Line(
            Component text,
            Line.Role role,
            float alpha,
            @Nullable TextureAtlasRegion icon,
            int ruleRgb
    ) {
        /** The roles a line can take; each has its own layout and screen-card scale. */
        public enum Role {
            TITLE,
            LINE,
            HINT,
            DETAIL,
            /**
             * A rule carries no text; layout gives it a Row with null text, and screenLines folds
             * it into the next line as a divider.
             */
            RULE
        }

        /** A title-role line. Pass an already-styled component. */
        public static Line title(Component text) {
            // Every factory starts at alpha 1 and ruleRgb 0; only rule rows read ruleRgb.
            return new Line(text, Role.TITLE, 1f, null, 0);
        }

        /** A plain line. */
        public static Line line(Component text) {
            return new Line(text, Role.LINE, 1f, null, 0);
        }

        /** A hint line. */
        public static Line hint(Component text) {
            return new Line(text, Role.HINT, 1f, null, 0);
        }

        /** A detail line, wrapped at the detail width. */
        public static Line detail(Component text) {
            return new Line(text, Role.DETAIL, 1f, null, 0);
        }

        /** A thin divider across the card's text column, tinted {@code rgb}. */
        public static Line rule(int rgb) {
            // This text is never measured or drawn, because layout leaves rule lines out of the
            // idle width and emits their row with null text before any wrapping.
            return new Line(TextComponent.f_131282_, Role.RULE, 1f, null, rgb);
        }

        /** Pins an icon to this line, drawn left of its text by {@link #drawTextWithIcon}. */
        public Line withIcon(@Nullable TextureAtlasRegion icon) {
            // Records are immutable, so each with-method builds a new Line with one field swapped.
            return new Line(this.text, this.role, this.alpha, icon, this.ruleRgb);
        }

        /** This line with the given alpha. */
        public Line withAlpha(float alpha) {
            // This alpha is multiplied into the row's world-space fade in layout; screen cards
            // ignore it.
            return new Line(this.text, this.role, alpha, this.icon, this.ruleRgb);
        }

        private boolean isRule() {
            // Line-level test used by layout; Row has its own isRule that checks for null text
            // instead.
            return this.role == Role.RULE;
        }
    }

    /**
     * One drawn row. {@code text} is null for a rule. {@code fromFirstLine} marks rows of the
     * first line; {@code startsLine} marks the first row of a wrapped line. {@code alpha} is the
     * final fade, baked once in {@link #layout}, and {@code share} is the fraction of
     * {@link #LINE_HEIGHT} / {@link #RULE_HEIGHT} the row takes. {@code icon} is the line's
     * optional leading sprite.
     */
    public record Row(
            @Nullable FormattedCharSequence text,
            int rgb,
            Line.Role role,
            boolean fromFirstLine,
            boolean startsLine,
            float alpha,
            float share,
            @Nullable TextureAtlasRegion icon,
            int ruleRgb
    ) {
        private boolean isRule() {
            // layout builds rule rows, and only rule rows, with null text, so null identifies a
            // rule.
            return text == null;
        }

        private float height() {
            // Example: a detail row with share 0.5 is 5.5 px tall, and a rule row with share 1 is
            // 5 px.
            return (isRule() ? RULE_HEIGHT : LINE_HEIGHT) * share;
        }

        /** This row's width (Gui px): its text plus the icon gutter, if any. Rules have no width.*/
        private float width(Font font) {
            if (text == null) {
                return 0f;
            }
            // The gutter adds 11 px to any row that has an icon, which matches the unit width
            // drawTextWithIcon centres.
            return font.m_92724_(text) + (icon == null ? 0 : ICON_SIZE + ICON_GAP);
        }
    }

    /** Advances the hover state through {@link HoverTextTrigger}. */
    public static void tick(HoverTextFocus focus, HoverTextProfile profile, BlockPos pos,
                            double modelTop, boolean available) {
        // This form only ticks the trigger; it never shows a screen card, even when the profile
        // opens one.
        HoverTextTrigger.tick(focus, profile, pos, modelTop, available);
    }

    /**
     * Like {@link #tick} against the block's own box, and also shows the screen card when the
     * profile opens one.
     *
     * @param lines the card's lines, read when the screen card asks for them
     */
    public static void tickWithScreenCard(HoverTextFocus focus, HoverTextProfile profile,
                                          BlockPos pos, double modelTop, boolean available,
                                          Supplier<List<Line>> lines) {
        // Uses a one-block bounding box at pos as the hit area.
        tickWithScreenCard(focus, profile, new BoundingBox(pos), pos, modelTop, available, lines);
    }

    /**
     * Ticks against {@code hitArea} with the model anchor, and shows the screen card at the
     * point the profile's screen spot chooses.
     */
    public static void tickWithScreenCard(HoverTextFocus focus, HoverTextProfile profile,
                                          BoundingBox hitArea, BlockPos pos, double modelTop,
                                          boolean available, Supplier<List<Line>> lines) {
        // The trigger watches the model anchor with no lift, while the card is placed at
        // screenCardPoint, which can sit lower or higher than that anchor; the trigger ticks
        // first, then the card is shown with the same availability flag.
        HoverTextTrigger.tick(focus, profile, hitArea, anchorOf(pos, profile, modelTop, 0), available);
        showScreenCard(focus, profile, screenCardPoint(pos, profile, modelTop), available, lines);
    }

    /** Ticks against {@code hitArea} and shows the screen card at {@code cardPoint}. */
    public static void tickWithScreenCard(HoverTextFocus focus, HoverTextProfile profile,
                                          BoundingBox hitArea, Vec3 cardPoint, boolean available,
                                          Supplier<List<Line>> lines) {
        // Trigger and card share the caller's cardPoint, so no model anchor is computed here.
        HoverTextTrigger.tick(focus, profile, hitArea, cardPoint, available);
        showScreenCard(focus, profile, cardPoint, available, lines);
    }

    private static void showScreenCard(HoverTextFocus focus, HoverTextProfile profile,
                                       Vec3 cardPoint, boolean available,
                                       Supplier<List<Line>> lines) {
        // The level supplies the game time passed to ScreenCard; with no level loaded, nothing is
        // shown.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (available && level != null
                && profile.opened() == HoverTextProfile.Opened.SCREEN_CARD) {
            // Lines are fetched and laid out inside the supplier, so the caller's list is read
            // only when ScreenCard asks for it.
            ScreenCard.showForBlock(focus, profile, cardPoint,
                    () -> screenLines(lines.get(), profile),
                    level.m_46467_());
        }
    }

    /** {@code lift} raises the anchor further; callers pass 0 to keep the model anchor. */
    static Vec3 anchorOf(BlockPos pos, HoverTextProfile profile, double modelTop, double lift) {
        // Centres on the block's column (x and z plus 0.5) and stacks modelTop, the profile's gap
        // and lift on the block's y. Example: y 64, modelTop 1.58125, gap 0.25 and lift 0 give an
        // anchor at y 65.83125.
        return new Vec3(
                pos.m_123341_() + 0.5,
                pos.m_123342_() + modelTop + profile.gapAboveModel() + lift,
                pos.m_123343_() + 0.5);
    }

    /** The screen card's point: above the model, or on the block, as the profile's screen spot says. */
    private static Vec3 screenCardPoint(BlockPos pos, HoverTextProfile profile,
                                        double modelTop) {
        // Example with modelTop 1.0: ABOVE_BLOCK with a gap of 0.05 puts the point at 1.1, since
        // the gap is raised to 0.1; any other spot gives max(0.5, 0.5) = 0.5, and a flat model
        // with modelTop 0.4 still gets 0.5.
        double height = profile.screenSpot() == HoverTextProfile.ScreenSpot.ABOVE_BLOCK
                ? modelTop + Math.max(SCREEN_CARD_MIN_GAP_ABOVE_MODEL, profile.gapAboveModel())
                : Math.max(SCREEN_CARD_MIN_HEIGHT_ON_BLOCK, modelTop / 2.0);
        return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + height,
                pos.m_123343_() + 0.5);
    }

    /**
     * Draws the hover text, popping in via {@link HoverTextProfile#popFrom} and
     * {@link HoverTextProfile#popMs}.
     *
     * @param partialTick partial tick, interpolating the fade between frames
     */
    public static void drawCard(PoseStack poseStack, MultiBufferSource bufferSource, HoverTextFocus focus,
                                HoverTextProfile profile, BlockPos pos, double modelTop, float partialTick,
                                List<Line> lines) {
        // With popMs 0 the card skips the pop and starts fully revealed.
        float reveal = profile.popMs() > 0
                ? GuiMotion.progress(focus.millisSinceShown(partialTick), profile.popMs()) : 1f;
        // The scale is popFrom plus the eased reveal times the remaining span, so with popFrom 0.8
        // an eased value of 0.5 gives 0.9.
        float popScale = profile.popFrom() + (1f - profile.popFrom()) * Easing.EASE_OUT_BACK.calc(reveal);
        drawCard(poseStack, bufferSource, focus, profile, pos, modelTop, partialTick, lines,
                popScale, 0);
    }

    /**
     * Floats the block's {@code lines} above it: stacked centred rows turned to the camera and
     * scaled by the camera-to-anchor distance ({@link HoverTextProfile#textScaleAt}), then places
     * the card's box on {@code focus}.
     *
     * @param popScale multiplies the size at draw time
     * @param lift     raises the anchor above the model gap
     */
    public static void drawCard(PoseStack poseStack, MultiBufferSource bufferSource, HoverTextFocus focus,
                                HoverTextProfile profile, BlockPos pos, double modelTop, float partialTick,
                                List<Line> lines, float popScale, double lift) {
        // An empty list draws nothing and leaves the focus's card box untouched.
        if (lines.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        // Camera position; both the presence fade and the text scale are measured from it.
        Vec3 playerPos = mc.f_91063_.m_109153_().m_90583_();

        Vec3 anchor = anchorOf(pos, profile, modelTop, lift);

        // Profiles that open a screen card fade the world text out as focus grows.
        boolean opensOnScreen = profile.opened() == HoverTextProfile.Opened.SCREEN_CARD;
        float focusShare = focus.focus(partialTick);
        // Presence uses only the horizontal distance in x and z, while the text scale below uses
        // the full camera-to-anchor distance.
        float presence = profile.idleShareAt(Math.hypot(
                playerPos.f_82479_ - anchor.f_82479_, playerPos.f_82481_ - anchor.f_82481_));
        // Screen-card profiles pass zero focus, so only presence lifts the idle rows, and they
        // scale every row's alpha by 1 minus focus; at focus 0.75 the world rows keep a quarter of
        // their fade.
        List<Row> rows = layout(font, lines, profile, opensOnScreen ? 0f : focusShare,
                presence, false, focus.millisSinceOpened(partialTick),
                opensOnScreen ? 1f - focusShare : 1f);

        // Fully faded: nothing to draw.
        if (rows.stream().noneMatch(row -> row.alpha() >= MIN_VISIBLE_ALPHA)) {
            return;
        }

        // popScale multiplies the distance scale here once, so row heights and widths below stay
        // in Gui px until they are multiplied for placeCard.
        float scale = profile.textScaleAt(playerPos.m_82554_(anchor)) * popScale;
        float textHeight = 0f;
        float maxTextWidth = 0f;
        for (Row row : rows) {
            // Totals include rows below MIN_VISIBLE_ALPHA: a zero-share row adds no height, but a
            // faded row that still has share takes up space.
            textHeight += row.height();
            maxTextWidth = Math.max(maxTextWidth, row.width(font));
        }

        // Passes the anchor's height above the block's y, not its absolute y, to turnTextToCamera.
        drawRows(poseStack, bufferSource, font, anchor.f_82480_ - pos.m_123342_(), scale, rows,
                textHeight, maxTextWidth);

        // The card grows upward from the anchor, so its box is centred half its height above it.
        focus.placeCard(new Vec3(anchor.f_82479_, anchor.f_82480_ + textHeight * scale / 2f, anchor.f_82481_),
                maxTextWidth * scale, textHeight * scale);
    }

    /**
     * Lays out the lines for the screen card. A rule becomes a divider on the line that starts
     * after it.
     */
    private static List<ScreenCard.Line> screenLines(List<Line> lines, HoverTextProfile profile) {
        List<ScreenCard.Line> result = new ArrayList<>();
        // -1 marks that no divider is pending, so a rule whose rgb is -1 cannot be told apart from
        // no rule.
        int pendingRuleRgb = -1;
        // Screen layout uses full focus and presence, no stagger time and alpha scale 1, and
        // forScreen gives every row alpha and share 1.
        for (Row row : layout(Minecraft.m_91087_().f_91062_, lines, profile, 1f, 1f, true,
                0f, 1f)) {
            if (row.isRule()) {
                pendingRuleRgb = row.ruleRgb();
                continue;
            }
            ScreenCard.Line screenLine = ScreenCard.Line
                    .of(row.text(), row.rgb(), screenScaleOf(row, profile), row.icon());
            // Only a row that starts a line takes the divider. When two rules come in a row, only
            // the later tint is kept, and a rule at the end is dropped.
            if (pendingRuleRgb != -1 && row.startsLine()) {
                screenLine = screenLine.dividedGroup(pendingRuleRgb);
                pendingRuleRgb = -1;
            }
            result.add(screenLine);
        }
        return result;
    }

    /** Screen-card scale of a row: title scale for the first line's title, hint scale for hints and details. */
    private static float screenScaleOf(Row row, HoverTextProfile profile) {
        // Only the title on the first line gets title scale; a title-role line further down keeps
        // scale 1.
        if (row.role() == Line.Role.TITLE && row.fromFirstLine()) {
            return profile.screenTitleScale();
        }
        if (row.role() == Line.Role.HINT || row.role() == Line.Role.DETAIL) {
            return profile.screenHintScale();
        }
        return 1f;
    }

    /**
     * Turns lines into rows with their wraps, fade and height share. Lines in the profile's idle
     * card fade in with presence or focus, the rest with focus only. {@code alphaScale}
     * multiplies every world-space row's alpha.
     */
    private static List<Row> layout(Font font, List<Line> lines, HoverTextProfile profile,
                                    float conceptFocus, float presence, boolean forScreen,
                                    float millisSinceOpened, float alphaScale) {
        // CARD keeps every non-detail line in the idle card, TITLE only the first line.
        boolean[] inCore = new boolean[lines.size()];
        // Stays true for NOTHING, or for CARD when every line is a detail; that sends non-detail
        // rows to the fade-only branch below.
        boolean coreIsEmpty = true;
        float idleWidth = 0f;
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            // Example: with idle TITLE and lines title, rule, detail, only index 0 is in the core;
            // with CARD the title and the rule are in it and the detail is not.
            inCore[i] = switch (profile.idle()) {
                case CARD -> line.role() != Line.Role.DETAIL;
                case TITLE -> i == 0;
                case NOTHING -> false;
            };
            if (inCore[i]) {
                coreIsEmpty = false;
            }
            // Non-detail, non-rule lines set the column that world-space details wrap to.
            if (line.role() != Line.Role.DETAIL && !line.isRule()) {
                // Every non-detail text line counts here whether or not it is in the core, so a
                // hidden line can still widen the detail column.
                idleWidth = Math.max(
                        idleWidth,
                        font.m_92852_(line.text()) + (line.icon() == null ? 0 : ICON_SIZE + ICON_GAP));
            }
        }
        // Screen cards fall back to a fixed wrap. World-space details wrap to the widest
        // non-detail line, capped by the profile's wrap and never below DETAIL_MIN_WRAP.
        int wrapWidth = profile.wrapWidth() <= 0 && forScreen
                ? SCREEN_CARD_FALLBACK_WRAP : profile.wrapWidth();
        // Example in world space: with profile wrap 0 and a widest non-detail line of 60 px,
        // details wrap at max(90, 60) = 90; with wrap 150 and a widest line of 200 px they wrap at
        // 150. On screen with wrap 0, both widths become 220.
        int detailWrapWidth = forScreen
                ? wrapWidth
                : Math.max(DETAIL_MIN_WRAP, Math.round(
                        wrapWidth > 0 ? Math.min(wrapWidth, idleWidth) : idleWidth));

        List<Row> rows = new ArrayList<>();
        // Counts the non-core lines so far, giving each one its place in the stagger.
        int progressiveRevealIndex = 0;
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            boolean detail = line.role() == Line.Role.DETAIL;
            float rowAlpha;
            float rowShare;
            if (forScreen) {
                rowAlpha = 1f;
                rowShare = 1f;
            } else if (inCore[i]) {
                // Core rows show as soon as the player is near or focused, whichever is stronger.
                rowAlpha = Math.max(presence, conceptFocus);
                rowShare = 1f;
            } else if (coreIsEmpty && !detail) {
                // Without an idle card, non-detail lines keep their height and only fade.
                rowAlpha = conceptFocus;
                rowShare = 1f;
            } else {
                // Otherwise the row fades and grows with focus.
                rowAlpha = conceptFocus;
                // Height grows with focus, so at focus 0 these rows take no room.
                rowShare = detail ? conceptFocus : conceptFocus;
            }
            // Lines outside the idle card appear one after another.
            if (!forScreen && !inCore[i] && profile.lineStaggerMs() > 0) {
                // Each non-core line starts lineStaggerMs later than the one before and fades in
                // over fadeMs, at least 1 so the span is never zero. Example: the third non-core
                // line has index 2 and waits 2 × lineStaggerMs, passed through GuiMotion.scaledMs.
                int blend = Math.max(1, profile.fadeMs());
                rowAlpha *= GuiMotion.progress(millisSinceOpened
                        - GuiMotion.scaledMs((long) progressiveRevealIndex * profile.lineStaggerMs()), blend);
            }
            // The index advances for every non-core line, rules included, so a rule also takes a
            // stagger slot.
            if (!inCore[i]) {
                progressiveRevealIndex++;
            }
            if (!forScreen) {
                // Example: focus 0.5, line alpha 0.8 and alphaScale 1 leave a non-core row at 0.4
                // times its stagger progress.
                rowAlpha *= line.alpha() * alphaScale;
            }
            if (line.isRule()) {
                // A rule row always starts its line and has no colour of its own; its tint travels
                // in ruleRgb.
                rows.add(new Row(null, UNCOLOURED_RGB, line.role(), i == 0, true, rowAlpha, rowShare,
                        null, line.ruleRgb()));
                continue;
            }
            int wrapAt = detail ? detailWrapWidth : wrapWidth;
            // Text is split only when a positive wrap is set and the text is wider than it;
            // otherwise the whole line becomes one row.
            List<FormattedCharSequence> pieces = wrapAt > 0 && font.m_92852_(line.text()) > wrapAt
                    ? font.m_92923_(line.text(), wrapAt)
                    : List.of(line.text().m_7532_());
            // Only the component's own style colour is read, and all of its pieces share it;
            // screenLines passes it on to ScreenCard.
            int lineRgb = rgbOf(line.text());
            for (int p = 0; p < pieces.size(); p++) {
                // Only the first piece takes the icon and the startsLine flag, so continuation
                // rows carry no gutter.
                rows.add(new Row(pieces.get(p), lineRgb, line.role(), i == 0, p == 0, rowAlpha, rowShare,
                        p == 0 ? line.icon() : null, 0));
            }
        }
        return rows;
    }

    /** The text's own colour, or {@link #UNCOLOURED_RGB} if it has none. */
    private static int rgbOf(Component text) {
        TextColor color = text.m_7383_().m_131135_();
        return color == null ? UNCOLOURED_RGB : color.m_131265_();
    }

    /**
     * A plain two-line label above a block: the title with the hint under it, centred, turned to
     * the camera at the given height above the block's origin and faded by alpha. The texts keep
     * their own colours.
     */
    public static void drawTitleAndHint(PoseStack poseStack, MultiBufferSource bufferSource, double heightAboveBlock,
                                        float alpha, Component title, Component hint) {
        if (alpha < MIN_VISIBLE_ALPHA) {
            return;
        }
        Font font = Minecraft.m_91087_().f_91062_;
        poseStack.m_85836_();
        GreedMatrixRenderer.turnTextToCamera(poseStack, heightAboveBlock, TITLE_AND_HINT_SCALE);
        int colour = FontHelper.fadedTextColor(alpha);
        float y = -(font.f_92710_ * 2 + 1);
        GreedMatrixRenderer.drawCenteredLine(font, poseStack, bufferSource, title, y, colour);
        GreedMatrixRenderer.drawCenteredLine(font, poseStack, bufferSource, hint, y + font.f_92710_ + 1, colour);
        poseStack.m_85849_();
    }

    /** Turns the card to the camera and draws one centred row after another. */
    private static void drawRows(PoseStack poseStack, MultiBufferSource bufferSource, Font font,
                                 double heightAboveBlock, float scale, List<Row> rows,
                                 float textHeight, float maxTextWidth) {
        // Pushes a pose so the camera turn and the scale stay local to this card; it is popped at
        // the end.
        poseStack.m_85836_();
        GreedMatrixRenderer.turnTextToCamera(poseStack, heightAboveBlock, scale);

        // The stack grows upward from the anchor.
        float y = -textHeight;
        // y runs from -textHeight up to 0, so the last row ends at the anchor.
        for (Row row : rows) {
            if (row.alpha() >= MIN_VISIBLE_ALPHA) {
                if (row.isRule()) {
                    // The rule spans the widest row, centred on x 0, and is dimmed to 60% of its
                    // row's alpha.
                    drawRule(poseStack.m_85850_().m_85861_(), bufferSource,
                            y + row.height() / 2f - RULE_LINE_DROP, maxTextWidth, row.ruleRgb(),
                            row.alpha() * RULE_ALPHA);
                } else if (row.icon() != null) {
                    drawTextWithIcon(font, poseStack, bufferSource, row.text(), y, row.alpha(), row.icon());
                } else {
                    // Centred per row, so a wrap's continuation rows align with their head.
                    font.m_92733_(row.text(), -font.m_92724_(row.text()) / 2f, y,
                            FontHelper.fadedTextColor(row.alpha()), true,
                            poseStack.m_85850_().m_85861_(), bufferSource, false, 0, 15728880);
                }
            }
            // y advances for skipped faint rows too, so the rows after them keep their places.
            y += row.height();
        }
        poseStack.m_85849_();
    }

    /** The thin rule: full tint at the centre, fading to nothing at both ends. */
    private static void drawRule(Matrix4f pose, MultiBufferSource bufferSource, float y, float maxTextWidth,
                                 int ruleRgb, float alpha) {
        VertexConsumer buffer = bufferSource.m_6299_(ModRenderTypes.TOTEM_LASER_EFFECT);
        // Both halves blend from the opaque centre at x 0 to clear at the ends; with maxTextWidth
        // 100 they run from -50 to 0 and from 0 to 50.
        int clear = ColorUtil.withAlpha(ruleRgb, 0f);
        int opaque = ColorUtil.withAlpha(ruleRgb, alpha);
        // Left and right halves, each fading from the middle out to its end.
        float half = maxTextWidth / 2f;
        ScreenDrawHelper.gradientQuad(buffer, pose, -half, y, 0f, half, 1f, clear, opaque, opaque, clear);
        ScreenDrawHelper.gradientQuad(buffer, pose, 0f, y, 0f, half, 1f, opaque, clear, clear, opaque);
    }

    /** Draws one text row with a leading sprite, centred as a unit. */
    private static void drawTextWithIcon(Font font, PoseStack poseStack, MultiBufferSource bufferSource,
                                         FormattedCharSequence text, float y, float alpha,
                                         TextureAtlasRegion icon) {
        TextureAtlasSprite sprite = icon.getSprite();

        // Centred unit: icon, gap, text.
        float textWidth = font.m_92724_(text);
        // Example: 40 px of text gives a 51 px unit, so the icon spans -25.5 to -16.5 and the text
        // starts at -14.5.
        float unitWidth = ICON_SIZE + ICON_GAP + textWidth;
        float left = -unitWidth / 2f;

        Matrix4f pose = poseStack.m_85850_().m_85861_();

        // One sprite quad, faded with the row.
        VertexConsumer icons = bufferSource.m_6299_(RenderType.m_110497_(
                icon.atlas().get().getAtlasResourceLocation()));
        // Clamped at 1, so a row alpha above 1 still gives 255.
        int alphaInt = Math.round(Math.min(1f, alpha) * 255f);
        float top = y + ICON_TOP_OFFSET;
        float bottom = top + ICON_SIZE;
        float right = left + ICON_SIZE;
        // Four corners in the order left-top, left-bottom, right-bottom, right-top, in white with
        // the row's alpha, so only the fade changes the sprite.
        icons.m_85982_(pose, left, top, 0f).m_6122_(255, 255, 255, alphaInt)
                .m_7421_(sprite.m_118409_(), sprite.m_118411_()).m_85969_(15728880).m_5752_();
        icons.m_85982_(pose, left, bottom, 0f).m_6122_(255, 255, 255, alphaInt)
                .m_7421_(sprite.m_118409_(), sprite.m_118412_()).m_85969_(15728880).m_5752_();
        icons.m_85982_(pose, right, bottom, 0f).m_6122_(255, 255, 255, alphaInt)
                .m_7421_(sprite.m_118410_(), sprite.m_118412_()).m_85969_(15728880).m_5752_();
        icons.m_85982_(pose, right, top, 0f).m_6122_(255, 255, 255, alphaInt)
                .m_7421_(sprite.m_118410_(), sprite.m_118411_()).m_85969_(15728880).m_5752_();

        // Computed from the unit width, so the text starts right after the icon gutter.
        float textLeft = -unitWidth / 2f + ICON_SIZE + ICON_GAP;
        font.m_92733_(text, textLeft, y, FontHelper.fadedTextColor(alpha), true,
                pose, bufferSource, false, 0, 15728880);
    }
}
