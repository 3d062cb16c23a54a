/*
 * A skull entity drops straight down at a fixed speed, spinning at a per-instance rate and
 * carrying a scale, until it lands or times out. The damaging constructor records an impact damage
 * and an optional thrower, while the visual factory only sets the scale. Each update advances the
 * spin and the movement. It then either emits trail particles or, on contact, plays a sound, hurts
 * nearby living entities, bursts particles and removes itself. Scale and rotation speed are held
 * in synched entity data and written to the tag with the age counter, and a GeckoLib controller
 * loops the fall animation.
 */
package selnenor.vault.entity.boss.attack.gladiator;

import selnenor.vault.init.ModEntities;

import lombok.Getter;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.builder.ILoopType;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.manager.AnimationFactory;
import software.bernie.geckolib3.util.GeckoLibUtil;

public class FallingSkullEntity extends Entity implements IAnimatable {
	public static final float FALL_SPEED = 0.6F;
	/**
	 * Defaults to 1.0 and widens both the damage area and the impact particle spread.
	 */
	private static final EntityDataAccessor<Float> SCALE = SynchedEntityData.m_135353_(FallingSkullEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> ROTATION_SPEED = SynchedEntityData.m_135353_(FallingSkullEntity.class, EntityDataSerializers.f_135029_);
	private static final AnimationBuilder FALL_ANIM = new AnimationBuilder().addAnimation("fall", ILoopType.EDefaultLoopTypes.LOOP);
	private final AnimationFactory factory = GeckoLibUtil.createFactory(this);
	private static final int MAX_LIFETIME = 200;
	private static final int IMPACT_POOF_COUNT = 15;
	private static final int IMPACT_SMOKE_COUNT = 8;
	/**
	 * Counts update calls; it drives the lifetime cutoff and the particle cadence, and it is saved
	 * to the tag.
	 */
	private int ticksAlive = 0;
	/**
	 * Accumulates rotation speed on each update and is pulled back by 360 once it exceeds 360, so
	 * it stays within 0 to 360.
	 */
	@Getter
	private float spinAngle = 0.0F;

	public FallingSkullEntity(EntityType<?> entityType, Level level) {
		super(entityType, level);
		this.f_19794_ = false;
	}

	/** Damage dealt on landing to what stands under the skull; 0 for a purely visual skull. */
	private float impactDamage;
	@javax.annotation.Nullable
	private net.minecraft.world.entity.LivingEntity thrower;

	/** A skull that falls from the position and hurts what it lands on, credited to the thrower. */
	public FallingSkullEntity(Level level, Vec3 position, float damage, @javax.annotation.Nullable net.minecraft.world.entity.LivingEntity thrower) {
		this(ModEntities.FALLING_SKULL, level);
		this.m_146884_(position);
		this.impactDamage = damage;
		this.thrower = thrower;
		// The random rotation speed falls in [15, 25); SCALE keeps its default of 1.0 on this
		// path.
		this.f_19804_.m_135381_(ROTATION_SPEED, 15.0F + level.f_46441_.nextFloat() * 10.0F);
	}

	/**
	 * Leaves impactDamage at 0 and thrower null, so onImpact plays its sound and particles but
	 * damages nothing.
	 */
	public static FallingSkullEntity visual(Level level, Vec3 position, float scale) {
		FallingSkullEntity skull = new FallingSkullEntity(ModEntities.FALLING_SKULL, level);
		skull.m_146884_(position);
		skull.f_19804_.m_135381_(SCALE, scale);
		skull.f_19804_.m_135381_(ROTATION_SPEED, 15.0F + level.f_46441_.nextFloat() * 10.0F);
		return skull;
	}

	public float getScale() {
		return this.f_19804_.m_135370_(SCALE);
	}

	/**
	 * Registers the defaults that the constructors and the tag loader may overwrite.
	 */
	protected void m_8097_() {
		this.f_19804_.m_135372_(SCALE, 1.0F);
		this.f_19804_.m_135372_(ROTATION_SPEED, 20.0F);
	}

	public void m_8119_() {
		super.m_8119_();
		this.ticksAlive++;
		// Removal happens on the call where ticksAlive reaches 201, landed or not, and the rest of
		// that update is skipped.
		if (this.ticksAlive > 200) {
			this.m_146870_();
		} else {
			this.spinAngle = this.spinAngle + this.f_19804_.m_135370_(ROTATION_SPEED);
			// Example: 350 + 20 = 370 becomes 10.
			if (this.spinAngle > 360.0F) {
				this.spinAngle -= 360.0F;
			}

			// Velocity is reset on every call to 0.6 straight down, so the fall never accelerates
			// or drifts sideways.
			Vec3 motion = new Vec3(0.0, -0.6000000238418579, 0.0);
			this.m_20256_(motion);
			this.m_6478_(MoverType.SELF, motion);
			// When the flag is set, only trail particles are spawned; otherwise the contact checks
			// decide whether to resolve the impact.
			if (this.f_19853_.f_46443_) {
				this.spawnParticles();
			} else if (this.m_20096_() || this.m_20069_()) {
				this.onImpact();
			}
		}
	}

	private void spawnParticles() {
		// Smoke appears every 4th call and a second particle every 10th; at ticksAlive 20 both
		// appear.
		if (this.ticksAlive % 4 == 0) {
			double offsetX = (this.f_19796_.nextDouble() - 0.5) * 0.5;
			double offsetZ = (this.f_19796_.nextDouble() - 0.5) * 0.5;
			this.f_19853_.m_7106_(ParticleTypes.f_123759_, this.m_20185_() + offsetX, this.m_20186_() + 0.5, this.m_20189_() + offsetZ, 0.0, 0.05, 0.0);
		}

		if (this.ticksAlive % 10 == 0) {
			this.f_19853_.m_7106_(ParticleTypes.f_123762_, this.m_20185_(), this.m_20186_() + 0.3, this.m_20189_(), 0.0, 0.02, 0.0);
		}
	}

	private void onImpact() {
		if (this.f_19853_ instanceof ServerLevel serverLevel) {
			serverLevel.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_12381_, SoundSource.HOSTILE, 1.0F, 0.8F + this.f_19796_.nextFloat() * 0.4F);
			float scale = this.getScale();
			if (this.impactDamage > 0.0F) {
				// Without a thrower, a fixed source is used; otherwise the damage is credited to
				// the thrower.
				DamageSource source = this.thrower == null ? DamageSource.f_19319_ : DamageSource.m_19370_(this.thrower);
				// The bounding box grows by 1.5 × scale on each side, e.g. 3 blocks at scale 2.
				// The thrower and entities failing m_6084_ are excluded.
				for (net.minecraft.world.entity.LivingEntity hit : serverLevel.m_6443_(net.minecraft.world.entity.LivingEntity.class,
						this.m_142469_().m_82400_(1.5 * scale), e -> e != this.thrower && e.m_6084_())) {
					hit.m_6469_(source, this.impactDamage);
				}
			}

			for (int i = 0; i < 15; i++) {
				// Particles scatter over a disc of radius up to 0.8 × scale around the landing
				// point.
				double angle = this.f_19796_.nextDouble() * Math.PI * 2.0;
				double radius = this.f_19796_.nextDouble() * 0.8 * scale;
				serverLevel.m_8767_(
					ParticleTypes.f_123759_,
					this.m_20185_() + Math.cos(angle) * radius,
					this.m_20186_() + this.f_19796_.nextDouble() * 0.5,
					this.m_20189_() + Math.sin(angle) * radius,
					1,
					0.0,
					0.1,
					0.0,
					0.05
				);
			}

			for (int i = 0; i < 8; i++) {
				serverLevel.m_8767_(
					ParticleTypes.f_123755_,
					this.m_20185_() + (this.f_19796_.nextDouble() - 0.5) * 0.6 * scale,
					this.m_20186_() + this.f_19796_.nextDouble() * 0.3,
					this.m_20189_() + (this.f_19796_.nextDouble() - 0.5) * 0.6 * scale,
					1,
					0.0,
					0.05,
					0.0,
					0.02
				);
			}

			// Removing the skull here ensures that the impact resolves only once.
			this.m_146870_();
		} else {
			this.m_146870_();
		}
	}

