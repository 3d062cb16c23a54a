/*
 * Drives one laboratory elite's fight on top of BossFightDirector, with the elite's kit supplying
 * the rotation, the gaps and the extra moves. Each tick runs the director, then the stagger meter,
 * the health-threshold check, the kit's own tick and the floor's player hazards, and last of all
 * recomputes whether the elite is held. Gaps are filled first from queuedMoves, where a stagger
 * puts its daze, and then from the kit. The fight links itself to its LabElite when built and
 * unlinks when it ends. The public helpers give the kit's moves aiming, movement, sound and player
 * queries.
 */
package selnenor.vault.entity.entity.elite.fight;

import selnenor.vault.effect.VulnerableEffect;
import selnenor.vault.entity.boss.fight.BossArena;
import selnenor.vault.entity.boss.fight.BossFightAttack;
import selnenor.vault.entity.boss.fight.BossFightDirector;
import selnenor.vault.entity.boss.fight.BossStagger;
import selnenor.vault.entity.boss.fight.BossStaggerRules;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorSoundCue;
import selnenor.vault.entity.boss.rune.RuneBossSoundCue;
import selnenor.vault.entity.boss.vessel.VesselSoundCue;
import selnenor.vault.network.message.ClientboundVesselEffectMessage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Fight director for a laboratory elite.
 * <p>
 * Runs the moves of the elite's {@link EliteFightKit kit}, optionally holding the elite during an
 * opening rise, tracks its stagger meter and reports passed health thresholds to the kit. When
 * staggered, the elite is interrupted, dazed and made {@link VulnerableEffect vulnerable}.
 */
public final class EliteFight extends BossFightDirector<EliteFight> implements BossStagger.Host {
	/** At or under this share of its health the elite is enraged. */
	public static final double ENRAGE_HEALTH_SHARE = 0.5D;
	/** Length of the opening rise, during which the fight holds the elite. */
	public static final int RISE_TICKS = 30;
	/**
	 * Passed to hurtPlayer, together with the elite's attack damage, for every floor hit.
	 */
	private static final float MECHANIC_ARMOUR_SHARE = 0.5F;
	private static final double SOUND_HEIGHT = 1.5D;
	private static final double UNUSED_REACH = 2.0D;
	/** Below this horizontal look length the player has no facing to step behind. */
	private static final double MIN_FLAT_LOOK = 1.0E-4D;
	/** Vulnerable stacks applied to the elite while it is staggered. */
	private static final int STAGGER_VULNERABLE_STACKS = 3;
	private static final double STAGGER_SOUND_HEIGHT = 2.0D;
	private static final double STAGGER_GAIN_SOUND_HEIGHT = 1.0D;

	/**
	 * One rules object shared by every fight; STAGGERED reads its duration once, when the class
	 * loads.
	 */
	private static final BossStaggerRules STAGGER_RULES = new BossStaggerRules();

	/** Filler move that lasts a single tick and does nothing. */
	private static final BossFightAttack<EliteFight, Void> PAUSE = new Pause();

	/** Daze played when the elite is staggered, lasting as long as the stagger rules say. */
	private static final EliteDaze STAGGERED = new EliteDaze("elite_staggered", "Staggered", STAGGER_RULES.getDurationTicks());

	private final Mob elite;
	private final LabElite labElite;
	private final EliteFightKit kit;
	private final Supplier<List<ServerPlayer>> fightPlayers;
	private final boolean rising;
	private final List<Double> healthThresholds;
	/** How many of the kit's health thresholds have been passed so far. */
	private int healthThresholdsPassed;
	/** Moves waiting to fill the next gaps, ahead of the kit's extra moves. */
	private final Deque<BossFightAttack<EliteFight, ?>> queuedMoves = new ArrayDeque<>();
	private final BossStagger stagger = new BossStagger(this);
	private boolean holdingElite;

