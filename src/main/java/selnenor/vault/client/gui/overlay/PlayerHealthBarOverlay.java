/*
 * Replaces the heart display with a single horizontal bar when the health bar option is on and the
 * modern HUD is not active. The bar's length stands for max health plus corruption plus mana
 * shield. render fills it left to right with current health, a fading ghost of recent damage,
 * corruption and mana shield, each cut from its own texture row. Absorption shows as a translucent
 * tint over the bar with a "+N" label to its left, and a scaled "current/max" label is centred on
 * the bar. The ghost lives in static fields shared by all instances, which updateGhostHealth
 * changes once per render call before calculateGhostPixels reads them.
 */
package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.render.hud.modern.ModernHud;
import selnenor.vault.init.ModAttributes;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModOptions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.ForgeIngameGui;
import net.minecraftforge.client.gui.IIngameOverlay;

@OnlyIn(Dist.CLIENT)
public class PlayerHealthBarOverlay implements IIngameOverlay {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/gui/player_health_bar.png");
    private static final int TEX_SIZE = 256;

    private static final int BAR_WIDTH = 81;
    private static final int BAR_HEIGHT = 8;
    private static final int FRAME_WIDTH = 83;
    private static final int FRAME_HEIGHT = 10;

    /**
     * The frame sits at the top of the texture, with one 8-pixel row per segment type below it.
     * Each segment's u offset equals its x offset in the bar, so the texture lines up across
     * segment borders.
     */
    private static final int FRAME_U = 0;
    private static final int FRAME_V = 0;
    private static final int HEALTH_V = 10;
    private static final int GHOST_V = 18;
    private static final int CORRUPTION_V = 26;
    private static final int MANA_SHIELD_V = 34;
    private static final int ABSORPTION_V = 42;

    /**
     * Damage stays fully visible for 500 ms, then shrinks over the next 300 ms and is cleared
     * after 800 ms.
     */
    private static final long GHOST_LINGER_MS = 500L;
    private static final long GHOST_FADE_MS = 300L;

    /**
     * -1 means no health has been seen yet, so the first frame only records health instead of
     * treating it as damage.
     */
    private static float lastHealthAmount = -1f;
    private static float ghostHealthAmount = 0f;
    private static long lastDamageTimestamp = 0L;

    @Override
    public void render(ForgeIngameGui gui, PoseStack poseStack, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();

        if (!ModOptions.PLAYER_HEALTH_BAR.getValue()) {
            return;
        }

        if (ModernHud.isModern()) {
            return;
        }

        if (mc.f_91066_.f_92062_ || !gui.shouldDrawSurvivalElements()) {
            return;
        }

        Player player = mc.f_91074_;
        if (player == null) {
            return;
        }

        float currentHealth = player.m_21223_();
        float maxHealth = player.m_21233_();
        float absorption = player.m_6103_();

        int corruption = getCorruption(player);
        int manaShield = getManaShield(player);

        updateGhostHealth(currentHealth);

        // Corruption and mana shield lengthen the bar beyond max health, so each part's share is
        // its value over this total. A total of zero or less would break the division, so nothing
        // is drawn.
        float barTotal = maxHealth + corruption + manaShield;
        if (barTotal <= 0) {
            return;
        }

        int left = width / 2 - 91;
        // left_height is set, not added to, so the bar's row is the same whatever earlier overlays
        // reserved.
        gui.left_height = 39;
        int top = height - gui.left_height;

        gui.setupOverlayRenderState(true, false);

        RenderSystem.m_69478_();
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1f, 1f, 1f, 1f);
        RenderSystem.m_157456_(0, TEXTURE);

        // The 83x10 frame is drawn one pixel up and left so it borders the 81x8 bar.
        GuiComponent.m_93133_(poseStack, left - 1, top - 1, FRAME_U, FRAME_V, FRAME_WIDTH, FRAME_HEIGHT, TEX_SIZE, TEX_SIZE);

        int xOffset = 0;

        // Worked example: max 20, corruption 4 and no mana shield give a total of 24. Health 10
        // then fills round(33.75) = 34 pixels, and corruption fills round(13.5) = 14.
        int healthPixels = Math.round((currentHealth / barTotal) * BAR_WIDTH);
        // The ghost is capped to the gap between current health and the end of the max-health
        // part. In the example that part is round(67.5) = 68, leaving 34 pixels, so the ghost
        // cannot spill into corruption.
        int ghostPixels = Math.min(calculateGhostPixels(barTotal), Math.max(0, Math.round((maxHealth / barTotal) * BAR_WIDTH) - healthPixels));
        int corruptionPixels = corruption > 0 ? Math.round((corruption / barTotal) * BAR_WIDTH) : 0;
        int manaShieldPixels = manaShield > 0 ? Math.round((manaShield / barTotal) * BAR_WIDTH) : 0;

        if (healthPixels > 0) {
            blitSegment(poseStack, left + xOffset, top, xOffset, HEALTH_V, healthPixels);
            xOffset += healthPixels;
        }

        if (ghostPixels > 0) {
            blitSegment(poseStack, left + xOffset, top, xOffset, GHOST_V, ghostPixels);
            xOffset += ghostPixels;
        }

        if (corruptionPixels > 0) {
            blitSegment(poseStack, left + xOffset, top, xOffset, CORRUPTION_V, corruptionPixels);
            xOffset += corruptionPixels;
        }

