/*
 * Lays out a fan of projectiles and compares fans. The caller's FanShot gets each projectile's yaw
 * offset, its damage share and whether it is an extra one. NONE is a single aimed projectile with
 * no extras.
 */
package selnenor.vault.gear.etching;

import selnenor.vault.skill.ability.AbilityCastOrigin;

/**
 * The spread math shared by the fan-shooting etchings: one aimed projectile at full damage
 * plus {@code extraProjectiles} more at {@code extraProjectileDamageShare}.
 */
public record ProjectileFan(int extraProjectiles, float extraProjectileDamageShare)
{
    public static final ProjectileFan NONE = new ProjectileFan(0, 0f);

    /** Shoots the fan: the middle projectile carries the skill's full share, the others
     *  the etched share. */
    public void shoot(float degreesBetweenProjectiles, FanShot shot)
    {
        // Negative extra counts are treated as zero, so a fan always shoots at least one
        // projectile.
        int projectiles = 1 + Math.max(0, this.extraProjectiles);
        // For example, 4 extras give 5 projectiles with index 2 aimed. For an even count such as
        // 4, index 2 is also the aimed one.
        int aimedProjectile = projectiles / 2;

        for (int projectile = 0; projectile < projectiles; projectile++) {
            float yawOffsetDegrees = AbilityCastOrigin.fanYawOffsetDegrees(
                projectile, projectiles, degreesBetweenProjectiles);
            if (projectile == aimedProjectile) {
                shot.shoot(yawOffsetDegrees, 1f, false);
            } else {
                shot.shoot(yawOffsetDegrees, this.extraProjectileDamageShare, true);
            }
        }
    }

    /** Whether this fan is the wider one of the two — more projectiles, then a higher share. */
    public boolean isWiderThan(ProjectileFan other)
    {
        // For example, (3, 0.2) is wider than (2, 0.9). With equal counts the higher share wins,
        // and two identical fans are not wider than each other.
        if (this.extraProjectiles != other.extraProjectiles) {
            return this.extraProjectiles > other.extraProjectiles;
        }

        return this.extraProjectileDamageShare > other.extraProjectileDamageShare;
    }

    @FunctionalInterface
    public interface FanShot
    {
        /** Shoots one projectile rotated {@code yawOffsetDegrees} from the aimed direction,
         *  carrying {@code damageShare} × the skill's projectile damage. */
        void shoot(float yawOffsetDegrees, float damageShare, boolean extraProjectile);
    }
}