	private EliteFight(ServerLevel level, Mob elite, LabElite labElite, EliteFightKit kit, BossArena arena,
					   Supplier<List<ServerPlayer>> fightPlayers, boolean rising) {
		// The first attack waits for the kit's delay plus the rise when rising, for example 40 +
		// 30 = 70 ticks.
		super(level, elite, arena, kit.rotation(), kit.firstAttackTicks() + (rising ? RISE_TICKS : 0));
		this.elite = elite;
		this.labElite = labElite;
		this.kit = kit;
		this.fightPlayers = fightPlayers;
		this.rising = rising;
		this.healthThresholds = kit.healthThresholds();
		// Counting from the current health means that thresholds the elite is already below at the
		// start are never reported to the kit.
		this.healthThresholdsPassed = countThresholdsPassed();
		// The elite is held from the start when rising, until the first tick recomputes the flag.
		this.holdingElite = rising;
		labElite.setFight(this);
	}

	/**
	 * Starts a fight for a laboratory elite, using the kit the elite creates.
	 *
	 * @throws IllegalArgumentException if the mob is not a {@link LabElite}
	 */
	public static EliteFight start(ServerLevel level, Mob elite, BossArena arena,
								   Supplier<List<ServerPlayer>> fightPlayers, boolean rising) {
		// Only a LabElite can create a kit, so any other mob is rejected.
		if (elite instanceof LabElite labElite) {
			return new EliteFight(level, elite, labElite, labElite.createFightKit(), arena, fightPlayers, rising);
		}
		throw new IllegalArgumentException("Laboratory elite " + elite.m_6095_().getRegistryName() + " has no fight kit");
	}

	@Override
	public void tick() {
		// The director steps the moves first, so the holdingElite value set at the end reflects
		// the state after this tick's step.
		super.tick();
		stagger.tick();
		checkHealthThresholds();
		kit.tick(this);
		getFloor().tickPlayerHazards();
		holdingElite = isHeld() || isAttacking();
	}

	@Override
	public void end() {
		super.end();
		holdingElite = false;
		// Clears the link only if it still points at this fight, so a newer fight on the same
		// elite stays linked.
		if (labElite.getFight() == this) {
			labElite.setFight(null);
		}
	}

	/** @return whether the fight holds the elite this tick */
	public boolean holdsElite() {
		return holdingElite;
	}

	/** Whether the elite is still in its opening rise. */
	public boolean isRising() {
		return isHeld();
	}

	/** The elite's stagger meter. */
	public BossStagger getStagger() {
		return stagger;
	}

	/** The kit's share of plain auto attacks. */
	public double autoAttackShare() {
		return kit.autoAttackShare();
	}

	// BossFightDirector
	@Override
	protected EliteFight self() {
		return this;
	}

	@Override
	protected boolean isHeld() {
		// With rising set, every tick up to and including RISE_TICKS is held; without it the rise
		// never holds the elite.
		return rising && getTick() <= RISE_TICKS;
	}

	@Override
	protected boolean walksOnItsOwn() {
		return true;
	}

	@Override
	@Nullable
	protected BossFightAttack<EliteFight, ?> gapCloser() {
		// Queued moves, such as the stagger daze, go before the kit's extra move. The kit is asked
		// only when the queue is empty, so its whirlpool-style cooldowns are not spent while the
		// queue drains.
		BossFightAttack<EliteFight, ?> queued = queuedMoves.pollFirst();
		return queued != null ? queued : kit.nextExtraMove(this);
	}

	@Override
	protected BossFightAttack<EliteFight, ?> filler() {
		return PAUSE;
	}

	@Override
	protected double reach() {
		return UNUSED_REACH;
	}

	@Override
	protected double chaseBlocksPerSecond() {
		return 0.0D;
	}

	@Override
	protected int calmTicks() {
		return kit.calmTicks();
	}

	@Override
	protected int rotationGapTicks() {
		return kit.rotationGapTicks();
	}

	@Override
	protected String walkAnimation() {
		return "";
	}

	@Override
	protected String idleAnimation() {
		return "";
	}

	@Override
	protected void applyAnimation(String name, double speed) {}

	@Override
	public List<ServerPlayer> getHittablePlayers() {
		List<ServerPlayer> players = new ArrayList<>();
		// Builds a new list on every call from the supplier's current players. It keeps those for
		// which m_6084_ holds, for which m_5833_ and m_7500_ do not, and whose level is this
		// fight's level.
		for (ServerPlayer player : fightPlayers.get()) {
			if (player.m_6084_() && !player.m_5833_() && !player.m_7500_() && player.f_19853_ == getLevel()) {
				players.add(player);
			}
		}
		return players;
	}

