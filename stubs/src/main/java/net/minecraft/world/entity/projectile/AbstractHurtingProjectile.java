// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.projectile.AbstractHurtingProjectile (only what the mod uses).
package net.minecraft.world.entity.projectile;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractHurtingProjectile extends Projectile {
    public double f_36813_;
    public double f_36814_;
    public double f_36815_;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    public AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, double x, double y, double z, double dx, double dy, double dz, Level level) {
        this(type, level);
        this.m_7678_(x, y, z, this.m_146908_(), this.m_146909_());
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length != 0.0D) {
            this.f_36813_ = dx / length * 0.1D;
            this.f_36814_ = dy / length * 0.1D;
            this.f_36815_ = dz / length * 0.1D;
        }
    }

    public AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity shooter, double dx, double dy, double dz, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20186_(), shooter.m_20189_(), dx, dy, dz, level);
        this.m_5602_(shooter);
        this.m_146922_(shooter.m_146908_());
        this.m_146926_(shooter.m_146909_());
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        // Unlike Minecraft, this tick never discards the projectile when its owner is removed or
        // its chunk is not loaded, and spawns no trail or bubble particles.
        super.m_8119_();
        HitResult hit = ProjectileUtil.m_37294_(this, this::m_5603_);
        if (hit.m_6662_() != HitResult.Type.MISS) {
            this.m_6532_(hit);
        }
        if (this.m_146910_()) {
            return;
        }
        if (this.m_5931_()) {
            this.m_20254_(1);
        }
        Vec3 motion = this.m_20184_();
        this.m_6034_(this.m_20185_() + motion.f_82479_, this.m_20186_() + motion.f_82480_, this.m_20189_() + motion.f_82481_);
        this.m_37283_();
        float inertia = this.m_20069_() ? 0.8F : this.m_6884_();
        this.m_20256_(motion.m_82520_(this.f_36813_, this.f_36814_, this.f_36815_).m_82490_(inertia));
    }

    protected boolean m_5931_() {
        return true;
    }

    protected ParticleOptions m_5967_() {
        return ParticleTypes.f_123762_;
    }

    protected float m_6884_() {
        return 0.95F;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("power", this.m_20063_(this.f_36813_, this.f_36814_, this.f_36815_));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128425_("power", 9)) {
            net.minecraft.nbt.ListTag power = tag.m_128437_("power", 6);
            if (power.size() == 3) {
                this.f_36813_ = power.m_128772_(0);
                this.f_36814_ = power.m_128772_(1);
                this.f_36815_ = power.m_128772_(2);
            }
        }
    }

    @Override
    public boolean m_6087_() {
        return true;
    }
}
