// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.monster.CrossbowAttackMob (only what the mod uses).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public interface CrossbowAttackMob extends RangedAttackMob {
    void m_6136_(boolean charging);

    void m_5811_(LivingEntity target, ItemStack crossbow, Projectile projectile, float angle);

    void m_5847_();

    /**
     * Spawns one plain arrow at the mob's target and needs no held crossbow, unlike Minecraft's
     * crossbow shot.
     */
    default void m_32336_(LivingEntity shooter, float velocity) {
        LivingEntity target = shooter instanceof net.minecraft.world.entity.Mob mob ? mob.m_5448_() : null;
        if (target == null) {
            return;
        }
        AbstractArrow arrow = ProjectileUtil.m_37300_(shooter, new ItemStack(Items.f_42412_), 1.0F);
        this.m_32322_(shooter, target, arrow, 0.0F, velocity);
        shooter.f_19853_.m_7967_(arrow);
        this.m_5847_();
    }

    /**
     * The angle is ignored here, unlike Minecraft.
     */
    default void m_32322_(LivingEntity shooter, LivingEntity target, Projectile projectile, float angle, float velocity) {
        double dx = target.m_20185_() - shooter.m_20185_();
        double dz = target.m_20189_() - shooter.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double dy = target.m_20227_(0.3333333333333333D) - projectile.m_20186_() + horizontal * 0.2D;
        projectile.m_6686_(dx, dy, dz, velocity, (float) (14 - shooter.f_19853_.m_46791_().m_19028_() * 4));
    }
}
