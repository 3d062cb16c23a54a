/*
 * Homing projectile that steers toward a stored target by at most three degrees of yaw and pitch
 * per tick, moves 0.45 blocks per tick, and is removed after 60 ticks. The server does all
 * steering, block ray-casting and player collision, while the client side only spawns trail
 * particles. Owner and target are kept as UUIDs and looked up in the ServerLevel on each use, so
 * either may have died or unloaded in between. A player hit deals damage and applies weakness and
 * slowness with an impact puff; a block hit or a player's attack also ends it with effects.
 */
package selnenor.vault.entity.entity.greed.death;

import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModEntities;
import selnenor.vault.network.message.GreedPixelBurstMessage;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class InquisitorProjectileEntity extends Entity {
	/**
	 * With ticksAlive incremented before the check, the projectile moves on ticks 1 through 60 and
	 * is removed on tick 61, so it travels at most 60 × 0.45 = 27 blocks.
	 */
	private static final int MAX_LIFETIME_TICKS = 60;
	private static final float SPEED = 0.45F;
	private static final float MAX_TURN_DEGREES_PER_TICK = 3.0F;
	private static final float DAMAGE = 6.0F;
	private static final int WEAKNESS_DURATION_TICKS = 60;
	private static final int SLOWNESS_DURATION_TICKS = 60;
	private static final int IMPACT_PUFF_PIXEL_COUNT = 20;
	private static final float IMPACT_PUFF_RADIUS = 1.5F;
	private static final double BLOCK_IMPACT_PULLBACK_BLOCKS = 0.2;

	/**
	 * Counted up once per call on both sides and saved to the tag, so a reloaded projectile keeps
	 * its remaining lifetime.
	 */
	private int ticksAlive = 0;
	@Nullable
	private UUID ownerUUID;
	@Nullable
	private UUID targetUUID;
	/**
	 * Heading aimed at the target at construction and re-steered each server tick; movement always
	 * rescales it to SPEED, so its length need not be exact.
	 */
	private Vec3 direction = Vec3.f_82478_;

	public InquisitorProjectileEntity(EntityType<?> entityType, Level level) {
		super(entityType, level);
		this.f_19794_ = true;
	}

	/**
	 * Aims at the target's mid-height: a target at y = 64 with height 1.8 gives an aim point at y
	 * = 64.9. Without a target, targetUUID stays null and the direction keeps its default and is
	 * never steered.
	 */
	public InquisitorProjectileEntity(Level level, Vec3 position, @Nullable LivingEntity owner, @Nullable LivingEntity target) {
		this(ModEntities.INQUISITOR_PROJECTILE, level);
		this.m_146884_(position);
		if (owner != null) {
			this.ownerUUID = owner.m_142081_();
		}

		if (target != null) {
			this.targetUUID = target.m_142081_();
			this.direction = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5, 0.0D).m_82546_(position).m_82541_();
		}
	}

	@Override
	protected void m_8097_() {
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		this.ticksAlive++;
		if (this.ticksAlive > MAX_LIFETIME_TICKS) {
			this.spawnBreakEffects();
			this.m_146870_();
			return;
		}

		// The lifetime check above runs on both sides, but spawnBreakEffects only acts on a
		// ServerLevel; past this point the client draws particles and leaves movement to the
		// server.
		if (this.f_19853_.f_46443_) {
			this.spawnTrailParticles();
			return;
		}

		// When the target is gone, steering is skipped and the projectile keeps flying straight on
		// its last heading.
		LivingEntity target = this.resolveTarget();
		if (target != null && target.m_6084_()) {
			this.updateDirection(target);
		}

		Vec3 movement = this.direction.m_82541_().m_82490_(SPEED);
		this.m_20256_(movement);
		Vec3 currentPos = this.m_20182_();
		Vec3 newPos = currentPos.m_82549_(movement);
		// Ray-casts the segment it is about to travel against block colliders, ignoring fluids, so
		// it cannot step over a thin wall between ticks.
		BlockHitResult blockHit = this.f_19853_.m_45547_(new ClipContext(currentPos, newPos,
			ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));

		if (blockHit.m_6662_() != HitResult.Type.MISS) {
			// Impact effects are placed slightly back off the hit surface.
			this.popOnBlock(blockHit.m_82450_());
			return;
		}

		// Entity collision is tested after moving, against the new position.
		this.m_6034_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
		this.checkEntityCollision();
	}

	@Nullable
	private LivingEntity resolveTarget() {
		// Returns null on the client or when no target was given; the lookup runs by UUID each
		// tick, so a target that died or unloaded yields null.
		if (this.targetUUID == null || !(this.f_19853_ instanceof ServerLevel serverLevel)) {
			return null;
		}

		Entity entity = serverLevel.m_8791_(this.targetUUID);
		return entity instanceof LivingEntity living && living.m_6084_() ? living : null;
	}

	/**
	 * Turns yaw and pitch separately, each by at most MAX_TURN_DEGREES_PER_TICK. Example: a target
	 * 90 degrees to the side needs 30 ticks of turning before the heading lines up.
	 */
	private void updateDirection(LivingEntity target) {
		Vec3 targetCenter = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5, 0.0D);
		Vec3 desiredDirection = targetCenter.m_82546_(this.m_20182_()).m_82541_();

		// Yaw is measured in the XZ plane as atan2(z, x), matching the cos/sin rebuild below.
		double currentAngle = Math.atan2(this.direction.f_82481_, this.direction.f_82479_);
		double desiredAngle = Math.atan2(desiredDirection.f_82481_, desiredDirection.f_82479_);
		// Wrapping to [-π, π] makes it turn the short way: a raw difference of 350 degrees becomes
		// -10.
		double angleDiff = normalizeAngle(desiredAngle - currentAngle);
		double maxTurnRadians = Math.toRadians(MAX_TURN_DEGREES_PER_TICK);
		double clampedHorizontalAngle = currentAngle + clamp(angleDiff, -maxTurnRadians, maxTurnRadians);

		// The clamp keeps asin from returning NaN when rounding leaves the y component slightly
		// beyond ±1.
		double currentPitch = Math.asin(clamp(this.direction.f_82480_, -1.0D, 1.0D));
		double desiredPitch = Math.asin(clamp(desiredDirection.f_82480_, -1.0D, 1.0D));
		double pitchDiff = desiredPitch - currentPitch;
		double clampedPitch = currentPitch + clamp(pitchDiff, -maxTurnRadians, maxTurnRadians);
		// Scaling the horizontal part by cos(pitch) keeps the rebuilt vector near unit length
		// before it is normalized.
		double horizontalScale = Math.cos(clampedPitch);

		this.direction = new Vec3(
			Math.cos(clampedHorizontalAngle) * horizontalScale,
			Math.sin(clampedPitch),
			Math.sin(clampedHorizontalAngle) * horizontalScale
		).m_82541_();
	}

	private void checkEntityCollision() {
		// Grows the hitbox by 0.3 blocks on every side so players passed closely are caught; a
		// player is dropped if either predicate on them is true.
		AABB hitBox = this.m_142469_().m_82400_(0.3D);
		List<Player> players = this.f_19853_.m_6443_(Player.class, hitBox,
			p -> !p.m_5833_() && !p.m_7500_());

		// Only the first matching player is hit; onHitPlayer removes the projectile, so the loop
		// returns straight away.
		for (Player player : players) {
			this.onHitPlayer(player);
			return;
		}
	}

	private void onHitPlayer(Player player) {
		// Falls back to an unattributed source when the owner is missing, on the client, or not a
		// LivingEntity.
		Entity owner = this.getOwner();
		DamageSource source = owner instanceof LivingEntity living
			? DamageSource.m_19370_(living)
			: DamageSource.f_19319_;
		// Reset invulnerability frames so the hit always lands.
		player.f_19802_ = 0;
		player.m_6469_(source, DAMAGE);
		// Both effects last 60 ticks at amplifier 0.
		player.m_7292_(new MobEffectInstance(ModEffects.WEAKNESS, WEAKNESS_DURATION_TICKS, 0, false, false, true));
		player.m_7292_(new MobEffectInstance(ModEffects.SLOWNESS, SLOWNESS_DURATION_TICKS, 0, false, false, true));
		this.spawnImpactEffects(player.m_20182_());
		this.m_146870_();
	}

	/**
	 * Moves the effect point 0.2 blocks back along the heading: hitting a wall at x = 10.0 while
	 * moving in +x puts the effects at x = 9.8.
	 */
	private void popOnBlock(Vec3 blockImpactLocation) {
		this.spawnImpactEffects(blockImpactLocation.m_82546_(this.direction.m_82541_().m_82490_(BLOCK_IMPACT_PULLBACK_BLOCKS)));
		this.m_146870_();
	}

	@Override
	public boolean m_6087_() {
		return true;
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		if (this.f_19853_.f_46443_) {
			return false;
		}

		if (source.m_7639_() instanceof Player) {
			this.spawnBreakEffects();
			this.m_146870_();
			return true;
		}

		return false;
	}

	private void spawnTrailParticles() {
		// Each offset lies in [-0.125, 0.125); the second particle spawns on even ticks and the
		// third every third tick at half the offset.
		double offsetX = (this.f_19796_.nextDouble() - 0.5D) * 0.25D;
		double offsetY = (this.f_19796_.nextDouble() - 0.5D) * 0.25D;
		double offsetZ = (this.f_19796_.nextDouble() - 0.5D) * 0.25D;
		this.f_19853_.m_7106_(ParticleTypes.f_123744_, this.m_20185_() + offsetX, this.m_20186_() + offsetY, this.m_20189_() + offsetZ, 0.0D, 0.01D, 0.0D);
		if (this.ticksAlive % 2 == 0) {
			this.f_19853_.m_7106_(ParticleTypes.f_123756_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0D, 0.0D, 0.0D);
		}

		if (this.ticksAlive % 3 == 0) {
			this.f_19853_.m_7106_(ParticleTypes.f_123762_, this.m_20185_() + offsetX * 0.5D, this.m_20186_() + offsetY * 0.5D, this.m_20189_() + offsetZ * 0.5D, 0.0D, 0.02D, 0.0D);
		}
	}

	private void spawnBreakEffects() {
		// Does nothing on the client, so calls from the shared lifetime check only have effect on
		// the server.
		if (this.f_19853_ instanceof ServerLevel serverLevel) {
			serverLevel.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11937_, SoundSource.HOSTILE, 1.0F, 1.2F);
			serverLevel.m_8767_(ParticleTypes.f_123744_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 10, 0.3D, 0.3D, 0.3D, 0.05D);
			serverLevel.m_8767_(ParticleTypes.f_123762_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 6, 0.2D, 0.2D, 0.2D, 0.03D);
		}
	}

	/**
	 * Plays the impact sound and spawns a pixel-shard puff plus particles at the impact position.
	 */
	private void spawnImpactEffects(Vec3 impactPosition) {
		if (this.f_19853_ instanceof ServerLevel serverLevel) {
			serverLevel.m_6263_(null, impactPosition.f_82479_, impactPosition.f_82480_, impactPosition.f_82481_,
				SoundEvents.f_11913_, SoundSource.HOSTILE, 0.6F, 1.5F);

			GreedPixelBurstMessage.sendGroundPuff(
				serverLevel, impactPosition, false,
				IMPACT_PUFF_PIXEL_COUNT, IMPACT_PUFF_RADIUS
			);
			serverLevel.m_8767_(ParticleTypes.f_123744_,
				impactPosition.f_82479_, impactPosition.f_82480_ + 0.1D, impactPosition.f_82481_,
				8, 0.4D, 0.05D, 0.4D, 0.01D
			);
		}
	}

	@Nullable
	public Entity getOwner() {
		// Null on the client even when an owner was set, since only a ServerLevel can resolve the
		// UUID.
		if (this.ownerUUID != null && this.f_19853_ instanceof ServerLevel serverLevel) {
			return serverLevel.m_8791_(this.ownerUUID);
		}

		return null;
	}

	/**
	 * Loops rather than using modulo so any finite input ends in [-π, π]; callers pass a
	 * difference of two atan2 results, which needs at most one step.
	 */
	private static double normalizeAngle(double angle) {
		while (angle > Math.PI) {
			angle -= Math.PI * 2.0D;
		}

		while (angle < -Math.PI) {
			angle += Math.PI * 2.0D;
		}

		return angle;
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		// Missing keys keep the defaults: absent UUIDs stay null and the direction is restored
		// only when DirX is present.
		this.ticksAlive = tag.m_128451_("TicksAlive");
		if (tag.m_128403_("Owner")) {
			this.ownerUUID = tag.m_128342_("Owner");
		}

		if (tag.m_128403_("Target")) {
			this.targetUUID = tag.m_128342_("Target");
		}

		if (tag.m_128441_("DirX")) {
			this.direction = new Vec3(tag.m_128459_("DirX"), tag.m_128459_("DirY"), tag.m_128459_("DirZ"));
		}
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		tag.m_128405_("TicksAlive", this.ticksAlive);
		if (this.ownerUUID != null) {
			tag.m_128362_("Owner", this.ownerUUID);
		}

		if (this.targetUUID != null) {
			tag.m_128362_("Target", this.targetUUID);
		}

		// The direction is written every time so the heading survives a reload even when the
		// target is gone.
		tag.m_128347_("DirX", this.direction.f_82479_);
		tag.m_128347_("DirY", this.direction.f_82480_);
		tag.m_128347_("DirZ", this.direction.f_82481_);
	}

	@Override
	public Packet<?> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}
}
