/*
 * Tracks one Taxman hunt on the client from GreedTaxmanMessage events and draws its status under
 * the Greed HUD. onMessage is the only writer of the shared static state. It stores the hunter id,
 * room bounds and greed figures, passes the room to SealedRooms, and starts the warning, steal and
 * escape timers. renderBelowGreedHud reads that state every frame. It clears the hunt once syncs
 * stop or the dimension changes, then draws at most one of three things: the hunt block, the
 * warning line or the escape line. getGlowStrength and renderBarWarning are called from other
 * rendering code and read the same timers.
 */
package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.entity.entity.greed.acid.AcidPursuerEntity;
import selnenor.vault.init.ModOptions;
import selnenor.vault.network.message.GreedTaxmanMessage;
import selnenor.vault.world.SealedRooms;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client HUD for the Taxman encounter, drawn under the Greed HUD: a health/bounty status
 * block while the local player is inside the hunt room, a "being watched" warning before
 * the Taxman arrives, and transient feedback (escape loss, slay reward card).
 */
@OnlyIn(Dist.CLIENT)
public final class GreedTaxmanHud {

    /** No sync for this long drops the hunt status. */
    private static final long STATE_STALE_AFTER_MS = 3_000L;
    /**
     * Length of the alpha ramp for the whole hunt block, counted from arrivedAtMs.
     */
    private static final long HUD_FADE_IN_MS = 300L;
    /** "taken" text pop and color flare after a steal. */
    private static final long STEAL_POP_MS = 450L;
    /** The hunter's outline glow flares up after a steal. */
    private static final long STEAL_GLOW_FLARE_MS = 700L;
    /** The escape line lingers then fades out. */
    private static final long ESCAPE_LINE_MS = 3_500L;
    /**
     * Fade-out window at the end of ESCAPE_LINE_MS; the line is fully visible before it.
     */
    private static final long ESCAPE_LINE_FADE_MS = 500L;
    /**
     * Period of the pulse shared by the warning line and the bar outline.
     */
    private static final long WARNING_PULSE_MS = 900L;
    private static final long ENRAGED_PULSE_MS = 900L;
    /**
     * Converts server ticks to milliseconds, so a 100-tick warning becomes 5000 ms.
     */
    private static final long MS_PER_TICK = 50L;
    /**
     * Text scales relative to the font's normal size; at the start of a steal pop the taken part
     * reaches 0.6 × 1.35 = 0.81.
     */
    private static final float BOUNTY_LINE_SCALE = 0.6F;
    private static final float TAKEN_POP_EXTRA_SCALE = 0.35F;
    private static final float WARNING_SCALE = 0.5F;
    private static final float ESCAPE_SCALE = 0.6F;
    /**
     * Spacer between the bounty and taken parts, measured with the font so its width follows the
     * line scale.
     */
    private static final String BOUNTY_TO_TAKEN_GAP = "   ";
    /** Height advance of a single line. */
    private static final float SINGLE_LINE_HEIGHT = 7.0F;
    /**
     * Lowest alpha the warning line pulses down to, before the end-of-warning fade is applied.
     */
    private static final float WARNING_MIN_ALPHA = 0.55F;
    /** Peak alpha of the pulsing warning outline around the bar fill. */
    private static final int WARNING_OUTLINE_PEAK_ALPHA = 200;
    /** Outline glow strengths the pulse blends between. */
    private static final float GLOW_BASE_STRENGTH = 0.65F;
    private static final float GLOW_FULL_STRENGTH = 1.0F;

    /**
     * Colors are 24-bit RGB; the fill calls put alpha into the top byte themselves.
     */
    private static final int LABEL_RGB = 0xD98C6A;
    private static final int PROFIT_POSITIVE_RGB = 0xFFD34E;
    private static final int PROFIT_EVEN_RGB = 0xFFF3D6;
    private static final int PROFIT_NEGATIVE_RGB = 0xFF6B5A;
    private static final int MUTED_TEXT_RGB = 0xE8D9A8;
    private static final int WARNING_RGB = 0xD25A4A;
    private static final int TITLE_BASE_RGB = 0xD9482B;
    private static final int TITLE_BRIGHT_RGB = 0xFFE08A;
    private static final int REWARD_TEXT_RGB = 0xFFF3D6;

