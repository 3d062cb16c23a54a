/*
 * Draws one to four crystals stuck into a living entity that carries the ISKALLIUM effect. render
 * checks the entity and effect, then builds one size factor shared by all crystals from the
 * entity's width, the remaining duration and a pulse. drawStuckCrystal places each crystal with
 * values from stableNoise, keyed by entity id and crystal index, so the layout stays the same from
 * frame to frame. drawQuads emits the baked model once into the solid buffer and, when glow is
 * above zero, again as a slightly larger shell. registerModels must have run before render looks
 * the model up.
 */
package selnenor.vault.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Vector3f;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.init.ModEffects;
import selnenor.vault.integration.IntegrationOculus;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.model.ForgeModelBakery;

@OnlyIn(Dist.CLIENT)
public final class IskalliumCrystalRenderer {
    private static final ResourceLocation CRYSTAL_MODEL = VaultMod.id("entity/iskallium/crystal");
    private static final float MODEL_SIZE_PER_MOB_WIDTH = 0.95F;
    private static final float MIN_MODEL_SIZE_BLOCKS = 0.45F;
    private static final float MAX_MODEL_SIZE_BLOCKS = 1.6F;
    /**
     * Each crystal's size factor is 0.8 plus this times noise, so it ranges from 0.8 up to, but
     * not including, 1.2.
     */
    private static final float SIZE_SPREAD = 0.4F;
    /**
     * Model-space depth of the base that is pushed below the pivot, so the bottom of each crystal
     * sits inside the body.
     */
    private static final double EMBEDDED_BASE = 0.1875D;
    private static final float BODY_SURFACE_SHARE = 0.85F;
    private static final float LOWEST_HEIGHT_SHARE = 0.35F;
    private static final float HEIGHT_SHARE_SPREAD = 0.35F;
    private static final float LOWEST_ELEVATION_DEGREES = 20.0F;
    private static final float ELEVATION_SPREAD_DEGREES = 45.0F;
    private static final float GROW_POP_TICKS = 5.0F;
    private static final float GROW_POP_START_SCALE = 0.2F;
    private static final float FADE_OUT_TICKS = 20.0F;
    private static final float PERFECT_PULSE_SCALE = 0.06F;
    private static final float PERFECT_PULSE_SPEED = 0.35F;
    private static final float GLOW_SHELL_SCALE = 1.08F;
    private static final float GROWING_GLOW_STRENGTH = 0.25F;
    private static final float PERFECT_GLOW_LOW = 0.55F;
    private static final float PERFECT_GLOW_HIGH = 1.0F;

    private IskalliumCrystalRenderer() {
    }

    /**
     * render only fetches CRYSTAL_MODEL and never registers it, so this must have run first.
     */
    public static void registerModels() {
        ForgeModelBakery.addSpecialModel(CRYSTAL_MODEL);
    }

