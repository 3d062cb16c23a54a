/*
 * Keeps a static pool of pixel particles in GUI space. spawn projects a world point to the screen
 * and sets particles up to fly to the top centre. tick moves them along their curve once per game
 * tick and retires the expired ones. render draws each one blended between its previous and
 * current tick position. All three methods share pool, activeCount and poolIndex with no
 * synchronisation, and render only moves particles if tick keeps running.
 */
package selnenor.vault.client.particles;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.util.ScreenProjection;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side visual feedback for reward progress values (Vault Hunters XP, etc.).
 * <p>
 * Spawns pixel particles that fly from a world position to the top centre of the screen.
 * Uses an object pool with a fixed capacity; slots are reused round-robin and spawning stops at capacity.
 * Follows a quadratic Bézier curve for a smooth arc trajectory.
 * <p>
 * Uses Minecraft GUI coordinates (same space as HUD overlays); particles are drawn via {@link GuiComponent#m_93172_}.
 */
@OnlyIn(Dist.CLIENT)
public final class RewardProgressParticle {
   private static final int MAX_PARTICLES = 128;
   private static final int POOL_SIZE = MAX_PARTICLES;
   private static final float GRAVITY = 0.15F;
   private static final float CONTROL_HEIGHT = 80.0F;
   /**
    * The top byte of each colour is thrown away at draw time and replaced by the fading alpha.
    */
   private static final int[] COLORS = new int[]{-13056, -3666, -10091, -999556, -2644381};
   private static final RewardProgressParticle.Particle[] pool = new RewardProgressParticle.Particle[128];
   /**
    * Number of pool slots whose active flag is set; tick and render return at once when it is
    * zero.
    */
   private static int activeCount = 0;
   private static int poolIndex = 0;

   static {
      for (int i = 0; i < POOL_SIZE; i++) {
         pool[i] = new RewardProgressParticle.Particle();
      }
   }

   /**
    * Spawns nothing when either mc.f_91073_ or mc.f_91074_ is null, when the point does not
    * project onto the screen, or when count is zero or negative.
    */
   public static void spawn(Vec3 worldPos, int count) {
      Minecraft mc = Minecraft.m_91087_();
      if (mc.f_91073_ == null || mc.f_91074_ == null) {
         return;
      }

      Optional<Vec2> projectedStart = ScreenProjection.worldToGuiScreen(worldPos);
      if (projectedStart.isEmpty()) {
         return;
      }

      Vec2 screenStart = projectedStart.get();

      int screenWidth = mc.m_91268_().m_85445_();
      int screenHeight = mc.m_91268_().m_85446_();
      float targetX = screenWidth / 2.0F;
      float targetY = 10.0F;

      // The loop stops once activeCount hits MAX_PARTICLES, so a large count is cut short.
      for (int i = 0; i < count && activeCount < MAX_PARTICLES; i++) {
         RewardProgressParticle.Particle p = pool[poolIndex];
         poolIndex = (poolIndex + 1) % POOL_SIZE;
         // Round-robin can land on a slot that is still active; that particle is restarted in
         // place and is not counted twice.
         if (!p.active) {
            activeCount++;
         }

         float offsetX = (float)(Math.random() - 0.5) * 30.0F;
         float offsetY = (float)(Math.random() - 0.5) * 30.0F;
         p.startX = screenStart.f_82470_ + offsetX;
         p.startY = screenStart.f_82471_ + offsetY;
         p.targetX = targetX + (float)(Math.random() - 0.5) * 20.0F;
         p.targetY = targetY;
         float midX = (p.startX + p.targetX) * 0.5F + (float)(Math.random() - 0.5) * 60.0F;
         // GUI y grows downward, so the control point sits 80 to 120 units above the higher
         // endpoint and bends the path upward.
         float midY = Math.min(p.startY, p.targetY) - 80.0F - (float)(Math.random() * 40.0);
         p.controlX = midX;
         p.controlY = midY;
         p.x = p.startX;
         p.y = p.startY;
         p.xPrev = p.x;
         p.yPrev = p.y;
         p.age = 0;
         // Staggers launches: the particle with i = 4 waits 8 ticks.
         p.delay = i * 2;
         p.lifespan = 25 + (int)(Math.random() * 10.0);
         p.size = 3 + (int)(Math.random() * 3.0);
         p.color = COLORS[(int)(Math.random() * COLORS.length)];
         p.active = true;
      }
   }

   public static void tick() {
      if (activeCount == 0) {
         return;
      }

      for (RewardProgressParticle.Particle p : pool) {
         if (p.active) {
            // Delayed particles neither age nor move until their delay runs out.
            if (p.delay > 0) {
               p.delay--;
            } else {
               p.xPrev = p.x;
               p.yPrev = p.y;
               p.age++;
               if (p.age >= p.lifespan) {
                  p.active = false;
                  activeCount--;
               } else {
                  // With lifespan 25 and age 5, t = 0.2 eases to 0.36, which is then fed into the
                  // quadratic Bézier through start, control and target.
                  float t = (float)p.age / p.lifespan;
                  float tEased = easeOutQuad(t);
                  float oneMinusT = 1.0F - tEased;
                  float oneMinusT2 = oneMinusT * oneMinusT;
                  float t2 = tEased * tEased;
                  p.x = oneMinusT2 * p.startX + 2.0F * oneMinusT * tEased * p.controlX + t2 * p.targetX;
                  p.y = oneMinusT2 * p.startY + 2.0F * oneMinusT * tEased * p.controlY + t2 * p.targetY;
               }
            }
         }
      }
   }

   public static void render(PoseStack poseStack, float partialTick) {
      if (activeCount == 0) {
         return;
      }

      RenderSystem.m_69478_();
      RenderSystem.m_69453_();
      RenderSystem.m_69472_();

      for (RewardProgressParticle.Particle p : pool) {
         if (p.active && p.delay <= 0) {
            // age stays below lifespan and partialTick is below 1, so t stays under 1.
            float t = (p.age + partialTick) / p.lifespan;
            float alpha = calculateAlpha(t);
            if (!(alpha <= 0.01F)) {
               float x = Mth.m_14179_(partialTick, p.xPrev, p.x);
               float y = Mth.m_14179_(partialTick, p.yPrev, p.y);
               // The particle shrinks late in its flight: at t = 0.5 the scale is 0.875, so size 5
               // becomes 4.
               float scale = 1.0F - (float)Math.pow(t, 3.0);
               int size = Math.max(1, (int)(p.size * scale));
               int a = (int)(alpha * 255.0F);
               int colorWithAlpha = p.color & 16777215 | a << 24;
               int halfSize = size / 2;
               int x1 = (int)x - halfSize;
               int y1 = (int)y - halfSize;
               int x2 = (int)x + halfSize;
               int y2 = (int)y + halfSize;
               GuiComponent.m_93172_(poseStack, x1, y1, x2, y2, colorWithAlpha);
            }
         }
      }

      RenderSystem.m_69493_();
   }

   /**
    * Fades in over the first 10% of life, holds full until 70%, then fades out; t = 0.85 gives
    * 0.5.
    */
   private static float calculateAlpha(float t) {
      if (t < 0.1F) {
         return t / 0.1F;
      } else {
         return t > 0.7F ? (1.0F - t) / 0.3F : 1.0F;
      }
   }

   /**
    * Fast at the start and slowing near the end: 0.5 maps to 0.75.
    */
   private static float easeOutQuad(float t) {
      return 1.0F - (1.0F - t) * (1.0F - t);
   }

   public static boolean hasActiveParticles() {
      return activeCount > 0;
   }

   /**
    * x and y are the current tick's position and xPrev and yPrev the previous one. start, control
    * and target are the Bézier points in GUI coordinates.
    */
   private static final class Particle {
      float x;
      float y;
      float xPrev;
      float yPrev;
      float startX;
      float startY;
      float controlX;
      float controlY;
      float targetX;
      float targetY;
      int age;
      int delay;
      int lifespan;
      int size;
      int color;
      boolean active;
   }
}