	@Override
	public void damagePlayer(ServerPlayer player, FloorDamage damage, String source) {
		// Every floor hit reaches hurtPlayer with the elite's attack damage and
		// MECHANIC_ARMOUR_SHARE.
		hurtPlayer(player, damage, attackDamage(), MECHANIC_ARMOUR_SHARE);
	}

	@Override
	public FloorSoundCue getLockSound() {
		return RuneBossSoundCue.LOCK;
	}

	@Override
	public FloorSoundCue getImpactSound() {
		return RuneBossSoundCue.IMPACT;
	}

	@Override
	protected float pitchOf(FloorSoundCue cue) {
		// Rune cues carry their own pitch; any other cue plays at pitch 1.
		return cue instanceof RuneBossSoundCue runeCue ? runeCue.getPitch() : 1.0F;
	}

	private static final class Pause extends BossFightAttack<EliteFight, Void> {
		private Pause() {
			super("elite_pause", "Pause");
		}

		@Override
		public Void start(EliteFight host) {
			return null;
		}

		@Override
		public int length(EliteFight host, Void state) {
			return 1;
		}

		@Override
		public void tick(EliteFight host, Void state, int elapsed) {}
	}

	// ── BossStagger.Host ──────────────────────────────────────────────────

	@Override
	public BossStaggerRules getStaggerRules() {
		return STAGGER_RULES;
	}

	@Override
	public boolean canBeStaggered() {
		// Staggering is blocked during the rise and whenever m_6084_ is false.
		return elite.m_6084_() && !isRising();
	}

	@Override
	public void onStaggerGained() {
		send(ClientboundVesselEffectMessage.at(ClientboundVesselEffectMessage.Kind.STAGGER_GAIN, bossX(), getFloorY(), bossZ()));
		playSound(VesselSoundCue.STAGGER_GAIN, bossX(), STAGGER_GAIN_SOUND_HEIGHT, bossZ());
	}

	@Override
	public void onStaggered(int durationTicks) {
		// Cut the current move short, daze the elite next and leave it vulnerable for the stagger.
		interrupt(0);
		// interrupt runs before the daze is queued, so the daze fills the gap that follows;
		// addFirst puts it ahead of anything already queued.
		queuedMoves.addFirst(STAGGERED);
		// The vulnerable stacks last exactly the stagger's duration.
		elite.m_7292_(VulnerableEffect.withStacks(STAGGER_VULNERABLE_STACKS, durationTicks));
		send(ClientboundVesselEffectMessage.at(ClientboundVesselEffectMessage.Kind.STAGGERED, bossX(), getFloorY(), bossZ()));
		playSound(VesselSoundCue.STAGGER, bossX(), STAGGER_SOUND_HEIGHT, bossZ());
	}

	@Override
	public void onStaggerEnding() {}

	// ── Health thresholds ────────────────────────────────────────────────

	private void checkHealthThresholds() {
		// Reports each newly passed threshold once, by its count index. Example: with thresholds
		// 0.75 and 0.5 and a health share falling from 0.8 to 0.4 in one tick, passed is 2, so
		// onHealthThreshold runs with 0 and then 1. Healing never lowers the counter, so no index
		// is reported twice.
		int passed = countThresholdsPassed();
		while (healthThresholdsPassed < passed) {
			kit.onHealthThreshold(this, healthThresholdsPassed);
			healthThresholdsPassed++;
		}
	}

	private int countThresholdsPassed() {
		double share = healthShare();
		int passed = 0;
		// Counts the thresholds at or above the current share, whatever the list's order.
		for (double threshold : healthThresholds) {
			if (share <= threshold) {
				passed++;
			}
		}
		return passed;
	}

	public double healthShare() {
		// A max health of zero or less gives 0 instead of a division by it.
		return elite.m_21233_() <= 0.0F ? 0.0D : elite.m_21223_() / elite.m_21233_();
	}

