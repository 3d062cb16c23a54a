/*
 * Draws the time bomb either as an ordinary creeper mob or, for a chest trap, as a TNT block that
 * bobs, swells and pulses faster as the fuse runs down, flashes white and jolts away from where it
 * was hit. Only the creeper path goes through the parent renderer, so the scale and white-flash
 * overrides below affect only that path.
 */
package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.entity.entity.TimeBombEntity;

import javax.annotation.Nonnull;

import net.minecraft.client.model.CreeperModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.TntMinecartRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;

public class TimeBombRenderer extends MobRenderer<TimeBombEntity, CreeperModel<TimeBombEntity>> {

    private static final ResourceLocation CREEPER_TEXTURE = ResourceLocation.withDefaultNamespace("textures/entity/creeper/creeper.png");

    public TimeBombRenderer(EntityRendererProvider.Context context) {
        super(context, new CreeperModel<>(context.m_174023_(ModelLayers.f_171285_)), 0.5f);
    }

    @Override
    public void m_7392_(TimeBombEntity entity, float entityYaw, float partialTicks,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (!entity.isChestTrap()) {
            // The return keeps the creeper from also being drawn beneath the TNT.
            super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
            return;
        }

        float ticks = entity.f_19797_ + partialTicks;
        float fuseProgress = entity.getFuseProgress();
        // Recent damage gives a value that starts near 1 and fades to 0 over ten ticks. For
        // example, a hurt timer of 5 with no partial tick gives 0.5.
        float impact = Math.max(0.0F, entity.f_20916_ - partialTicks) / 10.0F;
        // The pulse speed rises from 0.3 radians per tick with no fuse progress to 0.9 at progress
        // 1, so the beat quickens as the bomb nears detonation.
        float pulse = Mth.m_14031_(ticks * (0.3F + fuseProgress * 0.6F));

        poseStack.m_85836_();
        // This is a damped wobble: at impact 0.25 it is sin(π/2)·0.25 = 0.25, and it returns to 0
        // as impact reaches 0.
        float knockback = Mth.m_14031_(impact * (float) Math.PI * 2.0F) * impact;
        float yaw = entity.getHitYaw();
        poseStack.m_85837_(
                Mth.m_14031_(yaw) * knockback * 0.28F,
                0.45D + Mth.m_14031_(ticks * 0.15F) * 0.06F + Math.abs(knockback) * 0.22F,
                Mth.m_14089_(yaw) * knockback * 0.28F
        );
        // It tilts against the hit direction by up to about 25 degrees scaled by the wobble, which
        // pairs with the sideways shove above.
        poseStack.m_85845_(Vector3f.f_122227_.m_122240_(-Mth.m_14031_(yaw) * knockback * 25.0F));
        poseStack.m_85845_(Vector3f.f_122223_.m_122240_(Mth.m_14089_(yaw) * knockback * 25.0F));
        // With pulse 1 and fuse progress 1 the scale is 0.9 + 0.035 + 0.15 = 1.085.
        float swell = 0.9F + pulse * 0.035F + fuseProgress * 0.15F;
        renderTnt(poseStack, buffer, packedLight, swell, pulse > 0.55F);
        poseStack.m_85849_();
    }

    public static void renderTnt(PoseStack poseStack, MultiBufferSource buffer, int packedLight, float scale, boolean white) {
        poseStack.m_85836_();
        poseStack.m_85841_(scale, scale, scale);
        // A unit block spans 0 to 1, so shifting by half centres it on the pivot and lets scaling
        // grow it evenly in all directions.
        poseStack.m_85837_(-0.5D, -0.5D, -0.5D);
        TntMinecartRenderer.m_116157_(Blocks.f_50077_.m_49966_(), poseStack, buffer, packedLight, white);
        poseStack.m_85849_();
    }

    @Override
    protected void m_7546_(TimeBombEntity entity, PoseStack poseStack, float partialTicks) {
        float swell = entity.getFuseProgress();
        // Both ends of the interpolation are the same value, so this simply yields the fuse
        // progress.
        float swellScale = Mth.m_14179_(partialTicks, swell, swell);
        // The wobble is at most 1% of the scale and the clamp keeps it within 0.8 to 1.2.
        float pulse = 1.0F + Mth.m_14031_(swellScale * 100.0F) * swellScale * 0.01F;
        pulse = Mth.m_14036_(pulse, 0.8F, 1.2F);
        float scaleInverse = 1.0F + swellScale * 0.3F;
        poseStack.m_85841_(pulse * scaleInverse, pulse * scaleInverse, pulse * scaleInverse);
    }

    @Override
    protected float m_6931_(TimeBombEntity entity, float partialTicks) {
        float swell = entity.getFuseProgress();
        // The overlay alternates on each tenth of progress. For example, 0.35 gives 3, which is
        // odd, so it returns 0.35 raised to the 0.5 minimum, while 0.45 gives 4, which is even, so
        // it returns 0.
        return (int) (swell * 10.0F) % 2 == 0 ? 0.0F : Mth.m_14036_(swell, 0.5F, 1.0F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull TimeBombEntity entity) {
        return CREEPER_TEXTURE;
    }
}
