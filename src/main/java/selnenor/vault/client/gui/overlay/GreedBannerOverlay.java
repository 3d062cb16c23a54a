/*
 * Draws the client-side Greed HUD: one active banner (tier-up, cache opened, or a card added to
 * the cache) plus up to eight '+time' flights anchored in the world, all timed from
 * System.currentTimeMillis. The static show* methods replace or merge the shared ActiveBanner and
 * queue WorldTimeFlight entries. render runs every frame, reads each element's age and draws
 * fades, pops and pulses from fixed millisecond constants. When a time reward dissolves, a
 * TimerDissolve sends a pixel cloud to the VaultClockModule clock and fires a one-shot callback
 * and chime when the first pixel arrives. A banner is cleared only after its end time has passed
 * and no dissolve pixels or confetti are still moving.
 */
package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.entity.GreedWagerTileEntity;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.client.gui.tooltip.WorldItemTooltip;
import selnenor.vault.client.render.hud.module.vault.VaultClockModule;
import selnenor.vault.client.util.ScreenProjection;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.objective.greed.GreedWager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.ForgeIngameGui;
import net.minecraftforge.client.gui.IIngameOverlay;

/**
 * The class holds no instance state: every field is static, so render on INSTANCE and the static
 * show* entry points all act on the same banner and the same flight list.
 */
@OnlyIn(Dist.CLIENT)
public class GreedBannerOverlay implements IIngameOverlay {

    /**
     * The single overlay object. Because all state is static, any second instance would draw the
     * same banner.
     */
    public static final GreedBannerOverlay INSTANCE = new GreedBannerOverlay();

    public enum BannerKind {
        TIER_UP, // "Greed Tier N!"
        CACHE_OPENED, // "Tier N Crate!" or "Greed Chest TN!"
        /**
         * Used for every card built by showCard, including the time cards from showTimeCard and
         * the reward cards from showAddedToCache.
         */
        ADDED_TO_CACHE
    }

    /**
     * Every *_AT_MS value is measured in milliseconds from the banner's startedAtMs. For example,
     * the time reward appears at 350, pops over the next 350, starts dissolving at 1700 and is
     * hidden from 1850.
     */
    private static final int TITLE_FADE_IN_MS = 250;
    private static final int TIME_APPEAR_AT_MS = 350;
    private static final int TIME_POP_MS = 350;
    /**
     * Also serves as the merge window for showTierUp: a tier-up that arrives before 1700 ms joins
     * the running banner.
     */
    private static final int TIME_DISSOLVE_AT_MS = 1700;
    private static final int TIME_DISSOLVE_MS = 150;
    /**
     * Each dissolve pixel waits up to 180 ms and then flies for 600 ms, so a whole cloud lands
     * within 780 ms of spawning.
     */
    private static final int PIXEL_FLIGHT_MS = 600;
    private static final int PIXEL_MAX_DELAY_MS = 180;
    /**
     * The title fades out from 2600 ms over 400 ms, giving a 3000 ms end for a tier-up without a
     * hint and for a crate without a jackpot.
     */
    private static final int TITLE_FADE_OUT_AT_MS = 2600;
    private static final int TITLE_FADE_OUT_MS = 400;
    private static final int HINT_FADE_IN_AT_MS = 700;
    private static final int HINT_FADE_IN_MS = 300;
    /**
     * The hint fade-out sets the longest end time, 3400 + 400 = 3800 ms. Hinted tier-ups and every
     * added-to-cache card use it.
     */
    private static final int HINT_FADE_OUT_AT_MS = 3400;
    private static final int HINT_FADE_OUT_MS = 400;
    /**
     * Recency window passed to VaultClockModule.getScreenCenterRenderedWithin. When no clock
     * position is returned, pixels fly to the top-centre fallback instead.
     */
    private static final int RECENT_TIMER_RENDER_MS = 500;

    /**
     * The jackpot text appears at 300 ms and pops for 450 ms. Confetti bursts at 450 ms. The text
     * fades from 3400 to 3800 ms, the same end time as the hint.
     */
    private static final int JACKPOT_APPEAR_AT_MS = 300;
    private static final int JACKPOT_POP_MS = 450;
    private static final int JACKPOT_CONFETTI_AT_MS = 450;
    private static final int JACKPOT_FADE_OUT_AT_MS = 3400;
    private static final int JACKPOT_FADE_OUT_MS = 400;
    private static final int JACKPOT_PULSE_MS = 600;
    /**
     * Scale values multiply the font's native size. TITLE_SETTLE_EXTRA_SCALE starts the title up
     * to 15% larger, and it shrinks back as it fades in.
     */
    private static final float TITLE_SCALE = 2.5F;
    private static final float TITLE_SETTLE_EXTRA_SCALE = 0.15F;
    private static final float TIME_START_SCALE = 0.8F;
    private static final float TIME_FINAL_SCALE = 2.0F;
    private static final float TIME_DISSOLVE_EXTRA_SCALE = 0.15F;
    private static final float HINT_SCALE = 1.0F;
    private static final float JACKPOT_START_SCALE = 0.5F;
    private static final float JACKPOT_FINAL_SCALE = 3.5F;
    private static final float JACKPOT_PULSE_EXTRA_SCALE = 0.05F;
    /**
     * Offsets in GUI pixels between the vertical centres of stacked lines, measured from the
     * title's centre.
     */
    private static final float JACKPOT_CENTER_BELOW_TITLE = 50.0F;
    private static final float REPUTATION_CENTER_BELOW_TITLE = 22.0F;
    private static final float REPUTATION_SCALE = 1.5F;
    private static final int REPUTATION_APPEAR_AT_MS = 250;
    private static final int REPUTATION_FADE_IN_MS = 250;
    private static final int REPUTATION_COUNT_SHIMMER_LOW_RGB = 0xFFEFB0;
    private static final int REPUTATION_TEXT_RGB = 0xFFD34E;
    private static final float TITLE_CENTER_ABOVE_SCREEN_MIDDLE = 62.0F;
    private static final float TIME_CENTER_BELOW_TITLE = 24.0F;
    private static final float HINT_CENTER_BELOW_TIME = 18.0F;
    /**
     * Used instead of the full line height so text centres on its capital letters. It is also the
     * height basis for dissolve clouds.
     */
    private static final float FONT_CAP_HEIGHT = 7.0F;
    /**
     * Overshoot constant for easeOutBack. With it, easeOutBack(0.5) is about 1.088, roughly 9%
     * past the target before settling at 1.
     */
    private static final float EASE_OUT_BACK_OVERSHOOT = 1.70158F;
    private static final int TIER_NUMBER_RGB = 0xFFFFFF;
    private static final int TIME_RGB = 0xFFFFFF;
    private static final int HINT_RGB = 0xE8D9A8;

