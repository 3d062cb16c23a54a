package selnenor.vault.entity.boss.vessel;

import selnenor.vault.config.greed.VesselFightConfig;
import selnenor.vault.entity.boss.floor.BossFloor;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.util.damage.VesselMechanicDamageSource;
import selnenor.vault.world.data.DownedPlayerManager;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The player the Vessel fight is currently about, and everything the fight carries per player: debuff stacks,
 * the Hoard Grab lift, held coins and reputation, and the damage accounting.
 */
public class VesselTarget {

	/**
	 * A fixed id lets releaseLift find and remove the modifier, and lets lift skip adding it
	 * twice.
	 */
	private static final UUID LIFT_ROOT_MODIFIER_ID = UUID.fromString("5b0f3d7e-8c41-4f6a-9b2d-1e7c6a4f9d30");
	/**
	 * With MULTIPLY_TOTAL the speed is scaled by 1 + (-1) = 0, so the player cannot walk.
	 */
	private static final double LIFT_ROOT_AMOUNT = -1.0D;

	/** Ticks a player must spend off gold before one gilded stack falls off. */
	private static final int GILDED_DECAY_TICKS = 60;

	/** Hits from the same source inside this window count as one. */
	private static final int SAME_SOURCE_HIT_MERGE_TICKS = 20;

	/**
	 * Both riseTicks and slamTicks count from startTick. With rise 10 and slam 40, the player
	 * rises for ticks 0 to 9, is held until 39 and is slammed at 40.
	 */
	private static class Lift {
		final int startTick;
		final int riseTicks;
		final double height;
		final int slamTicks;

		Lift(int startTick, int riseTicks, double height, int slamTicks) {
			this.startTick = startTick;
			this.riseTicks = riseTicks;
			this.height = height;
			this.slamTicks = slamTicks;
		}
	}

	private final VesselFight fight;

	/** Null until a player has been set. */
	@Nullable
	private ServerPlayer player;

	private int gildedStacks;
	private int gildedDecayTicks;
	private int interestStacks;
	/** Game tick until which corrosion stands; -1 when clean. */
	private int corrodedUntilTick = -1;

	@Nullable
	private Lift lift;

	/** What last hurt the target. */
	private String lastHitBy = "";

	/** Outcome accounting. */
	private String playerName = "";
	private double coinsHeld;
	private int reputationHeld;
	private double damageDealt;
	private double damageTaken;
	/** Pooled {@code amount / maxHealth} - see {@link #onDamageTaken}; 1.0 = one full max health. */
	private double maxHealthLost;
	/** Hits - consecutive hits from one source inside {@link #SAME_SOURCE_HIT_MERGE_TICKS} count as one episode. */
	private int hitsTaken;
	private String lastCountedHitSource = "";
	private int lastCountedHitTick = -1;

	VesselTarget(VesselFight fight) {
		this.fight = fight;
	}

	void setPlayer(ServerPlayer player) {
		this.player = player;
		this.playerName = player.m_36316_().getName();
	}

	void setInArena(boolean inArena) {
		this.inArena = inArena;
	}

	public String getPlayerName() {
		return playerName;
	}

	@Nullable
	public ServerPlayer getPlayer() {
		return player;
	}

	public ServerPlayer requirePlayer() {
		if (player == null) {
			throw new IllegalStateException("The Vessel fight has no target player before its first tick");
		}
		return player;
	}

	/**
	 * Defaults to true, so a target counts as in the arena until told otherwise.
	 */
	private boolean inArena = true;
	private boolean fallen;

	public boolean isPresent() {
		return player != null && inArena && !fallen && player.m_6084_() && !player.m_5833_()
			&& !player.m_7500_() && !DownedPlayerManager.isPlayerDowned(player);
	}

	public boolean isFallen() {
		return fallen;
	}

	/** Marks the target as fallen and clears its held coins and reputation. */
	void fall() {
		// Nothing in this class clears fallen, so a fallen target stays absent for the rest of the
		// fight.
		this.fallen = true;
		this.coinsHeld = 0.0D;
		this.reputationHeld = 0;
		// Release any lift and put the player back on the floor.
		this.dropToFloor();
	}

	public double getCoinsHeld() {
		return this.coinsHeld;
	}

	public int getReputationHeld() {
		return this.reputationHeld;
	}

	void addCoins(double coins) {
		this.coinsHeld += coins;
	}

	void addReputation(int reputation) {
		this.reputationHeld += reputation;
	}

	/** Takes the given share of the held coins and returns the amount taken. */
	public double drainCoins(double share) {
		// share is a fraction. For example, 0.25 of 200 held takes 50 and leaves 150.
		double taken = this.coinsHeld * share;
		this.coinsHeld -= taken;
		return taken;
	}

