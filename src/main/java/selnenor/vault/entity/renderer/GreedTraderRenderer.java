package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.client.render.greedy.GreedyWorldHide;
import selnenor.vault.entity.entity.GreedTraderEntity;
import selnenor.vault.entity.model.GreedTraderModel;
import selnenor.vault.init.ModParticles;

import javax.annotation.Nullable;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib3.core.util.Color;
import software.bernie.geckolib3.geo.render.built.GeoBone;
import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

/**
 * Geo renderer for the greed trader. World copies float above the ground, bob, and fade through
 * GreedyWorldHide. Screen figures skip both and use their own alpha and head rotation. drawnAlpha
 * and drawnScreenFigure only hold values during a single draw.
 */
public class GreedTraderRenderer extends GeoEntityRenderer<GreedTraderEntity> {

   /** Height the body floats above the entity position. */
   private static final float FLOAT_HEIGHT = 1.1F;
   /** Hover-bob amplitude. */
   private static final float BOB_AMPLITUDE = 0.12F;
   private static final float BOB_SPEED = 0.06F;

   private static final String HEAD_BONE = "Head";

   /** The screen figure currently being drawn: null in world, the entity on screen. */
   @Nullable
   private GreedTraderEntity drawnScreenFigure;
   /** Fade of the current draw (1 = fully visible). */
   private float drawnAlpha = 1.0F;
   /** Last game tick in which each world trader spawned its ambient particles. */
   private final Map<GreedTraderEntity, Integer> particleTicks = new WeakHashMap<>();

   public GreedTraderRenderer(EntityRendererProvider.Context renderManager) {
      super(renderManager, new GreedTraderModel());
      this.f_114477_ = 0.4F;
   }

   @Override
   public void render(GreedTraderEntity entity, float entityYaw, float partialTick,
                      PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
      if (entity.isScreenFigure()) {
         // Screen figure: drawn at the entity origin with its own fade, no world hiding.
         this.drawnScreenFigure = entity;
         // Set before super.render because getRenderColor, getRenderType and renderRecursively
         // read these fields during the draw. They are reset right after so the next draw starts
         // from the defaults.
         this.drawnAlpha = entity.getScreenAlpha();
         super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
         this.drawnAlpha = 1.0F;
         this.drawnScreenFigure = null;
         return;
      }
      // World fade; nothing is drawn while fully hidden.
      float alpha = GreedyWorldHide.alphaOf(entity);
      // Returns before the pose stack is touched and before any particles are spawned.
      if (alpha <= 0.0F) {
         return;
      }
      this.drawnAlpha = alpha;
      // Float above the ground and bob. Applied to the pose stack only.
      float bobOffset = Mth.m_14031_((entity.f_19797_ + partialTick) * BOB_SPEED) * BOB_AMPLITUDE;
      poseStack.m_85836_();
      poseStack.m_85837_(0.0D, (double) (FLOAT_HEIGHT + bobOffset), 0.0D);
      super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
      poseStack.m_85849_();
      // Reset so that draws outside this method use the default color and render type.
      this.drawnAlpha = 1.0F;
      if (alpha >= 1.0F) {
         // Ambient particles, only while fully shown, at most once per game tick.
         Integer lastTick = this.particleTicks.put(entity, entity.f_19797_);
         if (lastTick == null || lastTick != entity.f_19797_) {
            spawnFloatingParticles(entity, partialTick);
         }
      }
   }

   /** While faded, the color carries the alpha; at full alpha the default color is used. */
   @Override
   public Color getRenderColor(GreedTraderEntity animatable, float partialTick, PoseStack poseStack,
                               @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer,
                               int packedLight) {
      // At full alpha the default color and render type are kept. When faded, the color is white
      // with the alpha scaled to 0-255; for example, 0.5 gives Math.round(127.5) = 128.
      if (this.drawnAlpha >= 1.0F) {
         return super.getRenderColor(animatable, partialTick, poseStack, bufferSource, buffer, packedLight);
      }
      return Color.ofRGBA(255, 255, 255, Math.round(this.drawnAlpha * 255.0F));
   }

