/*
 * A boss projectile shaped as one of the golem's hands, which either flies straight or follows a
 * fixed arc. A straight hand flies under the base projectile's push and damages what it hits. A
 * hand built by lobbed follows a parabola to a ground point and rests there, driven only by
 * tickLob on the server. Every path that removes the hand calls rejoinOwner first, so the owning
 * golem shows that hand again. Damage, target and side are saved; the lob state and the shot flag
 * are not.
 */
package selnenor.vault.entity.boss;

import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.StonefallParticleMessage;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.network.PacketDistributor;

public class GolemHandProjectileEntity extends AbstractHurtingProjectile {
    /**
     * Amount passed to the hit entity's hurt call in the entity-hit handler; lobbed hands leave it
     * at zero.
     */
    private float damage;
    @Nullable
    private LivingEntity target;
    /**
     * Tells the golem which of its two hands to show again when this one returns.
     */
    private boolean rightHand;
    /**
     * Makes the shot game event fire only once, on the first flight tick.
     */
    private boolean hasBeenShot;
    // when set, the hand travels as a lobbed arc and doesn't use the motion/homing routine
    @Nullable
    private Vec3 lobFrom;
    /**
     * Lob state: flight ticks set the arc's pace, rest ticks are the time spent at lobTo, peak is
     * the extra height at mid-flight, and age counts ticks since launch.
     */
    @Nullable
    private Vec3 lobTo;
    private int lobFlightTicks;
    private int lobRestTicks;
    private double lobPeak;
    private int lobAge;

