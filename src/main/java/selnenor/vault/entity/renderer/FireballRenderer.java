/*
 * Renders the vault fireball. m_7392_ orients the ball from yaw and pitch taken with partialTicks,
 * adds a per-tick spin and scales it by fireball type. It then draws the single FireballModel,
 * either once as a plain classic model or as three tinted layers through renderGlowingBall.
 * Remaining life, as a fraction of MAX_AGE, is passed down as the alpha. renderGlowingBall is
 * public and static, so any caller with a model, pose stack and buffer gets the same tints and
 * layer order.
 */
package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Vector3f;

import selnenor.vault.VaultMod;
import selnenor.vault.client.particles.ClassicAbilityParticles;
import selnenor.vault.entity.entity.VaultFireball;
import selnenor.vault.entity.model.FireballModel;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class FireballRenderer extends EntityRenderer<VaultFireball> {
   public static final ResourceLocation FIREBALL = VaultMod.id("textures/entity/fireball.png");

   // Translucent halo shell + core, layered over the ball model.
   private static final float HALO_SCALE = 1.45F;
   private static final float HALO_ALPHA = 0.3F;
   private static final float CORE_SCALE = 0.6F;

   // RGB tints multiplied over the base model. Orange halo, white core.
   private static final float[] SHELL_TINT = {1.0F, 0.75F, 0.45F};
   private static final float[] HALO_TINT = {1.0F, 0.5F, 0.12F};
   private static final float[] CORE_TINT = {1.0F, 0.97F, 0.82F};

   // Molten variant tints.
   private static final float[] MOLTEN_SHELL_TINT = {1.0F, 0.50F, 0.30F};
   private static final float[] MOLTEN_HALO_TINT = {0.95F, 0.25F, 0.08F};

   private final FireballModel model;

   public FireballRenderer(EntityRendererProvider.Context pContext) {
      super(pContext);
      this.model = new FireballModel(pContext.m_174023_(FireballModel.MODEL_LOCATION));
   }

   @Override
   public void m_7392_(VaultFireball pEntity, float pEntityYaw, float pPartialTicks, PoseStack pMatrixStack, MultiBufferSource pBuffer, int pPackedLight) {
      // Both operands are cast to float before dividing, so the fraction is not truncated: age 0
      // gives 1.0, and an age of half MAX_AGE gives 0.5.
      float percentLife = (float) (VaultFireball.MAX_AGE - pEntity.getAge()) / (float) VaultFireball.MAX_AGE;
      pMatrixStack.m_85836_();

      pMatrixStack.m_85845_(Vector3f.f_122225_.m_122240_(
         Mth.m_14179_(pPartialTicks, pEntity.f_19859_, pEntity.m_146908_()) - 90.0F
      ));
      pMatrixStack.m_85845_(Vector3f.f_122227_.m_122240_(
         Mth.m_14179_(pPartialTicks, pEntity.f_19860_, pEntity.m_146909_()) + 90.0F
      ));
      // Spin advances 15 per tick, and partialTicks picks between the previous tick's value and
      // the current one, for example 45 and 60 at tick 4.
      pMatrixStack.m_85845_(Vector3f.f_122225_.m_122240_(Mth.m_14179_(pPartialTicks, (pEntity.f_19797_ - 1) * 15.0F, pEntity.f_19797_ * 15.0F)));

      float scale = 1.1F;
      // FIRESHOT balls use 0.5 instead of 1.1; every other type keeps 1.1.
      if (pEntity.getFireballType() == VaultFireball.FireballType.FIRESHOT) {
         scale = 0.5F;
      }

      pMatrixStack.m_85841_(scale, scale, scale);
      VertexConsumer vertexConsumer = pBuffer.m_6299_(RenderType.m_110473_(this.m_5478_(pEntity)));
      float alpha = 1.0F;
      Model model = this.getModel(pEntity);
      if (model != null) {
         if (ClassicAbilityParticles.isClassic()) {
            // Classic mode: the plain white model, untouched.
            model.m_7695_(pMatrixStack, vertexConsumer, 15728880, OverlayTexture.f_118083_, alpha, 1.0F, 1.0F, percentLife);
         } else {
            // Only BOUNCING fireballs get the molten tints.
            renderGlowingBall(model, pMatrixStack, vertexConsumer,
                  pEntity.getFireballType() == VaultFireball.FireballType.BOUNCING, percentLife);
         }
      }

      pMatrixStack.m_85849_();
      super.m_7392_(pEntity, pEntityYaw, pPartialTicks, pMatrixStack, pBuffer, pPackedLight);
   }

   /**
    * Renders the fireball as a translucent halo shell, the model itself and a
    * smaller core, all at full brightness. The molten flag switches to the
    * molten tints.
    */
   public static void renderGlowingBall(Model model, PoseStack poseStack, VertexConsumer buffer,
         boolean molten, float alpha) {
      // Every layer uses the same buffer and the fixed light value; only the tint, alpha and
      // nested scale change between the layers.
      float[] shell = molten ? MOLTEN_SHELL_TINT : SHELL_TINT;
      float[] halo = molten ? MOLTEN_HALO_TINT : HALO_TINT;

      // Halo shell
      poseStack.m_85836_();
      // The nested scale multiplies the caller's, so a FIRESHOT halo is 0.5 × 1.45 = 0.725 and its
      // core is 0.5 × 0.6 = 0.3. Each sits between its own pair of pose calls, so the outer layer
      // stays at the caller's scale.
      poseStack.m_85841_(HALO_SCALE, HALO_SCALE, HALO_SCALE);
      model.m_7695_(poseStack, buffer, 15728880, OverlayTexture.f_118083_,
            halo[0], halo[1], halo[2], alpha * HALO_ALPHA);
      poseStack.m_85849_();

      // Outer layer
      model.m_7695_(poseStack, buffer, 15728880, OverlayTexture.f_118083_,
            shell[0], shell[1], shell[2], alpha);

      // Bright core
      poseStack.m_85836_();
      poseStack.m_85841_(CORE_SCALE, CORE_SCALE, CORE_SCALE);
      model.m_7695_(poseStack, buffer, 15728880, OverlayTexture.f_118083_,
            CORE_TINT[0], CORE_TINT[1], CORE_TINT[2], alpha);
      poseStack.m_85849_();
   }

   /**
    * Returns the one model built in the constructor, whatever the entity.
    */
   public Model getModel(VaultFireball pEntity) {
      return this.model;
   }

   /**
    * Every fireball type shares this texture; only the tints tell them apart.
    */
   public ResourceLocation m_5478_(VaultFireball pEntity) {
      return FIREBALL;
   }
}