    public static void render(Entity entity, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, float partialTicks) {
        // Nothing is drawn for entities that are not living, or when either of the two checks on
        // the living entity is true.
        if (!(entity instanceof LivingEntity living) || living.m_21224_() || living.m_20145_()) {
            return;
        }

        MobEffectInstance iskallium = living.m_21124_(ModEffects.ISKALLIUM);
        if (iskallium == null) {
            return;
        }

        // One more than the value read from the effect, with bounds 1 and 4; a count of 4 switches
        // perfectPulse and glowStrength to their pulsing mode.
        int crystals = Mth.m_14045_(iskallium.m_19564_() + 1, 1, 4);
        BakedModel model = Minecraft.m_91087_().m_91304_().getModel(CRYSTAL_MODEL);
        // Both times include partialTicks, so size, fade and pulse change smoothly between ticks.
        float remainingTicks = iskallium.m_19557_() - partialTicks;
        float age = living.f_19797_ + partialTicks;
        // For example, width 0.6 gives 0.57 from modelSize, and 10 ticks left gives a fade of 0.5,
        // so with fewer than 4 crystals the shared scale is 0.285.
        float sharedScale = modelSize(living) * fadeOut(remainingTicks) * perfectPulse(crystals, age);
        // Takes 120 minus the remaining ticks as the ticks since the newest crystal grew, so the
        // pop plays only while more than 115 ticks remain.
        float newestPop = growPop(120.0F - remainingTicks);
        // Glow is zero during the Oculus shadow pass, which also leaves glowBuffer null below.
        float glow = IntegrationOculus.isRenderingShadowPass() ? 0.0F : glowStrength(crystals, age);

        VertexConsumer crystalBuffer = bufferSource.m_6299_(Sheets.m_110790_());
        VertexConsumer glowBuffer = glow > 0.0F ? bufferSource.m_6299_(RenderType.m_110488_(InventoryMenu.f_39692_)) : null;

        poseStack.m_85836_();
        // One rotation, interpolated with partialTicks, applies to every crystal; the matching pop
        // at the end keeps it out of the caller's pose.
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(-Mth.m_14189_(partialTicks, living.f_20884_, living.f_20883_)));

        for (int index = 0; index < crystals; index++) {
            // Size uses salt 4, which drawStuckCrystal never uses, so size does not follow
            // placement; only the last index gets the grow pop.
            float scale = sharedScale * (0.8F + SIZE_SPREAD * stableNoise(living.m_142049_(), index, 4))
                    * (index == crystals - 1 ? newestPop : 1.0F);
            drawStuckCrystal(poseStack, living, index, scale, model, crystalBuffer, glowBuffer, glow, packedLight);
        }

