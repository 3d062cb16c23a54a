/*
 * Each frame it looks for the first victory objective the player has reached and, if there is one,
 * draws the shared title and rule. For objectives with an exit countdown it also draws a "Leaving
 * in N" line. Card timing lives in static fields keyed by the vault's ID: a new ID restarts the
 * clock and the number pop, and losing the victory clears the ID. Without a countdown the card
 * fades after its show time, then stays hidden for that vault until the ID changes or the victory
 * is lost.
 */
package selnenor.vault.client.render.hud;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;

import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.VictoryObjective;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The "Vault Completed" card: a title and rule ({@link VaultHudCard}), shown once the player has
 * reached one of the vault's {@link VictoryObjective}s — and, when the objective has an exit
 * countdown, the seconds left until leaving. Without a countdown the card fades out after a few
 * seconds.
 */
@OnlyIn(Dist.CLIENT)
public final class VaultCompletedHud {
    private static final String TITLE = "Vault Completed!";
    private static final String LEAVING_LABEL = "Leaving in ";

    /** Colour of the countdown label and of its seconds number. */
    private static final int LABEL_RGB = 0xA8A8A8;
    private static final int NUMBER_RGB = 0xFFFFFF;

    private static final int TICKS_PER_SECOND = 20;
    /** Extra scale the seconds number swells by when a new second ticks down. */
    private static final float NUMBER_POP_EXTRA_SCALE = 0.35F;

    /** When the countdown starts fading in after the card appears. */
    private static final int COUNTDOWN_APPEAR_AT_MS = 250;

    /** The swell length for the seconds number. */
    private static final int NUMBER_POP_MS = 250;

    /** How long the card remains on screen when the objective has no exit countdown. */
    private static final int WITHOUT_COUNTDOWN_SHOW_MS = 5_000;

    /** Fade-out window for completed vaults without an exit countdown. */
    private static final int WITHOUT_COUNTDOWN_FADE_OUT_MS = 400;

    /** Identifies the vault whose completion is currently shown, to detect a new victory. */
    private static UUID shownVaultId;

    /** Frame milliseconds at which the current card first became visible. */
    private static double shownAtMillis;

    /** Pop of the seconds number whenever the countdown changes. */
    private static CountPop countdownPop = new CountPop(NUMBER_POP_MS);

    private VaultCompletedHud() {
    }

    /**
     * Draws the card when {@code playerId} has reached a victory objective of the vault, and returns
     * whether it was drawn.
     */
    public static boolean render(Vault vault, UUID playerId, PoseStack poseStack) {
        VictoryObjective victory = reachedVictory(vault, playerId);
        if (victory == null) {
            // Drop the tracked vault so a later victory starts the card's animation afresh.
            shownVaultId = null;
            return false;
        }

        double nowMillis = ClientScheduler.INSTANCE.getFrameMillis();
        UUID vaultId = vault.get(Vault.ID);
        // A different vault, or the first frame after the ID was cleared, restarts the card's
        // clock and gives the countdown a fresh pop tracker, so no swell carries over.
        if (!vaultId.equals(shownVaultId)) {
            shownVaultId = vaultId;
            shownAtMillis = nowMillis;
            countdownPop = new CountPop(NUMBER_POP_MS);
        }
        float shownForMillis = (float) (nowMillis - shownAtMillis);
        float fadeOut = 1.0F;
        // fadeOut stays 1 until 5 000 ms and falls over the next 400 ms; from 5 400 ms the card is
        // not drawn, and since shownVaultId is kept, it does not come back for the same vault.
        if (!victory.hasExitCountdown()) {
            if (shownForMillis >= WITHOUT_COUNTDOWN_SHOW_MS + WITHOUT_COUNTDOWN_FADE_OUT_MS) {
                return false;
            }
            fadeOut = 1.0F - VaultHudCard.progress(shownForMillis, WITHOUT_COUNTDOWN_SHOW_MS,
                    WITHOUT_COUNTDOWN_FADE_OUT_MS);
        }

        Font font = Minecraft.m_91087_().f_91062_;
        MultiBufferSource.BufferSource buffer = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());

        // The title and rule read the same shownForMillis, so their staggered starts inside
        // VaultHudCard stay in step.
        VaultHudCard.drawTitle(poseStack, font, buffer, TITLE, shownForMillis, fadeOut);
        buffer.m_109911_();
        VaultHudCard.drawRule(poseStack, shownForMillis, fadeOut);

        if (victory.hasExitCountdown()) {
            // nowMillis is cut to whole milliseconds for the pop tracker.
            drawCountdown(poseStack, font, buffer, victory.getExitTicksLeft(playerId), shownForMillis, (long) nowMillis);
            buffer.m_109911_();
        }
        return true;
    }

    /** Returns the vault's first victory objective reached by {@code playerId}, or null if none. */
    @Nullable
    private static VictoryObjective reachedVictory(Vault vault, UUID playerId) {
        if (!vault.has(Vault.OBJECTIVES)) {
            return null;
        }
        // Objectives are checked in getAll's order, so when several are reached, the first decides
        // whether a countdown is shown.
        for (VictoryObjective victory : vault.get(Vault.OBJECTIVES).getAll(VictoryObjective.class)) {
            if (victory.hasReached(playerId)) {
                return victory;
            }
        }
        return null;
    }

    /** Draws the "Leaving in N" line, the number popping whenever it changes. */
    private static void drawCountdown(
            PoseStack poseStack,
            Font font,
            MultiBufferSource buffer,
            int ticksLeft,
            float shownForMillis,
            long nowMillis
    ) {
        // The fade-out factor is fixed at 1 because only cards without a countdown fade out; the
        // line fades in from 250 ms.
        float alpha = VaultHudCard.lineAlpha(shownForMillis, COUNTDOWN_APPEAR_AT_MS, 1.0F);
        if (alpha < VaultHudCard.INVISIBLE_ALPHA) {
            return;
        }
        // Round up to whole seconds, never below zero.
        int secondsLeft = Math.max(0, Mth.m_14167_(ticksLeft / (float) TICKS_PER_SECOND));
        // The count is passed negated, so each second that ticks down raises the tracked value.
        float pop = countdownPop.track(-secondsLeft, nowMillis);

        // Each segment is centred on its own half of the measured line, so the number swells around
        // its own centre while the label stays put.
        Component label = VaultHudCard.coloured(LEAVING_LABEL, LABEL_RGB);
        Component number = VaultHudCard.coloured(String.valueOf(secondsLeft), NUMBER_RGB);
        float labelWidth = font.m_92852_(label) * VaultHudCard.LINE_SCALE;
        float numberWidth = font.m_92852_(number) * VaultHudCard.LINE_SCALE;
        // Example: a label 60 wide and a number 10 wide give left = -35, centring the label at -5
        // and the number at 30, so the whole line is centred on 0.
        float left = -(labelWidth + numberWidth) / 2.0F;

        // Both segments share one white-with-alpha colour; their own colours are set on the
        // components.
        int argb = VaultHudCard.whiteWithAlpha(alpha);
        HudCenteredText.draw(poseStack, font, buffer, label, left + labelWidth / 2.0F,
            VaultHudCard.LINE_CENTRE_Y, VaultHudCard.LINE_SCALE, argb);
        // Only the number's scale grows with pop; its centre stays fixed, so the swell never
        // pushes the label.
        HudCenteredText.draw(poseStack, font, buffer, number, left + labelWidth + numberWidth / 2.0F,
            VaultHudCard.LINE_CENTRE_Y, VaultHudCard.LINE_SCALE * (1.0F + NUMBER_POP_EXTRA_SCALE * pop), argb);
    }

}
