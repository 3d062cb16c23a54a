package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Matrix3f;
import com.mojang.math.Matrix4f;
import com.mojang.math.Vector3f;

import selnenor.vault.entity.boss.attack.vessel.VoidRiftEntity;
import selnenor.vault.init.ModRenderTypes;

import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renders the Void Rift as a procedural crack made of upright quads,
 * rotated by the rift's yaw (not billboarded).
 * No texture is used — all geometry is drawn with vertex colors
 * via the STATIC_BALL_GLOW render type.
 */
@OnlyIn(Dist.CLIENT)
public class VoidRiftRenderer extends EntityRenderer<VoidRiftEntity> {

    /** Number of segments along the main crack (more = more jagged). */
    private static final int CRACK_SEGMENTS = 7;

    /** Number of branch cracks spawning off the main crack. */
    private static final int BRANCH_COUNT = 3;

    public VoidRiftRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // A zero radius means no ground shadow is drawn under the rift.
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(VoidRiftEntity entity, float entityYaw, float partialTicks,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight) {

        // The fades assume a fixed 100-tick life. partialTicks keeps the fade smooth between
        // ticks.
        float age = entity.getTicksAlive() + partialTicks;
        float lifetime = 100.0F;

        // Fade in fast, hold, then quick fade out at the end
        float fadeIn = Math.min(age / 6.0F, 1.0F);
        // Example: at age 92.5, fadeOut is (100 - 92.5) / 15 = 0.5. Past age 100 it goes negative,
        // and the clamp below catches that.
        float fadeOut = age > (lifetime - 15.0F) ? (lifetime - age) / 15.0F : 1.0F;
        float alpha = Math.max(fadeIn * fadeOut, 0.0F);

        // Skipping here also covers every frame after age 100, where alpha is clamped to 0.
        if (alpha <= 0.01F) return;

        VertexConsumer vertexConsumer = buffer.m_6299_(ModRenderTypes.STATIC_BALL_GLOW);

        poseStack.m_85836_();

        // Use coordinates centered near entity origin, crack extends upward
        // The rendering already accounts for entity position
        poseStack.m_85837_(0.0, 0.0, 0.0);

        // Rotate around Y by the rift's yaw
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(entity.getRiftYaw()));

        // Seed random for stable geometry per entity
        Random seededRandom = new Random(entity.m_142049_() * 31L);

        // Subtle time-based wobble
        float wobbleAmount = Mth.m_14031_(age * 0.4F) * 0.02F;

        // Main crack — a single line of connected quad segments
        renderCrackLine(poseStack, vertexConsumer, seededRandom, alpha, wobbleAmount, 0.0F);

        // Branch cracks spawning off the main line
        for (int b = 0; b < BRANCH_COUNT; b++) {
            // Random height along the main crack where branch spawns
            float branchY = -0.3F + seededRandom.nextFloat() * 1.8F;
            // This gives a value in [-0.4, 0.4), which becomes a tilt of up to ±24 degrees around
            // Z. The main crack has already drawn 6 floats from seededRandom, so reordering these
            // calls changes every branch.
            float branchAngle = (seededRandom.nextFloat() - 0.5F) * 0.8F;

            poseStack.m_85836_();
            poseStack.m_85837_(0.0, branchY, 0.0);
            poseStack.m_85845_(Vector3f.f_122227_.m_122240_(branchAngle * 60.0F));

            // Shorter segments for branches
            float branchScale = 0.3F + seededRandom.nextFloat() * 0.4F;
            // Only X and Y are scaled. Z stays at 1 so the ±0.01 layer offsets are not squeezed
            // together.
            poseStack.m_85841_(branchScale, branchScale, 1.0F);

            // Each branch gets its own seed (id*31 + 1, + 2, + 3), so its shape stays stable. None
            // of these equals the main crack's seed.
            Random branchRand = new Random(entity.m_142049_() * 31L + b + 1L);
            renderCrackLine(poseStack, vertexConsumer, branchRand, alpha * 0.7F, wobbleAmount, 0.0F);
            poseStack.m_85849_();
        }

        // Subtle dark purple glow behind the crack
        renderGlow(poseStack, vertexConsumer, alpha, age);

