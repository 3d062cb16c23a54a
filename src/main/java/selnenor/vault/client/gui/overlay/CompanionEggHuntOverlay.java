/*
 * Draws a tinted, full-screen vignette texture that grows stronger as the local player nears the
 * spawn position of their own companion egg hunt. render passes a chain of guards (player, an
 * active client vault, the hunt objective, this player's hunt entry, and both the offered flag and
 * the spawn position) and returns quietly if any is missing. It then maps distance to an alpha and
 * hands it to renderVignette, which draws one textured quad and then resets the render state.
 */
package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import selnenor.vault.VaultMod;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.companion.CompanionEggHunt;
import selnenor.vault.core.vault.companion.HuntInstance;
import selnenor.vault.core.vault.companion.HuntMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.ForgeIngameGui;
import net.minecraftforge.client.gui.IIngameOverlay;

/**
 * Renders a vignette around the screen when the player is close to a companion egg.
 */
@OnlyIn(Dist.CLIENT)
public class CompanionEggHuntOverlay implements IIngameOverlay {

    private static final ResourceLocation VIGNETTE = VaultMod.id("textures/gui/egg_vignette.png");

    private static final float MAX_DISTANCE = 128.0F;

    @Override
    public void render(ForgeIngameGui gui, PoseStack matrixStack, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();

        LocalPlayer player = mc.f_91074_;
        if (player == null) {
            return;
        }

        if (ClientVaults.getActive().isEmpty()) {
            return;
        }

        Vault vault = VaultUtils.getVault(player.f_19853_).orElse(null);
        if (vault == null) {
            return;
        }

        if (!vault.has(Vault.COMPANION_EGG_HUNT)) {
            return;
        }

        CompanionEggHunt hunt = vault.get(Vault.COMPANION_EGG_HUNT);
        if (hunt == null) {
            return;
        }

        HuntMap hunts = hunt.get(CompanionEggHunt.HUNTS);
        // Hunts are keyed by the player's UUID, so only the egg offered to this player drives the
        // overlay.
        if (!hunts.containsKey(player.m_142081_())) {
            return;
        }

        HuntInstance huntInstance = hunts.get(player.m_142081_());
        if (!huntInstance.has(HuntInstance.OFFERED) || !huntInstance.has(HuntInstance.SPAWNED_POSITION)) {
            return;
        }

        // The square root turns the squared block distance into a straight-line distance in
        // blocks.
        double distance = Math.sqrt(huntInstance.get(HuntInstance.SPAWNED_POSITION).m_123331_(player.m_142538_()));
        float alphaFactor = (float) Mth.m_14008_(distance / MAX_DISTANCE, 0, 1);
        // exp(x) - 1 grows slowly near the egg and steeply further out; it reaches 1 at x = ln 2,
        // about 89 blocks.
        alphaFactor = (float) Mth.m_14008_(Math.exp(alphaFactor) - 1, 0, 1);

        // Fades out as the player moves away from the egg.
        float alpha = 0.65F - alphaFactor;

        if (alpha > 0) {
            int color = 0x5880C7;
            TextColor textColor = TextColor.m_131266_(color);

            this.renderVignette(textColor, alpha, matrixStack, width, height);
        }
    }

    private void renderVignette(TextColor color, float alpha, PoseStack matrixStack, int width, int height) {
        RenderSystem.m_69458_(false);
        RenderSystem.m_69465_();
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();

        int colorValue = color.m_131265_();
        // Unpacks 24-bit RGB into 0..1 floats; 0x5880C7 gives about 0.345, 0.502 and 0.780.
        float r = ((colorValue >> 16) & 255) / 255.0F;
        float g = ((colorValue >> 8) & 255) / 255.0F;
        float b = ((colorValue >> 0) & 255) / 255.0F;

        RenderSystem.m_157429_(r, g, b, alpha);
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, VIGNETTE);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // A single quad covers the whole screen, with texture coordinates from 0 to 1 so the
        // vignette stretches to fit.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        buffer.m_5483_(0, height, -90.0).m_7421_(0.0F, 1.0F).m_5752_();
        buffer.m_5483_(width, height, -90.0).m_7421_(1.0F, 1.0F).m_5752_();
        buffer.m_5483_(width, 0, -90.0).m_7421_(1.0F, 0.0F).m_5752_();
        buffer.m_5483_(0, 0, -90.0).m_7421_(0.0F, 0.0F).m_5752_();
        tesselator.m_85914_();

        // Restores the state changed above and resets the color to opaque white, so later HUD
        // draws are not tinted or faded.
        RenderSystem.m_69458_(true);
        RenderSystem.m_69482_();
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_69453_();
    }
}
