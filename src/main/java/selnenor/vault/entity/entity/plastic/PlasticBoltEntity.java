/*
 * A straight-flying projectile that hurts the first entity other than its owner for a settable
 * amount. It removes itself when it hits a block or after LIFETIME ticks. Damage and removal
 * happen only on the server, and clients get the bolt through Forge's spawning packet.
 */
package selnenor.vault.entity.entity.plastic;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.network.NetworkHooks;

/**
 * A spinning plastic bolt shot by the plastic mobs: it hurts the first entity it meets for its
 * damage and breaks on any block. It lives at most LIFETIME ticks.
 */
public class PlasticBoltEntity extends AbstractHurtingProjectile {

    /**
     * 100 ticks is five seconds at the normal 20 ticks per second.
     */
    private static final int LIFETIME = 100;

    /**
     * Used as the damage until setDamage replaces it.
     */
    private float damage = 4.0F;

    public PlasticBoltEntity(EntityType<? extends PlasticBoltEntity> type, Level level) {
        super(type, level);
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // f_19797_ counts the ticks the bolt has lived, so it is discarded on the first server
        // tick where that count reaches 100.
        if (!this.f_19853_.f_46443_ && this.f_19797_ >= LIFETIME) {
            this.m_146870_();
        }
    }

    @Override
    protected boolean m_5931_() {
        return false;
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (this.f_19853_.f_46443_) {
            return;
        }
        Entity owner = this.m_37282_();
        Entity target = result.m_82443_();
        // A hit on the owner does nothing and the bolt flies on, so it cannot hurt its own
        // shooter.
        if (target != owner) {
            // With no owner, the bolt itself is named as the damage source.
            target.m_6469_(DamageSource.m_19340_(this, owner == null ? this : owner), this.damage);
            // The bolt is removed only after a hit on a non-owner, so each bolt damages at most
            // one entity.
            this.m_146870_();
        }
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);
        if (!this.f_19853_.f_46443_) {
            this.m_146870_();
        }
    }

    @Override
    public Packet<?> m_5654_() {
        // Forge's packet lets the client create this custom projectile type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
