/*
 * Draws a training dummy as a small wooden slab with a separate living entity, the appearance,
 * standing on it. Each dummy's appearance is built lazily from its appearance type, cached in a
 * weak map and refreshed from the dummy every frame. It is then drawn by its own renderer inside
 * renderOnDummyBase, which tilts the pose stack by the motion's joint 0 and publishes a
 * RenderContext in a static field. While that context is active, applyPose records the humanoid
 * parts of the matching model, bends them by the motion's other joints, and the context restores
 * every recorded part once the draw returns.
 */
package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Vector3f;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.dummy.TrainingDummyEntity;
import selnenor.vault.entity.dummy.TrainingDummyMotion;
import selnenor.vault.entity.entity.FighterEntity;
import selnenor.vault.entity.model.FighterModel;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(Dist.CLIENT)
public class TrainingDummyRenderer extends EntityRenderer<TrainingDummyEntity> {
   /**
    * Sprite ids for the slab's four sides and two caps, fetched in renderBase through the atlas
    * function.
    */
   private static final ResourceLocation BASE_SIDE_TEXTURE = VaultMod.id("block/wood/stripped_wooden_log");
   private static final ResourceLocation BASE_TOP_TEXTURE = VaultMod.id("block/wood/stripped_wooden_log_top");
   /**
    * Half the slab's edge length in blocks, so the slab is 0.9 wide and deep.
    */
   private static final float BASE_HALF_WIDTH = 0.45F;
   private static final float BASE_PIXEL_MIN = 0.8000002F;
   private static final float BASE_PIXEL_MAX = 15.2F;
   /**
    * Context of the draw currently running inside renderOnDummyBase, or null outside one;
    * applyPose does nothing while it is null.
    */
   private static RenderContext activeContext = null;
   /**
    * Weak keys let an entry go once its dummy is no longer strongly referenced elsewhere; the map
    * is also cleared on world unload.
    */
   private static final Map<TrainingDummyEntity, LivingEntity> APPEARANCES = new WeakHashMap<>();
   /**
    * Used only by the outermost renderOnDummyBase call, so an unnested draw allocates no context.
    */
   private static final RenderContext REUSED_CONTEXT = new RenderContext();

   //Destroy all training dummy appearance entities when a client world is unloaded.
   @SubscribeEvent
   public static void onWorldUnload(WorldEvent.Unload event) {
      if (!event.getWorld().m_5776_()) {
         return;
      }

      // Every appearance is dropped, so appearanceOf builds fresh ones for the next world.
      APPEARANCES.clear();
   }

   public TrainingDummyRenderer(EntityRendererProvider.Context context) {
      super(context);
      this.f_114477_ = BASE_HALF_WIDTH;
   }

   /**
    * Emits six quads into one buffer: the top cap at y 0.125 facing up, the bottom cap at y 0
    * facing down, then four sides spanning x and z from -0.45 to 0.45.
    */
   private static void renderBase(PoseStack matrixStack, MultiBufferSource renderBuffer, int packedLight) {
      Function<ResourceLocation, TextureAtlasSprite> atlas = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_);
      TextureAtlasSprite side = atlas.apply(BASE_SIDE_TEXTURE);
      TextureAtlasSprite top = atlas.apply(BASE_TOP_TEXTURE);
      VertexConsumer builder = renderBuffer.m_6299_(RenderType.m_110458_(InventoryMenu.f_39692_));
      PoseStack.Pose pose = matrixStack.m_85850_();
      float half = BASE_HALF_WIDTH;

