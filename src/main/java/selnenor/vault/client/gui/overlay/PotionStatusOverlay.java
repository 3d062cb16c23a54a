/*
 * Draws the player's active status effects as a grid of framed icons, each with a duration bar and
 * a level number, and is meant to be called on every frame. render filters and sorts the effects
 * and updates two static maps keyed by effect: the longest duration seen and the refresh-cycle
 * state. It then drops entries for effects that ended, lays out rows from the configured anchor
 * and hands each effect to draw. draw paints the frame, the fading icon and the level text, then
 * calls drawDurationBar, which reads both maps, so render's tracking pass must come before any
 * drawing in a frame.
 */
package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.IVaultOptions;
import selnenor.vault.init.ModEffects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

public final class PotionStatusOverlay {
    private static final String HUD_KEY = "potions";
    private static final int ICON_SIZE = 24;
    private static final int EFFECT_SIZE = 18;
    private static final int ICON_OFFSET = 3;
    private static final GuiComponent GUI_HELPER = new GuiComponent() {
    };
    // Tracking for duration bars
    private static final Map<MobEffect, Integer> maxDurations = new HashMap<>();
    /**
     * Once an effect's cycles reach the threshold, its bar stays hidden until the effect leaves
     * the list and its entry is removed.
     */
    private static final Map<MobEffect, EffectInfo> effectInfos = new HashMap<>();
    /**
     * Tick counter seen on the previous call; -1 makes the first frame count as a new tick.
     */
    private static int lastPlayerTick = -1;
    private static final int REFRESH_CYCLE_THRESHOLD = 3;

    /**
     * A refresh cycle is a rise in duration after at least one drop; cycles only ever count up.
     */
    private static class EffectInfo {
        int lastDuration;
        boolean decreased;
        int cycles;
        boolean hide;

        EffectInfo(int duration) {
            this.lastDuration = duration;
        }
    }

    public static void render(PoseStack pose) {
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null) return;

        // Keeps an effect only if its registry key exists, its namespace lacks the excluded
        // substring, and at least one of the two instance flags is true.
        Collection<MobEffectInstance> raw = player.m_21220_().stream().filter(e -> {
            ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(e.m_19544_());
            if (id == null) return false;

            // exclude Xaero's map effects
            if (id.m_135827_().contains("xaero")) return false;

            // only effects that are visible or show an icon
            return e.m_19575_() || e.m_19572_();
        }).toList();
        // With nothing to show, both maps are emptied, so an effect that returns starts fresh
        // tracking.
        if (raw.isEmpty()) {
            maxDurations.clear();
            effectInfos.clear();
            return;
        }

        IVaultOptions opts = (IVaultOptions) mc.f_91066_;
        float potionScale = opts.getPotionScale();
        HudPosition anchor = opts.getHudPositions().getOrDefault(HUD_KEY, defPos(mc));

        List<MobEffectInstance> list = new ArrayList<>(raw);
        // Sorting by the integer MobEffect returns for each effect keeps icon order stable from
        // frame to frame.
        list.sort(Comparator.comparingInt(e -> MobEffect.m_19459_(e.m_19544_())));

        // Update duration tracking
        boolean newTick = player.f_19797_ != lastPlayerTick;
        lastPlayerTick = player.f_19797_;

        for (MobEffectInstance effect : list) {
            MobEffect mobEffect = effect.m_19544_();
            int currentDuration = effect.m_19557_();

            // Update max duration
            Integer maxDuration = maxDurations.get(mobEffect);
            if (maxDuration == null || currentDuration > maxDuration) {
                maxDurations.put(mobEffect, currentDuration);
            }

            // Update effect info for refresh detection
            EffectInfo info = effectInfos.computeIfAbsent(mobEffect, m -> new EffectInfo(currentDuration));
            // Example: 100 then 99 marks a drop, and a later 600 counts cycle 1 and clears the
            // flag. The third such refresh hides the bar, and the debug line logs only when cycles
            // equals the threshold exactly.
            if (newTick) {
                if (currentDuration < info.lastDuration) {
                    info.decreased = true;
                } else if (currentDuration > info.lastDuration && info.decreased) {
                    info.cycles++;
                    info.decreased = false;
                    if (info.cycles == REFRESH_CYCLE_THRESHOLD) {
                        VaultMod.LOGGER.debug("Hiding duration bar for {} due to repeated refresh", mobEffect.m_19482_().getString());
                    }
                }
                info.lastDuration = currentDuration;
            }

            // Effects whose duration is Integer.MAX_VALUE never get a bar.
            info.hide = isInfiniteDuration(effect) || info.cycles >= REFRESH_CYCLE_THRESHOLD;
        }