    /**
     * Palette shared by tier-up dissolve pixels and jackpot confetti.
     */
    private static final int[] DISSOLVE_PIXEL_RGBS = {0xFFFFFF, 0xFFF8E0, 0xFFE45C, 0xF4B83E};
    private static final int DISSOLVE_PIXEL_COUNT = 40;
    private static final float DISSOLVE_SPRAY_DISTANCE = 14.0F;
    /**
     * Share of each pixel's flight spent spraying outward: 0.35 of 600 ms is 210 ms before the
     * full spray offset is applied.
     */
    private static final float DISSOLVE_SPRAY_SHARE_OF_FLIGHT = 0.35F;
    /**
     * Target y used when the clock reports no recent screen position. The x target is then the
     * screen centre.
     */
    private static final float TIMER_FALLBACK_Y = 8.0F;
    private static final float TIMER_CHIME_PITCH = 1.3F;

    private static final int CONFETTI_PIXEL_COUNT = 120;
    /**
     * Confetti velocities are in pixels per second. Speed ranges from 80 to 220, and the upward
     * boost subtracts 120 from the vertical velocity, since screen y grows downward.
     */
    private static final float CONFETTI_MIN_SPEED = 80.0F;
    private static final float CONFETTI_SPEED_SPREAD = 140.0F;
    private static final float CONFETTI_UPWARD_BOOST = 120.0F;
    private static final float CONFETTI_GRAVITY = 260.0F;
    /**
     * Confetti lifetimes range from 1400 to 2000 ms, and the last 30% of each lifetime is spent
     * fading.
     */
    private static final int CONFETTI_MIN_LIFETIME_MS = 1400;
    private static final int CONFETTI_LIFETIME_SPREAD_MS = 600;
    private static final float CONFETTI_FADE_SHARE = 0.3F;

    private static final float ADDED_REWARD_CENTER_BELOW_TITLE = 26.0F;
    private static final float ADDED_REWARD_SCALE = 1.5F;
    private static final float ADDED_HINT_CENTER_BELOW_REWARD = 18.0F;
    /**
     * Floors used by drawCenteredWithShadow. Below 0.02 alpha nothing is drawn; otherwise the
     * alpha byte is at least 5.
     */
    private static final int MIN_FONT_ALPHA = 5;
    private static final float MIN_VISIBLE_ALPHA = 0.02F;

    /**
     * Cap on concurrent flights. A ninth request first finishes the oldest flight at once.
     */
    private static final int MAX_WORLD_TIME_FLIGHTS = 8;
    private static final int WORLD_TIME_POP_MS = 300;
    /**
     * World flights start dissolving at 1150 ms, so their rising text is gone by 1300 ms.
     */
    private static final int WORLD_TIME_DISSOLVE_AT_MS = 1150;
    private static final int WORLD_TIME_PULSE_MS = 380;
    private static final float WORLD_TIME_PULSE_EXTRA_SCALE = 0.08F;
    private static final float WORLD_TIME_START_SCALE = 0.6F;
    private static final float WORLD_TIME_FINAL_SCALE = 1.75F;
    /**
     * Height in blocks the anchor climbs over the first 1150 ms, with an eased-out rise.
     */
    private static final double WORLD_TIME_RISE_BLOCKS = 0.9D;
    /**
     * Margin in GUI pixels. Projections closer than this to an edge make the flight fall back to
     * the crosshair, and clamped positions stay this far inside the screen.
     */
    private static final float WORLD_TIME_SCREEN_MARGIN = 24.0F;
    private static final float WORLD_TIME_FALLBACK_ABOVE_CROSSHAIR = 28.0F;
    private static final float WORLD_TIME_FALLBACK_RISE_PIXELS = 14.0F;
    private static final int WORLD_TIME_BASE_RGB = 0x9CFF3A;
    private static final int WORLD_TIME_BRIGHT_RGB = 0xF4FFE0;
    private static final int[] WORLD_TIME_DISSOLVE_PIXEL_RGBS = {
            0xFFFFFF, 0xD8FF9A, WORLD_TIME_BASE_RGB, 0x5AD009
    };
    private static final int WORLD_TIME_DISSOLVE_PIXEL_COUNT = 28;

    /**
     * Shared list walked every frame by renderWorldTimeFlights. Entries leave the list when their
     * render returns false.
     */
    private static final List<WorldTimeFlight> WORLD_TIME_FLIGHTS = new ArrayList<>();
    /**
     * The one banner on screen, or null when there is none. Every show* call except a merged
     * tier-up replaces it, discarding its animation state.
     */
    private static ActiveBanner active;

    /**
     * Tier-ups arriving before the running banner's time reward dissolves are merged into it.
     */

    public static void showTierUp(int tier, int timeRewardTicks, boolean firstTierUp) {
        long now = System.currentTimeMillis();
        // Merging needs a running TIER_UP banner that is less than 1700 ms old. startedAtMs is
        // kept, so the merged total dissolves on the original schedule. For example, 600 ticks at
        // 0 ms and 400 ticks at 1000 ms show a single +1000-tick reward that still dissolves at
        // 1700.
        if (active != null && active.kind == BannerKind.TIER_UP && now - active.startedAtMs < TIME_DISSOLVE_AT_MS) {
            // The newest tier replaces the shown one and the time rewards add up. The cash-out
            // hint stays on once any merged tier-up was the first.
            active.tier = tier;
            active.timeRewardTicks += timeRewardTicks;
            active.showCashOutHint |= firstTierUp;
            return;
        }
        // Otherwise a fresh banner replaces whatever was active, including an older tier-up that
        // is past its merge window.
        finishPendingTimeCard();
        active = new ActiveBanner(BannerKind.TIER_UP, now, tier, timeRewardTicks, firstTierUp, false);
    }

    /** A reward was added to the cache. */

    public static void showAddedToCache(String title, Component rewardName, Component hint) {
        // Uses the same gold and pale shimmer pair as the tier titles.
        showCard(title, 0xFCBA03, 0xFFF8E0, rewardName, hint);
    }

    public static void showCard(String title, int titleBaseRgb, int titleBrightRgb, Component line, Component hint) {
        // Always starts a fresh ADDED_TO_CACHE banner with tier and time set to zero. The card
        // fields are assigned after construction because the ActiveBanner constructor does not
        // take them.
        finishPendingTimeCard();
        active = new ActiveBanner(BannerKind.ADDED_TO_CACHE, System.currentTimeMillis(), 0, 0, false, false);
        active.addedTitle = title;
        active.addedTitleBaseRgb = titleBaseRgb;
        active.addedTitleBrightRgb = titleBrightRgb;
        active.addedRewardName = line;
        active.addedHint = hint;
    }

