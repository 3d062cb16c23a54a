/*
 * Draws the downed-state HUD from values held in DownedClientData, choosing between two views on
 * each frame. A downed local player sees their own bleed-out screen; otherwise the overlay shows a
 * timed alert about a downed teammate, plus a prompt or progress bar for a revive target. Apart
 * from the vignette texture the overlay keeps no state: everything shown is read fresh each frame,
 * and its only write back is clearing a stale alert. Layout is anchored to the screen centre, and
 * each bar is a fill drawn over a black rectangle with a 1 px edge.
 */
package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import selnenor.vault.VaultMod;
import selnenor.vault.client.DownedClientData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.ForgeIngameGui;
import net.minecraftforge.client.gui.IIngameOverlay;

@OnlyIn(Dist.CLIENT)
public class DownedOverlay implements IIngameOverlay {

    private static final ResourceLocation VIGNETTE_LOCATION = VaultMod.id("textures/gui/vignette.png");

    @Override
    public void render(ForgeIngameGui gui, PoseStack matrixStack, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        // The branches are exclusive, so a downed player never sees teammate alerts or the reviver
        // prompt.
        if (DownedClientData.isLocalPlayerDowned()) {
            renderDownedHud(matrixStack, width, height, mc);
        } else {
            renderTeammateIndicators(matrixStack, width, height, mc, partialTick);
            renderReviverHud(matrixStack, width, height, mc);
        }
    }

    private void renderDownedHud(PoseStack matrixStack, int width, int height, Minecraft mc) {
        Font font = mc.f_91062_;

        float remainingSeconds = DownedClientData.getBleedOutSecondsRemaining();
        float maxSeconds = DownedClientData.getMaxBleedOutSeconds();
        // A max of zero or less gives fraction 0, meaning an empty bar and the strongest vignette,
        // instead of a division by zero. For example, 15 of 30 seconds gives 0.5.
        float timerFraction = maxSeconds > 0 ? remainingSeconds / maxSeconds : 0;

        // Intensity rises as time runs out. At fraction 0.5 the intensity is 0.5, so
        // renderRedVignette uses alpha 0.3 + 0.25 = 0.55.
        this.renderRedVignette(matrixStack, width, height, 1.0F - timerFraction);

        // Timer bar
        int barWidth = 200;
        int barHeight = 5;
        int barX = (width - barWidth) / 2;
        int barY = height / 2 + 14;

        // Background
        GuiComponent.m_93172_(matrixStack, barX - 1, barY - 1, barX + barWidth + 1, barY + barHeight + 1, 0xFF000000);

        // Timer bar fill
        int filledWidth = (int) (barWidth * timerFraction);
        int barColor = this.getTimerColor(timerFraction);
        GuiComponent.m_93172_(matrixStack, barX, barY, barX + filledWidth, barY + barHeight, barColor);

        // Timer text
        String timerText = String.format("%.1f", remainingSeconds);
        int timerTextWidth = font.m_92895_(timerText);
        font.m_92750_(matrixStack, timerText, (width - timerTextWidth) / 2.0F, barY + barHeight + 4, 0xFFFFFFFF);

        // "DOWNED" text
        String downedTitle = "DOWNED";
        int titleWidth = font.m_92895_(downedTitle);
        // Lines stack 4, 18 and 32 px past the bar's bottom edge, with the revive bar at 46,
        // giving each line its own 14 px band.
        font.m_92750_(matrixStack, downedTitle, (width - titleWidth) / 2.0F, barY + barHeight + 18, 0xFFFF4444);

        // Being revived indicator
        DownedClientData.ReviveInfo revive = DownedClientData.getActiveRevive();
        // A negative progress counts as no revive in progress, even when a ReviveInfo exists.
        if (revive != null && revive.progress() >= 0) {
            String revivingText = "Being revived...";
            int revTextWidth = font.m_92895_(revivingText);
            font.m_92750_(matrixStack, revivingText, (width - revTextWidth) / 2.0F, barY + barHeight + 32, 0xFF44FF44);

            // Revive progress bar
            int revBarWidth = 160;
            int revBarX = (width - revBarWidth) / 2;
            int revBarY = barY + barHeight + 46;

            // The background runs to revBarY + 4 and the fill to revBarY + 3, leaving a 1 px black
            // edge on every side of a 3 px bar.
            GuiComponent.m_93172_(matrixStack, revBarX - 1, revBarY - 1, revBarX + revBarWidth + 1, revBarY + 4, 0xFF000000);
            // Progress is scaled as a fraction of 160 px, so 0.25 fills 40 px.
            int revFilledWidth = (int) (revBarWidth * revive.progress());
            GuiComponent.m_93172_(matrixStack, revBarX, revBarY, revBarX + revFilledWidth, revBarY + 3, 0xFF44FF44);
        } else {
            String waitText = "Waiting for rescue...";
            int waitWidth = font.m_92895_(waitText);
            font.m_92750_(matrixStack, waitText, (width - waitWidth) / 2.0F, barY + barHeight + 32, 0xFFAAAAAA);
        }
    }

