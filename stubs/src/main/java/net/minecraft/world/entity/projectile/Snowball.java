// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.projectile.Snowball (only what the mod uses).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class Snowball extends ThrowableItemProjectile {
    public Snowball(EntityType<? extends Snowball> type, Level level) {
        super(type, level);
    }

    public Snowball(Level level, LivingEntity shooter) {
        super(EntityType.f_20477_, shooter, level);
    }

    public Snowball(Level level, double x, double y, double z) {
        super(EntityType.f_20477_, x, y, z, level);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        Entity entity = result.m_82443_();
        // Always zero damage here; Minecraft deals 3 to a Blaze.
        entity.m_6469_(DamageSource.m_19340_(this, this.m_37282_()), 0.0F);
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Minecraft also broadcasts an entity event for the burst particles before discarding.
        if (this.f_19853_ != null && !this.f_19853_.f_46443_) {
            this.m_146870_();
        }
    }
}