    /** A cache card whose title dissolves into the vault clock, granting the gained time. */
    public static void showTimeCard(String title, Component line, Component hint, int gainedTicks) {
        showCard(title, WORLD_TIME_BASE_RGB, WORLD_TIME_BRIGHT_RGB, line, hint);
        // Must run after showCard, which has just created active. A positive value makes
        // renderPlainTitle dissolve the title at 1700 ms and makes dissolveTimeTitleIntoClock
        // grant these ticks.
        active.addedTitleTimeTicks = gainedTicks;
    }

    /** Gained time rises from a world position and then flies to the HUD clock. */
    public static void showTimeGainedAt(Vec3 anchor, int gainedTicks) {
        // At the cap, the oldest flight is removed and finished immediately. This grants its time
        // and plays the chime, unless the flight had already granted.
        if (WORLD_TIME_FLIGHTS.size() >= MAX_WORLD_TIME_FLIGHTS) {
            WORLD_TIME_FLIGHTS.remove(0).finishImmediately();
        }
        // New flights are appended at the end, so index 0 is always the oldest.
        WORLD_TIME_FLIGHTS.add(new WorldTimeFlight(anchor, gainedTicks, System.currentTimeMillis()));
    }

    /** Grants a replaced time card's time at once if its pixels have not reached the clock yet. */
    private static void finishPendingTimeCard() {
        if (active == null || active.addedTitleTimeTicks <= 0) {
            return;
        }
        if (active.timerDissolve != null) {
            active.timerDissolve.reachTimer();
        } else {
            VaultClockModule.gain(active.addedTitleTimeTicks);
            chimeTimer();
        }
    }

    public static void showCacheOpened(int tier, int reputation, boolean jackpot, boolean greedChest) {
        finishPendingTimeCard();
        // Crates carry zero tier-up time. jackpot is fixed at construction because it decides the
        // banner's end time.
        active = new ActiveBanner(BannerKind.CACHE_OPENED, System.currentTimeMillis(), tier, 0, false, jackpot);
        active.reputation = reputation;
        active.greedChest = greedChest;
    }

    @Override

    public void render(ForgeIngameGui gui, PoseStack poseStack, float partialTick, int width, int height) {
        var minecraft = Minecraft.m_91087_();
        // When minecraft.f_91073_ is null, the banner and every flight are discarded outright
        // rather than finished.
        if (minecraft.f_91073_ == null) {
            active = null;
            WORLD_TIME_FLIGHTS.clear();
            return;
        }
        // A single timestamp per frame is shared by every animation below, so they stay in step.
        long now = System.currentTimeMillis();
        Font font = minecraft.f_91062_;

        // These cards, the looked-at tooltip and the flights draw first, so the banner and its
        // pixels paint over them. They draw even when no banner is active.
        GreedSealCard.render(poseStack, font, width, height, partialTick);
        ScreenCard.render(poseStack, font, width, height, partialTick);
        renderLookedAtWagerReward(poseStack, width, height, partialTick);
        renderWorldTimeFlights(poseStack, font, now, width, height);
        if (active == null) {
            return;
        }
        // age drives every fade below. startedAtMs + age equals now and is used later as a spawn
        // time.
        long age = now - active.startedAtMs;
        float centerX = width / 2.0F;
        // The title is centred 62 px above mid-screen. The reward line sits 24 px below it and the
        // hint 18 px below that.
        float titleY = height / 2.0F - TITLE_CENTER_ABOVE_SCREEN_MIDDLE;
        float rewardY = titleY + TIME_CENTER_BELOW_TITLE;
        if (active.kind == BannerKind.TIER_UP) {
            renderTitle(poseStack, font, age, centerX, titleY, "Greed Tier ", "!");
            renderTimeReward(poseStack, font, age, centerX, rewardY);
            if (active.showCashOutHint) {
                renderCashOutHint(poseStack, font, age, centerX, rewardY + HINT_CENTER_BELOW_TIME);
            }
        } else if (active.kind == BannerKind.ADDED_TO_CACHE) {
            renderPlainTitle(poseStack, font, age, centerX, titleY, active.addedTitle);
            dissolveTimeTitleIntoClock(font, age, centerX, titleY);
            float prizeY = titleY + ADDED_REWARD_CENTER_BELOW_TITLE;
            renderAddedReward(poseStack, font, age, centerX, prizeY);
            renderAddedHint(poseStack, font, age, centerX, prizeY + ADDED_HINT_CENTER_BELOW_REWARD);
        } else {
            // This branch covers CACHE_OPENED. The reputation line and the jackpot line are both
            // optional.
            renderTitle(poseStack, font, age, centerX, titleY, active.greedChest ? "Greed Chest T" : "Tier ", active.greedChest ? "!" : " Crate!");
            if (active.reputation > 0) {
                renderReputation(poseStack, font, age, centerX, titleY + REPUTATION_CENTER_BELOW_TITLE);
            }
            if (active.jackpot) {
                renderJackpot(poseStack, font, age, centerX, titleY + JACKPOT_CENTER_BELOW_TITLE);
            }
        }
        // Dissolve pixels and confetti render for every kind of banner, and each reports whether
        // anything is still moving.
        boolean pixelsAirborne = active.timerDissolve != null && active.timerDissolve.render(poseStack, now, width);
        boolean confettiFalling = renderConfetti(poseStack, age);

        // Keep the banner until the confetti has aged out and the flying pixels have all
        // touched down.
        if (age >= getBannerEndMs() && !pixelsAirborne && !confettiFalling) {
            active = null;
        }

    }

    /**
     * Returns the end time in ms since start: 3800 for cards, jackpot crates and hinted tier-ups,
     * and 3000 otherwise. Expects active to be non-null.
     */
    private static long getBannerEndMs() {
        if (active.kind == BannerKind.ADDED_TO_CACHE) {
            return HINT_FADE_OUT_AT_MS + HINT_FADE_OUT_MS;
        }
        if (active.kind == BannerKind.CACHE_OPENED) {
            return active.jackpot ? JACKPOT_FADE_OUT_AT_MS + JACKPOT_FADE_OUT_MS : TITLE_FADE_OUT_AT_MS + TITLE_FADE_OUT_MS;
        }
        return active.showCashOutHint ? HINT_FADE_OUT_AT_MS + HINT_FADE_OUT_MS : TITLE_FADE_OUT_AT_MS + TITLE_FADE_OUT_MS;
    }