      capFace(builder, pose, top, packedLight, 0.125F, 1.0F);
      capFace(builder, pose, top, packedLight, 0.0F, -1.0F);
      // Sides in order: z = -half facing -Z, z = +half facing +Z, x = -half facing -X, x = +half
      // facing +X; each pair of points is one bottom edge of its face.
      sideFace(builder, pose, side, packedLight, -half, -half, half, -half, 0.0F, -1.0F);
      sideFace(builder, pose, side, packedLight, half, half, -half, half, 0.0F, 1.0F);
      sideFace(builder, pose, side, packedLight, -half, half, -half, -half, -1.0F, 0.0F);
      sideFace(builder, pose, side, packedLight, half, -half, half, half, 1.0F, 0.0F);
   }

   /**
    * Both caps use the same four corners; only y and the normal differ. The sprite is sampled from
    * 0.8 to 15.2 in both directions, and 0.8 is 5% of 16, the same 0.05 margin that the 0.45 half
    * width leaves inside a full block.
    */
   private static void capFace(VertexConsumer builder, PoseStack.Pose pose, TextureAtlasSprite sprite, int light, float y, float normalY) {
      float half = BASE_HALF_WIDTH;
      float minU = sprite.m_118367_(0.8000001907348633D);
      float maxU = sprite.m_118367_(15.199999809265137D);
      float minV = sprite.m_118393_(0.8000001907348633D);
      float maxV = sprite.m_118393_(15.199999809265137D);
      baseVertex(builder, pose, light, -half, y, -half, minU, minV, 0.0F, normalY, 0.0F);
      baseVertex(builder, pose, light, -half, y, half, minU, maxV, 0.0F, normalY, 0.0F);
      baseVertex(builder, pose, light, half, y, half, maxU, maxV, 0.0F, normalY, 0.0F);
      baseVertex(builder, pose, light, half, y, -half, maxU, minV, 0.0F, normalY, 0.0F);
   }

   /**
    * A side is 0.125 tall, so v runs from 8 - 1 = 7 to 8 + 1 = 9, a thin band from the middle of
    * the sprite. The bottom corners take maxV and the top corners minV.
    */
   private static void sideFace(VertexConsumer builder, PoseStack.Pose pose, TextureAtlasSprite sprite, int light, float x0, float z0, float x1, float z1, float normalX, float normalZ) {
      float height = 0.125F;
      float minU = sprite.m_118367_(0.8000001907348633D);
      float maxU = sprite.m_118367_(15.199999809265137D);
      float minV = sprite.m_118393_(8.0F - height * 8.0F);
      float maxV = sprite.m_118393_(8.0F + height * 8.0F);
      baseVertex(builder, pose, light, x0, 0.0F, z0, minU, maxV, normalX, 0.0F, normalZ);
      baseVertex(builder, pose, light, x0, height, z0, minU, minV, normalX, 0.0F, normalZ);
      baseVertex(builder, pose, light, x1, height, z1, maxU, minV, normalX, 0.0F, normalZ);
      baseVertex(builder, pose, light, x1, 0.0F, z1, maxU, maxV, normalX, 0.0F, normalZ);
   }

   /**
    * Writes one opaque white vertex, placing its position and normal through the pose's two
    * matrices, and closes it before the next vertex starts.
    */
   private static void baseVertex(VertexConsumer builder, PoseStack.Pose pose, int light, float x, float y, float z, float u, float v, float normalX, float normalY, float normalZ) {
      builder.m_85982_(pose.m_85861_(), x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_85977_(pose.m_85864_(), normalX, normalY, normalZ).m_5752_();
   }

   /**
    * Builds a new appearance when none is cached or when the cached one's type differs from
    * getAppearance(), so changing a dummy's appearance takes effect on its next frame.
    */
   private LivingEntity appearanceOf(TrainingDummyEntity entity) {
      LivingEntity appearance = APPEARANCES.get(entity);
      if (appearance == null || appearance.m_6095_() != entity.getAppearance()) {
         Entity created = entity.getAppearance().m_20615_(entity.f_19853_);
         // A null result also fails this check and throws.
         if (!(created instanceof LivingEntity)) {
            throw new IllegalStateException("Training dummy appearance must be a living entity");
         }

         appearance = (LivingEntity)created;
         if (appearance instanceof Mob) {
            ((Mob)appearance).m_21557_(true);
         }

         APPEARANCES.put(entity, appearance);
      }

      return appearance;
   }

   /**
    * The texture is whatever the renderer found for the appearance would use, not one of the
    * dummy's own.
    */
   @Override
   public ResourceLocation m_5478_(TrainingDummyEntity entity) {
      LivingEntity appearance = this.appearanceOf(entity);
      return this.f_114476_.m_114382_(appearance).m_5478_(appearance);
   }

   /**
    * One appearance entity is reused frame after frame, so its position, facing and the other
    * copied or zeroed fields are overwritten before each draw. The base and appearance are drawn
    * through renderOnDummyBase, and the superclass draw runs last, outside the tilted pose.
    */
   @Override
   public void m_7392_(TrainingDummyEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
      LivingEntity appearance = this.appearanceOf(entity);
      appearance.m_7678_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entityYaw, 0.0F);
      appearance.f_19859_ = entityYaw;
      appearance.f_20883_ = entityYaw;
      appearance.f_20884_ = entityYaw;
      appearance.f_20885_ = entityYaw;
      appearance.f_20886_ = entityYaw;
      appearance.f_19797_ = entity.f_19797_;
      appearance.f_20916_ = 0;
      appearance.f_20919_ = 0;
      appearance.m_6593_(null);
      appearance.m_20340_(false);
      if (appearance instanceof FighterEntity fighter) {
         // A dummy for which m_8077_ is false passes null; otherwise the trimmed text of m_7770_
         // is passed.
         fighter.skin.updateSkin(entity.m_8077_() ? entity.m_7770_().getString().trim() : null);
      }

      // The lambda draws the appearance with its own renderer, so it runs under the tilted pose
      // and with this dummy's context active.
      renderOnDummyBase(entity.getMotion(), appearance, entityYaw, partialTicks, poseStack, buffer, packedLight, () -> this.f_114476_.m_114382_(appearance)
         .m_7392_(appearance, entityYaw, partialTicks, poseStack, buffer, packedLight));
      super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
   }

   /**
    * The slab is drawn first, in the untilted pose. The context is then set up and published
    * before the pose is tilted, so applyPose can see it during renderPosedEntity.
    */
   public static void renderOnDummyBase(TrainingDummyMotion motion, LivingEntity posedEntity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight, Runnable renderPosedEntity) {
      renderBase(poseStack, buffer, packedLight);
      RenderContext previous = activeContext;
      // A nested call gets a fresh context so it cannot overwrite the parts the outer call
      // recorded and still has to restore.
      RenderContext context = previous == null ? REUSED_CONTEXT : new RenderContext();
      context.begin(motion, posedEntity, partialTicks);
      activeContext = context;
      poseStack.m_85836_();
      // 0.125 is the slab's height, so the posed entity stands on its top face.
      poseStack.m_85837_(0.0D, 0.125D, 0.0D);
      // Tilt around the base joint (0) using its x, z and y axis angles
      poseStack.m_85845_(Vector3f.f_122225_.m_122240_(180.0F - entityYaw));
      poseStack.m_85845_(Vector3f.f_122223_.m_122270_(motion.angle(0, 0, partialTicks)));
      poseStack.m_85845_(Vector3f.f_122227_.m_122270_(motion.angle(0, 2, partialTicks)));
      poseStack.m_85845_(Vector3f.f_122225_.m_122270_(motion.angle(0, 1, partialTicks)));
      // Turning back by the same yaw makes the three tilts act in the dummy's facing frame rather
      // than in world axes; with entityYaw 180 both turns are zero.
      poseStack.m_85845_(Vector3f.f_122225_.m_122240_(entityYaw - 180.0F));

      // The finally block restores the recorded parts, reinstates the outer context and undoes the
      // pose change even if the draw throws, so no part keeps its bent pose and no stale context
      // stays published.
      try {
         renderPosedEntity.run();
      } finally {
         context.restore();
         activeContext = previous;
         poseStack.m_85849_();
      }
   }

   /**
    * Acts only while a context is active, only for that context's appearance and only for a
    * HumanoidModel. It records seven parts plus five more for a FighterModel or PlayerModel, at
    * most 12, the size of the context's array.
    */
   public static void applyPose(EntityModel<?> model, Entity entity) {
      RenderContext context = activeContext;
      if (context == null || context.appearance != entity || !(model instanceof HumanoidModel<?> humanoid)) {
         return;
      }

      // Every part is recorded before any change so that restore can return its original values.
      context.capture(humanoid.f_102808_);
      context.capture(humanoid.f_102809_);
      context.capture(humanoid.f_102810_);
      context.capture(humanoid.f_102812_);
      context.capture(humanoid.f_102811_);
      context.capture(humanoid.f_102814_);
      context.capture(humanoid.f_102813_);
      if (humanoid instanceof FighterModel fighter) {
         context.capture(fighter.leftSleeve);
         context.capture(fighter.rightSleeve);
         context.capture(fighter.leftPants);
         context.capture(fighter.rightPants);
         context.capture(fighter.jacket);
      } else if (humanoid instanceof PlayerModel<?> player) {
         context.capture(player.f_103374_);
         context.capture(player.f_103375_);
         context.capture(player.f_103376_);
         context.capture(player.f_103377_);
         context.capture(player.f_103378_);
      }

      // Pivot for the body bend: the mean y of f_102814_ and f_102813_, so values of 12 and 12
      // give 12.
      float hipHeight = (humanoid.f_102814_.f_104201_ + humanoid.f_102813_.f_104201_) * 0.5F;
      // These four parts swing together around the hip pivot by joint 1's angles.
      context.moveWithBody(humanoid.f_102810_, hipHeight);
      context.moveWithBody(humanoid.f_102808_, hipHeight);
      context.moveWithBody(humanoid.f_102812_, hipHeight);
      context.moveWithBody(humanoid.f_102811_, hipHeight);
      context.rotate(humanoid.f_102808_, 2);
      // These two assignments replace, rather than add to, the first rotation that moveWithBody
      // left on these parts; joint 3 and joint 4 are then added on top.
      humanoid.f_102812_.f_104203_ = context.angle(1, 0);
      humanoid.f_102811_.f_104203_ = context.angle(1, 0);
      context.rotate(humanoid.f_102812_, 3);
      context.rotate(humanoid.f_102811_, 4);
      context.rotate(humanoid.f_102814_, 5);
      context.rotate(humanoid.f_102813_, 6);
      // This runs after every adjustment, so each paired part is handed the final values of the
      // part it follows.
      humanoid.f_102809_.m_104315_(humanoid.f_102808_);
      if (humanoid instanceof FighterModel fighter) {
         fighter.leftSleeve.m_104315_(fighter.f_102812_);
         fighter.rightSleeve.m_104315_(fighter.f_102811_);
         fighter.leftPants.m_104315_(fighter.f_102814_);
         fighter.rightPants.m_104315_(fighter.f_102813_);
         fighter.jacket.m_104315_(fighter.f_102810_);
      } else if (humanoid instanceof PlayerModel<?> player) {
         player.f_103374_.m_104315_(player.f_102812_);
         player.f_103375_.m_104315_(player.f_102811_);
         player.f_103376_.m_104315_(player.f_102814_);
         player.f_103377_.m_104315_(player.f_102813_);
         player.f_103378_.m_104315_(player.f_102810_);
      }
   }

   /**
    * State for one renderOnDummyBase call: the motion, the appearance it applies to, the partial
    * tick, the recorded parts and the sine and cosine of joint 1's three angles.
    */
   private static final class RenderContext {
      private TrainingDummyMotion motion;
      private LivingEntity appearance;
      private float partialTicks;
      private int partCount;
      private final ModelPart[] parts = new ModelPart[12];
      /**
       * Six floats per recorded part, three for position and three for rotation: 12 parts times 6
       * gives 72.
       */
      private final float[] poses = new float[72];
      /**
       * Computed once in begin so that moveWithBody can reuse them for all four parts it moves.
       */
      private float pitchSine;
      private float pitchCosine;
      private float yawSine;
      private float yawCosine;
      private float rollSine;
      private float rollCosine;

      /**
       * The motion and partial tick are stored before the angles are read, because angle reads
       * both fields.
       */
      private void begin(TrainingDummyMotion motion, LivingEntity appearance, float partialTicks) {
         this.motion = motion;
         this.appearance = appearance;
         this.partialTicks = partialTicks;
         this.partCount = 0;
         this.pitchSine = (float)Math.sin(this.angle(1, 0));
         this.pitchCosine = (float)Math.cos(this.angle(1, 0));
         this.yawSine = (float)Math.sin(this.angle(1, 1));
         this.yawCosine = (float)Math.cos(this.angle(1, 1));
         this.rollSine = (float)Math.sin(this.angle(1, 2));
         this.rollCosine = (float)Math.cos(this.angle(1, 2));
      }

      /**
       * The part at slot index has its values at offsets index*6 to index*6+5, so the third part,
       * index 2, fills offsets 12 to 17. A thirteenth capture in one context would throw
       * ArrayIndexOutOfBoundsException.
       */
      private void capture(ModelPart part) {
         int index = this.partCount++;
         this.parts[index] = part;
         int offset = index * 6;
         this.poses[offset] = part.f_104200_;
         this.poses[offset + 1] = part.f_104201_;
         this.poses[offset + 2] = part.f_104202_;
         this.poses[offset + 3] = part.f_104203_;
         this.poses[offset + 4] = part.f_104204_;
         this.poses[offset + 5] = part.f_104205_;
      }

      private float angle(int joint, int axis) {
         return this.motion.angle(joint, axis, this.partialTicks);
      }

      /**
       * Adds joint's axes 0, 1 and 2 to the three rotation fields, in that order.
       */
      private void rotate(ModelPart part, int joint) {
         part.f_104203_ += this.angle(joint, 0);
         part.f_104204_ += this.angle(joint, 1);
         part.f_104205_ += this.angle(joint, 2);
      }

      /**
       * Rotates the part's offset from (0, pivotHeight, 0) first in the y-z plane by axis 0, then
       * in the x-z plane by axis 1, then in the x-y plane by axis 2, and adds the pivot height
       * back. For example, at pivot 12 a part at y 0, z 0 turned 90 degrees by axis 0 alone ends
       * at y 12, z -12. Joint 1's angles are then also added to its rotation.
       */
      private void moveWithBody(ModelPart part, float pivotHeight) {
         float relativeY = part.f_104201_ - pivotHeight;
         float rotatedY = relativeY * this.pitchCosine - part.f_104202_ * this.pitchSine;
         float rotatedZ = relativeY * this.pitchSine + part.f_104202_ * this.pitchCosine;
         float rotatedX = part.f_104200_ * this.yawCosine + rotatedZ * this.yawSine;
         rotatedZ = -part.f_104200_ * this.yawSine + rotatedZ * this.yawCosine;
         part.m_104227_(rotatedX * this.rollCosine - rotatedY * this.rollSine, rotatedX * this.rollSine + rotatedY * this.rollCosine + pivotHeight, rotatedZ);
         this.rotate(part, 1);
      }

      /**
       * Writes values back in capture order and clears the slots so the context holds no model
       * part or entity afterwards.
       */
      private void restore() {
         for (int i = 0; i < this.partCount; i++) {
            ModelPart part = this.parts[i];
            int offset = i * 6;
            part.m_104227_(this.poses[offset], this.poses[offset + 1], this.poses[offset + 2]);
            part.f_104203_ = this.poses[offset + 3];
            part.f_104204_ = this.poses[offset + 4];
            part.f_104205_ = this.poses[offset + 5];
            this.parts[i] = null;
         }

         this.motion = null;
         this.appearance = null;
         this.partCount = 0;
      }
   }
}