        // Cleanup expired effects
        maxDurations.keySet().removeIf(effect -> list.stream().noneMatch(e -> e.m_19544_() == effect));
        effectInfos.keySet().removeIf(effect -> list.stream().noneMatch(e -> e.m_19544_() == effect));

        int x = anchor.getScaledX(mc.m_91268_().m_85445_());
        int y = anchor.getScaledY(mc.m_91268_().m_85446_());

        int w = Minecraft.m_91087_().m_91268_().m_85445_();
        // Anchors right of the screen's middle grow their columns leftwards from the anchor.
        boolean rightToLeft = x > w / 2;

        // At scale 1 a row holds round(6) = 6 icons; 1.5 gives 4, and 0.5 gives 12, which is
        // capped at 10.
        int iconsPerRow = Math.min(10, Math.round(6f / potionScale));
        // Each icon is drawn under a pose scaled by potionScale, so the anchor is divided first.
        // For example, x 300 at scale 1.5 becomes 200 and lands back at 300.
        x = (int) (x / potionScale);
        y = (int) (y / potionScale);

        // Render potion effects and duration bars
        for (int i = 0; i < list.size(); i++) {
            pose.m_85836_();

            int row = i / iconsPerRow;
            int col = i % iconsPerRow;
            pose.m_85841_(potionScale, potionScale, 1);
            // Each cell steps 26 units: the 24-unit frame plus a 2-unit gap.
            int drawX = rightToLeft ? x - (col * (ICON_SIZE + 2)) : x + (col * (ICON_SIZE + 2));
            int drawY = y + (row * (ICON_SIZE + 2));

            draw(pose, drawX, drawY, list.get(i));

            pose.m_85849_();
        }
    }

    private static boolean isInfiniteDuration(MobEffectInstance effect) {
        return effect.m_19557_() == Integer.MAX_VALUE;
    }

    private static void draw(PoseStack pose, int x, int y, MobEffectInstance effectInstance) {
        MobEffect effect = effectInstance.m_19544_();
        int duration = effectInstance.m_19557_();
        float alpha = 1F;
        // Effects in the ModEffects set never fade. At or below 200, alpha is duration/100 capped
        // at 0.5, plus a varying term weighted by k/40 capped at 0.25; for example, duration 40
        // gives a base of 0.4, k 8 and a weight of 0.2.
        if (!ModEffects.PREVENT_DURATION_FLASH.contains(effectInstance.m_19544_()) && duration <= 200) {
            int k = 10 - (duration / 20);
            alpha = Mth.m_14036_((float) duration / 10.0F / 5.0F * 0.5F, 0.0F, 0.5F) + Mth.m_14089_((float) duration * (float) Math.PI / 5.0F) * Mth.m_14036_((float) k / 10.0F * 0.25F, 0.0F, 0.25F);
        }

        RenderSystem.m_157429_(1, 1, 1, 1);
        RenderSystem.m_157456_(0, AbstractContainerScreen.f_97725_);

        if (effectInstance.m_19571_()) GUI_HELPER.m_93228_(pose, x, y, 165, 166, ICON_SIZE, ICON_SIZE);
        else GUI_HELPER.m_93228_(pose, x, y, 141, 166, ICON_SIZE, ICON_SIZE);
        // The texture is rebound to the sprite's atlas for the icon, and the colour is reset to
        // opaque afterwards so the bar and text do not fade.
        TextureAtlasSprite sprite = Minecraft.m_91087_().m_91306_().m_118732_(effect);
        RenderSystem.m_157456_(0, sprite.m_118414_().m_118330_());
        RenderSystem.m_157429_(1, 1, 1, alpha);
        GuiComponent.m_93200_(pose, x + ICON_OFFSET, y + ICON_OFFSET, 0, EFFECT_SIZE, EFFECT_SIZE, sprite);
        RenderSystem.m_157429_(1, 1, 1, 1);
        // The bar overlaps the bottom two rows of the 24-unit frame.
        drawDurationBar(pose, x, y + ICON_SIZE - 2, ICON_SIZE, 2, effect, duration);

        // amplifier 0 is level I, so no number is drawn for it
        int amplifier = effectInstance.m_19564_();
        if (amplifier > 0) {
            Font font = Minecraft.m_91087_().f_91062_;

            String ampText = String.valueOf(amplifier + 1);

            pose.m_85836_();
            float scale = 0.75f;
            pose.m_85841_(scale, scale, 1f);
            // The text sits under an extra 0.75 scale, so positions are divided by it. Subtracting
            // the text width right-aligns the number one unit inside the frame's right edge.
            int textX = (int) ((x + ICON_SIZE - 1) / scale) - font.m_92895_(ampText);
            int textY = (int) ((y + 1) / scale);

            font.m_92750_(pose, ampText, textX, textY, 0xFFFFFF);
            pose.m_85849_();
        }
    }

    private static void drawDurationBar(PoseStack pose, int x, int y, int width, int height, MobEffect effect, int duration) {
        // Skip rendering when the bar is hidden
        EffectInfo info = effectInfos.get(effect);
        // A missing entry does not hide the bar; render creates one for every listed effect before
        // drawing.
        if (info != null && info.hide) return;

        Integer maxDuration = maxDurations.get(effect);
        if (maxDuration == null) return;

        // Example: max 600 and duration 150 give 0.25, which fills 6 of 24 columns.
        float scale = Math.max(0, Math.min(1, (float) duration / maxDuration));
        int filledWidth = getBarSize(scale, width);

        // Draw nice border
        fill(pose, x - 1, y - 1, x + width + 1, y + height + 1, 0xFF000000); // Black background
        fill(pose, x, y, x + width, y + height, 0xFF555555); // Dark gray part

        // Draw content of duration bar (filled only)
        if (filledWidth > 0) {
            int color = getBarColor(scale);
            fill(pose, x, y, x + filledWidth, y + height, color);

            // Highlight tiny line at the top
            int highlightColor = brightenColor(color, 0.3f);
            fill(pose, x, y, x + filledWidth, y + 1, highlightColor);
        }
    }

    /**
     * Never below 1, so a nearly empty bar still shows one column.
     */
    private static int getBarSize(float scale, int maxSize) {
        return Math.max(1, (int) (scale * maxSize));
    }

    // This should make colors change like this: Red -> Yellow -> Lightgreen -> Green
    // - scale: If 1 we have max time
    private static int getBarColor(float scale) {
        if (scale < 0.2f) return 0xFFFF4444; // Red for 0-20%

        if (scale < 0.4f) {
            float t = (scale - 0.2f) / 0.2f;

            int red = 0xFF;
            int green = (int) (0x44 + (0xFF - 0x44) * t);
            int blue = 0x00;

            return 0xFF000000 | (red << 16) | (green << 8) | blue;
        }

        if (scale < 0.6f) {
            float t = (scale - 0.4f) / 0.2f;

            int red = (int) (0xFF - 55 * t);   // 0xFF -> 0xC8
            int green = 0xFF;
            int blue = 0;

            return 0xFF000000 | (red << 16) | (green << 8) | blue;
        }

        float t = (scale - 0.6f) / 0.4f;

        int red   = (int) (200 * (1 - t));
        int green = 0xFF;
        int blue  = 0;

        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    private static int brightenColor(int color, float factor) {
        // Moves each RGB channel the given fraction toward 255 and keeps alpha; at 0.3, green 114
        // becomes 156 and blue 0 becomes 76.
        int a = (color >> 24) & 0xFF;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;

        // Brighten each color component
        r = Math.min(255, (int)(r + (255 - r) * factor));
        g = Math.min(255, (int)(g + (255 - g) * factor));
        b = Math.min(255, (int)(b + (255 - b) * factor));

        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static void fill(PoseStack pose, int x1, int y1, int x2, int y2, int color) {
        GuiComponent.m_93172_(pose, x1, y1, x2, y2, color);
    }

    /**
     * Used when the options hold no "potions" position: 35 left of the screen's horizontal middle.
     * It is built on every render call, even when unused.
     */
    private static HudPosition defPos(Minecraft mc) {
        int w = mc.m_91268_().m_85445_();
        return new HudPosition(w / 2 - 35, 4.0F);
    }
}
