/*
 * Aims and launches ability projectiles from a point lowered from the caster's m_146892_ position
 * toward whatever the crosshair reaches. crosshairTarget finds the aim point with a block clip and
 * then an entity search along the look line. launchFromHipAt turns the vector from hip to that
 * point into pitch and yaw through pitchOf and yawOf, and fanYawOffsetDegrees gives per-projectile
 * yaw offsets for spreads; nothing is stored between calls.
 */
package selnenor.vault.skill.ability;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class AbilityCastOrigin {
   private static final double HIP_DROP_WHILE_STANDING = 0.5;
   private static final double CROSSHAIR_AIM_RANGE = 32.0;
   private static final double CROSSHAIR_MINIMUM_AIM_DISTANCE = 2.0;
   private static final double CROSSHAIR_SEARCH_PADDING = 1.0;

   private AbilityCastOrigin() {
   }

   public static Vec3 hip(LivingEntity caster) {
      // hipDrop is 0.5 scaled by m_20192_ over the STANDING value of m_20236_, so it is exactly
      // 0.5 when the two match and shrinks in proportion when the first is smaller.
      double hipDrop = 0.5 * caster.m_20192_() / caster.m_20236_(Pose.STANDING);
      return caster.m_146892_().m_82492_(0.0, hipDrop, 0.0);
   }

   public static void launchFromHipAtCrosshair(Projectile projectile, LivingEntity caster, float velocity, float inaccuracy) {
      launchFromHipAt(projectile, caster, crosshairTarget(caster), velocity, inaccuracy, 0.0F);
   }

   public static void launchFromHipAt(
      Projectile projectile, LivingEntity caster, Vec3 aimTarget, float velocity, float inaccuracy, float yawOffsetDegrees
   ) {
      Vec3 origin = hip(caster);
      Vec3 direction = aimTarget.m_82546_(origin);
      projectile.m_146884_(origin);
      projectile.m_37251_(caster, pitchOf(direction), yawOf(direction) + yawOffsetDegrees, 0.0F, velocity, inaccuracy);
   }

   public static float fanYawOffsetDegrees(int projectileIndex, int projectileCount, float degreesBetweenProjectiles) {
      // Centers the fan on zero: 3 projectiles 10 degrees apart give -10, 0, 10; with 4 the center
      // is 1.5, giving -15, -5, 5, 15; a count of 1 gives 0.
      return (projectileIndex - (projectileCount - 1) / 2.0F) * degreesBetweenProjectiles;
   }

   public static Vec3 crosshairTarget(LivingEntity caster) {
      Vec3 eye = caster.m_146892_();
      Vec3 look = caster.m_20154_();
      Vec3 farEnd = eye.m_82549_(look.m_82490_(32.0));
      HitResult blockHit = caster.f_19853_.m_45547_(new ClipContext(eye, farEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
      // A miss means no block within 32 blocks, so the full-length end point is used.
      Vec3 aimEnd = blockHit.m_6662_() == HitResult.Type.MISS ? farEnd : blockHit.m_82450_();
      AABB searchBox = caster.m_142469_().m_82369_(aimEnd.m_82546_(eye)).m_82400_(1.0);
      // The entity search ends at aimEnd, with its squared distance as the limit, so a block in
      // front stops it; null means nothing matched.
      EntityHitResult entityHit = ProjectileUtil.m_37287_(caster, eye, aimEnd, searchBox, AbilityCastOrigin::isCrosshairTarget, eye.m_82557_(aimEnd));
      Vec3 target = entityHit == null ? aimEnd : entityHit.m_82450_();
      // A target nearer than 2 blocks is replaced by the point 2 blocks along the look, so the
      // lower hip origin does not aim sharply at a point right in front of the face.
      return eye.m_82554_(target) < 2.0 ? eye.m_82549_(look.m_82490_(2.0)) : target;
   }

   private static boolean isCrosshairTarget(Entity entity) {
      return EntitySelector.f_20408_.test(entity) && entity.m_6087_();
   }

   private static float pitchOf(Vec3 direction) {
      // The vertical part is negated, so upward directions give negative pitch and downward ones
      // positive.
      return (float)Math.toDegrees(-Math.atan2(direction.f_82480_, direction.m_165924_()));
   }

   private static float yawOf(Vec3 direction) {
      // Yaw is 0 for +z, 90 for -x and -90 for +x.
      return (float)Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
   }
}