    /** -1 while no hunt is active. */
    private static int hunterEntityId = -1;
    @Nullable
    private static ResourceKey<Level> huntDimension;
    @Nullable
    private static AABB roomBounds;
    /**
     * Greed amount that counts as 100% for every percentage shown.
     */
    private static int barTarget;
    private static int bounty;
    private static int taken;
    /**
     * Receipt time of the last SYNC, ARRIVED or STOLE message; drives the staleness check.
     */
    private static long lastStateAtMs;
    /**
     * Set only when a message names a new hunter id, so the fade-in plays once per hunt.
     */
    private static long arrivedAtMs;
    /**
     * Starts at 0, far in the past, until the first STOLE message arrives.
     */
    private static long lastStealAtMs;
    /** Last known hunter health share, kept while the hunter entity isn't loaded. */
    private static float displayedHealthShare = 1F;

    /**
     * Warning timer; a zero duration means no warning, and both ARRIVED and clearHunt set it.
     */
    private static long warningStartedAtMs;
    private static long warningDurationMs;
    /**
     * Escape timer and figure are left untouched by clearHunt, so the escape line can outlive the
     * hunt.
     */
    private static long escapedAtMs;
    private static int escapedTakenPercent;

    private GreedTaxmanHud() {
    }

    /**
     * Applies one server event; messages that arrive while no client level exists are dropped.
     */
    public static void onMessage(GreedTaxmanMessage message) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;

        if (level == null) {
            return;
        }

        long now = System.currentTimeMillis();

