/*
 * A no-gravity, arrow-based ice projectile that pierces living targets. Each entity is recorded in
 * hitEntityIds so it is struck only once, and the bolt is discarded on a block hit or once the
 * recorded count exceeds the pierce level. A hit deals damage through DamageUtil.shotgunAttack and
 * the etching share, then calls the caller's onHit callback. On the server the bolt is also
 * discarded once it travels past maxTravelDistance from the origin taken when that limit was set.
 * The client spawns trail and impact particles in either the newer IceBoltLook style or the
 * classic tinted style. The shape and the PvP flag are synced, while velocity, origin and distance
 * are written to and read from saved data.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.client.particles.ClassicAbilityParticles;
import selnenor.vault.client.particles.IceBoltLook;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModParticles;
import selnenor.vault.init.ModSounds;
import selnenor.vault.util.damage.AttackScaleHelper;
import selnenor.vault.util.damage.DamageUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public class IceBoltEntity extends AbstractArrow {

	/**
	 * Size passed to the particle looks for the CHUNK model; the ARROW model, and a null model,
	 * use 1.0.
	 */
	private static final float CHUNK_LOOK_SIZE = 1.6F;

	/**
	 * Holds the ordinal of Model, with -1 meaning unset until setModel is called.
	 */
	private static final EntityDataAccessor<Integer> MODEL = SynchedEntityData.<Integer>m_135353_(IceBoltEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Boolean> ALLOW_PVP = SynchedEntityData.<Boolean>m_135353_(IceBoltEntity.class, EntityDataSerializers.f_135035_);

	/**
	 * A no-op when the bolt is built from its type alone, so hits then only run the shared damage
	 * and removal logic.
	 */
	private final Consumer<HitResult> onHit;
	private Vec3 velocity;
	private Vec3 origin;
	private double maxTravelDistance;
	private boolean allowLuckyHit;
	private EtchingHitShare etchingHitShare = EtchingHitShare.NO_ETCHING_SHARE;
	/**
	 * IDs of entities already struck or passed to ignoreEntity; the entity filter rejects them,
	 * and their count is compared with the pierce level to decide removal.
	 */
	private final Set<Integer> hitEntityIds = new HashSet<>();

	public IceBoltEntity(EntityType<? extends AbstractArrow> type, Level world) {
		super(type, world);
		this.onHit = (result) -> {};

		this.initialize();
	}

	public IceBoltEntity(LivingEntity thrower, Model model, Consumer<HitResult> onHit) {
		super(ModEntities.ICE_BOLT, thrower, thrower.m_183503_());
		this.setModel(model);
		this.onHit = onHit;

		this.initialize();
	}

	@Override
	public void m_37251_(Entity projectile, float x, float y, float z, float velocity, float inaccuracy) {
		super.m_37251_(projectile, x, y, z, velocity, inaccuracy);
		// Captures the motion given by the aim so it can be saved with the bolt.
		this.velocity = this.m_20184_();
	}

	private void initialize() {
		this.velocity = Vec3.f_82478_;
		this.origin = Vec3.f_82478_;
		this.maxTravelDistance = 0;
		// Pickup is disallowed and gravity is turned off; the value passed to m_36781_ starts at
		// 0.
		this.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
		this.m_20242_(true);
		this.m_36781_(0);
	}

	public Model getModel() {
		int index = this.f_19804_.m_135370_(MODEL);
		// Any index outside the enum, including the unset -1, yields null instead of throwing.
		return index >= 0 && index < Model.values().length ? Model.values()[index] : null;
	}

	public void setModel(Model model) {
		this.f_19804_.m_135381_(MODEL, model.ordinal());
	}

	public void setAllowLuckyHit(boolean allow) {
		this.allowLuckyHit = allow;
	}

	public boolean allowLuckyHit() {
		return this.allowLuckyHit;
	}

	public void setEtchingHitShare(EtchingHitShare etchingHitShare) {
		this.etchingHitShare = etchingHitShare;
	}

	public void ignoreEntity(Entity entity) {
		this.hitEntityIds.add(entity.m_142049_());
	}

	public void setMaxTravelDistance(double maxTravelDistance) {
		this.maxTravelDistance = maxTravelDistance;
		// The origin is the current position, so call this only after the bolt has been placed
		// where it starts.
		this.origin = this.m_20182_();
	}

	public void setAllowPvP(boolean allow) {
		this.f_19804_.m_135381_(ALLOW_PVP, allow);
	}

	public boolean allowsPvP() {
		return this.f_19804_.m_135370_(ALLOW_PVP);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(MODEL, -1);
		this.f_19804_.m_135372_(ALLOW_PVP, false);
	}

	@Override
	public byte m_36796_() {
		return super.m_36796_();
	}

	@Override
	public void m_8119_() {
		// The trail is skipped while stuck in the ground and during the first two ticks of life.
		if (this.f_19853_.m_5776_() && !this.f_36703_ && this.f_19797_ > 2) {
			this.spawnTrailParticles();
		}

		super.m_8119_();

		// Discard once the bolt has travelled beyond its maximum distance
		if (!this.f_19853_.m_5776_() && this.maxTravelDistance > 0 && this.origin.m_82557_(this.m_20182_()) > this.maxTravelDistance * this.maxTravelDistance) {
			this.m_142687_(RemovalReason.DISCARDED);
		}

		this.m_6901_();
	}

	private float lookSize() {
		return this.getModel() == Model.CHUNK ? CHUNK_LOOK_SIZE : 1.0F;
	}

	private void spawnTrailParticles() {
		if (!ClassicAbilityParticles.isClassic()) {
			IceBoltLook.spawnTrail((ClientLevel)this.f_19853_, this.m_20182_(), this.m_20184_(), this.lookSize());
			return;
		}

		ParticleEngine particleManager = Minecraft.m_91087_().f_91061_;
		for (int i = 1; i <= 4; i++) {
			Particle particle = particleManager.m_107370_(
					(ParticleOptions) ModParticles.ENDER_ANCHOR.get(),
					this.m_20182_().f_82479_ + this.m_20184_().f_82479_ / i,
					this.m_20182_().f_82480_ + this.m_20184_().f_82480_ / i,
					this.m_20182_().f_82481_ + this.m_20184_().f_82481_ / i,
					0,
					0,
					0
			);
			if (particle == null) {
				continue;
			}

			// Each particle randomly takes one of two blue tints with its own scale, giving a
			// mixed trail.
			if (this.f_19796_.nextBoolean()) {
				particle.m_107253_(0.6F, 0.7F, 0.9F);
				particle.m_6569_(1.0F);
			} else {
				particle.m_107253_(0.7F, 0.8F, 1.0F);
				particle.m_6569_(0.45F);
			}
		}
	}

	@Override
	protected void m_6532_(@NotNull HitResult result) {
		Runnable run = () -> {
			// A lucky-hit bolt sets the owner's last attack scale to 1.0 before the hit is
			// processed, and only when the owner is a player.
			if (this.allowLuckyHit) {
				Entity ownerEntity = this.m_37282_();
				if (ownerEntity instanceof Player owner) {
					AttackScaleHelper.setLastAttackScale(owner, 1.0F);
				}
			}

			super.m_6532_(result);

			if (this.f_19853_.m_5776_()) {
				this.spawnImpactParticles();
			}

			this.onHit.accept(result);

			// For example, with pierce level 2 the bolt survives its first two entity hits and is
			// discarded when a third ID makes the set size 3. Entities added through ignoreEntity
			// count toward that size as well.
			if (result.m_6662_() == HitResult.Type.BLOCK || this.m_36796_() <= 0 || this.hitEntityIds.size() > this.m_36796_()) {
				this.m_142687_(RemovalReason.DISCARDED);
			}
		};

		// Lucky-hit bolts always run the hit directly; all others hand the whole hit to
		// ActiveFlags.IS_AOE_ATTACKING.runIfNotSet.
		if (this.allowLuckyHit) {
			run.run();
		} else {
			ActiveFlags.IS_AOE_ATTACKING.runIfNotSet(run);
		}
	}

	private void spawnImpactParticles() {
		if (!ClassicAbilityParticles.isClassic()) {
			IceBoltLook.spawnImpact((ClientLevel)this.f_19853_, this.m_20182_(), this.lookSize());
			return;
		}

		ParticleEngine particleManager = Minecraft.m_91087_().f_91061_;
		for (int i = 1; i <= 12; i++) {
			Particle particle = particleManager.m_107370_(
					(ParticleOptions) ModParticles.ENDER_ANCHOR.get(),
					this.m_20182_().f_82479_ + this.m_20184_().f_82479_ / i,
					this.m_20182_().f_82480_ + this.m_20184_().f_82480_ / i,
					this.m_20182_().f_82481_ + this.m_20184_().f_82481_ / i,
					0,
					0,
					0
			);
			if (particle == null) {
				continue;
			}

			if (this.f_19796_.nextBoolean()) {
				particle.m_107253_(0.6F, 0.7F, 0.9F);
				particle.m_6569_(1.5F);
			} else {
				particle.m_107253_(0.7F, 0.8F, 1.0F);
				particle.m_6569_(0.7F);
			}
		}
	}

	@Override
	protected void m_5790_(EntityHitResult result) {
		Entity target = result.m_82443_();
		if (target == null) {
			return;
		}

		Entity ownerEntity = this.m_37282_();

		// Without an owner, the bolt itself is given as both the direct and the causing entity.
		DamageSource damageSource = ownerEntity != null ? DamageSource.m_19346_(this, ownerEntity) : DamageSource.m_19346_(this, this);
		float unetchedDamage = (float) this.m_36789_();

		Vec3 keepMotion = this.m_20184_(); // Restored after the attack
		DamageUtil.shotgunAttack(target, entity -> {
			// Damage passes through the etching share, which by default is NO_ETCHING_SHARE,
			// together with the bolt's current damage value.
			this.etchingHitShare.hurt(entity, damageSource, unetchedDamage);
		});
		// Putting the motion back means a change made during the attack does not alter the bolt's
		// flight through the targets it pierces.
		this.m_20256_(keepMotion);

		// Recorded after the damage, so from now on the filter rejects this target and the size
		// check counts it.
		this.hitEntityIds.add(target.m_142049_());
	}

	@Override
	protected boolean m_5603_(Entity entity) {
		if (this.hitEntityIds.contains(entity.m_142049_())) {
			return false;
		}

		if (!(entity instanceof LivingEntity)) {
			return false;
		}

		// Player-owned bolts skip other players unless PvP is allowed, and always skip
		// EternalEntity. Bolts with other owners are held back by neither rule.
		boolean ownerIsPlayer = this.m_37282_() instanceof Player;
		boolean targetIsPlayer = entity instanceof Player;
		boolean allowPlayers = this.allowsPvP();
		if (ownerIsPlayer && targetIsPlayer && !allowPlayers) {
			return false;
		}

		if (ownerIsPlayer && entity instanceof EternalEntity) {
			return false;
		}

		return super.m_5603_(entity);
	}

	@Override
	protected void m_20157_() {
		// Intentionally does nothing
	}

	@Override
	public boolean m_6072_() {
		return false;
	}

	@Override
	protected SoundEvent m_7239_() {
		return ModSounds.ICE_BOLT_SHATTER;
	}

	@Override
	protected ItemStack m_7941_() {
		return ItemStack.f_41583_;
	}

	@Override
	public void m_7380_(CompoundTag nbt) {
		super.m_7380_(nbt);

		CompoundTag velocityNbt = new CompoundTag();
		velocityNbt.m_128347_("x", this.velocity.f_82479_);
		velocityNbt.m_128347_("y", this.velocity.f_82480_);
		velocityNbt.m_128347_("z", this.velocity.f_82481_);
		nbt.m_128365_("velocity", velocityNbt);

		CompoundTag originNbt = new CompoundTag();
		originNbt.m_128347_("x", this.origin.f_82479_);
		originNbt.m_128347_("y", this.origin.f_82480_);
		originNbt.m_128347_("z", this.origin.f_82481_);
		nbt.m_128365_("origin", originNbt);

		nbt.m_128347_("maxTravelDistance", this.maxTravelDistance);
	}

	@Override
	public void m_7378_(CompoundTag nbt) {
		super.m_7378_(nbt);

		CompoundTag velocityNbt = nbt.m_128469_("velocity");
		this.velocity = new Vec3(
				velocityNbt.m_128459_("x"),
				velocityNbt.m_128459_("y"),
				velocityNbt.m_128459_("z")
		);

		CompoundTag originNbt = nbt.m_128469_("origin");
		this.origin = new Vec3(
				originNbt.m_128459_("x"),
				originNbt.m_128459_("y"),
				originNbt.m_128459_("z")
		);

		// Missing tags read as 0, so a bolt loaded without them has no distance limit.
		this.maxTravelDistance = nbt.m_128459_("maxTravelDistance");
	}

	@Override
	protected float m_6882_() {
		return 0.99F;
	}

	@Override
	public boolean m_6000_(double pX, double pY, double pZ) {
		return true;
	}

	/**
	 * Only the ordinal is synced, so getModel maps it back by position in this list.
	 */
	public enum Model {
		ARROW,
		CHUNK
	}

}
