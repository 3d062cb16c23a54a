/*
 * Draws pet entities in one of two ways. Pets in the LEGEND series are handed to one of two nested
 * player-model renderers, picked by hasSlimSkin; every other pet goes through the GeckoLib path
 * with a PetModel, using the texture and render type from PetHelper. Both paths run through
 * render, so the frozen-display reset at its start applies to each. The player path scales the
 * body and shifts the name label by pet type, and the two use matching per-type cases.
 */
package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.entity.entity.pet.PetHelper;
import selnenor.vault.entity.model.PetModel;
import selnenor.vault.entity.renderer.companion.PetVariantRenderer;
import selnenor.vault.item.CompanionSeries;
import selnenor.vault.mixin.AccessorAgeableListModel;

import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

public class PetRenderer extends GeoEntityRenderer<PetEntity> {

   private final PetVariantRenderer variantRenderer;
   private final PetRenderer.PetPlayerRenderer stevePetRenderer;
   private final PetRenderer.PetPlayerRenderer alexPetRenderer;

   public PetRenderer(EntityRendererProvider.Context renderManager) {
      super(renderManager, new PetModel());
      this.variantRenderer = new PetVariantRenderer(renderManager);
      // The two player renderers differ only in the base model layer and the slim flag passed to
      // PlayerPetModel. They share the same pair of armor layers.
      PetRenderer.PlayerPetModel stevePetModel = new PetRenderer.PlayerPetModel(
         renderManager.m_174027_().m_171103_(ModelLayers.f_171162_), false
      );
      this.stevePetRenderer = new PetRenderer.PetPlayerRenderer(renderManager, stevePetModel, ModelLayers.f_171164_, ModelLayers.f_171165_);
      PetRenderer.PlayerPetModel alexPetModel = new PetRenderer.PlayerPetModel(renderManager.m_174027_().m_171103_(ModelLayers.f_171166_), true);
      this.alexPetRenderer = new PetRenderer.PetPlayerRenderer(renderManager, alexPetModel, ModelLayers.f_171164_, ModelLayers.f_171165_);
   }

   public void render(PetEntity pet, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
      // Resets these fields on the live entity before either drawing path reads them. The reset
      // repeats on every frame while the display stays frozen.
      if (pet.isDisplayFrozen()) {
         pet.f_19797_ = 0;
         pet.f_20924_ = 0.0F;
         pet.f_20923_ = 0.0F;
         pet.f_20925_ = 0.0F;
      }

      CompanionSeries series = pet.getPetSeries();
      // Only LEGEND pets take the player-model path, so getRenderType and getTextureLocation below
      // are consulted only for other series through super.render.
      if (series == CompanionSeries.LEGEND) {
         (pet.hasSlimSkin() ? this.alexPetRenderer : this.stevePetRenderer)
            .m_7392_(pet, entityYaw, partialTicks, poseStack, buffer, packedLight);
      } else {
         super.render(pet, entityYaw, partialTicks, poseStack, buffer, packedLight);
      }
   }

   public RenderType getRenderType(
      PetEntity animatable, float partialTick, PoseStack poseStack, @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, int packedLight, ResourceLocation texture
   ) {
      // Uses the variant's render type when both the variant and its render type are present. The
      // orElse argument is evaluated eagerly, so super.getRenderType runs even when the variant
      // supplies one.
      return PetHelper.getVariant(animatable.getPetType())
         .flatMap(PetHelper.PetVariant::getRenderType)
         .orElse(super.getRenderType(animatable, partialTick, poseStack, bufferSource, buffer, packedLight, texture));
   }

   public int getInstanceId(PetEntity animatable) {
      // Frozen display pets are keyed by Java object identity instead of the inherited id.
      return animatable.isDisplayFrozen() ? System.identityHashCode(animatable) : super.getInstanceId(animatable);
   }

   public boolean shouldShowName(PetEntity entity) {
      // Compares by reference, not equals, so only that exact entity object shows its name.
      return this.f_114476_.f_114359_ == entity;
   }

   public ResourceLocation getTextureLocation(PetEntity entity) {
      // LEGEND pets are drawn by the player renderers, which choose their own skin, so here they
      // just get the DefaultPlayerSkin fallback.
      return entity.getPetSeries() == CompanionSeries.LEGEND
         ? DefaultPlayerSkin.m_118626_()
         : PetHelper.getRenderData(entity).textureLocation();
   }

   private static void setHeadScale(HumanoidModel<?> playerModel) {
      // Does nothing for models that don't implement the accessor. PlayerPetModel sets the same
      // three values on itself, so the armor head matches the body head.
      if (playerModel instanceof AccessorAgeableListModel accessor) {
         accessor.setHeadScale(true);
         accessor.setBabyHeadScale(1.0F);
         accessor.setBabyYHeadOffset(8.0F);
      }
   }

   public ResourceLocation m_5478_(Entity entity) {
      return this.getTextureLocation((PetEntity)entity);
   }

   public boolean m_6512_(Entity entity) {
      return this.shouldShowName((PetEntity)entity);
   }

