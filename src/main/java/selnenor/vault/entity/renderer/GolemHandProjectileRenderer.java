/*
 * Renders the golem hand projectile as one textured square. Render pushes a pose, scales it, turns
 * it by the camera orientation, and emits four corners through the vertex helper. It then pops the
 * pose before handing off to the base renderer. The light override below raises block light to
 * full, and the projectile casts no shadow.
 */
package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.boss.GolemHandProjectileEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the golem boss's thrown hand as a camera-facing glowing sprite.
 */
public class GolemHandProjectileRenderer extends EntityRenderer<GolemHandProjectileEntity> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/golem_hand_projectile.png");
    /**
     * At 1 the unit square keeps its corners at ±0.5, so the sprite is one block wide.
     */
    private static final float SCALE = 1.0F;

    public GolemHandProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius, so no shadow is drawn under the projectile.
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(GolemHandProjectileEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        // The sprite always faces the camera, at SCALE blocks across.
        poseStack.m_85841_(SCALE, SCALE, SCALE);
        // The rotation is read from the render dispatcher's camera orientation each frame.
        poseStack.m_85845_(this.f_114476_.m_114470_());
        PoseStack.Pose pose = poseStack.m_85850_();
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110458_(TEXTURE));
        // Corners run counter-clockwise from bottom-left across -0.5..0.5, centring the square on
        // the entity; v is 1 at the bottom because texture rows run top-down.
        vertex(consumer, pose, packedLight, -0.5F, -0.5F, 0.0F, 1.0F);
        vertex(consumer, pose, packedLight, 0.5F, -0.5F, 1.0F, 1.0F);
        vertex(consumer, pose, packedLight, 0.5F, 0.5F, 1.0F, 0.0F);
        vertex(consumer, pose, packedLight, -0.5F, 0.5F, 0.0F, 0.0F);
        // Popping here restores the pose the caller passed in, keeping the scale and rotation
        // local to the sprite.
        poseStack.m_85849_();
        // Called after m_85849_, so the name tag is outside the scale above.
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, int light, float x, float y, float u, float v) {
        // Each corner is opaque white, so the texture shows unchanged, with no hurt overlay, the
        // given light, and an up-facing normal transformed by the pose's normal matrix.
        consumer.m_85982_(pose.m_85861_(), x, y, 0.0F).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_85977_(pose.m_85864_(), 0.0F, 1.0F, 0.0F).m_5752_();
    }

    /**
     * 15 is the top of the 0..15 block light range; sky light still comes from the world.
     */
    @Override
    protected int m_6086_(GolemHandProjectileEntity entity, BlockPos pos) {
        // Drawn at full block light, like other glowing projectiles.
        return 15;
    }

    @Override
    public ResourceLocation m_5478_(GolemHandProjectileEntity entity) {
        return TEXTURE;
    }
}
