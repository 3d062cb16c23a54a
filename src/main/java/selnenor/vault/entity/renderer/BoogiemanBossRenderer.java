/*
 * Draws the boss with GeckoLib at twice its model size, and negates the first scale axis when it
 * is a rune-fight boss marked as mirrored. The vanilla entry point forwards here. render wraps the
 * GeckoLib draw and the trait pass in one push/pop pair, so the scale is undone afterwards.
 */
package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.entity.boss.VaultBossEntity;
import selnenor.vault.entity.boss.rune.RuneFightBossEntity;
import selnenor.vault.entity.model.BoogiemanBossModel;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

public class BoogiemanBossRenderer extends GeoEntityRenderer<VaultBossEntity> {

   private static final float MODEL_SCALE = 2.0F;

   public BoogiemanBossRenderer(EntityRendererProvider.Context context) {
      super(context, new BoogiemanBossModel());
   }

   public void render(VaultBossEntity entity, float pEntityYaw, float pPartialTicks, PoseStack poseStack, MultiBufferSource pBuffer, int pPackedLight) {
      poseStack.m_85836_();
      // Mirrored bosses get scale (-2, 2, 2), all others (2, 2, 2).
      poseStack.m_85841_(isMirrored(entity) ? -MODEL_SCALE : MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
      super.render(entity, pEntityYaw, pPartialTicks, poseStack, pBuffer, pPackedLight);
      VaultBossTraitRenderer.renderTraits(entity);
      poseStack.m_85849_();
   }

   @Override
   public RenderType getRenderType(VaultBossEntity animatable, float partialTick, PoseStack poseStack, @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, int packedLight, ResourceLocation texture) {
      // Mirrored bosses switch to a render type built directly from the texture; all others keep
      // GeckoLib's default choice.
      return isMirrored(animatable) ? RenderType.m_110458_(texture) : super.getRenderType(animatable, partialTick, poseStack, bufferSource, buffer, packedLight, texture);
   }

   private static boolean isMirrored(VaultBossEntity entity) {
      // Only a RuneFightBossEntity can report mirrored; any other boss is never flipped.
      return entity instanceof RuneFightBossEntity runeBoss && runeBoss.isMirrored();
   }

   @Override
   public void m_7392_(Entity entity, float entityYaw, float partialTicks, PoseStack stack, MultiBufferSource source, int packedLight) {
      // The unchecked cast throws ClassCastException if this renderer is ever given an entity that
      // is not a VaultBossEntity.
      this.render((VaultBossEntity) entity, entityYaw, partialTicks, stack, source, packedLight);
   }

}