    public GolemHandProjectileEntity(EntityType<? extends AbstractHurtingProjectile> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Straight-flight hand; the base constructor takes the boss as owner and x, y, z as the
     * direction it sets the push from.
     */
    public GolemHandProjectileEntity(Level level, VaultBossBaseEntity boss, double x, double y, double z, LivingEntity target, float damage, boolean rightHand) {
        this(ModEntities.GOLEM_HAND_PROJECTILE, level, boss, x, y, z, target, damage, rightHand);
    }

    protected GolemHandProjectileEntity(EntityType<? extends AbstractHurtingProjectile> entityType, Level level, VaultBossBaseEntity boss, double x, double y, double z, LivingEntity target, float damage, boolean rightHand) {
        super(entityType, boss, x, y, z, level);
        this.target = target;
        this.damage = damage;
        this.rightHand = rightHand;
    }

    /**
     * Creates a hand that gets lobbed from the golem along an arc to a ground point instead of homing on a
     * target; it rests where it lands, and after the rest period the hand rejoins the boss.
     */
    public static GolemHandProjectileEntity lobbed(Level level, GolemBossEntity golem, Vec3 from, Vec3 to,
                                                   int flightTicks, double peak, int restTicks, boolean rightHand) {
        GolemHandProjectileEntity hand = new GolemHandProjectileEntity(ModEntities.GOLEM_HAND_PROJECTILE, level);
        hand.m_5602_(golem);
        hand.rightHand = rightHand;
        hand.lobFrom = from;
        hand.lobTo = to;
        // Clamped to at least one so that tickLob never divides by zero.
        hand.lobFlightTicks = Math.max(1, flightTicks);
        hand.lobRestTicks = restTicks;
        hand.lobPeak = peak;
        // Clears the base class's per-tick push, so nothing adds speed while the position is set
        // directly.
        hand.f_36813_ = 0;
        hand.f_36814_ = 0;
        hand.f_36815_ = 0;
        hand.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        return hand;
    }

    /**
     * Sets the position directly each tick instead of moving by velocity, and clears velocity so
     * no other motion builds up.
     */
    private void tickLob(Vec3 from, Vec3 to) {
        this.lobAge++;
        // t goes from 0 to 1 over the flight, then stays at 1 while resting.
        double t = Math.min(1.0, this.lobAge / (double) this.lobFlightTicks);
        // Example: peak 3, flight 20, age 10 gives t 0.5 and arc 4*3*0.5*0.5 = 3, the highest
        // point; at age 20 the arc is 0 and the hand sits on lobTo.
        double arc = 4.0 * this.lobPeak * t * (1.0 - t); // parabola peaking mid-flight
        this.m_20256_(Vec3.f_82478_);
        this.m_6034_(
                from.f_82479_ + (to.f_82479_ - from.f_82479_) * t,
                from.f_82480_ + (to.f_82480_ - from.f_82480_) * t + arc,
                from.f_82481_ + (to.f_82481_ - from.f_82481_) * t
        );
        // With flight 20 and rest 40, the hand is removed on tick 60.
        if (this.lobAge >= this.lobFlightTicks + this.lobRestTicks) {
            this.rejoinOwner();
            this.m_146870_();
        }
    }

    /**
     * Only a golem owner is told; with no owner or another owner type the hand just vanishes.
     */
    private void rejoinOwner() {
        if (this.m_37282_() instanceof GolemBossEntity golem) {
            golem.showHand(this.isRightHand(), true);
        }
    }

    protected ParticleOptions m_5967_() {
        return ParticleTypes.f_123762_;
    }

    /**
     * Uses the client's particle engine, so it is only called when the level is client side. Each
     * axis is jittered by up to 1/8 either way, and the particles drift at 0.05 along the motion.
     */
    private void particleTrail() {
        ParticleEngine particleManager = Minecraft.m_91087_().f_91061_;
        Vec3 offset = new Vec3(f_19796_.nextDouble() / 8.0D * (f_19796_.nextBoolean() ? 1 : -1), f_19796_.nextDouble() / 8.0D * (f_19796_.nextBoolean() ? 1 : -1), f_19796_.nextDouble() / 8.0D * (f_19796_.nextBoolean() ? 1 : -1));
        Vec3 direction = m_20184_().m_82541_().m_82490_(0.05F);
        Vec3 spawnPos = m_142469_().m_82399_();
        particleManager.m_107370_(ParticleTypes.f_123755_, spawnPos.f_82479_ + offset.f_82479_ + direction.f_82479_ * f_19796_.nextFloat() * 0.2F, spawnPos.f_82480_ + offset.f_82480_ + direction.f_82480_ * f_19796_.nextFloat() * 0.2F, spawnPos.f_82481_ + offset.f_82481_ + direction.f_82481_ * f_19796_.nextFloat() * 0.2F, direction.f_82479_, direction.f_82480_, direction.f_82481_);
    }

    /**
     * Since this is false, the fire step in the tick never runs.
     */
    protected boolean m_5931_() {
        return false;
    }

    protected void m_5790_(EntityHitResult hitResult) {
        super.m_5790_(hitResult);
        // Damage is applied only on the server. The owner is cast to LivingEntity for the mob
        // damage source.
        if (!this.f_19853_.f_46443_)
            hitResult.m_82443_().m_6469_(DamageSource.m_19370_((LivingEntity)this.m_37282_()), this.damage);
    }

    /**
     * Returns false while any non-spectator, pickable entity near the path shares a root vehicle
     * with the owner. The box is the hitbox stretched by the velocity and grown by one block. Once
     * it returns true, the tick stops calling it.
     */
    private boolean checkLeftOwner() {
        Entity entity = this.m_37282_();
        if (entity != null)
            for(Entity entity1 : this.f_19853_.m_6249_(this, this.m_142469_().m_82369_(this.m_20184_()).m_82400_(1.0D), (candidate) -> {
                return !candidate.m_5833_() && candidate.m_6087_();
            })) {
                if (entity1.m_20201_() == entity.m_20201_())
                    return false;
            }
        return true;
    }

    public void m_8119_() {
        // Lobbed hands skip collision and hit handling entirely on the server.
        if (!this.f_19853_.f_46443_ && this.lobFrom != null && this.lobTo != null) {
            this.m_6075_();
            this.tickLob(this.lobFrom, this.lobTo);
            return;
        }
        // A client copy that is almost still (squared speed below 1e-6) only ticks and shows its
        // trail.
        if (this.f_19853_.f_46443_ && this.m_20184_().m_82556_() < 1.0E-6D) {
            this.m_6075_();
            if (this.m_183503_().m_46467_() % 2L == 0L)
                this.particleTrail();
            return;
        }
        Entity entity = this.m_37282_();
        // The client always moves. The server moves only while the owner is missing or not removed
        // and the chunk at the hand's position is loaded. Otherwise the hand rejoins and is
        // removed.
        if ((this.f_19853_.f_46443_ || (entity == null || !entity.m_146910_()) && this.f_19853_.m_46805_(this.m_142538_()))) {
            super.m_6075_();
            if (!this.hasBeenShot) {
                this.m_146855_(GameEvent.f_157778_, this.m_37282_(), this.m_142538_());
                this.hasBeenShot = true;
            }
            if (!this.f_37246_)
                this.f_37246_ = checkLeftOwner();
            if (this.m_5931_())
                this.m_20254_(1);
            HitResult hitresult = ProjectileUtil.m_37294_(this, this::m_5603_);
            // The impact is handled unless the Forge impact event is cancelled.
            if (hitresult.m_6662_() != HitResult.Type.MISS && !ForgeEventFactory.onProjectileImpact(this, hitresult))
                this.m_6532_(hitresult);
            this.m_20101_();
            Vec3 velocity = this.m_20184_();
            double nextX = this.m_20185_() + velocity.f_82479_;
            double nextY = this.m_20186_() + velocity.f_82480_;
            double nextZ = this.m_20189_() + velocity.f_82481_;
            float inertia = this.m_6884_();
            // In water, four bubbles spawn behind the next position, and the slowdown factor
            // becomes 0.8.
            if (this.m_20069_()) {
                for(int i = 0; i < 4; ++i) {
                    float offsetScale = 0.25F;
                    this.f_19853_.m_7106_(ParticleTypes.f_123795_, nextX - velocity.f_82479_ * (double)0.25F, nextY - velocity.f_82480_ * (double)0.25F, nextZ - velocity.f_82481_ * (double)0.25F, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
                }
                inertia = 0.8F;
            }
            // New velocity = (velocity + push) * inertia. For example, speed 1 with no push in
            // water gives 0.8 next tick.
            this.m_20256_(velocity.m_82520_(this.f_36813_, this.f_36814_, this.f_36815_).m_82490_(inertia));
            this.m_6034_(nextX, nextY, nextZ);
        } else {
            this.rejoinOwner();
            this.m_146870_();
        }
        if (this.f_19853_.f_46443_ && this.m_183503_().m_46467_() % 2L == 0L)
            this.particleTrail();
        // A server hand with no target returns at once. This covers a target that was not found
        // when loading.
        if (this.target == null && !this.f_19853_.m_5776_()) {
            this.rejoinOwner();
            this.m_142687_(Entity.RemovalReason.DISCARDED);
        }
    }

    /**
     * Any non-miss hit, block or entity, ends the flight. The server sends a particle burst to
     * tracking clients, plays a sound with pitch 0.75 to 1.10, returns the hand and removes it.
     */
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!this.f_19853_.f_46443_) {
            ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(()-> this), new StonefallParticleMessage(new Vec3(this.m_20182_().m_7096_(), this.m_20182_().m_7098_(), this.m_20182_().m_7094_()), 2f));
            this.f_19853_.m_6263_(null, this.m_20182_().m_7096_(), this.m_20182_().m_7098_(), this.m_20182_().m_7094_(), ModSounds.ARTIFACT_BOSS_MAGIC_ATTACK_HIT, SoundSource.BLOCKS, 1.0F, 0.75F + new Random().nextFloat() * 0.35F);
            this.rejoinOwner();
            this.m_146870_();
        }
    }

    /**
     * Not pickable, and the hurt override ignores all damage, so the hand cannot be struck or
     * knocked off course.
     */
    public boolean m_6087_() {
        return false;
    }

    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    public boolean isRightHand() {
        return rightHand;
    }

    public void m_7380_(CompoundTag nbt) {
        super.m_7380_(nbt);
        nbt.m_128350_("Damage", this.damage);
        if (this.target != null)
            nbt.m_128362_("Target", this.target.m_142081_());
        nbt.m_128379_("RightHand", this.rightHand);
    }

    public void m_7378_(CompoundTag nbt) {
        super.m_7378_(nbt);
        this.damage = nbt.m_128457_("Damage");
        // The UUID is resolved through the level's player lookup. If that lookup finds no one, the
        // target becomes null and the hand is discarded on its next server tick.
        this.target = nbt.m_128441_("Target") ? (LivingEntity)this.f_19853_.m_46003_(nbt.m_128342_("Target")) : null;
        this.rightHand = nbt.m_128471_("RightHand");
    }
}