    /**
     * Draws the wager item's tooltip only when three things hold: the pillar's hover text is fully
     * opaque, its wager is unplaced, and the offer allows reward tooltips. The tooltip is anchored
     * 1.425 above the pillar's m_58899_ position.
     */
    private static void renderLookedAtWagerReward(PoseStack pose, int width, int height, float partialTicks) {
        Optional<GreedWagerTileEntity> lookedAt = findLookedAtPillar(Minecraft.m_91087_());
        if (lookedAt.isEmpty() || lookedAt.get().getHoverTextAlpha(partialTicks) < 1.0F) {
            return;
        }
        GreedWagerTileEntity pillar = lookedAt.get();
        findUnplacedWager(pillar)
                .filter(wager -> wager.getOffer().showsRewardTooltip())
                .ifPresent(wager -> WorldItemTooltip.render(pose, wager.getItem(),
                        Vec3.m_82539_(pillar.m_58899_()).m_82520_(0.0D, 1.425D, 0.0D), width, height));
    }

    static Optional<GreedWagerTileEntity> findLookedAtPillar(Minecraft minecraft) {
        // Requires minecraft.f_91073_ to be present and a BlockHitResult whose type is BLOCK. Any
        // other hit result gives empty.
        if (minecraft.f_91073_ == null
                || !(minecraft.f_91077_ instanceof BlockHitResult blockHit)
                || blockHit.m_6662_() != HitResult.Type.BLOCK) {
            return Optional.empty();
        }
        // Empty unless the lookup at the hit position yields a GreedWagerTileEntity.
        return minecraft.f_91073_.m_7702_(blockHit.m_82425_()) instanceof GreedWagerTileEntity pillar
                ? Optional.of(pillar) : Optional.empty();
    }

    static Optional<GreedWager> findUnplacedWager(GreedWagerTileEntity pillar) {
        // Empty if no client vault is active, if no wager sits at the pillar's position, or if
        // that wager is already placed.
        return ClientVaults.getActive()
                .flatMap(vault -> GreedRushObjective.findWagerAt(vault, pillar.m_58899_()))
                .filter(wager -> !wager.isPlaced());
    }

    private static void renderTitle(PoseStack pose, Font font, long age, float centerX, float y, String prefix, String suffix) {
        // fadeIn and fadeOut are combined with min, so whichever is weaker sets the alpha.
        float fadeIn = GuiMotion.progress(age, TITLE_FADE_IN_MS);
        float fadeOut = 1.0F - GuiMotion.progress(age - TITLE_FADE_OUT_AT_MS, TITLE_FADE_OUT_MS);
        float overshoot = 1.0F - fadeIn;
        // The squared overshoot shrinks the title as it fades in. At fadeIn 0 the scale is 2.5 ×
        // 1.15 = 2.875, at fadeIn 0.5 it is 2.5 × 1.0375 ≈ 2.59, and at fadeIn 1 it settles at
        // 2.5.
        float scale = TITLE_SCALE * (1.0F + TITLE_SETTLE_EXTRA_SCALE * overshoot * overshoot);
        String tierText = String.valueOf(active.tier);
        // The tier number is plain white between two shimmer runs. The suffix run receives the
        // count of preceding characters as its offset.
        MutableComponent title = ShimmerText.shimmer(prefix, 0xFCBA03, 0xFFF8E0)
                .m_7220_(new TextComponent(tierText).m_130948_(Style.f_131099_.m_178520_(TIER_NUMBER_RGB)))
                .m_7220_(ShimmerText.shimmer(suffix, prefix.length() + tierText.length(), 0xFCBA03, 0xFFF8E0));
        drawCenteredWithShadow(pose, font, title, centerX, y, scale, Math.min(fadeIn, fadeOut));
    }

    private static void renderPlainTitle(PoseStack pose, Font font, long age, float centerX, float y, String title) {
        float fadeIn = GuiMotion.progress(age, TITLE_FADE_IN_MS);
        // Plain titles fade out with the hint, from 3400 to 3800 ms, rather than at the tier
        // title's 2600.
        float fadeOut = 1.0F - GuiMotion.progress(age - HINT_FADE_OUT_AT_MS, HINT_FADE_OUT_MS);
        // Only time cards dissolve. Other cards keep dissolve at 0, so their scale and alpha are
        // unaffected.
        float dissolve = active.addedTitleTimeTicks > 0 ? GuiMotion.progress(age - TIME_DISSOLVE_AT_MS, TIME_DISSOLVE_MS) : 0.0F;
        float overshoot = 1.0F - fadeIn;
        // During the dissolve the title swells by up to 15% while its alpha drops to zero.
        float scale = TITLE_SCALE * (1.0F + TITLE_SETTLE_EXTRA_SCALE * overshoot * overshoot) * (1.0F + TIME_DISSOLVE_EXTRA_SCALE * dissolve);
        Component shimmerTitle = ShimmerText.shimmer(title, active.addedTitleBaseRgb, active.addedTitleBrightRgb);
        drawCenteredWithShadow(pose, font, shimmerTitle, centerX, y, scale, Math.min(fadeIn, fadeOut) * (1.0F - dissolve));
    }

    private static void dissolveTimeTitleIntoClock(Font font, long age, float centerX, float y) {
        // Runs once per banner. It needs a positive time amount, no cloud yet, and an age of at
        // least 1700 ms; timerDissolve being set is the once-only flag.
        if (active.addedTitleTimeTicks <= 0 || active.timerDissolve != null || age < TIME_DISSOLVE_AT_MS) {
            return;
        }
        // Copied into a local so the callback grants this amount even if active changes before the
        // pixels land.
        int gainedTicks = active.addedTitleTimeTicks;
        // Pixel cloud in the title's footprint: text width at full title scale, cap height
        float titleWidth = font.m_92895_(active.addedTitle) * TITLE_SCALE;
        float titleHeight = FONT_CAP_HEIGHT * TITLE_SCALE;
        // The spawn time startedAtMs + age equals this frame's now, so pixel delays count from
        // this frame.
        active.timerDissolve = TimerDissolve.fromText(centerX, y, titleWidth, titleHeight,
                DISSOLVE_PIXEL_COUNT, WORLD_TIME_DISSOLVE_PIXEL_RGBS,
                active.startedAtMs + age, () -> VaultClockModule.gain(gainedTicks));
    }

    private static void renderAddedReward(PoseStack pose, Font font, long age, float centerX, float y) {
        // Hidden until the title has faded in. It then pops from 0.8× to 1× of ADDED_REWARD_SCALE
        // and reaches full alpha halfway through the pop.
        if (age < TITLE_FADE_IN_MS) {
            return;
        }
        float pop = GuiMotion.progress(age - TITLE_FADE_IN_MS, TIME_POP_MS);
        float fadeOut = 1.0F - GuiMotion.progress(age - HINT_FADE_OUT_AT_MS, HINT_FADE_OUT_MS);
        // At pop 0.5, easeOutBack gives about 1.088, so the scale is 1.5 × (0.8 + 0.2 × 1.088) ≈
        // 1.53, briefly above its final 1.5.
        float scale = ADDED_REWARD_SCALE * (0.8F + (1.0F - 0.8F) * easeOutBack(pop));
        drawCenteredWithShadow(pose, font, active.addedRewardName, centerX, y, scale, Math.min(1.0F, pop * 2.0F) * fadeOut);
    }