	/** @return whether it is at or under half its health, the kit's enrage gate */
	public boolean isEnraged() {
		// Example: 20 of 40 health is 0.5, which already counts as enraged.
		return healthShare() <= ENRAGE_HEALTH_SHARE;
	}

	// ── Kit-facing helpers ───────────────────────────────────────────────

	/** Queues a move for a coming gap, ahead of the kit's extra moves. */
	public void queueMove(BossFightAttack<EliteFight, ?> move) {
		queuedMoves.addLast(move);
	}

	public Mob getElite() {
		return elite;
	}

	/** The elite's attack damage attribute, used as the base for floor damage. */
	public double attackDamage() {
		return elite.m_21133_(Attributes.f_22281_);
	}

	/** Plays a floor sound cue at the elite. */
	public void sound(FloorSoundCue cue) {
		playSound(cue, bossX(), SOUND_HEIGHT, bossZ());
	}

	/** A vanilla sound, located on the elite. */
	public void sound(SoundEvent sound, float volume, float pitch) {
		getLevel().m_6263_(null, bossX(), elite.m_20186_() + SOUND_HEIGHT, bossZ(), sound, SoundSource.HOSTILE, volume, pitch);
	}

	/** @return the hittable player farthest from the elite, or null if there is none */
	@Nullable
	public ServerPlayer farthestPlayer() {
		ServerPlayer farthest = null;
		// Starting at −1 lets a player at distance 0 still be chosen; a tie keeps the earlier
		// player.
		double farthestDistance = -1.0D;
		for (ServerPlayer player : getHittablePlayers()) {
			double distance = flatDistanceToBoss(player.m_20185_(), player.m_20189_());
			if (distance > farthestDistance) {
				farthestDistance = distance;
				farthest = player;
			}
		}
		return farthest;
	}

	/**
	 * Moves the elite one step along a glide from {@code from} to (endX, endZ) at the floor's height,
	 * raised by {@code arcHeight} at the midpoint.
	 */
	public void glide(Vec3 from, double endX, double endZ, double progress, double arcHeight) {
		// The arc 4·h·p·(1−p) is 0 at both ends and h at p = 0.5; with h = 2 and p = 0.25 it is
		// 1.5. The base height runs from the start y to the floor's y, so the glide ends on the
		// floor.
		double arc = 4.0D * arcHeight * progress * (1.0D - progress);
		double y = from.f_82480_ + (getFloorY() - from.f_82480_) * progress + arc;
		elite.m_6034_(
				from.f_82479_ + (endX - from.f_82479_) * progress,
				y,
				from.f_82481_ + (endZ - from.f_82481_) * progress);
		// The velocity is zeroed on every step so that leftover motion does not carry the elite
		// off the glide.
		elite.m_20256_(Vec3.f_82478_);
	}

	/** Pulls a spot inside the arena, keeping a margin from its edge. */
	public double[] insideArena(double x, double z, double keepFromEdge) {
		return getArena().pulledInside(x, z, keepFromEdge);
	}

	/** @return a spot behind this player's facing, pulled inside the arena */
	public double[] spotBehind(ServerPlayer player, double distance, double keepFromEdge) {
		Vec3 look = player.m_20154_();
		// Only the horizontal look counts. It is normalised so that distance is in blocks: looking
		// along +z with distance 3 gives a spot 3 blocks toward −z. When the flat length is under
		// MIN_FLAT_LOOK, the player's own spot is used.
		double flatLength = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
		double backX = flatLength < MIN_FLAT_LOOK ? 0.0D : -look.f_82479_ / flatLength * distance;
		double backZ = flatLength < MIN_FLAT_LOOK ? 0.0D : -look.f_82481_ / flatLength * distance;
		return insideArena(player.m_20185_() + backX, player.m_20189_() + backZ, keepFromEdge);
	}

	/** @return the hittable players standing inside a shape now */
	public List<ServerPlayer> playersIn(FloorShape shape) {
		List<ServerPlayer> inside = new ArrayList<>();
		for (ServerPlayer player : getHittablePlayers()) {
			// Tests only x and z, so the player's height does not matter.
			if (shape.contains(player.m_20185_(), player.m_20189_())) {
				inside.add(player);
			}
		}
		return inside;
	}
}
