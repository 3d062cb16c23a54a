package selnenor.vault.client.render.vessel;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.helper.GhostTrail;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.screen.player.board.BoardFrames;
import selnenor.vault.core.vault.objective.RebirthObjective;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Vessel boss bar, drawn over the objective HUD while the fight runs.
 * Top-center: name + tier + phase + awakening, the health bar with ghost
 * catch-up and phase notches, then stagger, timed meters (cast, tether) and a
 * footer with the time, a pace hint, coins and the player's own buffs/debuffs.
 *
 * <p>Everything comes from the synced {@code VESSEL_FIGHT_STATE} snapshot plus the
 * {@link VesselFightClient} phase info - no fight object exists client-side.
 */
@OnlyIn(Dist.CLIENT)
public final class VesselFightHud {

    private static final int BAR_WIDTH = 182;
    /** Health bar fill height in GUI px. */
    private static final int BAR_HEIGHT = 6;
    private static final int TOP = 2;
    private static final int NAME_TO_FRAME = 10; // GUI px from the name line to the bar frame top

    // The boss-bar frame drawn around the health bar.
    public static final ResourceLocation BAR_FRAME_TEXTURE = VaultMod.id("textures/gui/vessel/boss_bar_frame.png");
    public static final int FRAME_WIDTH = 194;
    private static final int FRAME_HEIGHT = 12;
    // Where the bar sits inside the frame image (image px from the frame's top-left).
    private static final int FRAME_BAR_X = 6;
    private static final int FRAME_BAR_Y = 3;
    /** Frame image px below the bar's bottom edge. */
    private static final int FRAME_BELOW_BAR = 3;

    // Fill art for the stagger strip and the timed meters.
    private static final ResourceLocation STAGGER_BAR_TEXTURE = VaultMod.id("textures/gui/vessel/stagger_bar.png");
    private static final ResourceLocation CAST_BAR_TEXTURE = VaultMod.id("textures/gui/vessel/cast_bar.png");
    private static final ResourceLocation BEAM_BAR_TEXTURE = VaultMod.id("textures/gui/vessel/beam_bar.png");
    private static final int STAGGER_HEIGHT = 3; // GUI px, slim strip under the health frame

    /** Fill brightness of the stagger bar while the Vessel is stagger-locked. */
    private static final float STAGGER_LOCKED_BRIGHTNESS = 0.5F;
    /**
     * The meter widths in render are written as literals from these shares: 182 × 0.7 ≈ 127, 182 ×
     * 0.62 ≈ 112 and 182 × 0.5 = 91. Changing BAR_WIDTH or a share does not move them.
     */
    private static final double STAGGER_WIDTH_SHARE = 0.7;
    private static final double CAST_WIDTH_SHARE = 0.62;
    private static final double BEAM_WIDTH_SHARE = 0.5;
    private static final int TRACK_HEIGHT = 4; // GUI px, cast and beam meters

    private static final ResourceLocation EXPOSED_ICON = VaultMod.id("textures/gui/vessel/status_exposed.png");
    private static final ResourceLocation GUARDED_ICON = VaultMod.id("textures/gui/vessel/status_guarded.png");
    private static final ResourceLocation PHASE_SHIFT_ICON = VaultMod.id("textures/gui/vessel/status_phase_shift.png");
    /** GUI px square of a status icon. */
    private static final int STATUS_ICON_SIZE = 16;
    private static final int STATUS_ICON_TO_TEXT = 2;
    private static final int STATUS_GAP = 10;
    /** Glyph height of the status tag text, used to center it in the row. */
    private static final int STATUS_GLYPH_HEIGHT = 8;
    /** Scale of the meter labels and the footer text. */
    private static final float SMALL_TEXT = 0.75F;