    private void renderReviverHud(PoseStack matrixStack, int width, int height, Minecraft mc) {
        String targetName = DownedClientData.getReviveTargetName();
        // With no target there is no one to revive, so nothing is drawn.
        if (targetName == null) return;

        Font font = mc.f_91062_;

        DownedClientData.ReviveInfo revive = DownedClientData.getActiveRevive();
        // Progress alone is not enough; the rescuer must also be this client's player. Someone
        // else's revive of the same target therefore shows the hold hint instead.
        boolean isActivelyReviving = revive != null && revive.progress() >= 0 && mc.f_91074_ != null
                && revive.rescuerUuid().equals(mc.f_91074_.m_142081_());

        if (isActivelyReviving) {
            // Active revive progress
            String revivingText = "Reviving " + targetName + "...";
            int revTextWidth = font.m_92895_(revivingText);
            font.m_92750_(matrixStack, revivingText, (width - revTextWidth) / 2.0F, height / 2.0F + 20, 0xFF44FF44);

            int revBarWidth = 160;
            int revBarX = (width - revBarWidth) / 2;
            int revBarY = height / 2 + 34;

            GuiComponent.m_93172_(matrixStack, revBarX - 1, revBarY - 1, revBarX + revBarWidth + 1, revBarY + 4, 0xFF000000);
            int revFilledWidth = (int) (revBarWidth * revive.progress());
            GuiComponent.m_93172_(matrixStack, revBarX, revBarY, revBarX + revFilledWidth, revBarY + 3, 0xFF44FF44);
        } else {
            // Hint text to interact
            String hintText = "Hold [Right Click] to revive " + targetName;
            int hintWidth = font.m_92895_(hintText);
            font.m_92750_(matrixStack, hintText, (width - hintWidth) / 2.0F, height / 2.0F + 20, 0xFFFFFF44);
        }
    }

    private void renderTeammateIndicators(PoseStack matrixStack, int width, int height, Minecraft mc, float partialTick) {
        // The alert and its expiry check are both skipped while the teammate list is empty, so a
        // stale alert is only cleared on a frame when some teammate is downed.
        if (DownedClientData.getDownedTeammates().isEmpty()) return;

        // Show downed teammate alert near the top of screen
        String alertName = DownedClientData.getLastAlertPlayerName();
        if (alertName != null) {
            // Check if alert is recent (within 3 seconds)
            long elapsed = System.currentTimeMillis() - DownedClientData.getLastAlertTimestamp();
            if (elapsed < 3000) {
                // A linear fade over 3 s: 1500 ms elapsed gives 0.5, which makes an alpha byte of
                // 127 and the colour 0x7FFF4444.
                float alpha = 1.0F - (elapsed / 3000.0F);
                String alertText = alertName + " is downed!";
                int alertWidth = mc.f_91062_.m_92895_(alertText);
                // The floor of 4 matters because the font draw treats an alpha below 4 as fully
                // opaque, which would flash the text solid just before it expires.
                int alertColor = (Math.max(4, (int) (alpha * 255)) << 24) | 0xFF4444;
                mc.f_91062_.m_92750_(matrixStack, alertText, (width - alertWidth) / 2.0F, height / 4.0F, alertColor);
            } else {
                // Once cleared, later frames skip this block until a new alert name arrives.
                DownedClientData.clearLastAlert();
            }
        }
    }

    private void renderRedVignette(PoseStack matrixStack, int width, int height, float intensity) {
        // Ranges from 0.3 with a full timer to 0.8 when the timer is empty.
        float alpha = 0.3F + (intensity * 0.5F);

        RenderSystem.m_69465_();
        RenderSystem.m_69458_(false);
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        // The shader colour multiplies the texture, tinting the vignette red at the computed
        // alpha. It is reset to white at the end so later draws are not tinted.
        RenderSystem.m_157429_(0.8F, 0.0F, 0.0F, alpha);
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, VIGNETTE_LOCATION);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder bufferbuilder = tesselator.m_85915_();
        bufferbuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // A single screen-sized quad with UVs from 0 to 1, so the whole texture stretches over any
        // screen size; it sits at z -90.
        bufferbuilder.m_5483_(0.0D, (double) height, -90.0D).m_7421_(0.0F, 1.0F).m_5752_();
        bufferbuilder.m_5483_((double) width, (double) height, -90.0D).m_7421_(1.0F, 1.0F).m_5752_();
        bufferbuilder.m_5483_((double) width, 0.0D, -90.0D).m_7421_(1.0F, 0.0F).m_5752_();
        bufferbuilder.m_5483_(0.0D, 0.0D, -90.0D).m_7421_(0.0F, 0.0F).m_5752_();
        tesselator.m_85914_();

        RenderSystem.m_69458_(true);
        RenderSystem.m_69482_();
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_69453_();
    }

    private int getTimerColor(float fraction) {
        // The thresholds are exclusive: exactly 0.5 is already yellow, and exactly 0.25 is already
        // red.
        if (fraction > 0.5F) {
            return 0xFFFFFFFF;
        } else if (fraction > 0.25F) {
            return 0xFFFFFF44;
        } else {
            return 0xFFFF4444;
        }
    }
}
