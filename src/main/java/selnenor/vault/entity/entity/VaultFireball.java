/*
 * Flies a caster's fireball as a projectile that hurts mobs in an area where it stops. The caster
 * constructor aims it from the eyes, and setFireballType and setDamage adjust it before it flies;
 * the type travels in synched data. On the server, two things call blast: hitting an entity other
 * than the owner, and, for non-bouncing types, hitting a block. blast deals the damage, applies
 * Inferno burning, plays the sound, tells clients to draw the explosion and discards the fireball.
 * A fireball still alive at MAX_AGE ticks is discarded with no blast.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.event.ActiveFlags;
import selnenor.vault.gear.unique.Inferno;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundFireballExplosionMessage;
import selnenor.vault.util.damage.DamageUtil;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * A fireball cast by a player. It flies straight, blasts the mobs within its radius where it hits
 * an entity or a block, and burns out after MAX_AGE ticks. A BOUNCING fireball bounces off blocks
 * instead of ending there; a FIRESHOT is a small, quick shot. The type is synched so clients draw it right.
 */
public class VaultFireball extends AbstractHurtingProjectile {

    /**
     * Counted against the entity's tick count. At 20 ticks a second this is five seconds.
     */
    public static final int MAX_AGE = 100;
    /**
     * Holds the FireballType ordinal. It is read back with a range check, so a stray value shows
     * as BASE.
     */
    private static final EntityDataAccessor<Integer> TYPE = SynchedEntityData.m_135353_(VaultFireball.class, EntityDataSerializers.f_135028_);

    private float damage = 4.0F;
    private float radius;

    public VaultFireball(EntityType<? extends VaultFireball> type, Level level) {
        super(type, level);
    }

    /** Cast from the caster's eyes along their look. */
    public VaultFireball(LivingEntity caster, float damage, float radius) {
        // The look vector is passed as the direction of flight. The base class starts the
        // projectile at the caster's feet.
        super(ModEntities.FIREBALL, caster, caster.m_20154_().f_82479_, caster.m_20154_().f_82480_, caster.m_20154_().f_82481_, caster.f_19853_);
        // Moves it up to just under eye level, so it leaves from where the caster looks.
        this.m_6034_(caster.m_20185_(), caster.m_20188_() - 0.1D, caster.m_20189_());
        this.damage = damage;
        this.radius = radius;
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
        // Any ordinal outside the enum, such as 3 or -1, falls back to BASE.
        return ordinal >= 0 && ordinal < FireballType.values().length ? FireballType.values()[ordinal] : FireballType.BASE;
    }

    public void setDamage(float damage) {
        this.damage = damage;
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
        // Passing through its own caster does nothing and does not end the flight.
        if (target == owner) {
            return;
        }
        this.blast();
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);
        if (this.f_19853_.f_46443_) {
            return;
        }
        // Only the motion along the hit face's axis flips. For example, a motion of (0.5, 0, -0.3)
        // hitting a face on the Z axis becomes (0.5, 0, 0.3).
        if (this.getFireballType() == FireballType.BOUNCING) {
            Vec3 motion = this.m_20184_();
            switch (result.m_82434_().m_122434_()) {
                case X -> this.m_20256_(new Vec3(-motion.f_82479_, motion.f_82480_, motion.f_82481_));
                case Y -> this.m_20256_(new Vec3(motion.f_82479_, -motion.f_82480_, motion.f_82481_));
                case Z -> this.m_20256_(new Vec3(motion.f_82479_, motion.f_82480_, -motion.f_82481_));
            }
            // The base class adds these powers to the motion every tick, so they are turned to
            // match the new direction. Left alone, they would keep pushing the fireball back
            // toward the wall. With a motion of (0.5, 0, 0.3) they become (0.05, 0, 0.03).
            this.f_36813_ = this.m_20184_().f_82479_ * 0.1D;
            this.f_36814_ = this.m_20184_().f_82480_ * 0.1D;
            this.f_36815_ = this.m_20184_().f_82481_ * 0.1D;
        } else {
            this.blast();
        }
    }

    /**
     * Hurts each living mob within the radius (never the caster, players, pets or armor stands),
     * sets those still alive burning by the caster's Inferno share, and shows the blast.
     */
    private void blast() {
        // Only a server player caster deals damage. With any other owner, or none, the fireball is
        // just discarded at the end.
        if (this.m_37282_() instanceof ServerPlayer caster) {
            DamageSource source = DamageSource.m_19340_(this, caster);
            float burnShare = Inferno.burnShareOfBlast(caster);
            // The query box is the fireball's own box grown by the radius on every side, a cube,
            // and the distance check trims it to a sphere. With radius 3, a mob 2.5 blocks off on
            // each of two axes is in the box but about 3.5 away, so it is skipped.
            for (LivingEntity mob : this.f_19853_.m_45976_(LivingEntity.class, this.m_142469_().m_82400_(this.radius))) {
                if (mob == caster || mob instanceof ArmorStand || mob instanceof Player || mob instanceof PetEntity
                        || mob.m_20270_(this) > this.radius || !caster.m_6779_(mob)) {
                    continue;
                }
                // The hit goes through DamageUtil.shotgunAttack, inside both the AP and AOE flag
                // guards. Its callback hurts the target with the fireball source and the full
                // damage.
                ActiveFlags.IS_AP_ATTACKING.runIfNotSet(() -> ActiveFlags.IS_AOE_ATTACKING.runIfNotSet(
                        () -> DamageUtil.shotgunAttack(mob, target -> target.m_6469_(source, this.damage))));
                // Burning is applied only to mobs the hit left alive.
                if (burnShare > 0.0F && mob.m_6084_()) {
                    // Example: a 20-damage blast with a 0.25 share burns for 5 each second.
                    Inferno.setBurning(mob, caster, this.damage * burnShare);
                }
            }
            this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0F, 1.0F);
            // Sent to the clients tracking the caster and to the caster, carrying the blast centre
            // and radius.
            ModNetwork.sendTrackingAndSelf(new ClientboundFireballExplosionMessage(this.m_20182_(), this.radius), caster);
        }
        this.m_146870_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("FireballType", this.getFireballType().ordinal());
        tag.m_128350_("Damage", this.damage);
        tag.m_128350_("Radius", this.radius);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        int ordinal = tag.m_128451_("FireballType");
        // Loading checks the range like the getter does, so a bad saved ordinal becomes BASE.
        this.setFireballType(ordinal >= 0 && ordinal < FireballType.values().length ? FireballType.values()[ordinal] : FireballType.BASE);
        this.damage = tag.m_128457_("Damage");
        this.radius = tag.m_128457_("Radius");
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