    private static final int BACKGROUND = 0xD90A090E;  // dark recess behind the fills
    private static final int IMMUNE_GREY = 0x6B6B74;   // health bar while invulnerable
    private static final int NOTCH = 0xFF000000;       // phase-notch ticks
    private static final int EXPOSED_GOLD = 0xF2C94C;
    private static final int STAGGER_ICE = 0xBFE8FF;
    private static final int GUARDED_TEXT = 0xB9D3F0;
    private static final int INTEREST_RED = 0xD2384B;
    private static final int COIN_GOLD = 0xF2C94C;
    private static final int TEXT_WHITE = 0xFFFFFF;
    private static final int TEXT_MUTED = 0xA0A0A0;
    private static final int TIER_GOLD = 0xFFB42E;

    private static final int NAME_GAP = 8;    // GUI px between header items
    private static final int AWAKENING_LINE_GAP = 1; // GUI px between the header and the awakening line

    // Ghost trail timing of the health bar.
    private static final long GHOST_DELAY_MS = 150L;
    private static final double GHOST_CATCH_UP_PER_SECOND = 1.6;
    /** Pulse speed of the gold Exposed frame glow. */
    private static final double EXPOSED_PULSE_PER_SECOND = 4.0;

    /** The one ghost follower instance - its eased trail is the whole animation state. */
    private static final GhostTrail HEALTH_GHOST = new GhostTrail(GHOST_DELAY_MS, GHOST_CATCH_UP_PER_SECOND);

    private VesselFightHud() {
    }

