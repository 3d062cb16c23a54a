/*
 * Draws the vault experience bar HUD element. It draws a dark strip, a filled strip whose width
 * follows level progress, and overlays whose alpha follows an exp-gain animation. Decorations go
 * on top, then a centred vault level label above the bar. Position, scale and the hidden flag are
 * read from and written to ModOptions, so the HUD editor and the settings list share one stored
 * state. The animation clock and the level text live as static state on VaultBarOverlay, and this
 * method advances and refreshes them every frame it draws.
 */
package selnenor.vault.client.render.hud.module;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;

import selnenor.vault.client.gui.helper.FontHelper;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.hud.module.context.ModuleRenderContext;
import selnenor.vault.client.render.hud.module.settings.ModuleSetting;
import selnenor.vault.client.render.hud.module.settings.SliderSetting;
import selnenor.vault.client.render.hud.module.settings.ToggleButtonSetting;
import selnenor.vault.init.ModOptions;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.TextComponent;

public class VaultBarModule extends AbstractHudModule<ModuleRenderContext> {

    public VaultBarModule() {
        super("vault_bar", "Vault Bar", "Display players vault experience bar.");
    }

    @Override
    protected void renderModule(ModuleRenderContext context) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Without a local player there is nothing to show, and returning before the push below
        // keeps the pose stack balanced.
        if (player == null) {
            return;
        }

        // The hidden flag only suppresses in-game drawing, so a hidden bar can still be seen and
        // moved in the editor.
        if (ModOptions.VAULT_LEVEL_BAR_HIDDEN.getValue()) {
            if (context.isEditing()) {
                // Allow rendering in editor
            } else {
                return; // Hide the module in-game
            }
        }

        // Creative and spectator players don't need to see the bar, while editing keeps it visible so it can be moved
        if ((player.m_7500_() || player.m_5833_()) && !context.isEditing()) {
            return;
        }

        PoseStack stack = context.getPoseStack();
        // Paired with the pop at the end; no return happens between them.
        stack.m_85836_();

        // The 7-pixel shift leaves room for the label at y -6, and 7 plus the bar height 5 gives
        // the 12 reported by baseHeight.
        stack.m_85837_(0, 7, 0);

        int xTex = 1;
        int yTex = 1;
        int width = 83;
        int height = 5;
        int vHeight = 6;
        // Fill width is width times this fraction, truncated and capped at width: 0.5 gives 41
        // pixels, and anything above 1 stays at 83.
        float expPercentage = VaultBarOverlay.levelProgress();

        // Advance the exp gain animation by the time since the last frame
        long currentMillis = System.currentTimeMillis();
        // Elapsed milliseconds since the last drawn frame; previousTick is updated right after, so
        // each frame advances the animation only by its own gap.
        VaultBarOverlay.expGainedAnimation.tick((int) (currentMillis - VaultBarOverlay.previousTick));
        VaultBarOverlay.previousTick = currentMillis;

        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_157456_(0, VaultBarOverlay.VAULT_HUD_SPRITE);
        minecraft.f_91065_.m_93228_(stack, 0, 0, xTex, yTex, width, height); // dark