    private static void renderAddedHint(PoseStack pose, Font font, long age, float centerX, float y) {
        // Uses the same timing as the cash-out hint: fade in from 700 to 1000 ms, fade out from
        // 3400 to 3800 ms.
        float fadeIn = GuiMotion.progress(age - HINT_FADE_IN_AT_MS, HINT_FADE_IN_MS);
        float fadeOut = 1.0F - GuiMotion.progress(age - HINT_FADE_OUT_AT_MS, HINT_FADE_OUT_MS);
        drawCenteredWithShadow(pose, font, active.addedHint, centerX, y, HINT_SCALE, Math.min(fadeIn, fadeOut));
    }

    private static void renderReputation(PoseStack pose, Font font, long age, float centerX, float y) {
        float fadeIn = GuiMotion.progress(age - REPUTATION_APPEAR_AT_MS, REPUTATION_FADE_IN_MS);
        float fadeOut = 1.0F - GuiMotion.progress(age - TITLE_FADE_OUT_AT_MS, TITLE_FADE_OUT_MS);
        // The count shimmers between pale gold and white. The label after it is solid
        // REPUTATION_TEXT_RGB.
        Component reputation = ShimmerText.shimmer("+" + active.reputation, REPUTATION_COUNT_SHIMMER_LOW_RGB, TIER_NUMBER_RGB)
                .m_7220_(new TextComponent(" Greed Reputation!").m_130948_(Style.f_131099_.m_178520_(REPUTATION_TEXT_RGB)));
        drawCenteredWithShadow(pose, font, reputation, centerX, y, REPUTATION_SCALE, Math.min(fadeIn, fadeOut));
    }

    private static void renderJackpot(PoseStack pose, Font font, long age, float centerX, float centerY) {
        if (age < JACKPOT_APPEAR_AT_MS) {
            return;
        }
        float pop = GuiMotion.progress(age - JACKPOT_APPEAR_AT_MS, JACKPOT_POP_MS);
        float fadeOut = 1.0F - GuiMotion.progress(age - JACKPOT_FADE_OUT_AT_MS, JACKPOT_FADE_OUT_MS);
        // The pulse phase repeats every 600 ms. For example, age 1050 gives phase 0.75.
        float pulsePhase = (age % JACKPOT_PULSE_MS) / (float) JACKPOT_PULSE_MS;
        // The pulse starts only after the pop completes, so the pop's overshoot and the pulse
        // never stack.
        float pulseBoost = pop >= 1.0F ? JACKPOT_PULSE_EXTRA_SCALE * GuiMotion.wave(pulsePhase * Math.PI * 2.0D) : 0.0F;
        // The pop grows from 0.5× to 3.5×. At pop 0.5 this is 0.5 + 3.0 × 1.088 ≈ 3.76, before
        // settling at 3.5.
        float scale = (JACKPOT_START_SCALE + (JACKPOT_FINAL_SCALE - JACKPOT_START_SCALE) * easeOutBack(pop)) * (1.0F + pulseBoost);
        // Alpha reaches full a third of the way into the pop.
        float alpha = Math.min(1.0F, pop * 3.0F) * fadeOut;
        Component jackpot = ShimmerText.shimmer("Jackpot!", 0xFCBA03, 0xFFFFFF);
        drawCenteredWithShadow(pose, font, jackpot, centerX, centerY, scale, alpha);
        // Confetti spawns once, at 450 ms, from the jackpot's centre. confettiPixels doubles as
        // the spawned flag, and confettiStartedAtMs records this frame's time.
        if (age >= JACKPOT_CONFETTI_AT_MS && active.confettiPixels == null) {
            active.confettiPixels = createConfetti(centerX, centerY);
            active.confettiStartedAtMs = active.startedAtMs + age;
        }
    }

    private static List<ConfettiPixel> createConfetti(float centerX, float centerY) {
        // A new unseeded Random gives every burst a different pattern.
        Random random = new Random();
        List<ConfettiPixel> pixels = new ArrayList<>();
        for (int i = 0; i < CONFETTI_PIXEL_COUNT; i++) {
            // Direction is uniform over the full circle, with speed from 80 to 220 px/s.
            // Subtracting 120 from the vertical velocity biases the burst upward.
            float angle = random.nextFloat() * (float) (Math.PI * 2.0D);
            float speed = CONFETTI_MIN_SPEED + random.nextFloat() * CONFETTI_SPEED_SPREAD;
            pixels.add(new ConfettiPixel(centerX, centerY,
                    Mth.m_14089_(angle) * speed,
                    Mth.m_14031_(angle) * speed - CONFETTI_UPWARD_BOOST,
                    CONFETTI_MIN_LIFETIME_MS + random.nextInt(CONFETTI_LIFETIME_SPREAD_MS + 1),
                    1 + random.nextInt(3),
                    DISSOLVE_PIXEL_RGBS[random.nextInt(DISSOLVE_PIXEL_RGBS.length)]));
        }
        return pixels;
    }

    private static boolean renderConfetti(PoseStack pose, long age) {
        // With no confetti, or with GUI motion off, nothing counts as falling, so the banner can
        // end on time.
        if (active.confettiPixels == null || GuiMotion.isOff()) {
            return false;
        }
        // Measured from the burst, not from the banner start: this equals now minus
        // confettiStartedAtMs.
        long confettiAge = active.startedAtMs + age - active.confettiStartedAtMs;
        float seconds = confettiAge / 1000.0F;
        boolean airborne = false;
        for (ConfettiPixel pixel : active.confettiPixels) {
            // Expired pixels are skipped but stay in the list. The burst ends once none of them is
            // still alive.
            if (confettiAge >= pixel.lifetimeMs) {
                continue;
            }
            airborne = true;

            // Fully opaque until the last 30% of life. For example, a 2000 ms pixel at 1700 ms has
            // alpha (1 − 0.85) / 0.3 = 0.5.
            float alpha = Math.min(1.0F, (1.0F - confettiAge / (float) pixel.lifetimeMs) / CONFETTI_FADE_SHARE);
            int x = Math.round(pixel.startX + pixel.velocityX * seconds);
            // Follows a ballistic path with 260 px/s² gravity. After 1 s a pixel is 130 px below
            // its straight-line position.
            int y = Math.round(pixel.startY + pixel.velocityY * seconds + 0.5F * CONFETTI_GRAVITY * seconds * seconds);
            // Drawn as a size-by-size square, with the alpha in the top byte of the colour.
            GuiComponent.m_93172_(pose, x, y, x + pixel.size, y + pixel.size,
                    Math.round(alpha * 255.0F) << 24 | pixel.rgb);
        }

        return airborne;
    }