   public void m_7392_(Entity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
      this.render((PetEntity)entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
   }

   /**
    * Draws LEGEND pets with a player body, armor and held items. The size for each pet type comes
    * from m_7546_, and the label offsets in m_7649_ are kept consistent with those sizes.
    */
   private static class PetPlayerRenderer extends LivingEntityRenderer<PetEntity, PetRenderer.PlayerPetModel> {

      private PlayerSkinUpdater playerSkinUpdater = new PlayerSkinUpdater();

      public PetPlayerRenderer(EntityRendererProvider.Context renderManager, PetRenderer.PlayerPetModel modelBase, ModelLayerLocation innerArmor, ModelLayerLocation outerArmor) {
         super(renderManager, modelBase, 0.5F);
         HumanoidModel<PetEntity> innerArmorModel = new HumanoidModel<>(renderManager.m_174023_(innerArmor));
         PetRenderer.setHeadScale(innerArmorModel);
         HumanoidModel<PetEntity> outerArmorModel = new HumanoidModel<>(renderManager.m_174023_(outerArmor));
         PetRenderer.setHeadScale(outerArmorModel);
         // The armor layer is added before the held-item layer.
         this.m_115326_(new HumanoidArmorLayer<>(this, innerArmorModel, outerArmorModel));
         this.m_115326_(new ItemInHandLayer<>(this));
      }

      public ResourceLocation m_5478_(PetEntity pet) {
         CompanionSeries series = pet.getPetSeries();
         // The skin is looked up lazily. An explicit skin location wins. Otherwise a present game
         // profile is resolved through playerSkinUpdater. If neither exists, the default skin is
         // used.
         return series == CompanionSeries.LEGEND
            ? pet.getSkinLocation()
               .orElseGet(
                  () -> pet.getGameProfile()
                     .map(gp -> this.playerSkinUpdater.updatePlayerSkin(pet, gp))
                     .orElse(DefaultPlayerSkin.m_118626_())
               )
            : DefaultPlayerSkin.m_118626_();
      }

      protected void m_7546_(PetEntity entity, PoseStack poseStack, float partialTickTime) {
         if (entity.getPetSeries().equals(CompanionSeries.LEGEND)) {
            // The type match ignores case, so "Minion" and "MINION" both scale to 0.5. Unlisted
            // types keep their size.
            if (entity.getPetType().equalsIgnoreCase("minion")) {
               poseStack.m_85841_(0.5F, 0.5F, 0.5F);
            } else if (entity.getPetType().equalsIgnoreCase("antlion")) {
               // 0.1667 is about one sixth.
               poseStack.m_85841_(0.1667F, 0.1667F, 0.1667F);
            } else if (entity.getPetType().equalsIgnoreCase("giant")) {
               poseStack.m_85841_(1.5F, 1.5F, 1.5F);
            }
         }
      }

      protected boolean m_6512_(PetEntity entity) {
         // Both the reference check and the inherited rule must pass.
         return this.f_114476_.f_114359_ == entity && super.m_6512_(entity);
      }

      protected void m_7649_(PetEntity pEntity, Component pDisplayName, PoseStack pose, MultiBufferSource pBuffer, int pPackedLight) {
         pose.m_85836_();
         // These offsets follow the body scale. The label moves down 0.5 for minion and 1.0 for
         // antlion, and up 1.0 for giant.
         if (pEntity.getPetSeries().equals(CompanionSeries.LEGEND)) {
            if (pEntity.getPetType().equalsIgnoreCase("minion")) {
               pose.m_85837_(0.0, -0.5, 0.0);
            } else if (pEntity.getPetType().equalsIgnoreCase("antlion")) {
               pose.m_85837_(0.0, -1.0, 0.0);
            } else if (pEntity.getPetType().equalsIgnoreCase("giant")) {
               pose.m_85837_(0.0, 1.0, 0.0);
            }
         }

         super.m_7649_(pEntity, pDisplayName, pose, pBuffer, pPackedLight);
         // Pops the pose pushed before the offset, so the offset only affects this label.
         pose.m_85849_();
      }
   }

   static class PlayerPetModel extends PlayerModel<PetEntity> {

      private float red = 1.0F;
      private float green = 1.0F;
      private float blue = 1.0F;

      public PlayerPetModel(ModelPart root, boolean slim) {
         super(root, slim);
         this.f_102610_ = true;
         // Sets the same head values that setHeadScale applies to the armor models.
         if (this instanceof AccessorAgeableListModel accessor) {
            accessor.setHeadScale(true);
            accessor.setBabyHeadScale(1.0F);
            accessor.setBabyYHeadOffset(8.0F);
         }
      }

      protected Iterable<ModelPart> m_5607_() {
         // Supplies exactly these two parts in place of the parent's list.
         return List.of(this.f_102808_, this.f_102809_);
      }

      public void setColor(float red, float green, float blue) {
         this.red = red;
         this.green = green;
         this.blue = blue;
      }

      /**
       * The caller's red, green and blue are replaced with the stored tint, while alpha passes
       * through. With the 1.0 defaults no tint is applied.
       */
      public void m_7695_(PoseStack pPoseStack, VertexConsumer pBuffer, int pPackedLight, int pPackedOverlay, float pRed, float pGreen, float pBlue, float pAlpha) {
         super.m_7695_(pPoseStack, pBuffer, pPackedLight, pPackedOverlay, this.red, this.green, this.blue, pAlpha);
      }
   }
}