	void addDamageDealt(double damage) {
		this.damageDealt += damage;
	}

	public double getDamageDealt() {
		return this.damageDealt;
	}

	public double getDamageTaken() {
		return this.damageTaken;
	}

	public double getMaxHealthsLost() {
		return this.maxHealthLost;
	}

	public int getHitsTaken() {
		return this.hitsTaken;
	}

	/** Records damage the target took; ignored without a player or once the fight is over. */
	public void onDamageTaken(float amount, String source) {
		if (player == null || amount <= 0 || fight.isOver()) {
			return;
		}

		this.damageTaken += amount;
		// Divides by at least 1. For example, 10 damage against 20 max health adds 0.5.
		this.maxHealthLost += amount / Math.max(1.0F, player.m_21233_());

		int now = fight.getTick();
		// The window runs from the last hit of the source, not the first, because the tick updates
		// even on merged hits. A source landing every 10 ticks stays one hit for as long as it
		// keeps landing. A hit from any other source starts a new episode.
		boolean sameEpisode = source.equals(lastCountedHitSource) && now - lastCountedHitTick < SAME_SOURCE_HIT_MERGE_TICKS;
		lastCountedHitTick = now;
		if (!sameEpisode) {
			lastCountedHitSource = source;
			hitsTaken++;
		}
	}

	/** Falls back to the arena centre while no player is set. */
	public double x() {
		return player == null ? fight.getCentreX() : player.m_20185_();
	}

	public double z() {
		return player == null ? fight.getCentreZ() : player.m_20189_();
	}

	/** Height of the player's feet above the floor. */
	public double feetHeight() {
		return player == null ? 0.0D : player.m_20186_() - fight.getFloorY();
	}

	/** The player's yaw in radians. */
	public float yaw() {
		return player == null ? 0.0F : (float) Math.toRadians(player.m_146908_());
	}

	public int getGildedStacks() {
		return this.gildedStacks;
	}

	public int getInterestStacks() {
		return this.interestStacks;
	}

	public boolean isCorroded() {
		return fight.getTick() < this.corrodedUntilTick;
	}

	public String getLastHitBy() {
		return this.lastHitBy;
	}

	/** Interest resets on each new phase. */
	void onPhaseEntered() {
		this.interestStacks = 0;
	}

	/**
	 * Deals one of the fight's damage entries to the player. Flat damage is a percentage of max health; everything
	 * else goes through the debuff multipliers.
	 *
	 * @return the damage dealt, or 0 if none was
	 */
	public double damage(FloorDamage damage, String source) {
		return damage(damage, source, 0);
	}

	/**
	 * As {@link #damage(FloorDamage, String)}, and also corrodes the target for the given number of ticks.
	 */
	public double damage(FloorDamage damage, String source, int corrodedTicks) {
		if (!isPresent() || fight.isOver()) {
			return 0.0D;
		}

		float amount;
		if (damage.kind() == FloorDamage.Kind.FLAT) {
			// Flat damage skips all debuff multipliers. For example, 25 with 40 max health deals
			// 10.
			amount = (float) (damage.amount() / 100.0D * player.m_21233_());
		} else {
			amount = (float) (fight.rawDamage(damage) * debuffDamageMultiplier(damage.kind()));
		}

		// Interest and corrosion apply before the zero-amount check, so a zero-damage mechanic
		// still stacks them. The new stack raises the next hit, not this one.
		if (damage.kind() == FloorDamage.Kind.MECH && fight.getPhase().hasPassive("interest")) {
			this.interestStacks++;
		}
		if (corrodedTicks > 0) {
			// Overwrites any earlier end tick, so a shorter corrosion applied later cuts a longer
			// one short.
			this.corrodedUntilTick = fight.getTick() + corrodedTicks;
		}

		if (amount <= 0.0F) {
			return 0.0D;
		}

		DamageSource hitSource = switch (damage.kind()) {
			case HIT -> DamageSource.m_19370_(fight.getBoss());
			case MECH -> new VesselMechanicDamageSource(fight.getBoss(), fight.getRules().getMechanicArmourShare());
			case FLAT -> VesselMechanicDamageSource.unreducible(fight.getBoss());
		};
		// Updated only when damage is actually applied.
		this.lastHitBy = source;
		// Clear the hurt cooldown so this hit is not ignored.
		player.f_19802_ = 0;
		player.m_6469_(hitSource, amount);
		// This is the amount passed to the hurt call, not what remained after armour or other
		// reductions.
		return amount;
	}