    /**
     * Draws the boss bar. Always returns true, so the objective HUD skips its timer,
     * also while no fight state has synced yet.
     */
    public static boolean render(RebirthObjective trial, PoseStack matrixStack, float partialTicks) {
        // A missing state or phase list still returns true, so the objective timer stays hidden
        // until sync.
        CompoundTag state = trial.getOr(RebirthObjective.VESSEL_FIGHT_STATE, null);
        VesselFightClient.FightInfo info = VesselFightClient.info();
        if (state == null || info == null || info.phases().isEmpty()) {
            return true; // suppress the plain timer while phases sync in
        }

        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        // Time is in ticks plus the partial tick. Every "until" and cast field below is a tick
        // count compared against it.
        double now = trial.getOr(RebirthObjective.ELAPSED_TICKS, 0) + partialTicks;

        // The list is known to be non-empty here, so an out-of-range synced phase index clamps to
        // the first or last phase.
        int phaseIndex = Mth.m_14045_(state.m_128451_("phase"), 0, info.phases().size() - 1);
        VesselFightClient.PhaseInfo phase = info.phases().get(phaseIndex);
        // The health bar gets a ghost trail that eases toward the synced value.
        double health = Mth.m_14036_(state.m_128457_("health"), 0f, 1f);
        // This must run once per frame. The single static trail keeps its easing state between
        // renders.
        double healthDraw = HEALTH_GHOST.update(health);
        // The comparison is strict, so a state ends on the tick equal to its "until" value.
        boolean exposed = now < state.m_128451_("exposedUntil");
        boolean staggered = now < state.m_128451_("staggeredUntil");

        RenderSystem.m_69478_();

        // Header line centered on the origin; the bar starts half its width left of it.
        int centerX = -91;
        int y = TOP;
        final int interItem = NAME_GAP;
        String name = "THE VESSEL";
        String tier = "Tier " + state.m_128451_("tier");
        int nameW = font.m_92895_(name);
        int tierW = font.m_92895_(tier);
        int phaseW = font.m_92895_(phase.name());
        // The sum is halved after adding so the three header items center on x = 0 together.
        int x = -(nameW + interItem + tierW + interItem + phaseW) / 2;
        font.m_92750_(matrixStack, name, x, y, TEXT_WHITE);
        font.m_92750_(matrixStack, tier, x + nameW + interItem, y, TIER_GOLD);
        font.m_92750_(matrixStack, phase.name(), x + nameW + interItem + tierW + interItem, y, phase.color());
        if (info.awakening() != null) {
            // An awakening line pushes everything below it down by one font line plus 1 px.
            y += font.f_92710_ + AWAKENING_LINE_GAP;
            String awakening = info.awakening().title();
            font.m_92750_(matrixStack, awakening, -font.m_92895_(awakening) / 2f, y, info.awakening().color());
        }
        // This leaves y on the bar's top edge, not the frame's. drawHealthBar subtracts
        // FRAME_BAR_Y again to place the frame 3 px higher.
        y += NAME_TO_FRAME + FRAME_BAR_Y;

        // Health bar: recessed track, fill, ghost trail, phase notches, frame.
        drawHealthBar(matrixStack, info, phase, centerX, y, health, healthDraw, exposed,
                state.m_128471_("immune"));
        // This skips the bar, the 3 frame px below it and a 2 px gap.
        y += BAR_HEIGHT + FRAME_BELOW_BAR + 2;

        // Stagger bar, only for stagger-capable fights; greyed out while stagger-locked.
        if (info.staggerEnabled()) {
            int staggerWidth = 127; // BAR_WIDTH * STAGGER_WIDTH_SHARE
            boolean locked = now < state.m_128451_("staggerLockedUntil");
            // While staggered show the full bar.
            double drawValue = staggered ? 1.0 : state.m_128457_("stagger");
            drawStaggerBar(matrixStack, y, staggerWidth, drawValue, locked);
            y += STAGGER_HEIGHT + 3;
        }

        // Status row: STAGGERED / EXPOSED / GUARDED / PHASE SHIFT, centered, 10px apart.
        List<StatusTag> statusTags = new ArrayList<>();
        if (staggered) {
            statusTags.add(new StatusTag("STAGGERED", STAGGER_ICE, null));
        }
        if (exposed && info.visual().exposedText()) {
            statusTags.add(new StatusTag("EXPOSED +" + info.exposedBonusPercent() + "%", EXPOSED_GOLD,
                    EXPOSED_ICON));
        }
        if (state.m_128471_("guarded")) {
            statusTags.add(new StatusTag("GUARDED", GUARDED_TEXT, GUARDED_ICON));
        }
        // A phase shift is hidden once the Vessel is dead.
        if (state.m_128471_("transition") && !state.m_128471_("dead")) {
            statusTags.add(new StatusTag("PHASE SHIFT", TEXT_WHITE, PHASE_SHIFT_ICON));
        }
        if (!statusTags.isEmpty()) {
            int rowHeight = statusRowHeight(font, statusTags);
            drawStatusTags(matrixStack, font, statusTags, y, rowHeight);
            y += rowHeight + 3;
        }

        // Cast bar, when the fight's visuals enable it and a cast is running.
        if (info.visual().castBar() && state.m_128441_("cast") && now <= state.m_128451_("castEnd")) {
            int castWidth = 112;
            String cast = state.m_128461_("cast");
            drawSmallCentered(matrixStack, font, cast, y, TEXT_WHITE);
            y += 8;
            double castStart = state.m_128451_("castStart");
            double castEnd = state.m_128451_("castEnd");
            // The max(1.0, …) guards a zero-length cast against division by zero. With castStart
            // 100, castEnd 140 and now 120 the meter is half full.
            double castAlpha = Mth.m_14008_((now - castStart) / Math.max(1.0, castEnd - castStart), 0.0, 1.0);
            drawTrack(matrixStack, -castWidth / 2, y, castWidth, TRACK_HEIGHT, castAlpha,
                    CAST_BAR_TEXTURE, 1f);
            y += TRACK_HEIGHT + 3;
        }

        // Tether bar, with a label but no numeric readout.
        if (state.m_128441_("tether")) {
            int beamWidth = 91;
            drawSmallCentered(matrixStack, font, "Break the beam", y, TEXT_MUTED);
            y += 8;
            drawTrack(matrixStack, -beamWidth / 2, y, beamWidth, TRACK_HEIGHT,
                    state.m_128457_("tether"), BEAM_BAR_TEXTURE, 1f);
            y += TRACK_HEIGHT + 3;
        }

        // Footer: timer, pace hint, coins, own buffs/debuffs - one small line.
        drawFooter(matrixStack, font, info, state, now, y);
        return true;
    }