        switch (message.event()) {
            case WARNING -> {
                warningStartedAtMs = now;
                warningDurationMs = message.warningTicks() * MS_PER_TICK;
            }
            case SYNC, ARRIVED, STOLE -> {
                // Compared before updateHuntState overwrites hunterEntityId; afterwards the ids
                // would always match.
                boolean newHunt = hunterEntityId != message.hunterEntityId();
                updateHuntState(level, message, now);

                if (newHunt) {
                    arrivedAtMs = now;
                    // A new hunter starts at full health until its entity is seen.
                    displayedHealthShare = 1F;
                }

                if (message.event() == GreedTaxmanMessage.Event.ARRIVED) {
                    // Ends any running warning, so the warning line and the bar outline stop as
                    // soon as he arrives.
                    warningDurationMs = 0L;

                    // The arrival card shows only to players who are inside the room at that
                    // moment.
                    if (isLocalPlayerInRoom()) {
                        showArrivalCard();
                    }
                } else if (message.event() == GreedTaxmanMessage.Event.STOLE) {
                    lastStealAtMs = now;
                }
            }
            case SLAIN -> {
                if (message.rewarded()) {
                    // The card reads only the message's own figures, not the stored state that
                    // clearHunt resets.
                    showSlainCard(message);
                }

                clearHunt();
            }
            case ESCAPED -> {
                escapedAtMs = now;
                // Computed from the message, e.g. taken 150 of a target of 400 gives 38, shown
                // later as -38%.
                escapedTakenPercent = toBarPercent(message.taken(), message.barTarget());
                clearHunt();
            }
            case ENDED -> clearHunt();
        }
    }

    /**
     * Overwrites all hunt state from the message and stamps the sync time. On every update it also
     * passes the room interior to SealedRooms under the key taxman.
     */
    private static void updateHuntState(ClientLevel level, GreedTaxmanMessage message, long now) {
        hunterEntityId = message.hunterEntityId();
        huntDimension = level.m_46472_();
        roomBounds = message.roomBounds(level.m_141937_(), level.m_151558_());
        barTarget = message.barTarget();
        bounty = message.bounty();
        taken = message.taken();
        lastStateAtMs = now;
        SealedRooms.setClientSeal("taxman", huntDimension, SealedRooms.toInterior(roomBounds));
    }

    /**
     * Resets the hunt fields and the warning, and drops the taxman seal. Steal and escape timers
     * are kept so their effects can finish.
     */
    private static void clearHunt() {
        hunterEntityId = -1;
        huntDimension = null;
        roomBounds = null;
        warningDurationMs = 0L;
        SealedRooms.clearClientSeal("taxman");
    }

    private static void showArrivalCard() {
        Component line = new TextComponent("He will steal your Greed!")
                .m_130948_(Style.f_131099_.m_178520_(MUTED_TEXT_RGB));
        Component hint = new TextComponent("Slay him to claim his bounty.")
                .m_130948_(Style.f_131099_.m_178520_(MUTED_TEXT_RGB));
        GreedBannerOverlay.showCard("The Taxman", TITLE_BASE_RGB, TITLE_BRIGHT_RGB, line, hint);
    }

    /** Reward card: the bounty as +X% Greed, the +1 key and the net share after steals. */
    private static void showSlainCard(GreedTaxmanMessage message) {
        // Net is bounty minus taken, e.g. bounty 200 and taken 60 of 400 give +50% and a net of
        // +35%.
        int bountyPercent = toBarPercent(message.bounty(), message.barTarget());
        int netPercent = toBarPercent(message.bounty() - message.taken(), message.barTarget());
        Component line = ShimmerText.shimmer("+" + bountyPercent + "% Greed", 0xFCBA03, 0xFFF8E0);
        Component hint = new TextComponent("+1 Greed Key")
                .m_130948_(Style.f_131099_.m_178520_(REWARD_TEXT_RGB))
                .m_7220_(new TextComponent("   Net ").m_130948_(Style.f_131099_.m_178520_(MUTED_TEXT_RGB)))
                .m_7220_(new TextComponent(formatSignedPercent(netPercent))
                        .m_130948_(Style.f_131099_.m_178520_(getProfitRgb(netPercent))));
        GreedBannerOverlay.showCard("The Taxman Slain!", 0xFCBA03, 0xFFF8E0, line, hint);
    }

    /**
     * Outline glow strength for a pursuer: full for non-Taxman pursuers, otherwise pulsing
     * while enraged and flaring up briefly after a steal.
     */
    public static double getGlowStrength(AcidPursuerEntity pursuer) {
        if (!pursuer.isTaxman()) {
            return 1F;
        }

        long now = System.currentTimeMillis();
        float strength = GLOW_BASE_STRENGTH;

        if (pursuer.isEnraged()) {
            // While enraged the strength pulses between 0.65 and 1.0.
            strength = Mth.m_14179_(GuiMotion.pulse(now, ENRAGED_PULSE_MS), GLOW_BASE_STRENGTH, GLOW_FULL_STRENGTH);
        }

        // Computed for every Taxman but applied only to the tracked hunter; a negative progress
        // means no flare is playing.
        float flareProgress = GuiMotion.playingProgress(now - lastStealAtMs, STEAL_GLOW_FLARE_MS);

        if (pursuer.m_142049_() == hunterEntityId && flareProgress >= 0F) {
            // The flare starts at full strength and eases back to base; max keeps a higher enrage
            // pulse from being dimmed.
            float flare = 1F - flareProgress;
            strength = Math.max(strength, Mth.m_14179_(flare, GLOW_BASE_STRENGTH, GLOW_FULL_STRENGTH));
        }

        return strength;
    }

    /** 1px pulsing red outline around the bar fill, interior pixels untouched. */
    public static void renderBarWarning(PoseStack poseStack, int fillStartX, int fillTopY, int fillEndX,
                                        int fillBottomY) {
        // No running warning means no outline.
        float warningLeft = getWarningLeftShare();

        if (warningLeft <= 0F) {
            return;
        }

        float pulse = GuiMotion.pulse(System.currentTimeMillis(), WARNING_PULSE_MS);
        // Over the last quarter of the warning the alpha scales down: with 20% left the factor is
        // 0.8, and with 10% left it is 0.4.
        int alpha = Math.round(WARNING_OUTLINE_PEAK_ALPHA * pulse * Math.min(1F, warningLeft * 4F));

        if (alpha <= 0) {
            return;
        }

        // Packs alpha into the top byte of the ARGB color.
        int color = alpha << 24 | WARNING_RGB;
        // Four 1-pixel strips. Top and bottom extend one pixel past each side to cover the
        // corners, and the sides fill only the rows between them, so the fill area itself is never
        // drawn over.
        GuiComponent.m_93172_(poseStack, fillStartX - 1, fillTopY - 1, fillEndX + 1, fillTopY, color);
        GuiComponent.m_93172_(poseStack, fillStartX - 1, fillBottomY, fillEndX + 1, fillBottomY + 1, color);
        GuiComponent.m_93172_(poseStack, fillStartX - 1, fillTopY, fillStartX, fillBottomY, color);
        GuiComponent.m_93172_(poseStack, fillEndX, fillTopY, fillEndX + 1, fillBottomY, color);
    }

    /**
     * Draws the hunt/warning/escape status block under the Greed HUD and returns the y
     * below it.
     */
    public static float renderBelowGreedHud(PoseStack poseStack, Font font, float topY) {
        // With no level, any hunt is dropped so nothing stale shows after leaving a world.
        ClientLevel level = Minecraft.m_91087_().f_91073_;

        if (level == null) {
            clearHunt();
            return topY;
        }

        long now = System.currentTimeMillis();

        // Three seconds without a sync, or a change of dimension, clears the hunt and with it the
        // seal.
        if (hunterEntityId >= 0 && (now - lastStateAtMs > STATE_STALE_AFTER_MS
                || !level.m_46472_().equals(huntDimension))) {
            clearHunt();
        }

        // Only players inside the room see the full block; outside it the code falls through to
        // the warning and escape checks.
        if (hunterEntityId >= 0 && isLocalPlayerInRoom()) {
            renderHuntStatus(poseStack, font, level, now, topY);
            // Label, health line and bounty line.
            return topY + 19F;
        }

        // The warning line takes precedence over the escape line.
        if (getWarningLeftShare() > 0F) {
            renderWarningLine(poseStack, font, now, topY);
            return topY + SINGLE_LINE_HEIGHT;
        }

        // escapedAtMs starts at 0, so this holds only within 3.5 s after an actual escape.
        if (now - escapedAtMs < ESCAPE_LINE_MS) {
            renderEscapeLine(poseStack, font, now, topY);
            return topY + SINGLE_LINE_HEIGHT;
        }

        return topY;
    }

    private static void renderHuntStatus(PoseStack poseStack, Font font, ClientLevel level, long now, float topY) {
        // The fade-in is measured from the arrival of this hunter.
        float fadeIn = GuiMotion.progress(now - arrivedAtMs, HUD_FADE_IN_MS);

        // Health share is refreshed only while the hunter entity is loaded and has a positive max
        // health; otherwise the last value stays.
        if (level.m_6815_(hunterEntityId) instanceof LivingEntity hunter && hunter.m_21233_() > 0F) {
            displayedHealthShare = Mth.m_14036_(hunter.m_21223_() / hunter.m_21233_(), 0F, 1F);
        }

        GreedHudStatusBlock.drawLabel(poseStack, font, "The Taxman", LABEL_RGB, topY, fadeIn);
        GreedHudStatusBlock.drawLine(poseStack, topY, displayedHealthShare,
                ModOptions.HEALTHBAR_COLOR.getValue().intValue(), fadeIn);
        // The bounty line is centred 15 px below the block top, under the label and health bar.
        renderBountyLine(poseStack, font, now, topY + 15F, fadeIn);
    }

    private static void renderBountyLine(PoseStack poseStack, Font font, long now, float centerY, float fadeIn) {
        // Figures at their real meaning: bounty is the gain, taken is the loss.
        MutableComponent bountyPart = new TextComponent(formatSignedPercent(toBarPercent(bounty, barTarget)))
                .m_130948_(Style.f_131099_.m_178520_(PROFIT_POSITIVE_RGB))
                .m_7220_(new TextComponent(" if slain")
                        .m_130948_(Style.f_131099_.m_178520_(MUTED_TEXT_RGB)));
        // When nothing has been taken, only the bounty part is drawn, centred on x = 0.
        int takenPercent = toBarPercent(taken, barTarget);

        if (takenPercent <= 0) {
            GreedBannerOverlay.drawCenteredWithShadow(poseStack, font, bountyPart, 0F, centerY, BOUNTY_LINE_SCALE,
                    fadeIn);
            return;
        }

        // pop is 1 right after a steal and falls to 0 over STEAL_POP_MS, blending the taken figure
        // from the even color to the negative one.
        float pop = getStealPop(now);
        int takenRgb = ColorUtil.blendColors(PROFIT_EVEN_RGB, PROFIT_NEGATIVE_RGB, pop);
        MutableComponent takenPart = new TextComponent(formatSignedPercent(-takenPercent))
                .m_130948_(Style.f_131099_.m_178520_(takenRgb))
                .m_7220_(new TextComponent(" taken")
                        .m_130948_(Style.f_131099_.m_178520_(MUTED_TEXT_RGB)));

        // Widths are measured at base scale so the whole pair is centred around x = 0; each part
        // is then drawn centred within its own slot.
        float bountyWidth = font.m_92852_(bountyPart) * BOUNTY_LINE_SCALE;
        float gapWidth = font.m_92895_(BOUNTY_TO_TAKEN_GAP) * BOUNTY_LINE_SCALE;
        float takenWidth = font.m_92852_(takenPart) * BOUNTY_LINE_SCALE;
        float lineLeftX = -(bountyWidth + gapWidth + takenWidth) / 2F;
        GreedBannerOverlay.drawCenteredWithShadow(poseStack, font, bountyPart,
                lineLeftX + bountyWidth / 2F, centerY, BOUNTY_LINE_SCALE, fadeIn);
        // Squaring pop makes the growth fall off quickly. The slot is not widened, so the popped
        // text grows about its own centre.
        float takenScale = BOUNTY_LINE_SCALE * (1F + TAKEN_POP_EXTRA_SCALE * pop * pop);
        GreedBannerOverlay.drawCenteredWithShadow(poseStack, font, takenPart,
                lineLeftX + bountyWidth + gapWidth + takenWidth / 2F, centerY, takenScale, fadeIn);
    }

    private static void renderWarningLine(PoseStack poseStack, Font font, long now, float topY) {
        // Fades out over the last quarter of the warning so the line doesn't vanish abruptly.
        float alpha = Mth.m_14179_(GuiMotion.pulse(now, WARNING_PULSE_MS), WARNING_MIN_ALPHA, 1F)
                * Math.min(1F, getWarningLeftShare() * 4F);
        Component warning = new TextComponent("YOU ARE BEING WATCHED")
                .m_130948_(Style.f_131099_.m_178520_(WARNING_RGB));
        GreedBannerOverlay.drawCenteredWithShadow(poseStack, font, warning, 0F, topY + 3F, WARNING_SCALE, alpha);
    }

    private static void renderEscapeLine(PoseStack poseStack, Font font, long now, float topY) {
        long age = now - escapedAtMs;
        // Passing the time remaining makes the value fall over the last ESCAPE_LINE_FADE_MS of the
        // window, which fades the line out.
        float alpha = GuiMotion.progress(ESCAPE_LINE_MS - age, ESCAPE_LINE_FADE_MS);
        Component escape = new TextComponent("The Taxman got away ")
                .m_130948_(Style.f_131099_.m_178520_(MUTED_TEXT_RGB))
                .m_7220_(new TextComponent(formatSignedPercent(-escapedTakenPercent))
                        .m_130948_(Style.f_131099_.m_178520_(PROFIT_NEGATIVE_RGB)));
        GreedBannerOverlay.drawCenteredWithShadow(poseStack, font, escape, 0F, topY + 3F, ESCAPE_SCALE, alpha);
    }

    /**
     * Tests the player's position against the room box; returns false while no room is known or no
     * player exists.
     */
    private static boolean isLocalPlayerInRoom() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && roomBounds != null && roomBounds.m_82390_(player.m_20182_());
    }

    /**
     * Share of the warning still to run, from 1 at the start to 0 at the end, e.g. a 5000 ms
     * warning at age 1000 ms gives 0.8. An expired warning, or a clock that moved backwards, gives
     * 0.
     */
    private static float getWarningLeftShare() {
        if (warningDurationMs <= 0L) {
            return 0F;
        }

        long age = System.currentTimeMillis() - warningStartedAtMs;

        if (age < 0L || age >= warningDurationMs) {
            return 0F;
        }

        return 1F - (float) age / (float) warningDurationMs;
    }

    /**
     * Steal pop strength: 1 at the steal, falling to 0 over STEAL_POP_MS, and 0 whenever no pop is
     * playing.
     */
    private static float getStealPop(long now) {
        float progress = GuiMotion.playingProgress(now - lastStealAtMs, STEAL_POP_MS);
        return progress < 0F ? 0F : 1F - progress;
    }

    /**
     * Rounds greed to a whole percent of target; a target of zero or less yields 0 instead of
     * dividing by it.
     */
    private static int toBarPercent(int greed, int target) {
        if (target <= 0) {
            return 0;
        }

        return Math.round(greed * 100F / target);
    }

    /**
     * Adds a plus sign only for positive values: 38 gives +38%, 0 gives 0% and -12 gives -12%.
     */
    private static String formatSignedPercent(int percent) {
        return (percent > 0 ? "+" : "") + percent + "%";
    }

    /**
     * The sign picks the color: gain, loss or even.
     */
    private static int getProfitRgb(int percent) {
        return percent > 0 ? PROFIT_POSITIVE_RGB
                : percent < 0 ? PROFIT_NEGATIVE_RGB : PROFIT_EVEN_RGB;
    }

}