        // This pop must balance the push at the start, or later entities inherit this transform.
        poseStack.m_85849_();
    }

    /**
     * Renders a connected crack line — each segment is its own quad
     * connected to the previous one at the top and the next at the bottom.
     */
    private void renderCrackLine(PoseStack poseStack, VertexConsumer consumer,
            Random rand, float alpha, float wobbleAmount, float zOffset) {
        // The matrices are read once, after all transforms, and shared by every vertex in this
        // line.
        Matrix4f pose = poseStack.m_85850_().m_85861_();
        Matrix3f normal = poseStack.m_85850_().m_85864_();

        float crackHeight = 2.2F;
        // 2.2 / 7 ≈ 0.314 per segment, so points run from y = -0.2 to y = 2.0.
        float segHeight = crackHeight / CRACK_SEGMENTS;

        // Pre-generate all points so adjacent quads share vertices
        float[] xOffsets = new float[CRACK_SEGMENTS + 1];
        // There is one more point than segments: 8 points bound 7 quads.
        float[] yHeights = new float[CRACK_SEGMENTS + 1];

        for (int i = 0; i <= CRACK_SEGMENTS; i++) {
            yHeights[i] = -0.2F + segHeight * i;

            // First segment starts at 0, last segment ends at 0 (closed ends)
            if (i == 0 || i == CRACK_SEGMENTS) {
                xOffsets[i] = 0;
            } else {
                // Interior points jitter within [-0.175, 0.175) plus the shared wobble. The
                // endpoints stay pinned at 0, so only the middle sways.
                xOffsets[i] = (rand.nextFloat() - 0.5F) * 0.35F + wobbleAmount;
            }
        }

        // Render each segment as a quad connecting point i-1 to point i
        for (int i = 1; i <= CRACK_SEGMENTS; i++) {
            float leftX = xOffsets[i - 1];
            float leftY = yHeights[i - 1];
            float rightX = xOffsets[i];
            float rightY = yHeights[i];

            // The dark core is 0.08 wide. The purple edges reach 0.12 on each side of the centre
            // line.
            float voidWidth = 0.04F;
            float edgeWidth = 0.12F;

            // Front face (+Z normal)
            // Dark void center
            consumer.m_85982_(pose, leftX - voidWidth, leftY, zOffset)
                .m_6122_(5, 0, 8, (int)(alpha * 240))
                .m_85977_(normal, 0, 0, 1).m_5752_();
            // Every group of four vertices forms one quad, so the count and order within each
            // group must be kept.
            consumer.m_85982_(pose, rightX - voidWidth, rightY, zOffset)
                .m_6122_(5, 0, 8, (int)(alpha * 240))
                .m_85977_(normal, 0, 0, 1).m_5752_();
            consumer.m_85982_(pose, rightX + voidWidth, rightY, zOffset)
                .m_6122_(5, 0, 8, (int)(alpha * 240))
                .m_85977_(normal, 0, 0, 1).m_5752_();
            consumer.m_85982_(pose, leftX + voidWidth, leftY, zOffset)
                .m_6122_(5, 0, 8, (int)(alpha * 240))
                .m_85977_(normal, 0, 0, 1).m_5752_();

            // Purple edges — left
            int edgeR = 120, edgeG = 50, edgeB = 200;
            // The edges peak at 160 alpha, below the core's 240, so the centre reads darkest.
            int edgeAlpha = (int)(alpha * 160);

            // The back layer sits 0.01 behind the core, with edge strips fading from purple
            // outside to the faint core colour inside.
            consumer.m_85982_(pose, leftX - edgeWidth, leftY, zOffset - 0.01F)
                .m_6122_(edgeR, edgeG, edgeB, edgeAlpha)
                .m_85977_(normal, 0, 0, -1).m_5752_();
            consumer.m_85982_(pose, rightX - edgeWidth, rightY, zOffset - 0.01F)
                .m_6122_(edgeR, edgeG, edgeB, edgeAlpha)
                .m_85977_(normal, 0, 0, -1).m_5752_();
            consumer.m_85982_(pose, rightX - voidWidth, rightY, zOffset - 0.01F)
                .m_6122_(5, 0, 8, (int)(alpha * 80))
                .m_85977_(normal, 0, 0, -1).m_5752_();
            consumer.m_85982_(pose, leftX - voidWidth, leftY, zOffset - 0.01F)
                .m_6122_(5, 0, 8, (int)(alpha * 80))
                .m_85977_(normal, 0, 0, -1).m_5752_();

            // Purple edges — right
            consumer.m_85982_(pose, leftX + voidWidth, leftY, zOffset - 0.01F)
                .m_6122_(5, 0, 8, (int)(alpha * 80))
                .m_85977_(normal, 0, 0, -1).m_5752_();
            consumer.m_85982_(pose, rightX + voidWidth, rightY, zOffset - 0.01F)
                .m_6122_(5, 0, 8, (int)(alpha * 80))
                .m_85977_(normal, 0, 0, -1).m_5752_();
            consumer.m_85982_(pose, rightX + edgeWidth, rightY, zOffset - 0.01F)
                .m_6122_(edgeR, edgeG, edgeB, edgeAlpha)
                .m_85977_(normal, 0, 0, -1).m_5752_();
            consumer.m_85982_(pose, leftX + edgeWidth, leftY, zOffset - 0.01F)
                .m_6122_(edgeR, edgeG, edgeB, edgeAlpha)
                .m_85977_(normal, 0, 0, -1).m_5752_();

            // Edges on the +Z side (+Z normal)
            consumer.m_85982_(pose, leftX - edgeWidth, leftY, zOffset + 0.01F)
                .m_6122_(edgeR, edgeG, edgeB, edgeAlpha)
                .m_85977_(normal, 0, 0, 1).m_5752_();
            consumer.m_85982_(pose, rightX - edgeWidth, rightY, zOffset + 0.01F)
                .m_6122_(edgeR, edgeG, edgeB, edgeAlpha)
                .m_85977_(normal, 0, 0, 1).m_5752_();
            consumer.m_85982_(pose, rightX - voidWidth, rightY, zOffset + 0.01F)
                .m_6122_(5, 0, 8, (int)(alpha * 80))
                .m_85977_(normal, 0, 0, 1).m_5752_();
            consumer.m_85982_(pose, leftX - voidWidth, leftY, zOffset + 0.01F)
                .m_6122_(5, 0, 8, (int)(alpha * 80))
                .m_85977_(normal, 0, 0, 1).m_5752_();
            consumer.m_85982_(pose, leftX + voidWidth, leftY, zOffset + 0.01F)
                .m_6122_(5, 0, 8, (int)(alpha * 80))
                .m_85977_(normal, 0, 0, 1).m_5752_();
            consumer.m_85982_(pose, rightX + voidWidth, rightY, zOffset + 0.01F)
                .m_6122_(5, 0, 8, (int)(alpha * 80))
                .m_85977_(normal, 0, 0, 1).m_5752_();
            consumer.m_85982_(pose, rightX + edgeWidth, rightY, zOffset + 0.01F)
                .m_6122_(edgeR, edgeG, edgeB, edgeAlpha)
                .m_85977_(normal, 0, 0, 1).m_5752_();
            consumer.m_85982_(pose, leftX + edgeWidth, leftY, zOffset + 0.01F)
                .m_6122_(edgeR, edgeG, edgeB, edgeAlpha)
                .m_85977_(normal, 0, 0, 1).m_5752_();
        }
    }

    /**
     * Renders a subtle pulsing dark purple glow behind the crack.
     */
    private void renderGlow(PoseStack poseStack, VertexConsumer consumer, float alpha, float age) {
        Matrix4f pose = poseStack.m_85850_().m_85861_();
        Matrix3f normal = poseStack.m_85850_().m_85864_();

        // The pulse ranges from 0.4 to 1.0.
        float pulse = 0.7F + Mth.m_14031_(age * 0.3F) * 0.3F;
        // Example: with alpha 1 and pulse 1, s is 0.15, so the peak alpha is (int)(0.15 * 255) =
        // 38.
        float s = 0.15F * alpha * pulse;

        // Two quads fading from the center line out to the sides
        float w = 0.4F;
        float h = 1.1F;

        int r = 80, g = 20, b = 140;

        // The glow spans x ±0.4 and y ±1.1 at z = -0.02, behind both edge layers. Alpha is 0 at
        // the sides and peaks on the centre line.
        consumer.m_85982_(pose, -w, -h, -0.02F)
            .m_6122_(r, g, b, 0)
            .m_85977_(normal, 0, 0, -1).m_5752_();
        consumer.m_85982_(pose, 0, -h, -0.02F)
            .m_6122_(r, g, b, (int)(s * 255))
            .m_85977_(normal, 0, 0, -1).m_5752_();
        consumer.m_85982_(pose, 0, h, -0.02F)
            .m_6122_(r, g, b, (int)(s * 255))
            .m_85977_(normal, 0, 0, -1).m_5752_();
        consumer.m_85982_(pose, -w, h, -0.02F)
            .m_6122_(r, g, b, 0)
            .m_85977_(normal, 0, 0, -1).m_5752_();

        consumer.m_85982_(pose, 0, -h, -0.02F)
            .m_6122_(r, g, b, (int)(s * 255))
            .m_85977_(normal, 0, 0, -1).m_5752_();
        consumer.m_85982_(pose, w, -h, -0.02F)
            .m_6122_(r, g, b, 0)
            .m_85977_(normal, 0, 0, -1).m_5752_();
        consumer.m_85982_(pose, w, h, -0.02F)
            .m_6122_(r, g, b, 0)
            .m_85977_(normal, 0, 0, -1).m_5752_();
        consumer.m_85982_(pose, 0, h, -0.02F)
            .m_6122_(r, g, b, (int)(s * 255))
            .m_85977_(normal, 0, 0, -1).m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(VoidRiftEntity entity) {
        // Null is returned because all geometry is drawn with vertex colours only.
        return null;
    }
}