    /** One small status-row tag: optional status icon + text. */
    private record StatusTag(String text, int textColor, @Nullable ResourceLocation icon) {
    }

    private static void drawHealthBar(PoseStack matrixStack, VesselFightClient.FightInfo info,
            VesselFightClient.PhaseInfo phase, int barLeft, int barY, double health, double healthDraw,
            boolean exposed, boolean immune) {
        int barRight = barLeft + BAR_WIDTH;
        int frameX = barLeft - FRAME_BAR_X;
        int frameY = barY - FRAME_BAR_Y;

        // Exposed state: a pulsing gold glow traced around the shape of the frame image
        // (per-row opaque spans, decoded once).
        if (exposed) {
            // The sine argument advances 4π per second, which gives two full pulses per second.
            // The pulse stays within 0..1, so glowAlpha swings between 90 and 210.
            double pulse = 0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 1000.0
                    * EXPOSED_PULSE_PER_SECOND * Math.PI);
            int glowAlpha = (int) (90 + 120 * pulse);
            // Alpha goes in the top byte. EXPOSED_GOLD is plain RGB with no alpha bits, so the OR
            // cannot collide with it.
            drawFrameGlow(matrixStack, frameX, frameY, (glowAlpha << 24) | EXPOSED_GOLD);
        }

        // Recessed track.
        GuiComponent.m_93172_(matrixStack, barLeft, barY, barRight, barY + BAR_HEIGHT, BACKGROUND);

        // Ghost trail behind the fill, then the fill itself.
        int ghostRight = barLeft + (int) Math.round(BAR_WIDTH * healthDraw);
        int fillRight = barLeft + (int) Math.round(BAR_WIDTH * health);
        // The ghost is drawn only while it trails above the fill, that is, after damage. When
        // health rises, the ghost sits at or below the fill and is skipped.
        if (ghostRight > fillRight) {
            VesselBarFill.drawGhost(matrixStack, barLeft, BAR_WIDTH, fillRight, ghostRight, barY, 1f);
        }
        if (fillRight > barLeft) {
            VesselBarFill.draw(matrixStack, barLeft, BAR_WIDTH, barLeft, fillRight, barY,
                    immune ? IMMUNE_GREY : phase.color(), 1f);
        }

        // One notch per phase boundary inside the bar, 1px wide, full bar height.
        for (VesselFightClient.PhaseInfo each : info.phases()) {
            // Boundaries at 0 or 1 sit on the bar's ends and get no notch. A boundary at 0.5 lands
            // at barLeft + 91.
            if (each.healthTo() > 0f && each.healthTo() < 1f) {
                int notchX = barLeft + Math.round(BAR_WIDTH * each.healthTo());
                GuiComponent.m_93172_(matrixStack, notchX, barY, notchX + 1, barY + BAR_HEIGHT, NOTCH);
            }
        }

