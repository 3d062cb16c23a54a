/*
 * Drives a magic bolt that an ArtifactBossEntity fires at a player. The boss constructor stores
 * the target and damage, and each m_8119_ call moves the bolt along its motion and checks for a
 * hit; on the client the same call also spawns tinted fireball particles. On the server, m_6532_
 * answers a hit by sending a StonefallParticleMessage to tracking clients, playing a sound and
 * removing the bolt, while m_5790_ applies the stored damage to the entity struck. The tint is a
 * synced color value, so a color set on the server reaches the clients that draw the trail.
 */
package selnenor.vault.entity.boss;

import selnenor.vault.client.particles.FireballParticle;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModParticles;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.StonefallParticleMessage;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.network.PacketDistributor;

public class MagicProjectileEntity extends AbstractHurtingProjectile {

    /**
     * Packed 0xRRGGBB tint; m_8097_ starts it at 0xFFFFFF and particleTrail splits it into
     * channels.
     */
    private static final EntityDataAccessor<Integer> COLOR = SynchedEntityData.m_135353_(
		MagicProjectileEntity.class,
		EntityDataSerializers.f_135028_
	);

    private float damage;
    /**
     * Set only by the boss constructor or by m_7378_; m_8119_ removes the projectile away from the
     * client once it is null.
     */
    @Nullable
    private Player target;
    /**
     * Lets the m_146855_ game event fire on the first update only; the flag is not saved.
     */
    private boolean hasBeenShot;

    /**
     * Leaves target null and damage 0, so unless m_7378_ restores a target, the server discards
     * the projectile on its first update.
     */
    public MagicProjectileEntity(EntityType<? extends AbstractHurtingProjectile> type, Level world) {
        super(type, world);
    }

    @Nullable
    public Player getTarget() {
        return this.target;
    }

    public MagicProjectileEntity(Level world, ArtifactBossEntity entity, double velocityX, double velocityY, double velocityZ, Player target, float damage) {
        this(ModEntities.MAGIC_PROJECTILE, world, entity, velocityX, velocityY, velocityZ, target, damage);
    }

    protected MagicProjectileEntity(
        EntityType<? extends AbstractHurtingProjectile> entityType, Level level, ArtifactBossEntity entity, double velocityX, double velocityY, double velocityZ, Player target, float damage
    ) {
        super(entityType, entity, velocityX, velocityY, velocityZ, level);

        this.target = target;
        this.damage = damage;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(COLOR, 0xFFFFFF);
    }

    @Override
    protected ParticleOptions m_5967_() {
        return ParticleTypes.f_123762_;
    }

    /**
     * Reads the client particle engine directly and is only called from m_8119_ when f_46443_ is
     * set; each call adds one FIREBALL_CLOUD particle.
     */
    private void particleTrail() {
        ParticleEngine engine = Minecraft.m_91087_().f_91061_;

        // Random offset per axis in (-0.125, 0.125): nextDouble()/8 gives [0, 0.125) and a coin
        // flip picks the sign.
        Vec3 pos = new Vec3(
            this.f_19796_.nextDouble() / 8 * (this.f_19796_.nextBoolean() ? 1 : -1),
            this.f_19796_.nextDouble() / 8 * (this.f_19796_.nextBoolean() ? 1 : -1),
            this.f_19796_.nextDouble() / 8 * (this.f_19796_.nextBoolean() ? 1 : -1)
        );

        Vec3 speed = this.m_20184_().m_82541_().m_82490_(0.05F);

        // Spawn point is the entity position plus that offset plus up to 20% of speed on each
        // axis; speed itself becomes the particle's motion.
        Particle particle = engine.m_107370_(
			ModParticles.FIREBALL_CLOUD.get(),
            this.m_20182_().f_82479_ + pos.f_82479_ + speed.f_82479_ * this.f_19796_.nextFloat() * 0.2F,
            this.m_20182_().f_82480_ + pos.f_82480_ + speed.f_82480_ * this.f_19796_.nextFloat() * 0.2F,
            this.m_20182_().f_82481_ + pos.f_82481_ + speed.f_82481_ * this.f_19796_.nextFloat() * 0.2F,
            speed.f_82479_,
            speed.f_82480_,
            speed.f_82481_
        );

        // Only FireballParticle instances are tinted; any other particle is left as the engine
        // made it.
        if (particle instanceof FireballParticle fireballParticle) {
			// One shared rand in [0, 0.2) shifts red and green together: with 0xFFFFFF, r = g = 1,
			// both start in [0.8, 1.0) and blue stays 1.
			float rand = this.f_19796_.nextFloat() * 0.2F;
			int color = this.getColor();
			float r = ((color >> 16) & 0xFF) / 255f,
				g = ((color >> 8) & 0xFF) / 255f,
				b = ((color) & 0xFF) / 255f;
			fireballParticle.setStartColor(r - 0.2F + rand, g - 0.2F + rand, b);

			// The same value on all three channels makes the end color a gray.
			float gr = Mth.m_14068_(this.f_19796_, 0.01F, 0.15F);
			fireballParticle.setEndColor(gr, gr, gr);
        }
    }