    private static void renderTimeReward(PoseStack pose, Font font, long age, float centerX, float y) {
        // Hidden before 350 ms. Once the dissolve cloud exists, it is also hidden from 1850 ms on.
        if (age < TIME_APPEAR_AT_MS || (active.timerDissolve != null && age >= TIME_DISSOLVE_AT_MS + TIME_DISSOLVE_MS)) {
            return;
        }
        float pop = GuiMotion.progress(age - TIME_APPEAR_AT_MS, TIME_POP_MS);
        float dissolve = GuiMotion.progress(age - TIME_DISSOLVE_AT_MS, TIME_DISSOLVE_MS);
        // Pops from 0.8× to 2.0× through easeOutBack, reaching about 2.11 at pop 0.5. It then
        // swells by up to 15% while dissolving.
        float scale = (TIME_START_SCALE + (TIME_FINAL_SCALE - TIME_START_SCALE) * easeOutBack(pop)) * (1.0F + TIME_DISSOLVE_EXTRA_SCALE * dissolve);
        float alpha = Math.min(1.0F, pop * 2.0F) * (1.0F - dissolve);
        // Built from the merged total, so a tier-up merged in before the dissolve shows the summed
        // time.
        Component timeText = new TextComponent("+" + GreedRushObjective.formatTimeReward(active.timeRewardTicks))
                .m_130948_(Style.f_131099_.m_178520_(TIME_RGB));
        drawCenteredWithShadow(pose, font, timeText, centerX, y, scale, alpha);
        // Spawns the cloud once. The cloud is sized from the scale actually drawn this frame,
        // including the dissolve swell.
        if (age >= TIME_DISSOLVE_AT_MS && active.timerDissolve == null) {
            // Pixel cloud in the text's footprint: string width times cap height.
            float timeWidth = font.m_92852_(timeText) * scale;
            float timeHeight = FONT_CAP_HEIGHT * scale;
            // Unlike time cards, the callback here is VaultClockModule::pop rather than gain with
            // an amount.
            active.timerDissolve = TimerDissolve.fromText(centerX, y, timeWidth, timeHeight,
                    DISSOLVE_PIXEL_COUNT, DISSOLVE_PIXEL_RGBS,
                    active.startedAtMs + age, VaultClockModule::pop);
        }
    }

    private static void renderWorldTimeFlights(PoseStack pose, Font font, long now, int width, int height) {
        // An explicit iterator lets finished flights be removed during the walk.
        Iterator<WorldTimeFlight> flights = WORLD_TIME_FLIGHTS.iterator();
        while (flights.hasNext()) {
            if (!flights.next().render(pose, font, now, width, height)) {
                flights.remove();
            }
        }
    }

    private static void renderCashOutHint(PoseStack pose, Font font, long age, float centerX, float y) {
        // Fades in from 700 ms over 300 ms and fades out from 3400 ms, which is why hinted
        // tier-ups end at 3800.
        float fadeIn = GuiMotion.progress(age - HINT_FADE_IN_AT_MS, HINT_FADE_IN_MS);
        float fadeOut = 1.0F - GuiMotion.progress(age - HINT_FADE_OUT_AT_MS, HINT_FADE_OUT_MS);
        Component hint = new TextComponent("Cash out at any Greed Matrix")
                .m_130948_(Style.f_131099_.m_178520_(HINT_RGB));
        drawCenteredWithShadow(pose, font, hint, centerX, y, HINT_SCALE, Math.min(fadeIn, fadeOut));
    }