        // Frame over the track.
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, BAR_FRAME_TEXTURE);
        RenderSystem.m_157429_(1f, 1f, 1f, 1f);
        GuiComponent.m_93133_(matrixStack, frameX, frameY, 0f, 0f, FRAME_WIDTH, FRAME_HEIGHT, FRAME_WIDTH, FRAME_HEIGHT);
    }

    /** Draws the health bar track, fill and frame at the given frame position (no text). */
    public static void drawPreviewBar(PoseStack matrixStack, int frameLeft, int frameTop, double health, int fillRgb) {
        // The preview uses the same layout as the live bar but is placed by the frame's top-left
        // rather than the bar's.
        int barLeft = frameLeft + FRAME_BAR_X;
        int barY = frameTop + FRAME_BAR_Y;
        int barRight = barLeft + BAR_WIDTH;
        GuiComponent.m_93172_(matrixStack, barLeft, barY, barRight, barY + BAR_HEIGHT, BACKGROUND);
        int fillRight = barLeft + (int) Math.round(BAR_WIDTH * Mth.m_14008_(health, 0.0, 1.0));
        if (fillRight > barLeft) {
            VesselBarFill.draw(matrixStack, barLeft, BAR_WIDTH, barLeft, fillRight, barY,
                    fillRgb, 1f);
        }
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, BAR_FRAME_TEXTURE);
        RenderSystem.m_157429_(1f, 1f, 1f, 1f);
        GuiComponent.m_93133_(matrixStack, frameLeft, frameTop, 0f, 0f, FRAME_WIDTH, FRAME_HEIGHT, FRAME_WIDTH, FRAME_HEIGHT);
    }

    /**
     * Per-row opaque x-span of the boss-bar frame image (row -> {left, right}), decoded
     * once and cached; rows without opaque pixels are null. Falls back to full rows when
     * the image can't be read or has another size.
     */
    @Nullable
    private static int[][] frameRowSpans;

    /**
     * Glows the frame's own outline: each row's opaque span widened by one pixel,
     * spread one row above and below the frame.
     */
    private static void drawFrameGlow(PoseStack matrixStack, int frameX, int frameY, int argb) {
        int[][] spans = frameRowSpans();
        // Rows run from -1 to FRAME_HEIGHT, 14 rows in all, so the glow reaches one row above and
        // one row below the frame.
        for (int row = -1; row <= FRAME_HEIGHT; row++) {
            int minX = FRAME_WIDTH;
            int maxX = -1;
            for (int offset = row - 1; offset <= row + 1; offset++) {
                if (offset < 0 || offset >= FRAME_HEIGHT || spans[offset] == null) {
                    continue;
                }
                // Neighbouring rows add their span unwidened, so the glow above and below follows
                // the frame's outline without growing sideways.
                int spread = offset == row ? 1 : 0; // the row's own span, one pixel out
                minX = Math.min(minX, spans[offset][0] - spread);
                maxX = Math.max(maxX, spans[offset][1] + spread);
            }
            // This only holds when at least one of the three rows had an opaque span. Rows with
            // none draw nothing.
            if (minX <= maxX) {
                // The +1 is needed because the fill's right edge is exclusive. Without it the
                // rightmost span pixel would be left out.
                GuiComponent.m_93172_(matrixStack, frameX + minX, frameY + row,
                        frameX + maxX + 1, frameY + row + 1, argb);
            }
        }
    }

    private static int[][] frameRowSpans() {
        // The spans are decoded on the first Exposed frame and then kept. A failed read or a wrong
        // image size caches the full-row fallback the same way, so neither is retried.
        if (frameRowSpans == null) {
            // The size check keeps the span table FRAME_HEIGHT rows long, which is what
            // drawFrameGlow indexes against.
            frameRowSpans = BoardFrames.readImage(BAR_FRAME_TEXTURE)
                    .filter(image -> image.width() == FRAME_WIDTH && image.height() == FRAME_HEIGHT)
                    .map(VesselFightHud::opaqueSpanPerRow)
                    .orElseGet(VesselFightHud::fullSpanPerRow);
        }
        return frameRowSpans;
    }

    private static int[][] opaqueSpanPerRow(BoardFrames.PixelImage image) {
        int[][] spans = new int[image.height()][];
        for (int row = 0; row < image.height(); row++) {
            int left = -1;
            int right = -1;
            for (int x = 0; x < image.width(); x++) {
                // The unsigned shift isolates the alpha byte. Any alpha above zero counts as
                // opaque, including faint antialiased edge pixels.
                if ((image.argb()[row * image.width() + x] >>> 24) > 0) {
                    if (left < 0) {
                        left = x;
                    }
                    right = x;
                }
            }
            // Only the outermost opaque pixels are kept, so transparent gaps inside a row still
            // fall inside its span.
            spans[row] = left < 0 ? null : new int[]{left, right};
        }
        return spans;
    }

    private static int[][] fullSpanPerRow() {
        int[][] spans = new int[FRAME_HEIGHT][];
        for (int row = 0; row < FRAME_HEIGHT; row++) {
            spans[row] = new int[]{0, FRAME_WIDTH - 1};
        }
        return spans;
    }

    public static void drawStaggerBar(PoseStack matrixStack, int barY, int barWidth, double staggerDraw,
            boolean locked) {
        // The strip is centered on the origin, so a 127 px bar starts at -63.
        drawTrack(matrixStack, -barWidth / 2, barY, barWidth, STAGGER_HEIGHT, staggerDraw, STAGGER_BAR_TEXTURE,
                locked ? STAGGER_LOCKED_BRIGHTNESS : 1f);
    }

    public static int getStaggerBarHeight() {
        return STAGGER_HEIGHT;
    }

    public static int getStaggerTextRgb() {
        return STAGGER_ICE;
    }

    /** A recessed GUI-px track with the fill art cropped to {@code share}. */
    private static void drawTrack(PoseStack matrixStack, int x, int y, int width, int height, double share,
            ResourceLocation fillTexture, float fillBrightness) {
        GuiComponent.m_93172_(matrixStack, x, y, x + width, y + height, BACKGROUND);
        // The share is clamped to 0..1. A 112 px track at 0.5 fills 56 px.
        int fillRight = x + (int) Math.round(width * Mth.m_14008_(share, 0.0, 1.0));
        VesselBarFill.drawArt(matrixStack, fillTexture, height, x, width, fillRight, y, fillBrightness);
    }

    private static int statusRowHeight(Font font, List<StatusTag> statusTags) {
        boolean anyIcon = statusTags.stream().anyMatch(tag -> tag.icon() != null);
        // The row is icon height if any tag has an icon, otherwise one font line.
        return anyIcon ? STATUS_ICON_SIZE : font.f_92710_;
    }

    private static void drawStatusTags(PoseStack matrixStack, Font font, List<StatusTag> statusTags, int y, int rowHeight) {
        // The total starts at minus one gap to cancel the gap counted after the last tag. Two tags
        // 40 and 60 wide give 40 + 10 + 60 = 110.
        int totalWidth = -STATUS_GAP;
        for (StatusTag tag : statusTags) {
            totalWidth += statusTagWidth(font, tag) + STATUS_GAP;
        }
        int x = -totalWidth / 2;
        for (StatusTag tag : statusTags) {
            int textX = x;
            if (tag.icon() != null) {
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, tag.icon());
                RenderSystem.m_157429_(1f, 1f, 1f, 1f);
                // This centers the icon in the row. The row is already 16 high whenever an icon
                // exists, so the offset is 0.
                GuiComponent.m_93133_(matrixStack, x, y + (rowHeight - STATUS_ICON_SIZE) / 2, 0f, 0f,
                        STATUS_ICON_SIZE, STATUS_ICON_SIZE, STATUS_ICON_SIZE, STATUS_ICON_SIZE);
                textX += STATUS_ICON_SIZE + STATUS_ICON_TO_TEXT;
            }
            // The text is centered in the row as well: a 16 px row puts the glyph top 4 px down.
            font.m_92750_(matrixStack, tag.text(), textX, y + (rowHeight - STATUS_GLYPH_HEIGHT) / 2, tag.textColor());
            x += statusTagWidth(font, tag) + STATUS_GAP;
        }
    }

    private static int statusTagWidth(Font font, StatusTag tag) {
        int iconWidth = tag.icon() != null ? STATUS_ICON_SIZE + STATUS_ICON_TO_TEXT : 0;
        return iconWidth + font.m_92895_(tag.text());
    }

    private static void drawSmallCentered(PoseStack matrixStack, Font font, String text, int y, int color) {
        matrixStack.m_85836_();
        // The translate comes before the scale, so the offset is in unscaled px. The text's scaled
        // width is halved to center it on the origin.
        matrixStack.m_85837_(-font.m_92895_(text) * SMALL_TEXT / 2f, y, 0);
        matrixStack.m_85841_(SMALL_TEXT, SMALL_TEXT, 1f);
        font.m_92750_(matrixStack, text, 0f, 0f, color);
        matrixStack.m_85849_();
    }

    private static CompoundTag ownPlayerState(CompoundTag fightState) {
        Player player = Minecraft.m_91087_().f_91074_;
        CompoundTag players = fightState.m_128469_("players");
        // With no local player the footer reads from an empty tag. The player's entry is keyed by
        // its UUID string.
        return player == null ? new CompoundTag() : players.m_128469_(player.m_142081_().toString());
    }

    private static void drawFooter(PoseStack matrixStack, Font font, VesselFightClient.FightInfo info,
            CompoundTag fightState, double now, int y) {
        CompoundTag state = ownPlayerState(fightState);

        List<String> parts = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        // The partial tick is dropped, so the timer shows whole ticks.
        int elapsedTicks = (int) now;
        parts.add(UIHelper.formatTimeString(elapsedTicks));
        colors.add(TEXT_WHITE);
        // Ticks are divided by 20 so the grades are compared in seconds.
        parts.add(pace(info.grades(), elapsedTicks / 20.0));
        colors.add(TEXT_MUTED);
        parts.add(state.m_128451_("coins") + " coins");
        colors.add(COIN_GOLD);
        if (state.m_128451_("gilded") > 0) {
            parts.add("Gilded x" + state.m_128451_("gilded"));
            colors.add(COIN_GOLD);
        }
        if (state.m_128451_("interest") > 0) {
            parts.add("Interest x" + state.m_128451_("interest"));
            colors.add(INTEREST_RED);
        }
        if (state.m_128471_("corroded")) {
            parts.add("Corroded");
            colors.add(0xA3E635);
        }

        String separator = "  \u00b7  ";
        int width = 0;
        for (int i = 0; i < parts.size(); i++) {
            // Separator widths are counted only between parts, matching the draw loop below, so
            // the line centers exactly.
            width += font.m_92895_(parts.get(i)) + (i > 0 ? font.m_92895_(separator) : 0);
        }
        matrixStack.m_85836_();
        matrixStack.m_85837_(-width * SMALL_TEXT / 2f, y, 0);
        matrixStack.m_85841_(SMALL_TEXT, SMALL_TEXT, 1f);
        float cx = 0f;
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                font.m_92750_(matrixStack, separator, cx, 0f, TEXT_MUTED);
                cx += font.m_92895_(separator);
            }
            font.m_92750_(matrixStack, parts.get(i), cx, 0f, colors.get(i));
            cx += font.m_92895_(parts.get(i));
        }
        matrixStack.m_85849_();
    }

    private static String pace(int[] grades, double elapsedSeconds) {
        // With fewer than three grades the pace part is an empty string, but it still takes a
        // footer slot.
        if (grades.length < 3) {
            return "";
        }
        // The grade thresholds are inclusive and checked in order. With grades {300, 420, 600},
        // 301 s gives "on pace for A". Past the last threshold the hint is just "C".
        if (elapsedSeconds <= grades[0]) {
            return "on pace for S";
        }
        if (elapsedSeconds <= grades[1]) {
            return "on pace for A";
        }
        if (elapsedSeconds <= grades[2]) {
            return "on pace for B";
        }
        return "C";
    }
}
