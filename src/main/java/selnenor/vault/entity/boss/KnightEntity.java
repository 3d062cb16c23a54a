/*
 * A melee monster whose attack logic picks a weighted random attack, counts ticks through it,
 * deals area damage at set hit ticks, then waits out a short cooldown. The chosen attack's name is
 * written to synced entity data. GeckoLib animation controllers read that name to play the
 * matching clip, and the idle and movement controllers give way while it is set. The melee goal is
 * expected to check canStartMeleeAttack and call startMeleeAttack, and m_8119_ then advances the
 * attack each tick. A variant number is rolled at spawn, kept in synced data and saved under
 * "KnightType".
 */
package selnenor.vault.entity.boss;

import selnenor.vault.entity.boss.goal.KnightMeleeAttackGoal;
import selnenor.vault.init.ModEffects;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.builder.ILoopType;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.manager.AnimationFactory;
import software.bernie.geckolib3.util.GeckoLibUtil;

public class KnightEntity
	extends Monster
	implements IAnimatable
{
	// ========== synced data ==========

	private static final EntityDataAccessor<Integer> KNIGHT_TYPE = SynchedEntityData.m_135353_(KnightEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Holds the running attack's name, or an empty string when none is running; all three
	 * animation controllers branch on it.
	 */
	private static final EntityDataAccessor<String> CURRENT_ATTACK = SynchedEntityData.m_135353_(KnightEntity.class, EntityDataSerializers.f_135030_);

	// ========== constants ==========

	private static final int ANIM_SYNC_BUFFER = 3;
	/**
	 * Ticks that must pass after an attack ends before canStartMeleeAttack allows another.
	 */
	private static final int POST_ATTACK_COOLDOWN = 10;
	private static final float HEAVY_ATTACK_KNOCKBACK = 0.8F;
	/**
	 * tick is the elapsed-tick count at which damage lands; an extraKnockback above zero adds a
	 * push away from the knight.
	 */
	public record HitTiming(int tick, float extraKnockback)
	{
		/**
		 * A timing built with only a tick gets no extra knockback.
		 */
		HitTiming(int tick) { this(tick, 0.0F); }
	}
	/**
	 * weight is a relative pick chance, durationTicks the attack length, and hitTimings must be
	 * sorted by tick for tickAttackState's loop.
	 */
	public record AttackInfo(String name, int weight, int durationTicks, List<HitTiming> hitTimings) {}

	/**
	 * The names here must match the cases in attackAnimController. Weights 40, 35 and 25 add up to
	 * 100, but the last attack is always excluded. For example, after attack_1 the pick is over 35
	 * + 25 = 60, so attack_2 has a 35/60 chance.
	 */
	private static final List<AttackInfo> ATTACKS = List.of(
		new AttackInfo("attack_1", 40, 22, List.of(new HitTiming(9))),
		new AttackInfo("attack_2", 35, 20, List.of(new HitTiming(5))),
		new AttackInfo("attack_3", 25, 30, List.of(new HitTiming(15, HEAVY_ATTACK_KNOCKBACK)))
	);

	// ========== animations ==========

	private static final AnimationBuilder IDLE_ANIM       = new AnimationBuilder().addAnimation("idle", ILoopType.EDefaultLoopTypes.LOOP);
	private static final AnimationBuilder WALK_ANIM       = new AnimationBuilder().addAnimation("walk", ILoopType.EDefaultLoopTypes.LOOP);
	private static final AnimationBuilder RUN_ANIM        = new AnimationBuilder().addAnimation("run",  ILoopType.EDefaultLoopTypes.LOOP);
	/**
	 * Attack clips play once, while the idle, walk and run clips loop.
	 */
	private static final AnimationBuilder ATTACK_1_ANIM   = new AnimationBuilder().addAnimation("attack_1", ILoopType.EDefaultLoopTypes.PLAY_ONCE);
	private static final AnimationBuilder ATTACK_2_ANIM   = new AnimationBuilder().addAnimation("attack_2", ILoopType.EDefaultLoopTypes.PLAY_ONCE);
	private static final AnimationBuilder ATTACK_3_ANIM   = new AnimationBuilder().addAnimation("attack_3", ILoopType.EDefaultLoopTypes.PLAY_ONCE);

	// ========== fields ==========

	private final AnimationFactory factory = GeckoLibUtil.createFactory(this);

	// Attack state (elapsed ticks count up to the attack's duration)
	private int attackTotalTicks;
	/**
	 * Counts up from 0 and is compared with both the hit ticks and attackTotalTicks.
	 */
	private int attackElapsedTicks;
	private List<HitTiming> currentHitTimings = List.<HitTiming>of();
	/**
	 * Index of the next hit timing not yet fired, so each timing deals damage exactly once per
	 * attack.
	 */
	private int nextHitIndex;
	/**
	 * Starts empty, so no attack is excluded on the first pick.
	 */
	private String lastAttackName = "";

	private int attackCooldown;



	// ========== construction / attributes ==========

	public KnightEntity(EntityType<KnightEntity> type, Level world)
	{
		super(type, world);
		this.f_21364_ = 0;
	}

	/**
	 * Extends Monster's default attribute builder with six overridden base values.
	 */
	public static AttributeSupplier.Builder createAttributes()
	{
		return Monster.m_33035_()
			.m_22268_(Attributes.f_22276_,         5000.0)
			.m_22268_(Attributes.f_22277_,         35.0)
			.m_22268_(Attributes.f_22279_,         0.25)
			.m_22268_(Attributes.f_22281_,         6.0)
			.m_22268_(Attributes.f_22284_,         4.0)
			.m_22268_(Attributes.f_22278_,         0.5);
	}

	// ========== goals ==========

	@Override
	protected void m_8099_()
	{
		// The melee goal takes precedence over strolling (7) and looking (8), so it can take
		// control while a target exists.
		this.f_21345_.m_25352_(2, new KnightMeleeAttackGoal(this));
		this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0));
		this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
		this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
		// Only accepts players for which both m_7500_ and m_5833_ are false. dealAttackDamage uses
		// the same filter.
		this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false, target -> {
			return target instanceof Player player && !player.m_7500_() && !player.m_5833_();
		}));
	}

	// ========== synced data ==========

	@Override
	protected void m_8097_()
	{
		super.m_8097_();
		this.f_19804_.m_135372_(KNIGHT_TYPE, 0);
		this.f_19804_.m_135372_(CURRENT_ATTACK, "");
	}

	public int getKnightType()
	{
		return this.f_19804_.m_135370_(KNIGHT_TYPE);
	}

	public void setKnightType(int type)
	{
		this.f_19804_.m_135381_(KNIGHT_TYPE, type);
	}

	// ========== combat ==========

	public boolean isAttacking()
	{
		// attackTotalTicks stays positive from startMeleeAttack until tickAttackState resets it to
		// 0.
		return this.attackTotalTicks > 0;
	}

	public boolean canStartMeleeAttack()
	{
		return !this.isAttacking() && this.attackCooldown <= 0;
	}

	/**
	 * Returns the melee attack reach for Knights.
	 */
	public double getAttackReach()
	{
		// Used both to grow the damage search box and as the squared-distance limit in
		// dealAttackDamage.
		return 3.5;
	}

	@Override
	public boolean m_7301_(MobEffectInstance potionEffect)
	{
		// These three effects are refused by returning false; every other effect is left to the
		// superclass.
		if (potionEffect.m_19544_() == ModEffects.CHILLED ||
			potionEffect.m_19544_() == ModEffects.GLACIAL_SHATTER ||
			potionEffect.m_19544_() == ModEffects.NO_AI)
		{
			return false;
		}
		return super.m_7301_(potionEffect);
	}

	// ========== attack initiation ==========

	/**
	 * Picks a random attack and begins it.
	 *
	 * @return {@code true} if an attack was started
	 */
	public boolean startMeleeAttack()
	{
		if (!this.canStartMeleeAttack())
			return false;

		// Null would need every attack to be excluded; with three attacks and one excluded this
		// cannot happen.
		AttackInfo attack = this.pickRandomAttack();
		if (attack == null)
			return false;

		// The name is stored so that pickRandomAttack skips this attack next time.
		this.lastAttackName = attack.name;
		this.attackTotalTicks = attack.durationTicks;
		this.attackElapsedTicks = 0;
		this.currentHitTimings = attack.hitTimings;
		this.nextHitIndex = 0;
		// Writing the name to synced data is what starts the attack clip and stops idle and
		// movement clips.
		this.f_19804_.m_135381_(CURRENT_ATTACK, attack.name);
		return true;
	}

	// ========== spawn / save / load ==========

	@Override
	@Nullable
	public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
								  @Nullable SpawnGroupData spawnData, @Nullable CompoundTag tag)
	{
		this.setKnightType(this.f_19796_.nextInt(4));
		return super.m_6518_(level, difficulty, spawnType, spawnData, tag);
	}

	@Override
	public void m_7380_(CompoundTag tag)
	{
		super.m_7380_(tag);
		tag.m_128405_("KnightType", this.getKnightType());
	}

	@Override
	public void m_7378_(CompoundTag tag)
	{
		super.m_7378_(tag);
		this.setKnightType(tag.m_128451_("KnightType"));
	}

	// ========== tick ==========

	@Override
	public void m_8119_()
	{
		super.m_8119_();

		// Returns early where f_46443_ is true, so cooldown and attack state only advance past
		// this check.
		if (this.f_19853_.f_46443_)
			return;

		// Tick cooldowns
		this.tickCooldowns();

		// Tick attack state machine
		this.tickAttackState();
	}

	/**
	 * The cooldown is frozen during an attack and counts down only once it ends, for example 10
	 * ticks after attack_3 finishes.
	 */
	private void tickCooldowns()
	{
		// Attack cooldown (only when not attacking)
		if (!this.isAttacking() && this.attackCooldown > 0)
			--this.attackCooldown;
	}

	private void tickAttackState()
	{
		if (this.attackTotalTicks <= 0)
			return;

		// The counter is raised before the checks. So attack_1's hit at tick 9 fires on the ninth
		// tick after the start, and the attack ends on the 22nd. The while loop fires every timing
		// already reached, so timings that share a tick all land in the same tick.
		this.attackElapsedTicks++;

		// Check for hit timings
		while (this.nextHitIndex < this.currentHitTimings.size() &&
			   this.attackElapsedTicks >= this.currentHitTimings.get(this.nextHitIndex).tick)
		{
			this.dealAttackDamage(this.currentHitTimings.get(this.nextHitIndex).extraKnockback);
			this.nextHitIndex++;
		}

		// Attack finished
		if (this.attackElapsedTicks >= this.attackTotalTicks)
		{
			// Clearing the name stops the attack clip and lets idle or movement clips resume. The
			// state is reset so isAttacking turns false and the cooldown starts.
			this.f_19804_.m_135381_(CURRENT_ATTACK, "");
			this.attackTotalTicks = 0;
			this.attackElapsedTicks = 0;
			this.currentHitTimings = List.of();
			this.nextHitIndex = 0;
			this.attackCooldown = KnightEntity.POST_ATTACK_COOLDOWN;
		}
	}

	private void dealAttackDamage(float extraKnockback)
	{
		double reach = this.getAttackReach();
		// Squaring the reach lets it be compared with m_20280_ without a square root.
		double reachSq = reach * reach;

		// The search box is the knight's box grown by the reach on every side. The player filter
		// matches the targeting goal.
		for (Player player : this.f_19853_.m_6443_(Player.class,
			this.m_142469_().m_82400_(reach),
			p -> !p.m_5833_() && !p.m_7500_()))
		{
			// The limit is the squared reach plus the player's m_20205_ value, for example 12.25
			// plus that value for a reach of 3.5.
			if (this.m_20280_(player) <= reachSq + player.m_20205_())
			{
				player.f_19802_ = 0;
				this.m_7327_(player);

				if (extraKnockback > 0.0F)
				{
					// The knight-to-player offset is negated before being passed to m_147240_ with
					// the timing's strength. Only attack_3 has one, at 0.8.
					double dx = player.m_20185_() - this.m_20185_();
					double dz = player.m_20189_() - this.m_20189_();
					player.m_147240_(extraKnockback, -dx, -dz);
				}
			}
		}
	}

	// ========== attack selection ==========

	/**
	 * Picks a weighted random attack from the list, excluding the last one used.
	 */
	@Nullable
	private AttackInfo pickRandomAttack()
	{
		// Removes the last attack, so the same attack never runs twice in a row.
		List<AttackInfo> candidates = KnightEntity.ATTACKS.stream()
			.filter(a -> !a.name.equals(this.lastAttackName))
			.toList();

		if (candidates.isEmpty())
			return null;

		int totalWeight = candidates.stream().mapToInt(AttackInfo::weight).sum();
		// The roll is in the range 0 to totalWeight - 1. With attack_2 (35) and attack_3 (25), a
		// roll of 0 to 34 picks attack_2 and 35 to 59 picks attack_3.
		int roll = this.f_19796_.nextInt(totalWeight);
		int cumulative = 0;

		for (KnightEntity.AttackInfo attack : candidates)
		{
			cumulative += attack.weight;
			if (roll < cumulative)
				return attack;
		}

		// Reached only if the loop returns nothing, which the roll being below totalWeight
		// prevents.
		return candidates.get(candidates.size() - 1);
	}

	@Override
	public AABB m_6921_()
	{
		// Grows the inherited box by 3 on each horizontal side and by 1 vertically.
		return super.m_6921_().m_82377_(3.0, 1.0, 3.0);
	}

	// ========== animation ==========

	@Override
	public void registerControllers(AnimationData data)
	{
		// Idle and movement blend over 5 ticks, while the attack controller uses 0, so attack
		// clips start without blending.
		data.addAnimationController(new AnimationController<>(this, "IdleController",     5.0F, this::idleAnimController));
		data.addAnimationController(new AnimationController<>(this, "MovementController", 5.0F, this::movementAnimController));
		data.addAnimationController(new AnimationController<>(this, "AttackController",   0.0F, this::attackAnimController));
	}

	private PlayState idleAnimController(AnimationEvent<KnightEntity> event)
	{
		if (!event.isMoving() && this.f_19804_.m_135370_(CURRENT_ATTACK).isEmpty())
		{
			event.getController().setAnimation(KnightEntity.IDLE_ANIM);
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	private PlayState movementAnimController(AnimationEvent<KnightEntity> event)
	{
		if (event.isMoving() && this.f_19804_.m_135370_(CURRENT_ATTACK).isEmpty())
		{
			// m_5912_ decides between the run and walk loops.
			event.getController().setAnimation(this.m_5912_() ? KnightEntity.RUN_ANIM : KnightEntity.WALK_ANIM);
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	private PlayState attackAnimController(AnimationEvent<KnightEntity> event)
	{
		String attack = this.f_19804_.m_135370_(CURRENT_ATTACK);
		if (attack.isEmpty())
		{
			// Marking a reload when no attack is running makes the next play-once clip start from
			// its beginning.
			event.getController().markNeedsReload();
			return PlayState.STOP;
		}

		AnimationBuilder anim = switch (attack)
		{
			case "attack_1" -> KnightEntity.ATTACK_1_ANIM;
			case "attack_2" -> KnightEntity.ATTACK_2_ANIM;
			case "attack_3" -> KnightEntity.ATTACK_3_ANIM;
			// An unknown attack name yields no animation, and the controller stops.
			default -> null;
		};

		if (anim != null)
		{
			event.getController().setAnimation(anim);
			return PlayState.CONTINUE;
		}
		else return PlayState.STOP;
	}

	@Override
	public AnimationFactory getFactory()
	{
		return this.factory;
	}
}
