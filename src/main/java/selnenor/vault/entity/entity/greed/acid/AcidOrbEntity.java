/*
 * Defines a projectile that keeps an int counter, removes itself through m_146870_ once the
 * counter passes MAX_LIFETIME, and on any hit plays a sound and removes itself. When it hits an
 * entity and has a LivingEntity owner, it deals 6.0 damage unless the owner's m_7307_ check
 * rejects the target. The counter is saved and restored under the "Lifetime" tag key.
 */
package selnenor.vault.entity.entity.greed.acid;

import selnenor.vault.init.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.network.NetworkHooks;

/**
 * Projectile used by Acid Hunter Greed. Damages the entity it hits.
 */
public class AcidOrbEntity extends ThrowableItemProjectile {

    private static final int MAX_LIFETIME = 100; // 5 seconds
    private int lifetime;

    public AcidOrbEntity(EntityType<? extends AcidOrbEntity> type, Level level) {
        super((EntityType<? extends ThrowableItemProjectile>) type, level);
        // Both constructors pass true to m_20242_, so every orb starts with the same setting.
        this.m_20242_(true);
    }

    public AcidOrbEntity(Level level, LivingEntity owner) {
        super(ModEntities.ACID_ORB, owner, level);
        this.m_20242_(true);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_41852_;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // The increment comes first, so the 101st call makes lifetime 101, which exceeds 100 and
        // removes the orb; the orb survives 100 calls.
        if (++lifetime > MAX_LIFETIME) {
            this.m_146870_();
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);

        Entity owner = this.m_37282_();
        // Damage is dealt only when f_19853_.f_46443_ is false and the owner is a LivingEntity; an
        // orb without such an owner deals none.
        if (!this.f_19853_.f_46443_ && owner instanceof LivingEntity shooter) {
            // Skips the damage when the owner's m_7307_ check accepts the hit entity.
            if (owner.m_7307_(result.m_82443_())) return;

            result.m_82443_().m_6469_(DamageSource.m_19367_(this, shooter), 6.0F);
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);

        if (!this.f_19853_.f_46443_) {
            // Plays the sound at the orb's position with volume 0.5 and pitch 1.0, then removes
            // the orb, so it ends on its first hit.
            this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_12384_, SoundSource.HOSTILE, 0.5F, 1.0F);
            this.m_146870_();
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Restores the counter so a reloaded orb keeps its remaining time instead of restarting at
        // zero.
        this.lifetime = tag.m_128451_("Lifetime");
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Lifetime", this.lifetime);
    }

    @Override
    public Packet<?> m_5654_() {
        // Uses Forge's spawning packet so the client can create this modded entity.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
