/*
 * Draws a mana stealer entity as an animated figure of flat lines around its position: three
 * rings, a crosshair, an eight-ray starburst and three orbiting arcs. m_7392_ derives a pulse, a
 * shimmer and a rotation from f_19797_ plus partialTicks. It converts the colour constants to
 * 0–255 channels and passes everything to the draw helpers. Each helper reads the current pose
 * from the shared stack and writes vertex pairs into the one buffer obtained from
 * RenderType.m_110504_().
 */
package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.entity.entity.ManaStealerEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ManaStealerRenderer extends EntityRenderer<ManaStealerEntity> {

    /**
     * Each fraction is multiplied by 255 and truncated in m_7392_: 0.2588 gives 65, 0.6471 gives
     * 165 and 0.9882 gives 251, and the alpha of 0.9 gives 229.
     */
    private static final float COLOR_R = 0.2588F;
    private static final float COLOR_G = 0.6471F;
    private static final float COLOR_B = 0.9882F;
    private static final float COLOR_A = 0.9F;

    public ManaStealerRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Set to 0 here and never changed anywhere in this class.
        this.f_114477_ = 0F;
    }

    @Override
    public void m_7392_(ManaStealerEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        float radius = entity.getRadius();
        // This return happens before the pose stack is touched, so no matching m_85849_ is needed
        // on this path.
        if (radius <= 0.05F) {
            return;
        }

        poseStack.m_85836_();
        // Every helper draws after this small lift, so the heights they are given are measured
        // from it.
        poseStack.m_85837_(0, 0.05F, 0);

        float time = entity.f_19797_ + partialTicks;
        // pulsate swings between 0.92 and 1.08 and shimmer between 0 and 1, while rotating grows
        // by 0.4 radians per tick without ever wrapping, since cos and sin absorb the growth.
        float pulsate = 1.0F + 0.08F * (float) Math.sin(time * 0.25F);
        float shimmer = 0.5F + 0.5F * (float) Math.sin(time * 0.15F);
        float rotating = time * 0.4F;

        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110504_());

        int red = (int) (COLOR_R * 255);
        int green = (int) (COLOR_G * 255);
        int blue = (int) (COLOR_B * 255);
        int strongAlpha = (int) (COLOR_A * 255);
        // shimmer keeps the product between 0.35 and 0.7, so the min never clamps, and after
        // truncation softAlpha runs from 89 to 178.
        int softAlpha = (int) (Math.min(1.0F, 0.35F + shimmer * 0.35F) * 255);

        // The floors keep small entities visible. At radius 0.1 the main ring is 0.15 and the
        // inner ring 0.10; at radius 2 the main ring breathes between 1.84 and 2.16 and the inner
        // ring stays at 1.2.
        float mainRadius = Math.max(0.15F, radius * pulsate);
        float innerRadius = Math.max(0.10F, radius * 0.6F);

        // The rings sit at heights 0, 0.06 and 0.14. The outermost, at 1.1 times the radius, uses
        // the shimmering softAlpha.
        drawRing(poseStack, consumer, mainRadius, 48, 0.0F, red, green, blue, strongAlpha);
        drawRing(poseStack, consumer, innerRadius, 48, 0.06F, red, green, blue, strongAlpha);
        drawRing(poseStack, consumer, radius * 1.1F, 64, 0.14F, red, green, blue, softAlpha);
        drawCrosshair(poseStack, consumer, radius, red, green, blue, strongAlpha);
        drawStarburst(poseStack, consumer, radius, rotating, red, green, blue, strongAlpha);
        // The second and third arcs start 0.33π and 0.66π radians (about 59 and 119 degrees) after
        // the first and sit at rising heights, so all three turn together while staying apart.
        drawOrbitingArc(poseStack, consumer, radius, rotating, 0.18F, red, green, blue, softAlpha, 0F);
        drawOrbitingArc(poseStack, consumer, radius, rotating, 0.24F, red, green, blue, softAlpha, (float) (Math.PI * 0.33F));
        drawOrbitingArc(poseStack, consumer, radius, rotating, 0.30F, red, green, blue, softAlpha, (float) (Math.PI * 0.66F));

        poseStack.m_85849_();
    }

    /**
     * Computes samples+1 points on a circle in the XZ plane at yOffset and emits one vertex pair
     * for each pair of neighbouring points. The final point, at angle 2π, lands back on the first
     * and closes the ring; with 48 samples that gives 48 segments and 96 vertices.
     */
    private void drawRing(PoseStack poseStack, VertexConsumer consumer, float radius, int samples, float yOffset, int red, int green, int blue, int alpha) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Vec3 previous = null;
        for (int i = 0; i <= samples; i++) {
            double progress = (double) i / samples;
            double angle = progress * Math.PI * 2.0D;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            Vec3 current = new Vec3(x, yOffset, z);
            if (previous != null) {
                // Every vertex carries the normal (0, 1, 0), transformed by the pose's normal
                // matrix.
                consumer.m_85982_(pose.m_85861_(), (float) previous.f_82479_, (float) previous.f_82480_, (float) previous.f_82481_)
                        .m_6122_(red, green, blue, alpha)
                        .m_85977_(pose.m_85864_(), 0F, 1F, 0F)
                        .m_5752_();
                consumer.m_85982_(pose.m_85861_(), (float) current.f_82479_, (float) current.f_82480_, (float) current.f_82481_)
                        .m_6122_(red, green, blue, alpha)
                        .m_85977_(pose.m_85864_(), 0F, 1F, 0F)
                        .m_5752_();
            }
            previous = current;
        }
    }

    /**
     * Emits two lines through the centre, one along X and one along Z, each 2 times clampedRadius
     * long. The clamp keeps each line at least 0.5 long.
     */
    private void drawCrosshair(PoseStack poseStack, VertexConsumer consumer, float radius, int red, int green, int blue, int alpha) {
        PoseStack.Pose pose = poseStack.m_85850_();
        float clampedRadius = Math.max(radius, 0.25F);

        consumer.m_85982_(pose.m_85861_(), -clampedRadius, 0.0F, 0.0F).m_6122_(red, green, blue, alpha).m_85977_(pose.m_85864_(), 0F, 1F, 0F).m_5752_();
        consumer.m_85982_(pose.m_85861_(), clampedRadius, 0.0F, 0.0F).m_6122_(red, green, blue, alpha).m_85977_(pose.m_85864_(), 0F, 1F, 0F).m_5752_();
        consumer.m_85982_(pose.m_85861_(), 0.0F, 0.0F, -clampedRadius).m_6122_(red, green, blue, alpha).m_85977_(pose.m_85864_(), 0F, 1F, 0F).m_5752_();
        consumer.m_85982_(pose.m_85861_(), 0.0F, 0.0F, clampedRadius).m_6122_(red, green, blue, alpha).m_85977_(pose.m_85864_(), 0F, 1F, 0F).m_5752_();
    }

    /**
     * Emits eight rays from the centre, 45 degrees apart and turned by rotation, at height 0.02.
     * Each ray is 0.55 times the radius long but never shorter than 0.35.
     */
    private void drawStarburst(PoseStack poseStack, VertexConsumer consumer, float radius, float rotation, int red, int green, int blue, int alpha) {
        PoseStack.Pose pose = poseStack.m_85850_();
        float rayLength = Math.max(0.35F, radius * 0.55F);
        for (int i = 0; i < 8; i++) {
            double angle = rotation + (Math.PI / 4.0D) * i;
            float x = (float) (Math.cos(angle) * rayLength);
            float z = (float) (Math.sin(angle) * rayLength);

            consumer.m_85982_(pose.m_85861_(), 0.0F, 0.02F, 0.0F).m_6122_(red, green, blue, alpha).m_85977_(pose.m_85864_(), 0F, 1F, 0F).m_5752_();
            consumer.m_85982_(pose.m_85861_(), x, 0.02F, z).m_6122_(red, green, blue, alpha).m_85977_(pose.m_85864_(), 0F, 1F, 0F).m_5752_();
        }
    }

    /**
     * Traces a 20-segment arc that covers 0.22 of a full turn, about 79 degrees, starting at
     * rotation plus angleOffset. Its radius is 0.85 times the entity radius, with a floor of 0.25.
     */
    private void drawOrbitingArc(PoseStack poseStack, VertexConsumer consumer, float radius, float rotation, float yOffset, int red, int green, int blue, int alpha, float angleOffset) {
        PoseStack.Pose pose = poseStack.m_85850_();
        float arcRadius = Math.max(0.25F, radius * 0.85F);
        // Stays within ±0.15, and angleOffset shifts the phase, so the three arcs bulge at
        // different moments.
        float wobble = 0.15F * (float) Math.sin(rotation * 0.7F + angleOffset);
        int segments = 20;
        Vec3 previous = null;
        for (int i = 0; i <= segments; i++) {
            float progress = (float) i / segments;
            double angle = rotation + angleOffset + (Math.PI * 2.0D) * progress * 0.22D;
            // The factor 0.5 - |progress - 0.5| is 0 at both ends of the arc and 0.5 at its
            // middle. The arc therefore bulges by at most half the wobble (±0.075) at its centre,
            // while both ends stay on arcRadius.
            float dynamicRadius = arcRadius + wobble * (0.5F - Math.abs(progress - 0.5F));
            float x = (float) (Math.cos(angle) * dynamicRadius);
            float z = (float) (Math.sin(angle) * dynamicRadius);
            Vec3 current = new Vec3(x, yOffset, z);
            if (previous != null) {
                consumer.m_85982_(pose.m_85861_(), (float) previous.f_82479_, (float) previous.f_82480_, (float) previous.f_82481_)
                        .m_6122_(red, green, blue, alpha)
                        .m_85977_(pose.m_85864_(), 0F, 1F, 0F)
                        .m_5752_();
                consumer.m_85982_(pose.m_85861_(), (float) current.f_82479_, (float) current.f_82480_, (float) current.f_82481_)
                        .m_6122_(red, green, blue, alpha)
                        .m_85977_(pose.m_85864_(), 0F, 1F, 0F)
                        .m_5752_();
            }
            previous = current;
        }
    }

    private void drawVerticalBeam(PoseStack poseStack, VertexConsumer consumer, float radius, int red, int green, int blue, int strongAlpha, int softAlpha) {
        PoseStack.Pose pose = poseStack.m_85850_();
        float height = Math.max(0.35F, radius * 0.75F);
        float innerHeight = height * 0.6F;
        consumer.m_85982_(pose.m_85861_(), 0.0F, 0.0F, 0.0F).m_6122_(red, green, blue, strongAlpha).m_85977_(pose.m_85864_(), 0F, 1F, 0F).m_5752_();
        consumer.m_85982_(pose.m_85861_(), 0.0F, height, 0.0F).m_6122_(red, green, blue, strongAlpha).m_85977_(pose.m_85864_(), 0F, 1F, 0F).m_5752_();
        consumer.m_85982_(pose.m_85861_(), 0.0F, 0.0F, 0.0F).m_6122_(red, green, blue, softAlpha).m_85977_(pose.m_85864_(), 0F, 1F, 0F).m_5752_();
        consumer.m_85982_(pose.m_85861_(), 0.0F, innerHeight, 0.0F).m_6122_(red, green, blue, softAlpha).m_85977_(pose.m_85864_(), 0F, 1F, 0F).m_5752_();
    }


    /**
     * The render type in m_7392_ is built without this texture, so the line drawing does not use
     * the returned value.
     */
    @Override
    public ResourceLocation m_5478_(ManaStealerEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