	private double debuffDamageMultiplier(FloorDamage.Kind kind) {
		VesselFightConfig.Fight rules = fight.getRules();
		double multiplier = 1.0D;
		// Gilded scales only HIT damage, while interest and corrosion scale every non-flat kind.
		// For example, with a hit multiplier of 1, 3 gilded at 10%, 2 interest at 5% and corrosion
		// at 20%: 1.3 × 1.1 × 1.2 = 1.716.
		if (kind == FloorDamage.Kind.HIT) {
			multiplier *= rules.getHitDamageMultiplier()
				* (1.0D + this.gildedStacks * rules.getGildedPerStackPercent() / 100.0D);
		}
		multiplier *= 1.0D + this.interestStacks * rules.getInterestPerStackPercent() / 100.0D;
		if (this.isCorroded()) {
			multiplier *= 1.0D + rules.getCorrodedBonusPercent() / 100.0D;
		}
		return multiplier;
	}

	public void knock(double fromX, double fromZ, double horizontal, double vertical) {
		if (!isPresent()) {
			return;
		}
		BossFloor.knockAwayFrom(player, fromX, fromZ, horizontal, vertical);
	}

	/**
	 * Hoard Grab: the player is lifted off the floor over {@code riseTicks} up to {@code height}, held, and slammed
	 * back down after {@code slamTicks}.
	 */
	public void lift(int riseTicks, double height, int slamTicks) {
		if (!isPresent()) {
			return;
		}
		// riseTicks is kept at 1 or more because tick() divides by it. A new lift replaces any
		// current one and restarts its timing.
		this.lift = new Lift(fight.getTick(), Math.max(1, riseTicks), height, slamTicks);
		player.m_20242_(true); // no gravity while held
		// Root the player in place while lifted.
		AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
		if (speed != null && speed.m_22111_(LIFT_ROOT_MODIFIER_ID) == null) {
			speed.m_22118_(new AttributeModifier(
				LIFT_ROOT_MODIFIER_ID,
				"Vessel Hoard Grab",
				LIFT_ROOT_AMOUNT,
				AttributeModifier.Operation.MULTIPLY_TOTAL
			));
		}
	}

	public boolean isLifted() {
		return this.lift != null;
	}

	void tick() {
		if (this.lift == null || player == null) {
			return;
		}
		int age = fight.getTick() - this.lift.startTick;
		// If slamTicks is not greater than riseTicks, the slam comes before the rise finishes.
		if (age >= this.lift.slamTicks) {
			// Slam back down to the floor.
			player.m_6021_(player.m_20185_(), fight.getFloorY(), player.m_20189_());
			this.releaseLift();
			return;
		}

		// Rise until the lift height is reached, then hold the player in place.
		double vy = 0.0D;
		if (age < this.lift.riseTicks && this.feetHeight() < this.lift.height) {
			// The rise speed is constant, for example a height of 6 over 20 ticks gives 0.3 per
			// tick. It stops early once the feet reach the height.
			vy = this.lift.height / this.lift.riseTicks;
		}
		// Horizontal velocity is zeroed every tick, which keeps the lifted player in place.
		player.m_20334_(0.0D, vy, 0.0D);
		player.f_19864_ = true;
	}

	/**
	 * Standing in gold adds a stack every second up to the configured maximum. Decay drops one stack per
	 * {@link #GILDED_DECAY_TICKS} spent off gold.
	 */
	void tickGilded(boolean standingInGold) {
		if (standingInGold) {
			this.gildedDecayTicks = 0;
			// Stacks are added on fight ticks that are multiples of 20, not one second after
			// stepping onto gold.
			if (fight.getTick() % 20 == 0) {
				this.gildedStacks = Math.min(fight.getRules().getGildedMaxStacks(), this.gildedStacks + 1);
			}
		} else if (this.gildedStacks > 0 && ++this.gildedDecayTicks >= GILDED_DECAY_TICKS) {
			this.gildedDecayTicks = 0;
			this.gildedStacks--;
		}
	}

	/** Puts a lifted player back on the floor and releases the lift. */
	void dropToFloor() {
		// The teleport happens only when lifted, but releaseLift always runs, so gravity and speed
		// are restored either way.
		if (this.lift != null && player != null) {
			player.m_6021_(player.m_20185_(), fight.getFloorY(), player.m_20189_());
		}
		this.releaseLift();
	}

	void releaseLift() {
		this.lift = null;
		if (player == null) {
			return;
		}
		player.m_20242_(false);
		// Without this, the height gained while lifted would count as a fall.
		player.f_19789_ = 0.0F; // reset fall distance
		AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
		if (speed != null) {
			speed.m_22120_(LIFT_ROOT_MODIFIER_ID);
		}
	}
}