	public boolean m_6087_() {
		return false;
	}

	/**
	 * The skull rejects every incoming hit and reports no damage taken.
	 */
	public boolean m_6469_(DamageSource source, float amount) {
		return false;
	}

	protected void m_7378_(CompoundTag tag) {
		this.ticksAlive = tag.m_128451_("TicksAlive");
		// If the tag has no "Scale", the default of 1.0 is kept.
		if (tag.m_128441_("Scale")) {
			this.f_19804_.m_135381_(SCALE, tag.m_128457_("Scale"));
		}

		this.f_19804_.m_135381_(ROTATION_SPEED, tag.m_128457_("RotationSpeed"));
	}

	protected void m_7380_(CompoundTag tag) {
		tag.m_128405_("TicksAlive", this.ticksAlive);
		tag.m_128350_("Scale", this.getScale());
		tag.m_128350_("RotationSpeed", this.f_19804_.m_135370_(ROTATION_SPEED));
	}

	public void registerControllers(AnimationData data) {
		data.addAnimationController(new AnimationController<>(this, "FallController", 0.0F, this::fallAnimController));
	}

	private PlayState fallAnimController(AnimationEvent<FallingSkullEntity> event) {
		event.getController().setAnimation(FALL_ANIM);
		return PlayState.CONTINUE;
	}

	public AnimationFactory getFactory() {
		return this.factory;
	}

	/**
	 * Uses Forge's spawning packet so that clients create the entity.
	 */
	public Packet<?> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}
}
