/*
 * An illager-type mob that heals nearby damaged monsters in timed pulses. HealPulseGoal checks for
 * hurt monsters every few ticks. When it finds one it roots the healer, raises the synced CHARGING
 * flag and counts down CHARGE_TICKS. At zero, releasePulse heals every hurt monster in range by a
 * share of its max health, sends the particle message and plays a sound. When the goal stops it
 * clears the flag and starts the cooldown. On the client, the flag drives the spellcasting arm
 * pose, the recorded charge start tick and the per-tick charge particles.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.client.particles.HealerLook;
import selnenor.vault.init.ModAttributes;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundHealSpellParticleMessage;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

public class HealerEntity extends AbstractIllager {
	/**
	 * Length of one charge in ticks: it is both the goal's countdown and the divisor in
	 * clientChargeProgress, so a charge begun 30 ticks ago reads 30/60 = 0.5.
	 */
	public static final int CHARGE_TICKS = 60;

	/**
	 * Counted from the tick the goal stops: a goal that stops at tick 500 lets the next charge
	 * start from tick 640.
	 */
	private static final int COOLDOWN_TICKS = 140;
	/**
	 * Throttles the entity search in the goal's start check to once per 10 ticks while no charge
	 * is running.
	 */
	private static final int TARGET_CHECK_INTERVAL_TICKS = 10;

	/**
	 * Only seeds the HEAL_AMOUNT attribute; 15 means each healed monster regains 15% of its own
	 * max health.
	 */
	private static final double BASE_HEAL_PERCENT = 15.0;
	private static final double BASE_HEAL_RANGE = 15.0;
	private static final double MOVEMENT_SPEED = 0.23;

	private static final float AVOID_PLAYER_DISTANCE = 6.0F;
	private static final double AVOID_WALK_SPEED = 1.0;
	private static final double AVOID_SPRINT_SPEED = 1.2;
	private static final double STROLL_SPEED = 0.6;

	private static final float CHARGE_SOUND_VOLUME = 0.6F;
	private static final float CHARGE_SOUND_PITCH = 1.3F;
	private static final float PULSE_SOUND_VOLUME = 0.7F;
	private static final float PULSE_SOUND_PITCH = 1.5F;

	/**
	 * Synced to clients so they can show the charging pose and particles without running the goal
	 * themselves.
	 */
	private static final EntityDataAccessor<Boolean> CHARGING = SynchedEntityData.m_135353_(
		HealerEntity.class,
		EntityDataSerializers.f_135035_
	);

	/**
	 * Server tick before which no new charge may start; it starts at 0, so the first pulse only
	 * waits for the target check.
	 */
	private int nextPulseReadyTick;
	/**
	 * Client-side tick at which the current charge was seen to begin, or -1 while not charging.
	 */
	private int clientChargeStartTick = -1;

	public HealerEntity(EntityType<? extends AbstractIllager> entityType, Level level) {
		super(entityType, level);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Heal range and heal percent are attributes, so hurtMonstersInRange and healPercent read
		// the live attribute values; the constants above only supply the defaults.
		return Monster
			.m_33035_()
			.m_22268_(Attributes.f_22279_, MOVEMENT_SPEED)
			.m_22268_(Attributes.f_22277_, 18.0)
			.m_22268_(Attributes.f_22276_, 32.0)
			.m_22268_(ModAttributes.HEAL_RANGE, BASE_HEAL_RANGE)
			.m_22268_(ModAttributes.HEAL_AMOUNT, BASE_HEAL_PERCENT);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		this.f_21345_.m_25352_(0, new FloatGoal(this));
		// The heal pulse outranks player avoidance and claims the MOVE flag, so once charging
		// starts the healer holds its place even with a player close by.
		this.f_21345_.m_25352_(1, new HealPulseGoal());
		this.f_21345_
			.m_25352_(2, new AvoidEntityGoal<>(this, Player.class, AVOID_PLAYER_DISTANCE, AVOID_WALK_SPEED, AVOID_SPRINT_SPEED));
		this.f_21345_.m_25352_(8, new RandomStrollGoal(this, STROLL_SPEED));
		this.f_21345_.m_25352_(9, new LookAtPlayerGoal(this, Player.class, 3.0F, 1.0F));
		this.f_21345_.m_25352_(10, new LookAtPlayerGoal(this, Mob.class, 8.0F));
		this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, Raider.class).m_26044_());
		this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true).m_26146_(300));
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(CHARGING, false);
	}

	@Override
	public void m_7350_(EntityDataAccessor<?> key) {
		super.m_7350_(key);
		// Only the client records the start, using its own tick counter when the flag change
		// arrives, so progress is measured from when the update was received.
		if (CHARGING.equals(key) && this.f_19853_.f_46443_) {
			this.clientChargeStartTick = this.isCharging() ? this.f_19797_ : -1;
		}
	}

	public boolean isCharging() {
		return this.f_19804_.m_135370_(CHARGING);
	}

	public float clientChargeProgress() {
		// The -1 sentinel means no charge is known, so progress reads as zero.
		if (this.clientChargeStartTick < 0) {
			return 0.0F;
		}
		// Clamped so a charge lasting past CHARGE_TICKS on the client stays at 1.0 instead of
		// growing.
		return Mth.m_14036_((this.f_19797_ - this.clientChargeStartTick) / (float)CHARGE_TICKS, 0.0F, 1.0F);
	}

	@Override
	public AbstractIllager.IllagerArmPose m_6768_() {
		if (this.isCharging()) {
			return AbstractIllager.IllagerArmPose.SPELLCASTING;
		}
		return this.m_37888_() ? AbstractIllager.IllagerArmPose.CELEBRATING : AbstractIllager.IllagerArmPose.CROSSED;
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		if (this.f_19853_.f_46443_ && this.isCharging()) {
			// Runs every client tick of a charge, so the particle look can scale with progress
			// from 0 to 1.
			HealerLook.tickCharge(this, this.clientChargeProgress());
		}
	}

	@Override
	public void m_7895_(int raidWave, boolean unusedByVanilla) {}

	@Override
	public SoundEvent m_7930_() {
		return SoundEvents.f_12048_;
	}

	private double healPercent() {
		return this.m_21133_(ModAttributes.HEAL_AMOUNT);
	}

	/**
	 * The search area is the bounding box grown by HEAL_RANGE on every side, so it is a box, not a
	 * sphere. It excludes the healer itself, dead mobs and mobs at full health.
	 */
	private List<Monster> hurtMonstersInRange() {
		return this.f_19853_.m_6443_(
			Monster.class,
			this.m_142469_().m_82400_(this.m_21133_(ModAttributes.HEAL_RANGE)),
			m -> m != this && m.m_6084_() && m.m_21223_() < m.m_21233_()
		);
	}

	private void releasePulse() {
		// The search is repeated at release, so monsters healed or killed during the charge are
		// left out. If none remain hurt, the message and sound still go out with an empty ID list.
		List<Monster> healed = this.hurtMonstersInRange();
		// The attribute is a percent: 15 gives 0.15, so a monster with 40 max health regains 6.
		double share = this.healPercent() / 100.0;
		for (Monster monster : healed) {
			monster.m_5634_((float)(monster.m_21233_() * share));
		}
		// Goes to every client tracking the healer, carrying its position and the IDs of the
		// monsters just healed.
		ModNetwork.send(
			new ClientboundHealSpellParticleMessage(
				this.m_20185_(), this.m_20186_(), this.m_20189_(),
				healed.stream().map(Entity::m_142049_).toList()
			),
			PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> this)
		);
		this.m_5496_(SoundEvents.f_11739_, PULSE_SOUND_VOLUME, PULSE_SOUND_PITCH);
	}

	private final class HealPulseGoal extends Goal {
		private int chargeTicksLeft;
		private int nextTargetCheckTick;

		private HealPulseGoal() {
			// Claiming MOVE and LOOK keeps strolling, avoidance and look goals from running during
			// a charge.
			this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
		}

		@Override
		public boolean m_8036_() {
			// Both gates must pass: the cooldown after the last pulse and the 10-tick search
			// throttle.
			if (HealerEntity.this.f_19797_ < HealerEntity.this.nextPulseReadyTick
				|| HealerEntity.this.f_19797_ < this.nextTargetCheckTick) {
				return false;
			}
			// The next check is scheduled before the search, so an empty search also waits 10
			// ticks before trying again.
			this.nextTargetCheckTick = HealerEntity.this.f_19797_ + TARGET_CHECK_INTERVAL_TICKS;
			return !HealerEntity.this.hurtMonstersInRange().isEmpty();
		}

		@Override
		public boolean m_8045_() {
			// Returns false right after the pulse fires at zero, or if the healer dies, and either
			// case leads to the stop handler.
			return this.chargeTicksLeft > 0 && HealerEntity.this.m_6084_();
		}

		@Override
		public boolean m_183429_() {
			// Makes the goal's tick run on every game tick, so the countdown spans exactly
			// CHARGE_TICKS game ticks.
			return true;
		}

		@Override
		public void m_8056_() {
			this.chargeTicksLeft = CHARGE_TICKS;
			// Navigation is cleared at start and again every tick, so any path set by other code
			// during the charge is dropped.
			HealerEntity.this.m_21573_().m_26573_();
			HealerEntity.this.f_19804_.m_135381_(CHARGING, true);
			HealerEntity.this.m_5496_(SoundEvents.f_12054_, CHARGE_SOUND_VOLUME, CHARGE_SOUND_PITCH);
		}

		@Override
		public void m_8037_() {
			HealerEntity.this.m_21573_().m_26573_();
			--this.chargeTicksLeft;
			// The pulse fires exactly once, on the tick the countdown reaches zero.
			if (this.chargeTicksLeft == 0) {
				HealerEntity.this.releasePulse();
			}
		}

		@Override
		public void m_8041_() {
			// The stop handler runs on a normal finish and on an early end alike, so a charge cut
			// short by death still clears the flag and starts the cooldown without healing.
			HealerEntity.this.f_19804_.m_135381_(CHARGING, false);
			HealerEntity.this.nextPulseReadyTick = HealerEntity.this.f_19797_ + COOLDOWN_TICKS;
		}
	}
}