        // Skipped at zero alpha; otherwise drawn one pixel up and left, slightly larger than the
        // bar, with alpha taken from the animation.
        if (VaultBarOverlay.expGainedAnimation.getValue() != 0.0F) {
            RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, VaultBarOverlay.expGainedAnimation.getValue());
            minecraft.f_91065_.m_93228_(stack, -1, -1, 62, 41, 84, 7); // lighter/animation
        }

        minecraft.f_91065_.m_93228_(stack, 0, 0, xTex, yTex + vHeight, Math.min(width, (int) (width * expPercentage)), height); // light

        if (VaultBarOverlay.expGainedAnimation.getValue() != 0.0F) {
            RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, VaultBarOverlay.expGainedAnimation.getValue());
            minecraft.f_91065_.m_93228_(stack, -1, -1, 62, 49, Math.min(width, (int) (width * expPercentage)), 7); // lighter/animation
            // Restores full opacity so decorations and the label are not faded by the animation
            // alpha.
            RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        }

        // Effects drawn on top of the bar, see VaultBarDecorations
        VaultBarDecorations.renderAll(stack, width, height);

        // Creative and spectator players don't need to see the level, while editing keeps it visible so it can be moved
        if ((!player.m_7500_() && !player.m_5833_()) || context.isEditing()) {
            // Colored vault level string
            VaultBarOverlay.VAULT_LEVEL_SUPPLIER.ifChanged(VaultBarOverlay::onVaultLevelChanged);
            // Text is batched into a buffer over the shared tesselator and only appears once the
            // buffer is flushed a few lines below.
            MultiBufferSource.BufferSource buffer = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());
            // Centres the label over the bar: with a 20-pixel-wide label, x is 42 - 10 = 32.
            int stringWidth = 42 - minecraft.f_91062_.m_92852_(VaultBarOverlay.vaultLevelComponent) / 2;
            int y = -6;
            FontHelper.drawStringWithBorder(stringWidth, y, -6601, 3945472, VaultBarOverlay.vaultLevelComponent.m_7532_(), minecraft, stack, buffer);
            RenderSystem.m_69482_();
            buffer.m_109911_();
            RenderSystem.m_69465_();
        }

        stack.m_85849_();
    }

    @Override
    protected int baseWidth(ModuleRenderContext context) {
        // Must match the drawn bar width of 83.
        return 83;
    }

    @Override
    protected int baseHeight(ModuleRenderContext context) {
        return 12;
    }

    @Override
    public HudPosition getPosition() {
        return ModOptions.VAULT_BAR_POSITION.getValue();
    }

    @Override
    public void setPosition(HudPosition pos) {
        ModOptions.VAULT_BAR_POSITION.setValue(pos);
    }

    @Override
    public float getScale() {
        return ModOptions.VAULT_BAR_SCALE.getValue();
    }

    @Override
    public void resetToDefaultPosition() {
        // Resetting also restores scale and the hidden flag, not only the position.
        ModOptions.VAULT_BAR_POSITION.resetToDefault();
        ModOptions.VAULT_BAR_SCALE.resetToDefault();
        ModOptions.VAULT_LEVEL_BAR_HIDDEN.resetToDefault();
    }

    @Override
    public boolean isHidden(ModuleRenderContext context) {
        // Ignores the context; the editor exception is handled in renderModule.
        return ModOptions.VAULT_LEVEL_BAR_HIDDEN.getValue();
    }

    @Override
    public boolean replacedByModernHud() {
        return true;
    }

    @Override
    public List<ModuleSetting> getSettings() {
        // The slider works in scale minus 0.5 and stores value plus 0.5, so a stored scale of 1.0
        // shows as 0.5 and writes back unchanged; the toggle reads "Off" while the hidden flag is
        // set.
        return List.of(
                new ToggleButtonSetting(
                        "enabled",
                        new TextComponent("Enabled"),
                        new TextComponent("Toggle the visibility of the vault xp bar."),
                        () -> ModOptions.VAULT_LEVEL_BAR_HIDDEN.getValue() ? "Off" : "On",
                        () -> ModOptions.VAULT_LEVEL_BAR_HIDDEN.setValue(!ModOptions.VAULT_LEVEL_BAR_HIDDEN.getValue())
                ),
                new SliderSetting(
                        "size",
                        new TextComponent("Size"),
                        new TextComponent("Controls the size of the vault bar."),
                        () -> new TextComponent("Size"),
                        () -> ModOptions.VAULT_BAR_SCALE.getValue() - 0.5f,
                        v -> ModOptions.VAULT_BAR_SCALE.setValue(v + 0.5f)
                )
        );
    }
}