   @Override
   public RenderType getRenderType(GreedTraderEntity animatable, float partialTick, PoseStack poseStack,
                                   @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer,
                                   int packedLight, ResourceLocation texture) {
      if (this.drawnAlpha >= 1.0F) {
         return super.getRenderType(animatable, partialTick, poseStack, bufferSource, buffer, packedLight, texture);
      }
      // Translucent type so the faded model blends.
      return RenderType.m_110470_(texture);
   }

   /** Screen figure only: adds the figure's head rotation onto the Head bone for this
    *  draw and restores the bone's rotation afterwards. */
   @Override
   public void renderRecursively(GeoBone bone, PoseStack poseStack, VertexConsumer buffer, int packedLight,
                                 int packedOverlay, float red, float green, float blue, float alpha) {
      GreedTraderEntity figure = this.drawnScreenFigure;
      // The bone's own rotation is saved, the figure's head rotation is added, and the saved
      // rotation is restored after the subtree is drawn. This keeps the offset from building up on
      // the bone across draws.
      if (figure != null && HEAD_BONE.equals(bone.getName())) {
         float rotationX = bone.getRotationX();
         float rotationY = bone.getRotationY();
         float rotationZ = bone.getRotationZ();
         bone.setRotationX(rotationX + figure.getScreenHeadPitch());
         bone.setRotationY(rotationY + figure.getScreenHeadYaw());
         bone.setRotationZ(rotationZ + figure.getScreenHeadRoll());
         super.renderRecursively(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
         bone.setRotationX(rotationX);
         bone.setRotationY(rotationY);
         bone.setRotationZ(rotationZ);
         return;
      }
      super.renderRecursively(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
   }

   private void spawnFloatingParticles(GreedTraderEntity entity, float partialTick) {
      if (!entity.f_19853_.f_46443_) {
         return;
      }
      // No particles while the game is paused.
      if (Minecraft.m_91087_().m_91104_()) {
         return;
      }
      // Same bob formula as render, so the particles follow the drawn body height.
      float bobOffset = Mth.m_14031_((entity.f_19797_ + partialTick) * BOB_SPEED) * BOB_AMPLITUDE;
      double entityY = entity.m_20186_() + FLOAT_HEIGHT + bobOffset;

      // Greed coins slowly falling around the trader.
      if (entity.f_19797_ % 2 == 0) {
         // Coin offsets span ±0.25 on x and z. The coins start 0.2 to 0.7 above the body and fall
         // at -0.04.
         double offsetX = (entity.f_19853_.f_46441_.nextDouble() - 0.5) * 0.5;
         double offsetZ = (entity.f_19853_.f_46441_.nextDouble() - 0.5) * 0.5;
         entity.f_19853_.m_7106_(
            ModParticles.GREED_COIN.get(),
            entity.m_20185_() + offsetX,
            entityY + 0.2 + (entity.f_19853_.f_46441_.nextDouble() * 0.5),
            entity.m_20189_() + offsetZ,
            0.0, -0.04, 0.0
         );
      }

      // A faster falling particle every third tick.
      if (entity.f_19797_ % 3 == 0) {
         // Tighter spread of ±0.15, starting 0.5 above the body and falling at -0.5.
         double offsetX = (entity.f_19853_.f_46441_.nextDouble() - 0.5) * 0.3;
         double offsetZ = (entity.f_19853_.f_46441_.nextDouble() - 0.5) * 0.3;
         entity.f_19853_.m_7106_(
            ParticleTypes.f_123809_,
            entity.m_20185_() + offsetX,
            entityY + 0.5,
            entity.m_20189_() + offsetZ,
            0.0, -0.5, 0.0
         );
      }
   }

   @Override
   public ResourceLocation getTextureLocation(GreedTraderEntity animatable) {
      return GreedTraderModel.TEXTURE;
   }

   @Override
   public ResourceLocation m_5478_(Entity entity) {
      // Casts to GreedTraderEntity, so any other entity type throws ClassCastException here and in
      // m_7392_.
      return getTextureLocation((GreedTraderEntity) entity);
   }

   @Override
   public void m_7392_(Entity entity, float f, float f1, PoseStack stack, MultiBufferSource source, int i) {
      render((GreedTraderEntity) entity, f, f1, stack, source, i);
   }
}
