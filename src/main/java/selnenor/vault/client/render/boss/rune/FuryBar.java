package selnenor.vault.client.render.boss.rune;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.render.hud.HudBarFeed;
import selnenor.vault.client.render.hud.HudCenteredText;
import selnenor.vault.client.render.hud.modern.HudBarMotion;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.config.VaultRuneBossConfig;
import selnenor.vault.core.vault.objective.rune.RuneBossFight;
import selnenor.vault.core.vault.objective.rune.RuneHoard;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.FuryRuneItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Drawing code for the rune-fight Fury bar.
 *
 * <p>The bar is one texture: the frame, and below it the fill strip. This class
 * blits the {@link #drawFrame frame} once and then blits the {@link #drawFill fill}
 * into the frame's channel.
 *
 * <p>The same bar serves the hoard HUD (the player's rune total), the fed bar
 * drawn while the boss is fought, and the boss health bar.
 */
@OnlyIn(Dist.CLIENT)
public final class FuryBar {

    /**
     * The frame is 26 px high at the top; the fill strip starts at y 28 of the 200 x 50 texture.
     */
    public static final ResourceLocation TEXTURE = VaultMod.id("textures/gui/rune_boss/fury_bar.png");

    /** The full texture. */
    public static final int TEXTURE_WIDTH = 200;
    public static final int TEXTURE_HEIGHT = 50;

    /** The frame, at the texture's top-left. */
    public static final int FRAME_WIDTH = 160;
    public static final int FRAME_HEIGHT = 26;

    /** The channel inside the frame's border, in texture pixels. */
    public static final int CHANNEL_LEFT = 15;
    public static final int CHANNEL_TOP = 8;
    public static final int CHANNEL_WIDTH = FRAME_WIDTH - 2 * CHANNEL_LEFT; // 130 = a full bar
    public static final int CHANNEL_HEIGHT = 10;

    /** Centres the frame around x = 0 ([-80, 80]). */
    public static final int HUD_LEFT = -(FRAME_WIDTH / 2);
    /** Depth of the HUD below its top edge, text lines included. */
    public static final int HUD_BOTTOM_WITH_LINES = 52;

    /** Y of the rune feed queue below the bar. */
    private static final float QUEUE_Y = 44f;

    /** Top of the fill strip in the texture, below the frame. */
    private static final int FILL_SOURCE_Y = 28;

    /** Caps the feed entries pushed for one strength in a single frame. */
    private static final int MAX_FED_PER_FRAME = 16;

    /** Colour of sealed runes in the feed. */
    private static final int SEALED_RGB = 0xFFAA00;

    private static final int NEXT_TIER_STRIP_HEIGHT = 2;
    private static final float NEXT_TIER_STRIP_ALPHA = 0.55f;
    private static final double TIP_FLASH_MS = 280.0;
    private static final float TIP_FLASH_ALPHA = 0.9f;
    private static final int TIP_FLASH_HALF_WIDTH = 3;

    /**
     * Static state: one hoard HUD is tracked for the whole client.
     */
    private static final HudBarFeed HOARD_FEED = new HudBarFeed();
    /** Rune counts the feed has already seen, by strength. */
    private static final Map<String, Integer> SEEN_COUNTS = new HashMap<>();
    private static UUID seenVaultId;
    private static int seenSealed;

    /** Text layout, relative to the bar's top edge. */
    private static final float CHANNEL_CENTER_Y = 13f;
    private static final float FIRST_LINE_CENTER_Y = 29.5f;
    private static final float LINE_HEIGHT = 6.5f;
    private static final float INSIDE_TEXT_SCALE = 0.75f;
    private static final float LINE_TEXT_SCALE = 0.6f;

    /** Animation timings and strengths. */
    private static final double GAIN_POP_MS = 260.0;
    private static final float GAIN_POP_BAR_SCALE = 0.06f;
    private static final float GAIN_POP_TEXT_SCALE = 0.3f;
    private static final double TIER_POP_MS = 480.0;
    private static final float TIER_POP_TEXT_SCALE = 0.45f;
    private static final double FLASH_MS = 360.0;
    private static final float FLASH_ALPHA = 0.55f;
    private static final double SHIMMER_PERIOD_MS = 3200.0;
    private static final double SHIMMER_SWEEP_MS = 900.0;
    private static final int SHIMMER_HALF_WIDTH = 10;
    private static final float SHIMMER_PEAK_ALPHA = 0.43f;
    private static final double SHIMMER_TEXT_MS = 1400.0;
    private static final float MAX_FRAME_SECONDS = 0.1f;

    private FuryBar() {}

    /** One textured blit: screen position, texture position and size. */
    @FunctionalInterface
    public interface Blitter {
        void blit(float x, float y, int u, int v, int width, int height);
    }

    /** Blits the frame with its top-left at (x, y). */
    public static void drawFrame(Blitter bar, float x, float y) {
        bar.blit(x, y, 0, 0, FRAME_WIDTH, FRAME_HEIGHT);
    }

    /**
     * Blits the part of the fill between the two shares of the channel -
     * {@code from}/{@code to} are fractions of the bar.
     */
    public static void drawFill(Blitter bar, float x, float y, float from, float to) {
        // Shares are clamped to [0, 1] and rounded to whole texture pixels. For example, to = 0.5
        // gives u1 = 65, a 65 px blit starting at x + 15. Equal or reversed shares draw nothing.
        float f0 = Mth.m_14036_(from, 0f, 1f);
        float f1 = Mth.m_14036_(to, 0f, 1f);
        int u0 = Math.round(CHANNEL_WIDTH * f0);
        int u1 = Math.round(CHANNEL_WIDTH * f1);
        if (u1 > u0) {
            // Screen and texture offsets match, so each fill column sits under the same frame
            // column.
            bar.blit(x + CHANNEL_LEFT + u0, y + CHANNEL_TOP, CHANNEL_LEFT + u0, FILL_SOURCE_Y, u1 - u0, CHANNEL_HEIGHT);
        }
    }

    // ---- per-bar state ----

    /** Everything a bar keeps between frames. */
    private static final class BarState {

        private final HudBarMotion motion = new HudBarMotion();
        private boolean seen;
        private int lastFury;
        private int lastExtraTiers;

        /** ms of the last frame the fury went up. */
        private double gainAtMs = -1e9;
        /** ms of the frame a crate tier came online: pop, flash, sweep. */
        private double tierAtMs = -1e9;
        /** Start of the brightness flash of the fill. */
        private double flashAtMs = -1e9;
        /** Start of the current shimmer sweep. */
        private double sweepAtMs = -1e9;
        /** When a feed entry last reached the bar. */
        private double tipFlashAtMs = -1e9;

        /** ms of the previous sample. */
        private double lastFrameMs;

        /** Seconds since this state was last sampled, clamped. */
        private float frameSeconds(double nowMs) {
            // The first sample after creation yields 0 s because lastFrameMs starts at 0. The
            // clamp to 0.1 s keeps a long pause from jumping the motion. Call this once per frame
            // per state, since a second call in the same frame returns about 0.
            float dt = lastFrameMs <= 0 ? 0f : (float) ((nowMs - lastFrameMs) / 1000.0);
            lastFrameMs = nowMs;
            return Mth.m_14036_(dt, 0f, MAX_FRAME_SECONDS);
        }

        /**
         * Records the feedback edges for one fury sample: any rise pops the
         * number, a new crate tier also flashes the fill and restarts the sweep.
         */
        private void noteFury(int fury, int extraTiers, double nowMs) {
            // The seen guard keeps the first sample from popping as a rise from 0. These states
            // are static and seen is never reset, so a change of vault counts as an ordinary rise
            // or fall.
            if (seen && fury > lastFury) gainAtMs = nowMs;
            if (seen && extraTiers > lastExtraTiers) {
                tierAtMs = nowMs;
                flashAtMs = nowMs;
                sweepAtMs = nowMs;
            }
            seen = true;
            lastFury = fury;
            lastExtraTiers = extraTiers;
        }
    }

    private static final BarState HOARD = new BarState();
    private static final BarState FED = new BarState();
    private static final BarState HEALTH = new BarState();

    /**
     * @param altarLocked {@code true} adds the "Open the altar to summon" line
     * under the bar.
     */
    public static void drawHoardHud(PoseStack poseStack, RuneHoard hoard, int furyRequired, int furyPerTier, boolean altarLocked, UUID vaultId) {
        double nowMs = Util.m_137550_();
        feedNewRunes(hoard, vaultId, nowMs);
        // A positive result from the feed update restarts the tip flash at the fill's tip.
        if (HOARD_FEED.update(nowMs, 0f, QUEUE_Y) > 0) HOARD.tipFlashAtMs = nowMs;
        int fury = hoard.fury(ModConfigs.RUNE_BOSS);
        // Fury still travelling in the feed is not shown on the bar yet.
        int inventoryFury = Math.max(0, fury - HOARD_FEED.pendingAmount());
        Component prompt = altarLocked ? coloured("Open the altar to summon", DIM_GOLD_RGB) : null;
        float tipX = drawFuryHud(poseStack, HOARD, inventoryFury, furyRequired, furyPerTier, prompt);
        // The feed is drawn after the bar so its entries sit on top, aimed at the returned tip.
        HOARD_FEED.draw(poseStack, nowMs, 0, QUEUE_Y, tipX, CHANNEL_CENTER_Y);
    }

    /** The fury already fed to the fight. */
    public static void drawFedHud(PoseStack poseStack, int fury, int furyRequired, int furyPerTier) {
        drawFuryHud(poseStack, FED, fury, furyRequired, furyPerTier, null);
    }

    // ---- hoard feed: new runes fly into the bar ----

    /**
     * Compares the hoard with the counts seen last frame and pushes one feed
     * entry per new rune. The first frame in a vault only records the counts,
     * and a new vault or a shrinking hoard clears the feed.
     */
    private static void feedNewRunes(RuneHoard hoard, UUID vaultId, double nowMs) {
        VaultRuneBossConfig config = ModConfigs.RUNE_BOSS;
        // The feed only pushes once this vault has been seen before. The first frame in a vault,
        // or after a vault change, just records the counts, so the whole hoard does not fly in on
        // join. vaultId must be non-null; seenVaultId is null before the first call.
        boolean seeded = vaultId.equals(seenVaultId);
        boolean shrank = false;
        for (VaultRuneBossConfig.Strength strength : config.getStrengths()) {
            int count = hoard.count(strength.getKey());
            int previous = SEEN_COUNTS.getOrDefault(strength.getKey(), 0);
            if (seeded && count > previous) {
                ItemStack icon = FuryRuneItem.create(strength.getKey(), ItemStack.f_41583_);
                Component label = coloured("Fury", strength.getRgb());
                int gained = count - previous;
                // At most 16 entries per strength per frame. The rest are still recorded in
                // SEEN_COUNTS and never become pending, so their fury lands on the bar at once.
                for (int i = 0; i < Math.min(gained, MAX_FED_PER_FRAME); i++) {
                    HOARD_FEED.push(icon, strength.getFury(), strength.getRgb(), label, nowMs);
                }
            }
            shrank |= count < previous;
            SEEN_COUNTS.put(strength.getKey(), count);
        }
        // Sealed runes add no fury: each new one is fed under its own item name.
        List<RuneHoard.SealedRune> sealed = hoard.getSealed();
        if (seeded) {
            // Sealed runes are tracked by list length. Only entries past the last seen size are
            // fed, so a new rune must be appended at the end to be shown.
            for (int i = Math.max(0, seenSealed); i < sealed.size(); i++) {
                ItemStack item = sealed.get(i).item();
                Component label = item.m_41786_().m_6881_().m_130948_(Style.f_131099_.m_178520_(SEALED_RGB));
                // Fury 0 keeps sealed entries out of pendingAmount, so they never hold back the
                // bar.
                HOARD_FEED.push(item, 0, SEALED_RGB, label, nowMs);
            }
        }
        shrank |= sealed.size() < seenSealed;
        seenSealed = sealed.size();
        // A shrink also drops entries pushed earlier in this call, including those for other
        // strengths.
        if (!seeded || shrank) HOARD_FEED.clear();
        seenVaultId = vaultId;
    }

    public static void drawHealthHud(PoseStack poseStack, double current, double total, Component bossName, int extraTiers) {
        double nowMs = Util.m_137550_();
        // The floor of 1 avoids dividing by zero for a zero total. The current health is clamped
        // into [0, max], so the fill and trail stay within the channel.
        float max = (float) Math.max(1, total);
        float value = (float) Mth.m_14008_(current, 0, max);
        HEALTH.motion.track(value, max, nowMs, HEALTH.frameSeconds(nowMs));
        float health = HEALTH.motion.shown() / max;
        float trailShare = HEALTH.motion.trail() / max;
        // The shake offset applies only inside this push, so the bar shakes and the name line
        // below does not.
        poseStack.m_85836_();
        poseStack.m_85837_(HEALTH.motion.shakeOffset(nowMs), 0, 0);
        drawBarTexture(poseStack, health);
        // The damage trail between the shown health and where it was.
        fillChannel(poseStack, health, trailShare, DAMAGE_TRAIL_RGB, DAMAGE_TRAIL_ALPHA);
        poseStack.m_85849_();
        // The boss name and its extra crate tiers, one centred line under the bar.
        Font font = Minecraft.m_91087_().f_91062_;
        MultiBufferSource.BufferSource buffer = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());
        MutableComponent line = bossName.m_6881_();
        if (extraTiers > 0) {
            line.m_7220_(coloured("  +" + extraTiers + " " + crateTiersLabel(extraTiers), GOLD_RGB));
        }
        HudCenteredText.draw(poseStack, font, buffer, line, 0, FIRST_LINE_CENTER_Y, LINE_TEXT_SCALE);
        // Ends the batch so the queued text is drawn now, before other HUD parts.
        buffer.m_109911_();
    }

    /**
     * The fury bar's shared body: frame and fill, gain ghost, flash, shimmer,
     * next-tier strip, tip flash, the number inside the channel and the text
     * lines below.
     *
     * @return the x of the fill's tip, for the feed to flash.
     */
    private static float drawFuryHud(PoseStack poseStack, BarState state, int fury, int furyRequired, int furyPerTier, Component bottomLine) {
        double nowMs = Util.m_137550_();
        // The floor of 1 keeps the fill division defined when furyRequired is 0 or negative.
        int target = Math.max(1, furyRequired);
        // Counts tiers past the first; never negative.
        int tiers = Math.max(0, RuneBossFight.crateTierOf(fury, furyPerTier) - 1);
        state.noteFury(fury, tiers, nowMs);
        // The motion tracks fury capped at the target, so the fill never passes full. The surplus
        // shows only as text.
        state.motion.track(Math.min(fury, target), target, nowMs, state.frameSeconds(nowMs));
        // Each time the bar becomes full, the flash and the shimmer sweep start over.
        if (state.motion.fullAtMs() > state.flashAtMs) {
            state.flashAtMs = state.motion.fullAtMs();
            state.sweepAtMs = state.motion.fullAtMs();
        }
        // full uses the raw fury, not the animated fill, so the text and shimmer switch over while
        // the fill may still be catching up. Once full, furyPerTier must be non-zero, as int % by
        // zero throws.
        boolean full = fury >= target;
        float fill = state.motion.shown() / target;
        float gainProgress = progress(nowMs, state.gainAtMs, GAIN_POP_MS);
        float gainGauge = Easing.BUMP.calc(gainProgress);
        float tierProgress = progress(nowMs, state.tierAtMs, TIER_POP_MS);
        float tierGauge = Easing.BUMP.calc(tierProgress);

        // The push scopes the gain-pop scale to the bar and its overlays; the text below scales
        // itself.
        poseStack.m_85836_();
        // The gain pop scales the bar around the channel's centre.
        scaleAround(poseStack, 0f, CHANNEL_CENTER_Y, 1f + GAIN_POP_BAR_SCALE * gainGauge);
        drawBarTexture(poseStack, fill);
        // The gain ghost covers the stretch the fill is still catching up on.
        if (state.motion.hasHealGhost()) {
            fillChannel(poseStack, state.motion.healGhostFrom() / target, fill, GAIN_GHOST_RGB, GAIN_GHOST_ALPHA);
        }
        drawFlash(poseStack, nowMs, state.flashAtMs, fill);
        if (full) {
            drawShimmer(poseStack, nowMs, state.sweepAtMs, fill);
            // Progress toward the next crate tier.
            drawNextTierStrip(poseStack, (fury % furyPerTier) / (float) furyPerTier);
        }
        // The tip of the fill, where arriving feed entries flash.
        float tipX = HUD_LEFT + CHANNEL_LEFT + CHANNEL_WIDTH * Mth.m_14036_(fill, 0f, 1f);
        drawTipFlash(poseStack, nowMs, state.tipFlashAtMs, tipX);
        poseStack.m_85849_();

        Font font = Minecraft.m_91087_().f_91062_;
        MultiBufferSource.BufferSource buffer = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());
        if (full) {
            // Once full, the channel shows the surplus past the requirement, in bold,
            // whitened by the gain pop.
            int number = ColorUtil.mixRgb(GAIN_GHOST_RGB, WHITE_RGB, gainGauge);
            HudCenteredText.draw(poseStack, font, buffer,
                coloured("+" + (fury - target) + " Fury", number).m_130938_(s -> s.m_131136_(true)),
                0, CHANNEL_CENTER_Y, INSIDE_TEXT_SCALE * (1f + GAIN_POP_TEXT_SCALE * gainGauge));
        } else {
            // Not full yet: the count toward the requirement.
            MutableComponent progress = coloured(fury + " / " + target, GAIN_GHOST_RGB)
                .m_7220_(coloured(" Fury", PALE_GOLD_RGB));
            HudCenteredText.draw(poseStack, font, buffer, progress, 0, CHANNEL_CENTER_Y,
                INSIDE_TEXT_SCALE * (1f + GAIN_POP_TEXT_SCALE * gainGauge));
        }
        // Under the bar: the tier line when full, the collect prompt otherwise,
        // then the optional bottom line.
        float lineY = FIRST_LINE_CENTER_Y;
        Component tierLine = full
            ? tiersLine(tiers, fury % furyPerTier, furyPerTier, nowMs, tierGauge)
            : new TranslatableComponent("message.the_vault.collect_runes")
                .m_130948_(Style.f_131099_.m_178520_(GOLD_RGB));
        if (tierLine != null) {
            HudCenteredText.draw(poseStack, font, buffer, tierLine, 0, lineY,
                LINE_TEXT_SCALE * (1f + TIER_POP_TEXT_SCALE * tierGauge));
            lineY += LINE_HEIGHT;
        }
        if (bottomLine != null) HudCenteredText.draw(poseStack, font, buffer, bottomLine, 0, lineY, LINE_TEXT_SCALE);
        buffer.m_109911_();
        return tipX;
    }

    /**
     * The tier line: the crate tiers held, then the progress to the next one -
     * "+3 Crate Tiers  ·  1 / 100 to +4 Crate Tiers". With no extra tier yet it
     * is only the progress part.
     *
     * <p>The held count slowly pulses toward white, and the tier pop brightens it.
     */
    private static Component tiersLine(int tiers, int toward, int target, double nowMs, float tierGauge) {
        MutableComponent nextClause = coloured(toward + " / " + target, PALE_GOLD_RGB)
            .m_7220_(coloured(" to +" + (tiers + 1) + " " + crateTiersLabel(tiers + 1), DIM_GOLD_RGB));
        if (tiers <= 0) {
            return nextClause;
        }
        // breath takes one cycle every SHIMMER_TEXT_MS, with the phase taken from the wall clock.
        float breath = 0.5f + 0.5f * Mth.m_14031_((float) (nowMs % SHIMMER_TEXT_MS / SHIMMER_TEXT_MS * Math.PI * 2));
        // The tier pop overrides the pulse only when it is brighter.
        int countColor = ColorUtil.mixRgb(PALE_GOLD_RGB, WHITE_RGB, Math.max(breath, tierGauge));
        MutableComponent held = coloured("+" + tiers, countColor)
            .m_7220_(coloured(" " + crateTiersLabel(tiers), ColorUtil.mixRgb(GOLD_RGB, WHITE_RGB, tierGauge)))
            .m_7220_(coloured("  ·  ", DIM_GOLD_RGB));
        return held.m_7220_(nextClause);
    }

    /** A faint strip along the channel's bottom edge, showing progress toward the next crate tier. */
    private static void drawNextTierStrip(PoseStack poseStack, float progress) {
        int leftX = HUD_LEFT + CHANNEL_LEFT;
        // For example, progress 0.5 ends the strip 65 px into the channel.
        int rightX = Math.round(leftX + CHANNEL_WIDTH * Mth.m_14036_(progress, 0f, 1f));
        int y1 = CHANNEL_TOP + CHANNEL_HEIGHT;
        if (rightX > leftX) {
            GuiComponent.m_93172_(poseStack, leftX, y1 - NEXT_TIER_STRIP_HEIGHT, rightX, y1,
                ColorUtil.withAlpha(WHITE_RGB, NEXT_TIER_STRIP_ALPHA));
        }
    }

    /** A short bright tick over the fill's tip, fading out, when a feed entry arrives. */
    private static void drawTipFlash(PoseStack poseStack, double nowMs, double flashAtMs, float tipX) {
        float t = progress(nowMs, flashAtMs, TIP_FLASH_MS);
        // t is also 0 on the very first frame of an effect, so the tick starts on the next frame.
        if (t <= 0f) return;
        float alpha = TIP_FLASH_ALPHA * (1f - t);
        int x = Math.round(tipX);
        int half = TIP_FLASH_HALF_WIDTH;
        // Columns taper toward the ends of the tick.
        for (int i = -half; i <= half; i++) {
            // With half 3, the outer columns get 1 - 3/4 = 0.25 of the alpha and the centre gets
            // 1.
            float taper = 1f - Math.abs(i) / (float) (half + 1);
            // The tick reaches one pixel above and below the channel.
            GuiComponent.m_93172_(poseStack, x + i, CHANNEL_TOP - 1, x + i + 1, CHANNEL_TOP + CHANNEL_HEIGHT + 1,
                ColorUtil.withAlpha(WHITE_RGB, alpha * taper));
        }
    }

    /** Crate-tier noun: singular when exactly one. */
    private static String crateTiersLabel(int tiers) {
        return tiers == 1 ? "Crate Tier" : "Crate Tiers";
    }

    // ---- the texture: frame and fill, frame's top-left at (HUD_LEFT, 0) ----

    private static void drawBarTexture(PoseStack poseStack, float progress) {
        // Positions are rounded to whole pixels before the blit.
        Blitter bar = (x, y, u, v, width, height) ->
            GuiComponent.m_93133_(poseStack, Math.round(x), Math.round(y), u, v, width, height, TEXTURE_WIDTH, TEXTURE_HEIGHT);
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, 1.0f);
        // The shader texture of slot 0 is saved here and restored after the blits, so later GUI
        // drawing keeps its texture.
        int previousTexture = RenderSystem.m_157203_(0);
        RenderSystem.m_157456_(0, TEXTURE);
        drawFrame(bar, HUD_LEFT, 0);
        drawFill(bar, HUD_LEFT, 0, 0, progress);
        RenderSystem.m_157453_(0, previousTexture);
    }

    // ---- overlays: translucent fills over the channel ----

    /** Tints the stretch of the channel between two shares of the bar. */
    private static void fillChannel(PoseStack poseStack, float from, float to, int color, float alpha) {
        int u0 = Math.round(CHANNEL_WIDTH * Mth.m_14036_(from, 0f, 1f));
        int u1 = Math.round(CHANNEL_WIDTH * Mth.m_14036_(to, 0f, 1f));
        if (u1 <= u0) return;
        int left = HUD_LEFT + CHANNEL_LEFT + u0;
        int topY = CHANNEL_TOP;
        GuiComponent.m_93172_(poseStack, left, topY, left + (u1 - u0), topY + CHANNEL_HEIGHT, ColorUtil.withAlpha(color, alpha));
    }

    /** Whitens the whole fill, brightest at the start and fading out. */
    private static void drawFlash(PoseStack poseStack, double nowMs, double flashAtMs, float fill) {
        float t = progress(nowMs, flashAtMs, FLASH_MS);
        if (t <= 0f || t >= 1f) return;
        fillChannel(poseStack, 0f, fill, WHITE_RGB, FLASH_ALPHA * (1f - t));
    }

    /**
     * The full-bar shimmer: one white band sweeping left to right through the
     * fill. The first sweep starts when the bar fills up, later ones repeat on
     * a fixed period.
     */
    private static void drawShimmer(PoseStack poseStack, double nowMs, double sweepAtMs, float fill) {
        double sinceFull = nowMs - sweepAtMs;
        // The first sweep is timed from sweepAtMs so it starts exactly when the bar fills or a
        // tier arrives. After that, the wall clock modulo the period drives it: a 900 ms sweep
        // every 3200 ms, then 2300 ms idle.
        double elapsed = sinceFull < SHIMMER_SWEEP_MS
            ? sinceFull
            : nowMs % SHIMMER_PERIOD_MS;
        if (elapsed >= SHIMMER_SWEEP_MS) return;
        int channelLeft = HUD_LEFT + CHANNEL_LEFT;
        // The band is clipped to the shown fill, which can be short of the channel while the fill
        // catches up.
        int u1 = Math.round(CHANNEL_WIDTH * fill);
        int hw = SHIMMER_HALF_WIDTH;
        // The band centre runs from hw left of the channel to hw right of its end, so it enters
        // and leaves whole. For example, elapsed 450 ms gives 0.5 * (130 + 20) = 75, so bandX =
        // channelLeft + 65.
        int bandX = channelLeft - hw + (int) Math.round(
            elapsed / SHIMMER_SWEEP_MS
                * (CHANNEL_WIDTH + 2 * hw)
        );
        for (int x = bandX - hw; x <= bandX + hw; x++) {
            // Clip to the filled part of the channel.
            if (x < channelLeft || x >= channelLeft + u1) continue;
            float taper = 1f - Math.abs(x - bandX) / (float) (hw + 1);
            GuiComponent.m_93172_(poseStack, x, CHANNEL_TOP, x + 1, CHANNEL_TOP + CHANNEL_HEIGHT,
                ColorUtil.withAlpha(WHITE_RGB, SHIMMER_PEAK_ALPHA * taper));
        }
    }

    /** 0..1 through {@code durationMs}, or 0 before it started and once it has expired. */
    private static float progress(double nowMs, double atMs, double durationMs) {
        double age = nowMs - atMs;
        // Returns 0, not 1, once expired, so callers treat "not started" and "finished" alike.
        // Effects never draw their last frame at full progress.
        return age < 0 || age >= durationMs ? 0f : (float) (age / durationMs);
    }

    /**
     * Scales what is drawn next by {@code scale} around
     * ({@code centerX}, {@code centerY}); at 1.0 it is a no-op.
     */
    private static void scaleAround(PoseStack poseStack, float centerX, float centerY, float scale) {
        // Skips the three pose changes when there is no pop.
        if (scale == 1f) return;
        poseStack.m_85837_(centerX, centerY, 0);
        poseStack.m_85841_(scale, scale, 1f);
        poseStack.m_85837_(-centerX, -centerY, 0);
    }

    // ---- colours ----

    private static final int WARM_WHITE_RGB = 0xFFF3D6;
    private static final int GOLD_RGB = 0xFFD34E;
    private static final int PALE_GOLD_RGB = 0xFFE08A;
    private static final int DIM_GOLD_RGB = 0xC9A24A;
    private static final int WHITE_RGB = 0xFFFFFF;
    /** The gain ghost and the fury number: warm white. */
    private static final int GAIN_GHOST_RGB = 0xFFF3D6;
    private static final float GAIN_GHOST_ALPHA = 0.55f;
    /** The boss health bar's damage trail. */
    private static final int DAMAGE_TRAIL_RGB = 0xFFE7C2;
    private static final float DAMAGE_TRAIL_ALPHA = 0.6f;

    private static MutableComponent coloured(String text, int rgb) {
        return new TextComponent(text).m_130948_(Style.f_131099_.m_178520_(rgb));
    }
}
