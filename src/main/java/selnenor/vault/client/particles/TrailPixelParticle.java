package selnenor.vault.client.particles;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Quaternion;
import com.mojang.math.Vector3f;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renders one {@link TrailPixel}: its shape mask, one quad per filled cell. Billboarded with the
 * camera rotation by default; lying pixels draw flat just above the floor instead (see
 * {@link #flatHeight}).
 */
@OnlyIn(Dist.CLIENT)
public class TrailPixelParticle extends Particle {

   /** How far a flattened pixel's quad sits above the floor plane. */
   private static final float FLAT_HEIGHT_ABOVE_FLOOR = 0.03F;
   /** Per-step stagger added on top so neighbouring flat quads don't share one plane. */
   private static final float FLAT_HEIGHT_JITTER = 0.0015F;
   /**
    * Seven steps put a flat quad 0.03 to 0.039 above the floor.
    */
   private static final int FLAT_HEIGHT_STEPS = 7;

   /** Constant bounding box size, used for culling. */
   private static final float CULL_SIZE = 0.3F;

   private final TrailPixel pixel;
   private final float flatHeight;
   /** The entity the pixel is tied to, if any - its horizontal movement carries the pixel along. */
   @Nullable private final Entity followed;
   private double followedLastX;
   private double followedLastZ;

   public TrailPixelParticle(ClientLevel level, TrailPixel pixel) {
      this(level, pixel, null);
   }

   public TrailPixelParticle(ClientLevel level, TrailPixel pixel, @Nullable Entity followed) {
      super(level, pixel.x, pixel.y, pixel.z);
      this.pixel = pixel;
      this.followed = followed;
      if (followed != null) {
         this.followedLastX = followed.m_20185_();
         this.followedLastZ = followed.m_20189_();
      }
      this.f_107219_ = false;
      this.f_107226_ = 0F;
      this.f_107225_ = Integer.MAX_VALUE; // the simulation owns the age
      // Rolled once, so a flat pixel keeps the same height for its whole life.
      this.flatHeight = FLAT_HEIGHT_ABOVE_FLOOR + FLAT_HEIGHT_JITTER * this.f_107223_.nextInt(FLAT_HEIGHT_STEPS);
      this.m_107250_(CULL_SIZE, CULL_SIZE);
   }

   @Override
   public void m_5989_() {
      // The pixel ticks before the follow shift, so the shift lands after its old position was
      // saved and gets interpolated.
      this.pixel.tick(this.f_107223_);
      if (this.followed != null) { // carry the pixel by the followed entity's movement since last tick
         // The first delta is measured from the position captured in the constructor, so a new
         // particle doesn't jump.
         this.pixel.shift(this.followed.m_20185_() - this.followedLastX, this.followed.m_20189_() - this.followedLastZ);
         this.followedLastX = this.followed.m_20185_();
         this.followedLastZ = this.followed.m_20189_();
      }
      this.f_107209_ = this.f_107212_;
      this.f_107210_ = this.f_107213_;
      this.f_107211_ = this.f_107214_;
      this.m_107264_(this.pixel.x, this.pixel.y, this.pixel.z);
      // Removed on the tick where age reaches the lifetime.
      if (!this.pixel.isAlive()) {
         this.m_107274_();
      }
   }

   @Override
   public ParticleRenderType m_7556_() {
      return ParticleRenderType.f_107431_;
   }

   @Override
   public void m_5744_(VertexConsumer consumer, Camera camera, float partialTicks) {
      float alpha = this.pixel.alpha(partialTicks);
      // Nearly invisible pixels emit no quads at all.
      if (alpha <= 0.01F) {
         return;
      }

      Vec3 camPos = camera.m_90583_();
      int rgb = this.pixel.rgb();
      int r = rgb >> 16 & 255;
      int g = rgb >> 8 & 255;
      int b = rgb & 255;
      int a = (int)(alpha * 255F);

      float pixelSize = this.pixel.cellSize();
      TrailShapes.Mask mask = this.pixel.mask();
      float cx = (float)(this.pixel.renderX(partialTicks) - camPos.m_7096_());
      float cy = (float)(this.pixel.renderY(partialTicks) - camPos.m_7098_());
      float cz = (float)(this.pixel.renderZ(partialTicks) - camPos.m_7094_());

      // Lying pixels use the stored floor rather than the interpolated y, so the whole shape stays
      // level.
      if (this.pixel.isLying()) {
         float yaw = this.pixel.yaw();
         float rightX = Mth.m_14089_(yaw);
         float rightZ = Mth.m_14031_(yaw);
         // one height for the whole shape: the floor level plus the flat offset, camera-relative
         float floorY = (float)(this.pixel.floorY() + this.flatHeight - camPos.m_7098_());
         for (int row = 0; row < mask.height(); row++) {
            for (int col = 0; col < mask.width(); col++) {
               if (!mask.filled(col, row)) {
                  continue;
               }
               // Cells are centred on the mask middle: width 3 gives offsets -1, 0 and 1 cell, and
               // width 2 gives -0.5 and 0.5.
               float right = (col - (mask.width() - 1) / 2F) * pixelSize;
               // mask rows run top-first, so the top row lies furthest forward
               float forward = ((mask.height() - 1) / 2F - row) * pixelSize;
               // Rotates the (forward, right) offset by the spawn yaw in the horizontal plane.
               float x = cx + forward * rightX - right * rightZ;
               float z = cz + forward * rightZ + right * rightX;
               GreedPixelBaseParticle.emitTurnedFlatQuad(consumer, x, floorY, z, pixelSize / 2F, yaw, r, g, b, a);
            }
         }
         // Stops lying pixels from also being drawn as billboards.
         return;
      }

      Quaternion cameraRotation = camera.m_90591_();
      for (int row = 0; row < mask.height(); row++) {
         for (int col = 0; col < mask.width(); col++) {
            if (!mask.filled(col, row)) {
               continue;
            }
            // Built in the camera plane with row 0 on top, then rotated with the camera so the
            // shape always faces the viewer.
            Vector3f offset = new Vector3f(
                    (col - (mask.width() - 1) / 2F) * pixelSize,
                    ((mask.height() - 1) / 2F - row) * pixelSize,
                    0F);
            offset.m_122251_(cameraRotation);
            GreedPixelBaseParticle.emitFacingQuad(
                    consumer, cameraRotation, cx + offset.m_122239_(), cy + offset.m_122260_(), cz + offset.m_122269_(),
                    pixelSize / 2F, r, g, b, a);
         }
      }
   }
}