        poseStack.m_85849_();
    }

    private static void drawStuckCrystal(PoseStack poseStack, LivingEntity living, int index, float scale, BakedModel model, VertexConsumer crystalBuffer, @Nullable VertexConsumer glowBuffer, float glow, int packedLight) {
        int id = living.m_142049_();
        // Each placement value has its own salt: angle 0, height 1, elevation 2, twist 3.
        float angle = 6.2831855F * stableNoise(id, index, 0);
        // Height falls in [0.35, 0.70) of the entity's height, and elevation in [20, 65) degrees.
        float heightShare = LOWEST_HEIGHT_SHARE + HEIGHT_SHARE_SPREAD * stableNoise(id, index, 1);
        float elevation = LOWEST_ELEVATION_DEGREES + ELEVATION_SPREAD_DEGREES * stableNoise(id, index, 2);
        float twist = 360.0F * stableNoise(id, index, 3);
        // Radius of the circle the crystals sit on: 85% of half the width, so width 0.6 gives
        // 0.255.
        float surface = living.m_20205_() / 2.0F * BODY_SURFACE_SHARE;

        poseStack.m_85836_();
        poseStack.m_85837_(Mth.m_14089_(angle) * surface, living.m_20206_() * heightShare, Mth.m_14031_(angle) * surface);
        poseStack.m_85845_(Vector3f.f_122225_.m_122270_(-angle));
        // The crystal first faces outward along the angle, then tilts by elevation minus 90, then
        // twists; this order decides which axis each turn uses.
        poseStack.m_85845_(Vector3f.f_122227_.m_122240_(elevation - 90.0F));
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(twist));
        poseStack.m_85841_(scale, scale, scale);

        // Centres the model on x and z and sinks it by EMBEDDED_BASE, so the scale above acts
        // about that embedded point.
        poseStack.m_85837_(-0.5D, -EMBEDDED_BASE, -0.5D);
        drawQuads(poseStack.m_85850_(), crystalBuffer, model, 1.0F, packedLight, false);
        if (glowBuffer != null) {
            // Undoes the offset, scales by 1.08 about the same pivot and reapplies the offset, so
            // the shell grows evenly around the crystal.
            poseStack.m_85837_(0.5D, EMBEDDED_BASE, 0.5D);
            poseStack.m_85841_(GLOW_SHELL_SCALE, GLOW_SHELL_SCALE, GLOW_SHELL_SCALE);
            poseStack.m_85837_(-0.5D, -EMBEDDED_BASE, -0.5D);
            drawQuads(poseStack.m_85850_(), glowBuffer, model, glow, 15728880, true);
        }
        // Matches the push, so each crystal starts again from the shared rotation.
        poseStack.m_85849_();
    }

    /**
     * The same inputs always give the same value; the result is the low 24 bits over 2^24, so it
     * is at least 0 and below 1.
     */
    private static float stableNoise(int entityId, int crystalIndex, int salt) {
        int hash = entityId * -1640531535 + crystalIndex * -2048144789 + salt * -1028477387;
        hash ^= hash >>> 16;
        hash *= 0x7FEB352D;
        hash ^= hash >>> 15;
        hash *= -2073254261;
        hash ^= hash >>> 16;
        return (hash & 0x00FFFFFF) / (float) (1 << 24);
    }

    private static float modelSize(LivingEntity living) {
        // Width times 0.95, with bounds 0.45 and 1.6; width 0.6 gives 0.57, which lies inside
        // both.
        return Mth.m_14036_(living.m_20205_() * MODEL_SIZE_PER_MOB_WIDTH, MIN_MODEL_SIZE_BLOCKS, MAX_MODEL_SIZE_BLOCKS);
    }

    private static float growPop(float ticksSinceGrowth) {
        if (ticksSinceGrowth >= GROW_POP_TICKS) {
            return 1.0F;
        }
        float progress = Mth.m_14036_(ticksSinceGrowth / GROW_POP_TICKS, 0.0F, 1.0F);
        // Over the first 5 ticks the eased progress moves the scale from 0.2 towards 1; for
        // example, 2 ticks gives a progress of 0.4 before easing.
        return Mth.m_14179_(Easing.EASE_OUT_BACK.calc(progress), GROW_POP_START_SCALE, 1.0F);
    }

    private static float fadeOut(float remainingTicks) {
        // Fades over the last 20 ticks, so 10 ticks left gives 0.5.
        return Mth.m_14036_(remainingTicks / FADE_OUT_TICKS, 0.0F, 1.0F);
    }

    private static float perfectPulse(int crystals, float age) {
        // Only a full set of 4 pulses, between 0.94 and 1.06 times the size.
        return crystals < 4 ? 1.0F : 1.0F + PERFECT_PULSE_SCALE * Mth.m_14031_(age * PERFECT_PULSE_SPEED);
    }

    private static float glowStrength(int crystals, float age) {
        if (crystals < 4) {
            return GROWING_GLOW_STRENGTH;
        }
        // The sine is remapped to 0..1 and then placed between 0.55 and 1.0; it shares its speed
        // with perfectPulse, so size and glow beat together.
        return Mth.m_14179_(0.5F + 0.5F * Mth.m_14031_(age * PERFECT_PULSE_SPEED), PERFECT_GLOW_LOW, PERFECT_GLOW_HIGH);
    }

    /**
     * Faces where m_111304_ is true get the fixed light 15728880 and crystalBrightness; other
     * faces get otherLight at brightness 1, and with crystalsOnly they are skipped.
     */
    private static void drawQuads(PoseStack.Pose pose, VertexConsumer consumer, BakedModel model, float crystalBrightness, int otherLight, boolean crystalsOnly) {
        BakedModelQuads.forEach(model, quad -> {
            boolean isCrystalFace = quad.m_111304_();
            if (crystalsOnly && !isCrystalFace) {
                return;
            }
            float brightness = isCrystalFace ? crystalBrightness : 1.0F;
            int light = isCrystalFace ? 15728880 : otherLight;
            consumer.m_85987_(pose, quad, brightness, brightness, brightness, light, OverlayTexture.f_118083_);
        });
    }
}
