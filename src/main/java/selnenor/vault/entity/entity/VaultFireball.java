package selnenor.vault.entity.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * A fireball cast by a player. It flies straight, burns and hurts the first entity it hits, and
 * burns out after MAX_AGE ticks. A BOUNCING fireball bounces off blocks instead of ending there; a
 * FIRESHOT is a small, quick shot. The type is synched so clients draw it right.
 */
public class VaultFireball extends AbstractHurtingProjectile {

    public static final int MAX_AGE = 100;
    private static final EntityDataAccessor<Integer> TYPE = SynchedEntityData.m_135353_(VaultFireball.class, EntityDataSerializers.f_135028_);

    private float damage = 4.0F;
    private int fireSeconds = 4;

    public VaultFireball(EntityType<? extends VaultFireball> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(TYPE, FireballType.BASE.ordinal());
    }

    public void setFireballType(FireballType type) {
        this.f_19804_.m_135381_(TYPE, type.ordinal());
    }

    public FireballType getFireballType() {
        int ordinal = this.f_19804_.m_135370_(TYPE);
        return ordinal >= 0 && ordinal < FireballType.values().length ? FireballType.values()[ordinal] : FireballType.BASE;
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }

    public void setFireSeconds(int fireSeconds) {
        this.fireSeconds = fireSeconds;
    }

    public int getAge() {
        return this.f_19797_;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.f_19853_.f_46443_ && this.f_19797_ >= MAX_AGE) {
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
        Entity target = result.m_82443_();
        Entity owner = this.m_37282_();
        if (target == owner) {
            return;
        }
        target.m_20254_(this.fireSeconds);
        target.m_6469_(DamageSource.m_19340_(this, owner == null ? this : owner), this.damage);
        if (owner instanceof LivingEntity living) {
            this.m_19970_(living, target);
        }
        this.m_146870_();
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);
        if (this.f_19853_.f_46443_) {
            return;
        }
        if (this.getFireballType() == FireballType.BOUNCING) {
            Vec3 motion = this.m_20184_();
            switch (result.m_82434_().m_122434_()) {
                case X -> this.m_20256_(new Vec3(-motion.f_82479_, motion.f_82480_, motion.f_82481_));
                case Y -> this.m_20256_(new Vec3(motion.f_82479_, -motion.f_82480_, motion.f_82481_));
                case Z -> this.m_20256_(new Vec3(motion.f_82479_, motion.f_82480_, -motion.f_82481_));
            }
            this.f_36813_ = this.m_20184_().f_82479_ * 0.1D;
            this.f_36814_ = this.m_20184_().f_82480_ * 0.1D;
            this.f_36815_ = this.m_20184_().f_82481_ * 0.1D;
        } else {
            this.m_146870_();
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("FireballType", this.getFireballType().ordinal());
        tag.m_128350_("Damage", this.damage);
        tag.m_128405_("FireSeconds", this.fireSeconds);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        int ordinal = tag.m_128451_("FireballType");
        this.setFireballType(ordinal >= 0 && ordinal < FireballType.values().length ? FireballType.values()[ordinal] : FireballType.BASE);
        this.damage = tag.m_128457_("Damage");
        this.fireSeconds = tag.m_128451_("FireSeconds");
    }

    @Override
    public Packet<?> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    public enum FireballType {
        BASE,
        BOUNCING,
        FIRESHOT
    }
}
