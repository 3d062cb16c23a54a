package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Matrix3f;
import com.mojang.math.Matrix4f;
import com.mojang.math.Vector3f;

import selnenor.vault.entity.boss.attack.vessel.BlackHoleEntity;
import selnenor.vault.init.ModRenderTypes;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side renderer for the black hole.
 *
 * Draws nested, rotating, translucent cubes:
 * - Dark core
 * - Inner and middle energy shells
 * - Pulsing outer shell and event horizon
 * - Crackling layers once the charge passes 30%
 *
 * The effect grows in quickly and pulses while charging,
 * then shrinks while imploding.
 */
@OnlyIn(Dist.CLIENT)
public class BlackHoleRenderer extends EntityRenderer<BlackHoleEntity> {

    public BlackHoleRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.0F;  // No shadow
    }

    @Override
    public void m_7392_(BlackHoleEntity entity, float entityYaw, float partialTicks,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Don't render after detonation
        if (entity.hasDetonated()) {
            return;
        }

        // Calculate animation values
        float age = entity.getTicksAlive() + partialTicks;
        // Charge progress runs from 0 to 1 over the first 75 ticks, then holds at 1; at age 37.5
        // it is 0.5.
        float progress = Math.min(age / 75.0f, 1.0f);

        // Quick grow-in, then shrink on implosion
        float scaleMultiplier = Math.min(age / 8.0f, 1.0f);  // Quick grow-in
        if (entity.isImploding()) {
            // This timing assumes the implosion starts at age 75. At age 80 this is 0.5, so the
            // scale drops to 0.6; from age 85 on it stays at 0.2 of full size.
            float implosionProgress = Math.min((age - 75.0f) / 10.0f, 1.0f);
            scaleMultiplier *= (1.0f - implosionProgress * 0.8f);  // Shrink into singularity
        }

        VertexConsumer vertexConsumer = buffer.m_6299_(ModRenderTypes.STATIC_BALL_GLOW);

        poseStack.m_85836_();
        // Raise to the center of the effect
        poseStack.m_85837_(0, 1.2, 0);

        float baseRotation = age * 4.0f;
        // The pulse swings between 0.9 and 1.1, and only the core and the middle shell use it.
        float pulse = 1.0f + Mth.m_14031_(age * 0.6f) * 0.1f;

        // === CORE INNER SPHERE (dark ender) ===
        // Rotating with energy swirl effect
        poseStack.m_85836_();
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(baseRotation));
        poseStack.m_85845_(Vector3f.f_122223_.m_122240_(baseRotation * 0.3f));

        // renderCube takes a half size, so a core size of 0.5 gives a cube one block across.
        float coreSize = (0.5f + progress * 0.15f) * scaleMultiplier * pulse;
        // Dark purple core
        renderCube(poseStack, vertexConsumer, coreSize, 0.02f, 0.0f, 0.02f, 0.98f);
        poseStack.m_85849_();

        // === MIDDLE ENERGY SPHERE ===
        // Counter-rotating for dynamic effect
        poseStack.m_85836_();
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(-baseRotation * 1.5f));
        poseStack.m_85845_(Vector3f.f_122227_.m_122240_(45.0f));  // Tilt
        poseStack.m_85845_(Vector3f.f_122223_.m_122240_(baseRotation * 0.5f));

        float innerSize = (0.7f + progress * 0.2f) * scaleMultiplier * pulse;
        // Purple energy shell
        renderCube(poseStack, vertexConsumer, innerSize, 0.08f, 0.0f, 0.12f, 0.75f);
        poseStack.m_85849_();

        // === OUTER ENERGY SHELL ===
        // Transparent ender-colored shell
        poseStack.m_85836_();
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(baseRotation * 0.8f));
        poseStack.m_85845_(Vector3f.f_122223_.m_122240_(25.0f));
        poseStack.m_85845_(Vector3f.f_122227_.m_122240_(-baseRotation * 0.6f));

        // The outer shells skip the pulse. This shell's alpha rises from 0.35 to 0.5 as the charge
        // grows.
        float outerSize = (0.95f + progress * 0.3f) * scaleMultiplier;
        float outerAlpha = 0.35f + progress * 0.15f;
        // Lighter purple with transparency
        renderCube(poseStack, vertexConsumer, outerSize, 0.12f, 0.0f, 0.18f, outerAlpha);
        poseStack.m_85849_();

        // === ENERGY SPIKES / ECLIPSE EFFECT ===
        // Pulsing outer layer
        poseStack.m_85836_();
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(-baseRotation * 2.0f));
        poseStack.m_85845_(Vector3f.f_122227_.m_122240_(70.0f));

        float spikeSize = (1.2f + progress * 0.5f) * scaleMultiplier;
        // Spike size wobbles by up to 15% either way, faster than the core pulse.
        float spikeIntensity = 1.0f + Mth.m_14031_(age * 0.9f) * 0.15f;
        // Bright purple energy spikes
        renderCube(poseStack, vertexConsumer, spikeSize * spikeIntensity, 0.18f, 0.03f, 0.25f, 0.25f);
        poseStack.m_85849_();

        // === EVENT HORIZON ===
        // Faint outermost layer around the black hole
        float ringAlpha = 0.12f + Mth.m_14031_(age * 0.35f) * 0.06f;
        poseStack.m_85836_();
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(baseRotation * 3.0f));

        // ringAlpha varies between 0.06 and 0.18 and is multiplied by the scale, so the ring fades
        // in during grow-in and fades again during implosion.
        float ringSize = (1.5f + progress * 0.6f) * scaleMultiplier;
        // Event horizon edge - darker with transparency
        renderCube(poseStack, vertexConsumer, ringSize, 0.25f, 0.05f, 0.35f, ringAlpha * scaleMultiplier);
        poseStack.m_85849_();

        // === IMPLOSION FLAME EFFECT ===
        if (progress > 0.3f) {
            // Maps progress 0.3..1.0 onto 0..1. At age 52.5, progress is 0.7, intensity is about
            // 0.57 and flameAlpha is about 0.29.
            float flameIntensity = (progress - 0.3f) / 0.7f;
            float flameAlpha = flameIntensity * 0.5f;

            // Crackling energy level that intensifies as it charges
            for (int i = 0; i < 3; i++) {
                poseStack.m_85836_();
                // The 120-degree offsets spread the three layers evenly around the axis, and each
                // layer turns faster than the one before.
                float flameRotation = age * (2.0f + i * 1.5f) + (i * 120.0f);
                poseStack.m_85845_(Vector3f.f_122225_.m_122240_(flameRotation));
                poseStack.m_85845_(Vector3f.f_122223_.m_122240_(60.0f + i * 30.0f));
                poseStack.m_85845_(Vector3f.f_122227_.m_122240_(flameRotation * 0.4f));

                float flameLayerSize = (0.3f + i * 0.15f) * scaleMultiplier;
                // Flicker keeps between 40% and 100% of flameAlpha. The i * 2.0 phase shift keeps
                // the layers from flickering together.
                float flickerAlpha = flameAlpha * (0.7f + Mth.m_14031_(age * 1.5f + i * 2.0f) * 0.3f);

                // Bright purple/magenta flame ejections
                renderCube(poseStack, vertexConsumer, flameLayerSize, 0.4f, 0.1f, 0.6f, flickerAlpha);
                poseStack.m_85849_();
            }
        }

        poseStack.m_85849_();
    }

    /**
     * Helper to render a 3D cube using quads.
     */
    private void renderCube(PoseStack poseStack, VertexConsumer consumer, float halfSize,
                            float r, float g, float b, float a) {
        Matrix4f pose = poseStack.m_85850_().m_85861_();
        Matrix3f normal = poseStack.m_85850_().m_85864_();

        // The cube is centered on the current origin and spans 2 * halfSize along each axis.
        float min = -halfSize, max = halfSize;

        // Front face
        quad(consumer, pose, normal, min, min, max, max, min, max, max, max, max, min, max, max, 0, 0, 1, r, g, b, a);
        // Back face
        quad(consumer, pose, normal, max, min, min, min, min, min, min, max, min, max, max, min, 0, 0, -1, r, g, b, a);
        // Top face
        quad(consumer, pose, normal, min, max, min, min, max, max, max, max, max, max, max, min, 0, 1, 0, r, g, b, a);
        // Bottom face
        quad(consumer, pose, normal, min, min, max, min, min, min, max, min, min, max, min, max, 0, -1, 0, r, g, b, a);
        // Right face
        quad(consumer, pose, normal, max, min, max, max, min, min, max, max, min, max, max, max, 1, 0, 0, r, g, b, a);
        // Left face
        quad(consumer, pose, normal, min, min, min, min, min, max, min, max, max, min, max, min, -1, 0, 0, r, g, b, a);
    }

    /**
     * Emits four vertices that share one color and normal, in the order given, so the caller's
     * argument order sets the winding.
     */
    private void quad(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
                      float x1, float y1, float z1, float x2, float y2, float z2,
                      float x3, float y3, float z3, float x4, float y4, float z4,
                      float nx, float ny, float nz, float r, float g, float b, float a) {
        // Casting truncates, so an alpha of 0.98 becomes 249 and a color of 0.02 becomes 5.
        int ri = (int)(r * 255), gi = (int)(g * 255), bi = (int)(b * 255), ai = (int)(a * 255);
        consumer.m_85982_(pose, x1, y1, z1).m_6122_(ri, gi, bi, ai).m_85977_(normal, nx, ny, nz).m_5752_();
        consumer.m_85982_(pose, x2, y2, z2).m_6122_(ri, gi, bi, ai).m_85977_(normal, nx, ny, nz).m_5752_();
        consumer.m_85982_(pose, x3, y3, z3).m_6122_(ri, gi, bi, ai).m_85977_(normal, nx, ny, nz).m_5752_();
        consumer.m_85982_(pose, x4, y4, z4).m_6122_(ri, gi, bi, ai).m_85977_(normal, nx, ny, nz).m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(BlackHoleEntity entity) {
        // Not using a texture
        return null;
    }
}
