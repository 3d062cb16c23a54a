/*
 * Draws the Crystal Caves room HUD at the top centre of the screen. It shows a goal title or
 * pulsing jackpot title, a row of crystal slots filled by perfect geodes, an untouched-geode count
 * and a hint line. Static fields remember, per room, how many perfects were seen and whether the
 * jackpot was paid. A newly filled slot or newly paid jackpot therefore plays a short pop
 * animation. render is meant to run every frame and updates that state before drawing.
 */
package selnenor.vault.client.render.challenge;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.client.gui.overlay.ScreenCard;
import selnenor.vault.client.render.healthbar.DamageNumberGroup;
import selnenor.vault.client.render.hud.HudCenteredText;
import selnenor.vault.client.render.hud.InventoryHudHelper;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.vault.challenge.crystal.CrystalCavesChallengeManager;
import selnenor.vault.core.vault.challenge.crystal.CrystalGrade;
import selnenor.vault.core.vault.objective.raid.RaidPactCard;
import selnenor.vault.init.ModItems;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class CrystalCavesRoomHud {

    private static final int WHITE_RGB = 0xFFFFFF;
    private static final int GREY_RGB = 0xBDBDBD;

    private static final float TITLE_Y = 13.0F;
    private static final float TITLE_SCALE = 0.85F;

    private static final float SLOT_TOP = 21.0F;
    private static final int SLOT_SIZE = 16;
    private static final int SLOT_STEP = 22;
    private static final float EMPTY_SLOT_BRIGHTNESS = 0.45F;
    private static final float EMPTY_SLOT_OPACITY = 0.75F;
    private static final float SLOT_POP_MILLIS = 300.0F;
    private static final float SLOT_POP_EXTRA_SCALE = 0.45F;

    private static final float UNTOUCHED_Y = 44.0F;
    private static final float HINT_Y = 51.0F;
    private static final String QUICK_END_HINT = "Shift right click the challenge controller to end early";
    private static final float SMALL_TEXT_SCALE = 0.6F;
    /**
     * Evaluates to 56 (slot top 21 plus slot size 16 plus 19) and is handed to ScreenCard so other
     * cards stay below the HUD.
     */
    private static final float HUD_BOTTOM = SLOT_TOP + SLOT_SIZE + 19.0F;

    private static final String JACKPOT_WORD = "JACKPOT!";
    private static final float JACKPOT_SCALE = 1.3F;
    private static final float JACKPOT_PULSE = 0.055F;
    private static final float JACKPOT_PULSE_PERIOD_MILLIS = 1000.0F;
    private static final float JACKPOT_POP_MILLIS = 300.0F;

    private static final float SHIMMER_LIFT_TOWARD_WHITE = 0.75F;

    private static final Style BOLD = Style.f_131099_.m_131136_(true);
    private static final ItemStack SLOT_ICON = new ItemStack(ModItems.VAULT_CRYSTAL);

    /**
     * Per-room animation state, reset whenever a different room UUID is rendered. A timestamp of 0
     * means no pop is pending, so that element is drawn at full size.
     */
    private static @Nullable UUID shownRoom;
    private static int shownPerfects;
    private static long lastSlotFilledAtMillis;
    private static long jackpotShownAtMillis;
    private static boolean jackpotShown;

    private CrystalCavesRoomHud() {
    }

    /**
     * When the room has no crystals, nothing is drawn and the animation state is left as it was.
     */
    public static void render(CrystalCavesChallengeManager room, PoseStack poseStack, int screenWidth) {
        List<CrystalCavesChallengeManager.CrystalProgress> crystals = room.crystalProgress();
        if (crystals.isEmpty()) {
            return;
        }
        int untouched = (int) crystals.stream().filter(CrystalCavesChallengeManager.CrystalProgress::untouched).count();
        int perfects = (int) crystals.stream().filter(c -> c.grade() == CrystalGrade.PERFECT).count();
        int perfectsNeeded = room.perfectsForJackpot();
        long now = Util.m_137550_();
        trackPops(room.uuid, perfects, room.isJackpotPaid(), now);

        Font font = Minecraft.m_91087_().f_91062_;
        poseStack.m_85836_();
        // Everything below is laid out around x = 0, which is now the horizontal screen centre.
        poseStack.m_85837_(screenWidth / 2.0D, 0.0D, 0.0D);

        MultiBufferSource.BufferSource buffer = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());
        // A paid jackpot replaces the goal title; when no perfects are needed, neither the goal
        // title nor the slots are shown.
        if (room.isJackpotPaid()) {
            drawJackpotTitle(poseStack, font, buffer, now);
        } else if (perfectsNeeded > 0) {
            HudCenteredText.draw(poseStack, font, buffer, goalTitle(perfectsNeeded), 0.0F, TITLE_Y, TITLE_SCALE);
        }
        HudCenteredText.draw(poseStack, font, buffer, untouchedLine(untouched), 0.0F, UNTOUCHED_Y, SMALL_TEXT_SCALE);
        HudCenteredText.draw(poseStack, font, buffer,
                RaidPactCard.coloured(QUICK_END_HINT, GREY_RGB), 0.0F, HINT_Y, SMALL_TEXT_SCALE);
        // Flushes the batched text before the slot icons are rendered.
        buffer.m_109911_();

        if (perfectsNeeded > 0) {
            // The filled count is clamped, so 5 perfects with 3 needed still shows exactly 3
            // filled slots.
            drawSlots(poseStack, Math.min(perfects, perfectsNeeded), perfectsNeeded, now);
        }
        ScreenCard.keepClearBelowTopHud(poseStack, HUD_BOTTOM);
        // Resets the shader colour to opaque white so a tint left by the slot draws does not carry
        // into later rendering.
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        poseStack.m_85849_();
    }

    /**
     * On a room change the current counts are adopted without animating, so a room entered with
     * perfects or a paid jackpot shows them at rest. After that, only an increase in perfects
     * restarts the slot pop. Only the first paid frame starts the jackpot pop.
     */
    private static void trackPops(UUID room, int perfects, boolean jackpotPaid, long now) {
        if (!room.equals(shownRoom)) {
            shownRoom = room;
            shownPerfects = perfects;
            lastSlotFilledAtMillis = 0L;
            jackpotShown = jackpotPaid;
            jackpotShownAtMillis = 0L;
        }
        if (perfects > shownPerfects) {
            shownPerfects = perfects;
            lastSlotFilledAtMillis = now;
        }
        if (jackpotPaid && !jackpotShown) {
            jackpotShown = true;
            jackpotShownAtMillis = now;
        }
    }

    private static Component goalTitle(int perfectsNeeded) {
        return RaidPactCard.coloured("Mine ", WHITE_RGB)
                .m_7220_(RaidPactCard.coloured(perfectsNeeded + " Perfect", DamageNumberGroup.CRYSTAL_PERFECT.getColor()))
                .m_7220_(RaidPactCard.coloured(perfectsNeeded == 1 ? " Geode" : " Geodes", WHITE_RGB));
    }

    private static Component untouchedLine(int untouched) {
        if (untouched == 0) {
            return RaidPactCard.coloured("No Untouched Geodes left", GREY_RGB);
        }
        return RaidPactCard.coloured(String.valueOf(untouched), WHITE_RGB)
                .m_7220_(RaidPactCard.coloured(
                        untouched == 1 ? " Untouched Geode left" : " Untouched Geodes left", GREY_RGB));
    }

    /**
     * The pop eases in over 300 ms after the jackpot is first seen. The pulse multiplies by 1 -
     * |sin(2π·t/1000)|·0.055, so it dips to 0.945 at 250 and 750 ms of each second and returns to
     * 1.
     */
    private static void drawJackpotTitle(PoseStack poseStack, Font font, MultiBufferSource buffer, long now) {
        float popProgress = jackpotShownAtMillis == 0L ? 1.0F
                : Mth.m_14036_((now - jackpotShownAtMillis) / JACKPOT_POP_MILLIS, 0.0F, 1.0F);
        float pulse = 1.0F - Mth.m_14154_(
                Mth.m_14031_((now % (long) JACKPOT_PULSE_PERIOD_MILLIS) / JACKPOT_PULSE_PERIOD_MILLIS
                        * ((float) Math.PI * 2.0F))) * JACKPOT_PULSE;
        float scale = JACKPOT_SCALE * pulse * Easing.EASE_OUT_BACK.calc(popProgress);
        // Skips the draw when the eased pop yields a zero or negative scale.
        if (scale <= 0.0F) {
            return;
        }
        int baseRgb = DamageNumberGroup.CRYSTAL_JACKPOT.getColor();
        Component word = ShimmerText.shimmer(JACKPOT_WORD, baseRgb,
                ColorUtil.liftTowardWhite(baseRgb, SHIMMER_LIFT_TOWARD_WHITE)).m_130948_(BOLD);
        HudCenteredText.draw(poseStack, font, buffer, word, 0.0F, TITLE_Y, scale);
    }

    private static void drawSlots(PoseStack poseStack, int filled, int slots, long now) {
        // Centres the row. For 3 slots the span is 3·22 − 6 = 60, so left is −30 and the slot
        // centres fall at −22, 0 and 22.
        float left = -((slots * SLOT_STEP - (SLOT_STEP - SLOT_SIZE)) / 2.0F);
        float popProgress = lastSlotFilledAtMillis == 0L ? 1.0F
                : Mth.m_14036_((now - lastSlotFilledAtMillis) / SLOT_POP_MILLIS, 0.0F, 1.0F);
        float popLeft = 1.0F - popProgress;
        for (int slot = 0; slot < slots; slot++) {
            boolean isFilled = slot < filled;
            // Only the most recently filled slot pops, scaling from 1.45 back to 1 with the square
            // of the remaining time. At 150 ms in, the scale is 1 + 0.45·0.25 ≈ 1.11.
            float scale = isFilled && slot == filled - 1
                    ? 1.0F + SLOT_POP_EXTRA_SCALE * popLeft * popLeft
                    : 1.0F;
            poseStack.m_85836_();
            // Moves to the slot centre, scales, then shifts back by half a slot so the icon scales
            // about its own centre.
            poseStack.m_85837_(left + slot * SLOT_STEP + SLOT_SIZE / 2.0F, SLOT_TOP + SLOT_SIZE / 2.0D, 0.0D);
            poseStack.m_85841_(scale, scale, 1.0F);
            poseStack.m_85837_(-SLOT_SIZE / 2.0D, -SLOT_SIZE / 2.0D, 0.0D);
            // Empty slots are drawn at 0.75 opacity and 0.45 brightness; filled slots are fully
            // opaque.
            InventoryHudHelper.renderScaledGuiItem(poseStack, SLOT_ICON, 0, 0, false,
                    isFilled ? 1.0F : EMPTY_SLOT_OPACITY, null, !isFilled, EMPTY_SLOT_BRIGHTNESS);
            poseStack.m_85849_();
        }
    }
}