	public void setColor(int color) {
		this.f_19804_.m_135381_(COLOR, color);
	}

	public int getColor() {
		return this.f_19804_.m_135370_(COLOR);
	}

    @Override
    protected boolean m_5931_() {
        return false;
    }

    /**
     * Damage is dealt only on the server, after the superclass handling, using the constructor or
     * Damage-tag value.
     */
    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (!this.f_19853_.f_46443_)
            result.m_82443_().m_6469_(DamageSource.f_19319_, this.damage);
    }

    /**
     * Pitch comes from vertical speed against horizontal length and yaw from x against z; the
     * 180/π factor turns the radians from Mth.m_14136_ into degrees.
     */
    @Override
    protected void m_37283_() {
        Vec3 speed = this.m_20184_();
        double xzLength = speed.m_165924_();

        this.m_146926_((float) (Mth.m_14136_(speed.f_82480_, xzLength) * (double) (180F / (float) Math.PI)));
        this.m_146922_((float) (Mth.m_14136_(speed.f_82479_, speed.f_82481_) * (double) (180F / (float) Math.PI)));
    }

    /**
     * Returns true at once without an owner, otherwise only when no nearby entity shares the
     * owner's m_20201_ value. The search box is the bounding box extended by the motion and grown
     * by 1.0, and it skips entities whose m_5833_ is true or m_6087_ is false.
     */
    private boolean checkLeftOwner() {
        Entity entity = this.m_37282_();
        if (entity != null) {
            for(Entity entity1 : this.f_19853_.m_6249_(
                this,
                this.m_142469_()
                    .m_82369_(this.m_20184_())
                    .m_82400_(1.0),
                candidate -> !candidate.m_5833_() && candidate.m_6087_()
            )) {
                if (entity1.m_20201_() == entity.m_20201_()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void m_8119_() {
        Entity owner = this.m_37282_();
        // Server removes the projectile instead of moving it when the owner reports m_146910_ or
        // the m_46805_ check on its block position fails.
        if (!this.f_19853_.f_46443_ && (owner != null && owner.m_146910_() || !this.f_19853_.m_46805_(this.m_142538_()))) {
            this.m_146870_();
        } else {
            super.m_6075_();

            if (!this.hasBeenShot) {
                this.m_146855_(GameEvent.f_157778_, this.m_37282_(), this.m_142538_());
                this.hasBeenShot = true;
            }

            // Once checkLeftOwner returns true, the flag stays set and later updates skip the
            // search.
            if (!this.f_37246_)  {
                this.f_37246_ = checkLeftOwner();
            }

            if (this.m_5931_()) {
                this.m_20254_(1);
            }

            // Impact runs only for a real hit whose Forge impact event is not cancelled.
            HitResult result = ProjectileUtil.m_37294_(this, hitEntity -> this.m_5603_(hitEntity));
            if (result.m_6662_() != HitResult.Type.MISS && !ForgeEventFactory.onProjectileImpact(this, result)) {
                this.m_6532_(result);
            }

            // Next position is the current one plus one step of motion, taken before drag changes
            // the motion.
            this.m_20101_();
            Vec3 speed = this.m_20184_();
            double x = this.m_20185_() + speed.f_82479_;
            double y = this.m_20186_() + speed.f_82480_;
            double z = this.m_20189_() + speed.f_82481_;

            ProjectileUtil.m_37284_(this, 0.2F);
            // Drag from m_6884_; in water it becomes 0.8 and four particles appear a quarter step
            // back along the motion.
            float f = this.m_6884_();

            if (this.m_20069_()) {
                for(int i = 0; i < 4; ++i) {
                    float scale = 0.25F;

                    this.f_19853_.m_7106_(
                        ParticleTypes.f_123795_,
                        x - speed.f_82479_ * scale,
                        y - speed.f_82480_ * scale,
                        z - speed.f_82481_ * scale,
                        speed.f_82479_,
                        speed.f_82480_,
                        speed.f_82481_
                    );
                }

                f = 0.8F;
            }

            // New motion = (old motion + f_36813_/f_36814_/f_36815_) × f; e.g. 1.0 plus 0.1 with f
            // = 0.8 gives 0.88 on that axis.
            this.m_20256_(speed.m_82520_(this.f_36813_, this.f_36814_, this.f_36815_).m_82490_(f));
            this.m_6034_(x, y, z);
        }
        this.m_37283_();


        if (this.f_19853_.f_46443_) {
            this.particleTrail();
        }

        // Projectiles without a target (e.g. after reloading) are removed on the server
        if (this.target == null && !this.f_19853_.m_5776_()) {
            this.m_142687_(RemovalReason.DISCARDED);
        }
    }

    /**
     * On the server, tracking clients get particles at this position with 2.0 as the message's
     * second value, then the sound plays and the bolt is removed.
     */
    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!this.f_19853_.f_46443_) {
            ModNetwork.CHANNEL.send(
				PacketDistributor.TRACKING_ENTITY.with(() -> this),
				new StonefallParticleMessage(new Vec3(m_20182_().m_7096_(), m_20182_().m_7098_(), m_20182_().m_7094_()), 2.0F)
			);

            // Pitch varies per hit in [0.75, 1.10): 0.75 plus [0, 1) × 0.35; volume stays 1.0.
            this.f_19853_.m_6263_(
				null,
				this.m_20182_().m_7096_(),
				this.m_20182_().m_7098_(),
				this.m_20182_().m_7094_(),
				ModSounds.ARTIFACT_BOSS_MAGIC_ATTACK_HIT,
				SoundSource.BLOCKS,
				1.0F,
				0.75F + new Random().nextFloat() * 0.35F
			);

            this.m_146870_();
        }
    }

    /**
     * Returning false keeps these bolts out of the candidate filter in checkLeftOwner.
     */
    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    /**
     * Damage is always written, the target only when present and only as its UUID.
     */
    @Override
    public void m_7380_(CompoundTag compoundTag) {
        super.m_7380_(compoundTag);
        compoundTag.m_128350_("Damage", this.damage);
        if (this.target != null) {
            compoundTag.m_128362_("Target", this.target.m_142081_());
        }
    }

    @Override
    public void m_7378_(CompoundTag compoundTag) {
        super.m_7378_(compoundTag);
        this.damage = compoundTag.m_128457_("Damage");
        // The target is looked up by UUID among players in the level at load; if absent, the
        // server discards the bolt on its next update.
        this.target = compoundTag.m_128403_("Target") ? this.f_19853_.m_46003_(compoundTag.m_128342_("Target")) : null;
    }

}