        if (manaShieldPixels > 0) {
            blitSegment(poseStack, left + xOffset, top, xOffset, MANA_SHIELD_V, manaShieldPixels);
        }

        // Absorption adds no length; it tints the whole bar with a translucent yellow fill under a
        // different shader, which is switched back right after.
        if (absorption > 0) {
            RenderSystem.m_157427_(GameRenderer::m_172811_);
            GuiComponent.m_93172_(poseStack, left, top, left + BAR_WIDTH, top + BAR_HEIGHT, 0x40FFF371);
            RenderSystem.m_157427_(GameRenderer::m_172817_);
        }

        // Both values are truncated, so 9.5 health shows as 9.
        String healthText = (int) currentHealth + "/" + (int) maxHealth;
        float textScale = 0.6F;
        float textWidth = mc.f_91062_.m_92895_(healthText) * textScale;
        float textX = left + (BAR_WIDTH - textWidth) / 2f;
        // The pose is scaled by 0.6, so positions are divided by the scale before drawing.
        // Vertically the text is centred as if it were 6 units tall: (8 - 3.6) / 2 = 2.2 pixels
        // below the top.
        float textY = top + (BAR_HEIGHT - 6 * textScale) / 2f;

        poseStack.m_85836_();
        poseStack.m_85841_(textScale, textScale, 1f);
        mc.f_91062_.m_92750_(poseStack, healthText, textX / textScale, textY / textScale, 0xFFFFFFFF);
        poseStack.m_85849_();

        if (absorption > 0) {
            String absorptionText = "+" + (int) absorption;
            float absTextWidth = mc.f_91062_.m_92895_(absorptionText) * textScale;
            // The label is right-aligned so its end sits 3 pixels left of the bar.
            float absorptionTextX = left - absTextWidth - 3;
            poseStack.m_85836_();
            poseStack.m_85841_(textScale, textScale, 1f);
            mc.f_91062_.m_92750_(poseStack, absorptionText, absorptionTextX / textScale, textY / textScale, 0xFFFFF371);
            poseStack.m_85849_();
        }

        // Reserves the frame height plus one pixel of gap for overlays drawn above.
        gui.left_height += FRAME_HEIGHT + 1;

        RenderSystem.m_69461_();
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1f, 1f, 1f, 1f);
        RenderSystem.m_157456_(0, GuiComponent.f_93098_);
        gui.setupOverlayRenderState(true, false);
    }

    /**
     * Binds the bar texture, then copies pixelWidth columns of one texture row, starting at
     * uOffset, at full bar height.
     */
    private static void blitSegment(PoseStack poseStack, int screenX, int screenY, int uOffset, int vRow, int pixelWidth) {
        RenderSystem.m_157456_(0, TEXTURE);
        GuiComponent.m_93133_(poseStack, screenX, screenY, uOffset, vRow, pixelWidth, BAR_HEIGHT, TEX_SIZE, TEX_SIZE);
    }

    /**
     * A health drop replaces the ghost with the size of that drop and restarts the timer, while
     * gains leave it alone. Between 500 and 800 ms each call multiplies the current amount by the
     * remaining fraction, so the shrink compounds from frame to frame. Because the timestamp
     * starts at 0, elapsed is huge before the first hit and the ghost stays 0.
     */
    private static void updateGhostHealth(float currentHealth) {
        if (lastHealthAmount < 0f) {
            lastHealthAmount = currentHealth;
            return;
        }

        if (currentHealth < lastHealthAmount) {
            float delta = lastHealthAmount - currentHealth;
            ghostHealthAmount = delta;
            lastDamageTimestamp = System.currentTimeMillis();
        }

        long elapsed = System.currentTimeMillis() - lastDamageTimestamp;
        if (elapsed > GHOST_LINGER_MS + GHOST_FADE_MS) {
            ghostHealthAmount = 0f;
        } else if (elapsed > GHOST_LINGER_MS) {
            float fadeProgress = (elapsed - GHOST_LINGER_MS) / (float) GHOST_FADE_MS;
            ghostHealthAmount *= (1f - fadeProgress);
        }

        lastHealthAmount = currentHealth;
    }

    private static int calculateGhostPixels(float barTotal) {
        // Ghosts of half a point or less are hidden. Otherwise, for example, 4 points on a total
        // of 20 gives round(16.2) = 16 pixels.
        if (ghostHealthAmount <= 0.5f) {
            return 0;
        }
        return Math.round((ghostHealthAmount / barTotal) * BAR_WIDTH);
    }

    /**
     * Finds the corruption modifier by its id on the attribute stored as healthAttribute. It
     * returns the modifier's size as a positive whole number, or 0 when the attribute or the
     * modifier is absent.
     */
    public static int getCorruption(Player player) {
        AttributeInstance healthAttribute = player.m_21051_(Attributes.f_22276_);

        if (healthAttribute == null) {
            return 0;
        }

        AttributeModifier corruptionModifier = healthAttribute.m_22111_(ModEffects.CORRUPTION_HEALTH_MODIFIER_ID);
        return corruptionModifier != null ? (int) Math.abs(corruptionModifier.m_22218_()) : 0;
    }

    /**
     * Returns the attribute's current value truncated to an int, or 0 when the player lacks the
     * attribute.
     */
    public static int getManaShield(Player player) {
        AttributeInstance manaShieldAttribute = player.m_21051_(ModAttributes.MANA_SHIELD);
        return manaShieldAttribute == null ? 0 : (int) manaShieldAttribute.m_22135_();
    }
}
