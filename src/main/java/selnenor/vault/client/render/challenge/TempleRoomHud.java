/*
 * Draws the Temple HUD at the top centre of the screen: a textured frame whose visibility bar is
 * tinted by TempleThreatLook, a 1-pixel notch at the config's lock level, and a head line with
 * text lines under it through RaidVaultHud.drawHeadLines. render is the only entry point; it needs
 * a local player and the temple's config, shifts the pose to the screen centre so every frame
 * offset is centre-relative, and restores the pose and shader colour afterwards. While the
 * spotlight is on the bar shows the local player's own visibility level; otherwise it stays empty.
 */
package selnenor.vault.client.render.challenge;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.render.raid.RaidVaultHud;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.vault.challenge.temple.TempleCarry;
import selnenor.vault.core.vault.challenge.temple.TempleChallengeManager;
import selnenor.vault.core.vault.challenge.temple.TempleSpotlight;
import selnenor.vault.core.vault.challenge.temple.TempleWatchersConfig;
import selnenor.vault.core.vault.objective.raid.RaidHoardKind;
import selnenor.vault.core.vault.objective.raid.RaidPactCard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Temple's HUD: a visibility bar in a frame with a notch at the lock line, the player's state word as the head
 * line and the crate and hint lines below it.
 */
@OnlyIn(Dist.CLIENT)
public final class TempleRoomHud {
    private static final int SPOTTED_RGB = 0xFF4D4D;
    private static final int SPOTTED_FLASH_RGB = 0xFFD0C8;
    /**
     * Period of the SPOTTED colour pulse between the red and the pale flash.
     */
    private static final long SPOTTED_PULSE_MS = 500L;

    private static final int HIDDEN_RGB = 0xD8F3FF;
    private static final int EXPOSED_RGB = 0xA8A8A8;
    private static final int IN_THE_LIGHT_RGB = 0xFF8A1F;

    /**
     * One texture sheet, 200 × 50: the frame crop sits at (0, 0) and is 147 × 26, and the bar fill
     * strip sits at v 30.
     */
    private static final ResourceLocation FRAME = VaultMod.id("textures/gui/challenge/temple/watchers_hud.png");
    private static final int TEXTURE_WIDTH = 200;
    private static final int TEXTURE_HEIGHT = 50;

    // ─── The crop ─────────────────────────────────────────────────────────────────────────

    /** The frame's left edge, relative to the screen centre. */
    private static final int FRAME_LEFT = -74;
    private static final int FRAME_WIDTH = 147;
    private static final int FRAME_HEIGHT = 26;

    /** The track's left and top edges, in frame-local pixels; also the fill's u in the texture. */
    private static final int BAR_LEFT = 10;

    private static final int BAR_TOP = 10;
    private static final int BAR_WIDTH = 128;
    private static final int BAR_HEIGHT = 8;

    /** Where the fill graphic sits in the texture (v). */
    private static final int FILL_TOP = 30;

    /** The 1px notch marking the lock line's share of the track. */
    private static final int NOTCH_ARGB = 0x90000000;

    private TempleRoomHud() {
    }

    public static void render(TempleChallengeManager temple, PoseStack matrixStack, int scaledWidth) {
        Minecraft mc = Minecraft.m_91087_();
        TempleWatchersConfig config = temple.getConfig();
        if (mc.f_91074_ == null || config == null) {
            return;
        }

        float share;
        List<Component> lines = new ArrayList<>();
        Component head;

        if (temple.isSpotlightOn()) {
            UUID you = mc.f_91074_.m_142081_();

            // The player's visibility level is read as 0..100, divided by 100 and bounded to 0..1,
            // the same scale as the notch.
            share = Mth.m_14036_(temple.getVisibility().levelOf(you) / 100.0F, 0.0F, 1.0F);
            head = stateWord(temple, you);

            lines.add(crateLine(temple));

            // The carry hint is added under the crate line only while the local player is
            // carrying.
            if (TempleCarry.isCarrying(mc.f_91074_)) {
                lines.add(RaidPactCard.coloured("Walk it into the beam", 0xAAAAAA));
            }

            // Stage 1 adds the hiding hint as a further line.
            if (temple.getStage() == 1) {
                lines.add(RaidPactCard.coloured("Stay out of the light. Hide under cover.", 0xAAAAAA));
            }
        } else {
            // Dormant: an empty bar and a prompt to wake the Watchers.
            share = 0.0F;
            head = RaidPactCard.coloured("The Watchers sleep", 0xFFFFFF);
            lines.add(RaidPactCard.coloured("Click the altar to wake them", 0xAAAAAA));
        }

        // lockAt is on the same 0..100 scale; e.g. lockAt 70 puts the notch at round(128 × 0.7) =
        // 90 pixels into the track, 26 pixels right of the screen centre.
        float notchShare = config.visibility().lockAt() / 100.0F;

        // The translation is pushed so the drawing happens relative to the screen centre, and
        // popped at the end.
        matrixStack.m_85836_();
        matrixStack.m_85837_(scaledWidth / 2.0D, 0.0D, 0.0D);

        drawFrame(matrixStack, share, TempleThreatLook.barRgb(share), notchShare);
        RaidVaultHud.drawHeadLines(matrixStack, mc.f_91062_, head, lines);

        // Reset the shader colour so later HUD drawing is not left tinted.
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        matrixStack.m_85849_();
    }