    /**
     * One-shot sound shared by every first arrival of dissolve pixels at the clock and by every
     * flight that is finished immediately.
     */
    private static void chimeTimer() {
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, TIMER_CHIME_PITCH, 1.0F));
    }

    static void drawCenteredWithShadow(PoseStack pose, Font font, Component text, float centerX, float y, float scale, float alpha) {
        // Converts the component to a character sequence, so measuring and drawing use the same
        // formatted text.
        drawCenteredWithShadow(pose, font, text.m_7532_(), centerX, y, scale, alpha);
    }

    static void drawCenteredWithShadow(PoseStack pose, Font font, FormattedCharSequence sequence, float centerX, float y, float scale, float alpha) {
        // Near-invisible text skips the draw entirely. For example, alpha 0.01 draws nothing.
        if (alpha <= MIN_VISIBLE_ALPHA) {
            return;
        }
        // The font draws near-zero alpha as opaque, so keep the alpha above a floor to avoid
        // a flash at the end of a fade-out.
        int alphaBits = Math.max(MIN_FONT_ALPHA, Math.round(alpha * 255.0F)) << 24;
        // Pose changes are confined between the save here and the restore after drawing, so the
        // scale does not carry into later draws.
        pose.m_85836_();
        pose.m_85837_(centerX, y, 0.0D);
        pose.m_85841_(scale, scale, 1.0F);
        // The text is offset by minus half its width and minus half FONT_CAP_HEIGHT in scaled
        // space, so (centerX, y) stays its centre at any scale. The colour is white with the
        // computed alpha byte.
        font.m_92744_(pose, sequence, -font.m_92724_(sequence) / 2.0F, -FONT_CAP_HEIGHT / 2.0F, alphaBits | 0xFFFFFF);
        pose.m_85849_();

    }

    /**
     * Cubic back-ease that returns 0 at t=0 and 1 at t=1 but overshoots in between. For example,
     * t=0.5 gives 1 − 2.70158 × 0.125 + 1.70158 × 0.25 ≈ 1.088.
     */
    static float easeOutBack(float t) {
        float c1 = EASE_OUT_BACK_OVERSHOOT;
        float c3 = c1 + 1.0F;
        float u = t - 1.0F;
        return 1.0F + c3 * u * u * u + c1 * u * u;
    }

    /**
     * Mutable state for a single banner. kind, startedAtMs and jackpot are fixed, while tier and
     * timeRewardTicks can change through a tier-up merge.
     */
    private static final class ActiveBanner {
        private final BannerKind kind;
        private final long startedAtMs;
        private final boolean jackpot;
        private int tier;
        private int timeRewardTicks;
        private int reputation;
        private boolean greedChest;
        private boolean showCashOutHint;
        private String addedTitle;
        private int addedTitleTimeTicks;
        private int addedTitleBaseRgb;
        private int addedTitleBrightRgb;
        private Component addedRewardName;
        private Component addedHint;
        /**
         * Null until a dissolve starts. Once set it is never replaced, which keeps each dissolve
         * one-shot.
         */
        private TimerDissolve timerDissolve;
        /**
         * Null until the jackpot bursts. It also gates confetti rendering.
         */
        private List<ConfettiPixel> confettiPixels;
        private long confettiStartedAtMs;

        private ActiveBanner(BannerKind kind, long startedAtMs, int tier, int timeRewardTicks, boolean showCashOutHint, boolean jackpot) {
            this.kind = kind;
            this.startedAtMs = startedAtMs;
            this.tier = tier;
            this.timeRewardTicks = timeRewardTicks;
            this.showCashOutHint = showCashOutHint;
            this.jackpot = jackpot;
        }
    }

    /**
     * One '+time' label that rises from a world point for 1150 ms, then dissolves into pixels that
     * fly to the clock. render returns false once the flight is done.
     */
    private static final class WorldTimeFlight {
        private final Vec3 anchor;
        private final int gainedTicks;
        private final long startedAtMs;
        /**
         * The last drawn position and footprint, used as the cloud's origin. They stay null if the
         * text was never drawn.
         */
        private Vec2 lastScreenPosition;
        private float lastTextWidth;
        private float lastTextHeight;
        private TimerDissolve timerDissolve;
        /**
         * Set on the first grant, so the gained ticks reach the clock at most once.
         */
        private boolean timeGained;
        /**
         * Null until the first rendered frame decides whether to use the crosshair fallback, and
         * fixed after that.
         */
        private Boolean poppedAboveCrosshair;

        private WorldTimeFlight(Vec3 anchor, int gainedTicks, long startedAtMs) {
            this.anchor = anchor;
            this.gainedTicks = gainedTicks;
            this.startedAtMs = startedAtMs;
        }

        private boolean render(PoseStack pose, Font font, long now, int width, int height) {
            long age = now - startedAtMs;
            // The rising text draws until 1300 ms, when its dissolve ends.
            if (age < WORLD_TIME_DISSOLVE_AT_MS + TIME_DISSOLVE_MS) {
                renderRisingText(pose, font, age, width, height);
            }
            // At 1150 ms the cloud spawns from the last drawn spot. A flight that was never drawn
            // grants its time instantly instead.
            if (age >= WORLD_TIME_DISSOLVE_AT_MS && timerDissolve == null) {
                if (lastScreenPosition == null) {
                    finishImmediately(); // never projected to screen even once — nothing to fly from
                    return false;
                }
                timerDissolve = TimerDissolve.fromText(lastScreenPosition.f_82470_, lastScreenPosition.f_82471_,
                        lastTextWidth, lastTextHeight, WORLD_TIME_DISSOLVE_PIXEL_COUNT,
                        WORLD_TIME_DISSOLVE_PIXEL_RGBS, now, this::gainOnTimer);
            }
            if (timerDissolve == null) {
                return true; // the text is still rising
            }
            boolean pixelsAirborne = timerDissolve.render(pose, now, width);
            // The flight is kept while its pixels fly or its text is still fading. With motion
            // off, the dissolve reports false, so the flight lasts until 1300 ms.
            return pixelsAirborne || age < WORLD_TIME_DISSOLVE_AT_MS + TIME_DISSOLVE_MS;
        }

        private void renderRisingText(PoseStack pose, Font font, long age, int width, int height) {
            // The rise is eased out over 1150 ms, so most of the height is gained early.
            float progress = Easing.EASE_OUT_CUBIC.calc(GuiMotion.progress(age, WORLD_TIME_DISSOLVE_AT_MS));
            double rise = WORLD_TIME_RISE_BLOCKS * progress;
            Optional<Vec2> projected = ScreenProjection.worldToGuiScreen(anchor.m_82520_(0.0D, rise, 0.0D));
            // Decided once, so the text does not jump between the crosshair fallback and the
            // projected position while it rises.
            if (poppedAboveCrosshair == null) {
                // The fallback is chosen when the projection is empty or lies within 24 px of an
                // edge.
                poppedAboveCrosshair = projected.filter(p -> isWellInsideScreen(p, width, height)).isEmpty();
            }
            // The fallback starts 28 px above the crosshair and climbs another 14 px. Otherwise
            // the projection is clamped 24 px inside the screen, and it may still come back empty
            // on later frames.
            Optional<Vec2> screenPosition = poppedAboveCrosshair.booleanValue()
                    ? Optional.of(new Vec2(width / 2.0F, height / 2.0F - WORLD_TIME_FALLBACK_ABOVE_CROSSHAIR
                            - WORLD_TIME_FALLBACK_RISE_PIXELS * progress))
                    : projected.map(position -> clampInsideScreen(position, width, height));
            // Nothing is drawn on a frame where the projection is lost. The last recorded position
            // is kept for the cloud.
            if (screenPosition.isEmpty()) {
                return;
            }
            float pop = GuiMotion.progress(age, WORLD_TIME_POP_MS);
            float dissolve = GuiMotion.progress(age - WORLD_TIME_DISSOLVE_AT_MS, TIME_DISSOLVE_MS);
            // A 380 ms pulse of up to 8% extra scale runs once the 300 ms pop has finished.
            float pulsePhase = (age % WORLD_TIME_PULSE_MS) / (float) WORLD_TIME_PULSE_MS;
            float pulse = pop >= 1.0F ? WORLD_TIME_PULSE_EXTRA_SCALE * GuiMotion.wave(pulsePhase * Math.PI * 2.0D) : 0.0F;
            // Pops from 0.6× to 1.75× and swells by up to 15% while dissolving. Alpha is full
            // halfway through the pop.
            float scale = (WORLD_TIME_START_SCALE + (WORLD_TIME_FINAL_SCALE - WORLD_TIME_START_SCALE) * easeOutBack(pop))
                    * (1.0F + pulse) * (1.0F + TIME_DISSOLVE_EXTRA_SCALE * dissolve);
            float alpha = Math.min(1.0F, pop * 2.0F) * (1.0F - dissolve);

            Component timeText = ShimmerText.shimmer("+" + GreedRushObjective.formatTimeReward(gainedTicks),
                    WORLD_TIME_BASE_RGB, WORLD_TIME_BRIGHT_RGB);
            GreedBannerOverlay.drawCenteredWithShadow(pose, font, timeText, screenPosition.get().f_82470_,
                    screenPosition.get().f_82471_, scale, alpha);
            // Recorded after each draw, so the cloud matches the latest size and position.
            lastScreenPosition = screenPosition.get();
            lastTextWidth = font.m_92852_(timeText) * scale;
            lastTextHeight = FONT_CAP_HEIGHT * scale;
        }

        private static boolean isWellInsideScreen(Vec2 position, int width, int height) {
            return position.f_82470_ >= WORLD_TIME_SCREEN_MARGIN
                    && position.f_82470_ <= width - WORLD_TIME_SCREEN_MARGIN
                    && position.f_82471_ >= WORLD_TIME_SCREEN_MARGIN
                    && position.f_82471_ <= height - WORLD_TIME_SCREEN_MARGIN;
        }

        /**
         * Clamps each axis to the range from 24 to the screen size minus 24. For example, x = 5 on
         * a 400-wide screen becomes 24.
         */
        private static Vec2 clampInsideScreen(Vec2 position, int width, int height) {
            return new Vec2(
                    Mth.m_14036_(position.f_82470_, WORLD_TIME_SCREEN_MARGIN, width - WORLD_TIME_SCREEN_MARGIN),
                    Mth.m_14036_(position.f_82471_, WORLD_TIME_SCREEN_MARGIN, height - WORLD_TIME_SCREEN_MARGIN));
        }

        /**
         * Callback for the cloud. The flag makes it a no-op after finishImmediately has granted,
         * and the reverse also holds.
         */
        private void gainOnTimer() {
            if (timeGained) {
                return;
            }
            timeGained = true;
            VaultClockModule.gain(gainedTicks);
        }

        /**
         * Grants and chimes only if nothing was granted yet, so evicting a flight whose pixels
         * already landed is silent.
         */
        private void finishImmediately() {
            if (timeGained) {
                return;
            }
            gainOnTimer();
            chimeTimer();
        }
    }

    /**
     * sprayX and sprayY are offsets from the start point, and delayMs ranges from 0 to 180.
     */
    public record DissolvePixel(float startX, float startY, float sprayX, float sprayY,
                                int delayMs, int size, int rgb) {}

    /**
     * Velocities are in pixels per second and lifetime is in milliseconds.
     */
    public record ConfettiPixel(float startX, float startY, float velocityX, float velocityY,
                                int lifetimeMs, int size, int rgb) {}

    /**
     * Pixels fly from a text footprint to the HUD timer. The first pixel to arrive fires the
     * callback and the chime; with GUI motion off they fire at once.
     */
    private static final class TimerDissolve {
        private final List<DissolvePixel> pixels;
        private final long startedAtMs;
        private final Runnable onTimerReached;
        /**
         * Guards the callback and the chime so they fire only on the first arrival.
         */
        private boolean timerReached;

        private TimerDissolve(List<DissolvePixel> pixels, long startedAtMs, Runnable onTimerReached) {
            this.pixels = pixels;
            this.startedAtMs = startedAtMs;
            this.onTimerReached = onTimerReached;
        }

        /**
         * A random cloud of pixels in the footprint of a centered text, each with a short
         * spray offset, a start delay, a size and a color.
         */
        private static TimerDissolve fromText(float centerX, float centerY, float textWidth,
                float textHeight, int pixelCount, int[] rgbs, long startedAtMs,
                Runnable onTimerReached) {
            Random random = new Random();
            List<DissolvePixel> targets = new ArrayList<>();
            for (int i = 0; i < pixelCount; i++) {

                // Start points are uniform over a textWidth × textHeight box centred on the text.
                float startX = centerX + (random.nextFloat() - 0.5F) * textWidth;
                float startY = centerY + (random.nextFloat() - 0.5F) * textHeight;
                float sprayAngle = random.nextFloat() * (float) (Math.PI * 2.0D);
                // Spray distance is 5.6 to 14 px, that is 0.4 to 1.0 of DISSOLVE_SPRAY_DISTANCE,
                // in a random direction.
                float sprayRange = DISSOLVE_SPRAY_DISTANCE * (0.4F + 0.6F * random.nextFloat());
                // Delay is 0 to 180 ms inclusive, size is 1 to 2 px, and the colour is picked from
                // rgbs.
                targets.add(new DissolvePixel(startX, startY, Mth.m_14089_(sprayAngle) * sprayRange,
                        Mth.m_14031_(sprayAngle) * sprayRange, random.nextInt(PIXEL_MAX_DELAY_MS + 1),
                        1 + random.nextInt(2), rgbs[random.nextInt(rgbs.length)]));
            }
            return new TimerDissolve(targets, startedAtMs, onTimerReached);
        }

        /** False once every pixel has reached the timer, or when GUI motion is off. */
        private boolean render(PoseStack pose, long now, int width) {
            // With motion off nothing is drawn, and the callback and chime fire on the first call.
            if (GuiMotion.isOff()) {
                reachTimer();
                return false;
            }
            // The target is re-read every frame, so pixels follow the clock if it moves.
            Vec2 timer = VaultClockModule.getScreenCenterRenderedWithin(RECENT_TIMER_RENDER_MS)
                    .orElse(new Vec2(width / 2.0F, TIMER_FALLBACK_Y));
            long elapsed = now - startedAtMs;
            boolean airborne = false;
            for (DissolvePixel pixel : pixels) {
                // A t below 0 means the pixel is still waiting. It is clamped to 0, so delayed
                // pixels sit visible at their start point.
                float t = (elapsed - pixel.delayMs) / (float) PIXEL_FLIGHT_MS;
                // Any landed pixel calls reachTimer, but only the first call has an effect.
                if (t >= 1.0F) {
                    reachTimer();
                    continue;
                }
                airborne = true;
                float clamped = Math.max(0.0F, t);
                // The spray eases out over the first 35% of the flight. At t = 0.175, sprayT = 1 −
                // 0.5² = 0.75, and from t = 0.35 on it is 1.
                float sprayT = 1.0F - (float) Math.pow(1.0F - Math.min(1.0F, clamped / DISSOLVE_SPRAY_SHARE_OF_FLIGHT), 2.0D);
                float sprayX = pixel.startX + pixel.sprayX * sprayT;
                float sprayY = pixel.startY + pixel.sprayY * sprayT;
                // Ease-in via t^2: slow to lift off, then reach for the timer.
                float homing = clamped * clamped;
                // For example, at t = 0.5 the homing weight is 0.25, so the pixel is a quarter of
                // the way from its spray point to the clock.
                int x = Math.round(Mth.m_14179_(homing, sprayX, timer.f_82470_));
                int y = Math.round(Mth.m_14179_(homing, sprayY, timer.f_82471_));
                // Drawn as a fully opaque square; pixels do not fade during flight.
                GuiComponent.m_93172_(pose, x, y, x + pixel.size, y + pixel.size, 0xFF000000 | pixel.rgb);

            }
            // True while any pixel is still waiting or flying.
            return airborne;
        }

        private void reachTimer() {
            if (timerReached) {
                return;
            }
            timerReached = true;
            onTimerReached.run();
            chimeTimer();
        }
    }
}
