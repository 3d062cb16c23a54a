/*
 * A projectile that explodes on the server with explosionPower (default 1) and
 * Explosion.BlockInteraction.NONE for each hit result handed to m_6532_, then discards itself. An
 * entity hit also deals 5 damage through a "fireball" IndirectEntityDamageSource credited to the
 * shooter. Client ticks draw a particle trail. explosionPower is saved and loaded under
 * "ExplosionPower", and the ball itself cannot be damaged.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.init.ModEntities;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.IndirectEntityDamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class CannonBallEntity extends ThrowableProjectile {
    public int explosionPower = 1;

    public CannonBallEntity(Level world, LivingEntity thrower) {
        super(ModEntities.CANNON_BALL, thrower, world);
    }

    public CannonBallEntity(EntityType<? extends ThrowableProjectile> entityEntityType, Level level) {
        super(entityEntityType, level);
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);

        // Both the explosion and the removal happen on the server only, so a client copy never
        // explodes on its own.
        if(!this.f_19853_.f_46443_) {
            this.f_19853_.m_46511_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), explosionPower, Explosion.BlockInteraction.NONE);
            this.m_142687_(RemovalReason.DISCARDED);
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);

        if (!this.f_19853_.f_46443_) {
            Entity target = result.m_82443_();
            Entity shooter = this.m_37282_();
            DamageSource source = new IndirectEntityDamageSource("fireball", this, shooter).m_19389_();
            float damage = 5.0f;
            target.m_6469_(source, damage);

            // A null or non-living shooter skips m_19970_, but the 5 damage is still applied.
            if (shooter instanceof LivingEntity) {
                this.m_19970_((LivingEntity) shooter, target);
            }
        }
    }

    @Override
    protected void m_8097_() {

    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if(this.f_19853_.f_46443_) {
            this.playEffects();
        }
    }

    private void playEffects() {
        Vec3 vec = this.m_20182_();
        // The loop runs exactly once, so each client tick adds two particles at one point. The
        // point is offset by up to 0.4 on each axis, with the sign picked separately per axis.
        for (int i = 0; i < 1; i++) {
            Vec3 v = vec.m_82520_(f_19796_.nextFloat() * 0.4F * (f_19796_.nextBoolean() ? 1 : -1), f_19796_.nextFloat() * 0.4F * (f_19796_.nextBoolean() ? 1 : -1), f_19796_.nextFloat() * 0.4F * (f_19796_.nextBoolean() ? 1 : -1));
            this.f_19853_.m_7106_(ParticleTypes.f_123777_, v.f_82479_, v.f_82480_, v.f_82481_, 0.0D, 0.0D, 0.0D);
            this.f_19853_.m_7106_(ParticleTypes.f_123744_, v.f_82479_, v.f_82480_, v.f_82481_, 0.0D, 0.0D, 0.0D);
        }
    }

    @Override
    public void m_7380_(CompoundTag nbt) {
        super.m_7380_(nbt);
        // This key must match the one read in m_7378_.
        nbt.m_128405_("ExplosionPower", this.explosionPower);
    }

    @Override
    public void m_7378_(CompoundTag nbt) {
        super.m_7378_(nbt);

        // The field is overwritten only when the key passes this check. Data saved without the key
        // keeps the default power of 1.
        if (nbt.m_128425_("ExplosionPower", 99)) {
            this.explosionPower = nbt.m_128451_("ExplosionPower");

        }
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Every source is rejected, so the projectile cannot be destroyed by damage.
        return false;
    }

    public Packet<?> m_5654_() {
        // Forge's spawning packet is used so that clients create this entity.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