    /**
     * The state word: CAUGHT during the alarm, a pulsing SPOTTED while the spotlight is locked on the player, otherwise
     * the player's sight.
     */
    private static Component stateWord(TempleChallengeManager temple, UUID player) {
        // Order decides the word: the alarm wins, then a spotlight lock on this player, then the
        // player's sight.
        if (temple.isAlarm()) {
            return RaidPactCard.coloured("CAUGHT!", SPOTTED_RGB);
        }

        TempleSpotlight spotlight = temple.getSpotlight();
        // A null spotlight or a lock on someone else falls through to the sight word.
        if (spotlight != null && player.equals(spotlight.getLockedPlayer())) {
            float pulse = GuiMotion.pulse(System.currentTimeMillis(), SPOTTED_PULSE_MS);
            return RaidPactCard.coloured("SPOTTED!", ColorUtil.mixRgb(SPOTTED_RGB, SPOTTED_FLASH_RGB, pulse));
        }

        // A switch expression over the sight value, which must cover every constant; a new
        // constant needs a word here.
        return switch (temple.getVisibility().sightOf(player)) {
            case HIDDEN -> RaidPactCard.coloured("HIDDEN", HIDDEN_RGB);
            case LIT -> RaidPactCard.coloured("IN THE LIGHT!", IN_THE_LIGHT_RGB);
            case EXPOSED -> RaidPactCard.coloured("EXPOSED", EXPOSED_RGB);
        };
    }

    private static void drawFrame(PoseStack matrixStack, float share, int fillRgb, float notchShare) {
        // The state set here is shared by the frame, fill and notch draws that follow.
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, FRAME);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);

        // The frame's top sits 8 pixels below the screen top; the track sits 10 pixels inside the
        // frame on both axes.
        int frameTop = 8;
        int barLeft = FRAME_LEFT + BAR_LEFT;
        int barTop = frameTop + BAR_TOP;

        GuiComponent.m_93133_(matrixStack, FRAME_LEFT, frameTop, 0.0F, 0.0F, FRAME_WIDTH, FRAME_HEIGHT,
                TEXTURE_WIDTH, TEXTURE_HEIGHT);

        // Fill width is the share of the 128-pixel track, e.g. share 0.5 gives 64 pixels; a zero
        // width skips the tinted draw.
        int fillWidth = Math.round(BAR_WIDTH * Mth.m_14036_(share, 0.0F, 1.0F));
        if (fillWidth > 0) {
            // The 0xRRGGBB fill colour is split into channels as the shader tint; the strip's u is
            // BAR_LEFT so the texture lines up with the track.
            RenderSystem.m_157429_(
                    (fillRgb >> 16 & 0xFF) / 255.0F,
                    (fillRgb >> 8 & 0xFF) / 255.0F,
                    (fillRgb & 0xFF) / 255.0F,
                    1.0F);
            GuiComponent.m_93133_(matrixStack, barLeft, barTop, BAR_LEFT, FILL_TOP, fillWidth, BAR_HEIGHT, TEXTURE_WIDTH,
                    TEXTURE_HEIGHT);
            RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        }

        int notchX = barLeft + Math.round(BAR_WIDTH * Mth.m_14036_(notchShare, 0.0F, 1.0F));
        // The notch is one pixel wide and as tall as the track, drawn over both frame and fill.
        GuiComponent.m_93172_(matrixStack, notchX, barTop, notchX + 1, barTop + BAR_HEIGHT, NOTCH_ARGB);
    }

    /**
     * The crate line: the current crate, its count and kind; at the unique stage, or with no crate kind, the line for
     * the unique crate instead.
     */
    private static Component crateLine(TempleChallengeManager temple) {
        int stage = temple.getStage();
        int kind = temple.getCrateKind();

        // Stage 5 or a crate kind of −1 shows the unique crate line instead.
        if (stage == 5 || kind == -1) {
            return RaidPactCard.coloured("The Unique Crate: carry it to the lit door", 0x7CF0D2);
        }

        // The kind goes through Mth.m_14045_ with bounds 0 and the last index, so an index past
        // the list picks the nearest kind instead of throwing.
        RaidHoardKind hoardKind = RaidHoardKind.values()[Mth.m_14045_(kind, 0, RaidHoardKind.values().length - 1)];

        // The stage is shown against a total of 4, with the count and kind in that kind's colour.
        return RaidPactCard.coloured("Crate " + stage + " of 4: ", 0xFFFFFF)
                .m_7220_(RaidPactCard.coloured(temple.getCrateCount() + " " + hoardKind.getDisplayName(), hoardKind.getRgb()));
    }
}
