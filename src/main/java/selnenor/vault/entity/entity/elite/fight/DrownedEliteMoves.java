/*
 * Defines the drowned elite's kit and its three moves. The kit gives the fight a rotation of
 * Riptide and TridentFan. It offers Whirlpool as an extra move once the elite is enraged and the
 * cooldown is over, and on each check tick it drains mana from players standing in POOL hazards.
 * Riptide lays a line telegraph, dashes the elite along it and then leaves a POOL hazard on the
 * same shape, which is what the kit's drain reads. The move objects are shared singletons, so
 * per-cast data lives in each move's State and per-fight data lives in the Kit.
 */
package selnenor.vault.entity.entity.elite.fight;

import selnenor.vault.entity.boss.fight.BossFightAttack;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.boss.rune.RuneBossSoundCue;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

/**
 * The drowned elite's moves: a riptide dash and a trident fan in rotation, plus a whirlpool once
 * it is enraged. Players standing in the pools its riptide leaves behind lose mana.
 */
public final class DrownedEliteMoves {
	/**
	 * Stateless move objects shared by every kit; anything that changes during a cast is kept in
	 * the State returned by start, never in these fields.
	 */
	private static final Riptide RIPTIDE = new Riptide();
	private static final TridentFan TRIDENT_FAN = new TridentFan();
	private static final Whirlpool WHIRLPOOL = new Whirlpool();

	private DrownedEliteMoves() {}

	/** The drowned elite's fight kit; each instance keeps its own whirlpool cooldown. */
	public static final class Kit implements EliteFightKit {
		private static final int ROTATION_GAP_TICKS = 90;
		private static final int WHIRLPOOL_COOLDOWN_TICKS = 240;
		/**
		 * The drain runs only every TIDE_CHECK_TICKS ticks, and tick scales the per-second share
		 * down to that interval.
		 */
		private static final int TIDE_CHECK_TICKS = 10;
		private static final float TIDE_MANA_SHARE_PER_SECOND = 0.05F;
		private static final int IDENTITY_RGB = 0x2ED3C6;
		private static final double AUTO_ATTACK_SHARE = 0.6D;

		/**
		 * Fight tick from which the whirlpool may be offered again; it starts at 0, so the first
		 * call after the elite is enraged gets the whirlpool at once.
		 */
		private int whirlpoolReadyTick;

		@Override
		public int identityRgb() {
			return IDENTITY_RGB;
		}

		@Override
		public double autoAttackShare() {
			return AUTO_ATTACK_SHARE;
		}

		@Override
		public List<BossFightAttack<EliteFight, ?>> extraMoves() {
			return List.of(WHIRLPOOL);
		}

		@Override
		public List<BossFightAttack<EliteFight, ?>> rotation() {
			return List.of(RIPTIDE, TRIDENT_FAN);
		}

		@Override
		public int rotationGapTicks() {
			return ROTATION_GAP_TICKS;
		}

		@Override
		@Nullable
		public BossFightAttack<EliteFight, ?> nextExtraMove(EliteFight host) {
			// Example: enraged at tick 500, this returns the whirlpool and sets the ready tick to
			// 740; every call before tick 740 returns null.
			if (host.isEnraged() && host.getTick() >= whirlpoolReadyTick) {
				whirlpoolReadyTick = host.getTick() + WHIRLPOOL_COOLDOWN_TICKS;
				return WHIRLPOOL;
			}
			return null;
		}

		@Override
		public void tick(EliteFight host) {
			// Only one tick in ten does any work.
			if (host.getTick() % TIDE_CHECK_TICKS != 0) return;
			// 0.05 × 10 / 20 = 0.025, so each check takes 2.5% of the player's max mana, which
			// comes to 5% per second at 20 ticks per second.
			float shareThisCheck = TIDE_MANA_SHARE_PER_SECOND * TIDE_CHECK_TICKS / 20.0F;
			for (ServerPlayer player : host.getHittablePlayers()) {
				// Riptide's trail is added with the POOL style that this check looks for.
				if (host.getFloor().isStandingInHazard(player, FloorTelegraph.Style.POOL)) {
					Mana.decrease(player, ManaAction.NEGATIVE_GAME_MECHANIC, Mana.getMax(player) * shareThisCheck);
				}
			}
		}
	}

	/** Turns toward the target, dashes along the line and leaves a pool behind. */
	static final class Riptide extends BossFightAttack<EliteFight, Riptide.State> {
		private static final int WINDUP_TICKS = 16;
		private static final int DASH_TICKS = 6;
		private static final int RECOVERY_TICKS = 8;
		private static final float MAX_LENGTH = 14.0F;
		private static final float MIN_LENGTH = 3.0F;
		private static final float WIDTH = 2.5F;
		private static final double ARENA_MARGIN = 1.5D;
		private static final double DAMAGE = 1.5D;
		private static final int TRAIL_TICKS = 5 * 20;
		private static final double TURN_PER_TICK = 0.3D;

		static final class State {
			private FloorTelegraph line;
			private Vec3 from;
			private double endX;
			private double endZ;
		}

		Riptide() {
			super("elite_drowned_riptide", "Riptide");
		}

		@Override
		public State start(EliteFight host) {
			State state = new State();
			ServerPlayer target = host.castTarget();
			float yaw = host.yawTowards(host.bossX(), host.bossZ(), target.m_20185_(), target.m_20189_());
			double[] end = host.insideArena(
					host.bossX() + FloorShape.forwardX(yaw) * MAX_LENGTH,
					host.bossZ() + FloorShape.forwardZ(yaw) * MAX_LENGTH,
					ARENA_MARGIN);
			state.endX = end[0];
			state.endZ = end[1];
			float length = (float) Math.max(MIN_LENGTH, host.flatDistanceToBoss(end[0], end[1]));
			// impactIn is 16 + 6 = 22 ticks, the same tick at which tick calls impact on this
			// line.
			state.line = host.getFloor()
					.telegraph(FloorShape.line(host.bossX(), host.bossZ(), yaw, length, WIDTH))
					.fill(FloorTelegraph.Fill.SWEEP)
					.impactIn(WINDUP_TICKS + DASH_TICKS)
					.damage(FloorDamage.hit(DAMAGE))
					.add();
			host.sound(SoundEvents.f_12517_, 1.0F, 0.8F);
			return state;
		}

		@Override
		public int length(EliteFight host, State state) {
			// 16 + 6 + 8 = 30 ticks in all.
			return WINDUP_TICKS + DASH_TICKS + RECOVERY_TICKS;
		}

		@Override
		public void tick(EliteFight host, State state, int elapsed) {
			// Windup: ticks 0 to 15 only turn the elite toward the end point, by at most
			// TURN_PER_TICK each tick.
			if (elapsed < WINDUP_TICKS) {
				host.turnTowards(state.endX, state.endZ, TURN_PER_TICK);
				return;
			}
			// At tick 16 the start position is recorded and m_20242_ is set true; the elite is not
			// moved on this tick.
			if (elapsed == WINDUP_TICKS) {
				state.from = host.getElite().m_20182_();
				host.getElite().m_20242_(true);
				host.sound(SoundEvents.f_12519_, 1.0F, 1.0F);
			}
			if (elapsed > WINDUP_TICKS && elapsed < WINDUP_TICKS + DASH_TICKS) {
				// Ticks 17 to 21 give progress 1/6 to 5/6 with no arc, so the elite slides along
				// the line at floor height; the last step is the teleport below.
				host.glide(state.from, state.endX, state.endZ, (elapsed - WINDUP_TICKS) / (double) DASH_TICKS, 0.0D);
				host.getLevel().m_8767_(ParticleTypes.f_123769_,
						host.bossX(), host.getFloorY() + 0.3D, host.bossZ(), 12, 0.4D, 0.1D, 0.4D, 0.0D);
			}
			// At tick 22 m_20242_ is cleared and the elite is placed exactly at the end point. The
			// line then hits, and the same shape becomes a POOL hazard for TRAIL_TICKS, which is
			// 100 ticks.
			if (elapsed == WINDUP_TICKS + DASH_TICKS) {
				host.getElite().m_20242_(false);
				host.teleportBoss(state.endX, state.endZ);
				host.getFloor().impact(state.line, getName(), RuneBossSoundCue.SLICE, 0.8F);
				host.getFloor().addHazard(state.line.getShape(), FloorTelegraph.Style.POOL, TRAIL_TICKS, null, "Riptide Trail");
			}
		}

		@Override
		public void finish(EliteFight host, State state, boolean cancelled) {
			// Clears m_20242_ whether or not the cast was cancelled, so an interrupted dash does
			// not leave it set.
			host.getElite().m_20242_(false);
		}
	}

	/** Three line telegraphs fanning from the boss, landing together as it throws. */
	static final class TridentFan extends BossFightAttack<EliteFight, TridentFan.State> {
		private static final int WINDUP_TICKS = 20;
		private static final int RECOVERY_TICKS = 6;
		private static final float LANE_LENGTH = 14.0F;
		private static final float LANE_WIDTH = 1.4F;
		private static final double LANE_SPREAD_RADIANS = Math.toRadians(20.0D);
		private static final int LANES = 3;
		private static final double DAMAGE = 1.0D;
		private static final int SPLASHES_PER_LANE = 5;

		static final class State {
			private final List<FloorTelegraph> lanes = new ArrayList<>();
		}

		TridentFan() {
			super("elite_drowned_trident_fan", "Trident Fan");
		}

		@Override
		public State start(EliteFight host) {
			State state = new State();
			ServerPlayer target = host.castTarget();
			// All three lanes come from the yaw toward the target, measured once at start, and the
			// elite is turned to face that yaw.
			float yaw = host.yawTowards(host.bossX(), host.bossZ(), target.m_20185_(), target.m_20189_());
			host.setBossYaw(yaw);
			for (int lane = 0; lane < LANES; lane++) {
				// lane − 1 gives −1, 0 and +1, so the lanes sit at yaw − 20°, yaw and yaw + 20°.
				float laneYaw = (float) (yaw + (lane - 1.0D) * LANE_SPREAD_RADIANS);
				state.lanes.add(host.getFloor()
						.telegraph(FloorShape.line(host.bossX(), host.bossZ(), laneYaw, LANE_LENGTH, LANE_WIDTH))
						.fill(FloorTelegraph.Fill.SWEEP)
						.impactIn(WINDUP_TICKS)
						.damage(FloorDamage.hit(DAMAGE))
						.add());
			}
			host.sound(SoundEvents.f_11821_, 1.2F, 0.7F);
			return state;
		}

		@Override
		public int length(EliteFight host, State state) {
			// 20 + 6 = 26 ticks.
			return WINDUP_TICKS + RECOVERY_TICKS;
		}

		@Override
		public void tick(EliteFight host, State state, int elapsed) {
			// Everything happens on tick 20, the tick the telegraphs were set to land on.
			if (elapsed != WINDUP_TICKS) return;
			host.getElite().m_6674_(InteractionHand.MAIN_HAND);
			// All lanes go to impactOncePerPlayer in a single call instead of being impacted one
			// by one.
			host.getFloor().impactOncePerPlayer(state.lanes, getName(), RuneBossSoundCue.THROW, 0.7F);
			for (FloorTelegraph lane : state.lanes) {
				FloorShape shape = lane.getShape();
				for (int splash = 1; splash <= SPLASHES_PER_LANE; splash++) {
					// The splashes sit at 2.8, 5.6, 8.4, 11.2 and 14 blocks along each lane, the
					// last one at the lane's tip.
					double distance = LANE_LENGTH * splash / (float) SPLASHES_PER_LANE;
					host.getLevel().m_8767_(ParticleTypes.f_123769_,
							shape.x() + FloorShape.forwardX(shape.yaw()) * distance,
							host.getFloorY() + 0.2D,
							shape.z() + FloorShape.forwardZ(shape.yaw()) * distance,
							6, 0.3D, 0.05D, 0.3D, 0.0D);
				}
			}
		}
	}

	/** Pulls nearby players inward during the windup, then bursts at anyone still inside. */
	static final class Whirlpool extends BossFightAttack<EliteFight, Whirlpool.State> {
		private static final int WINDUP_TICKS = 24;
		private static final int RECOVERY_TICKS = 8;
		private static final float RADIUS = 5.0F;
		private static final double PULL_REACH = 8.0D;
		private static final double PULL_SPEED = 0.14D;
		private static final int PULL_EVERY_TICKS = 2;
		private static final double DAMAGE = 1.5D;

		static final class State {
			private FloorTelegraph circle;
		}

		Whirlpool() {
			super("elite_drowned_whirlpool", "Whirlpool");
		}

		@Override
		public State start(EliteFight host) {
			State state = new State();
			// The circle follows the boss, so it stays centred on the elite while the pull runs.
			state.circle = host.getFloor()
					.telegraph(FloorShape.circle(host.bossX(), host.bossZ(), RADIUS))
					.followBoss()
					.fill(FloorTelegraph.Fill.IN)
					.impactIn(WINDUP_TICKS)
					.damage(FloorDamage.hit(DAMAGE))
					.add();
			host.sound(SoundEvents.f_11777_, 1.5F, 0.8F);
			return state;
		}

		@Override
		public int length(EliteFight host, State state) {
			// 24 + 8 = 32 ticks.
			return WINDUP_TICKS + RECOVERY_TICKS;
		}

		@Override
		public void tick(EliteFight host, State state, int elapsed) {
			// Pulls on the even windup ticks 0 to 22, which makes twelve pulls.
			if (elapsed < WINDUP_TICKS && elapsed % PULL_EVERY_TICKS == 0) {
				for (ServerPlayer player : host.getHittablePlayers()) {
					double dx = host.bossX() - player.m_20185_();
					double dz = host.bossZ() - player.m_20189_();
					double distance = Math.sqrt(dx * dx + dz * dz);
					// Players closer than 0.5 blocks are skipped, which also keeps the division by
					// distance away from zero. Players beyond PULL_REACH (8 blocks) are left
					// alone, so the pull reaches farther than the 5-block circle.
					if (distance < 0.5D || distance > PULL_REACH) continue;
					// Adds 0.14 along the unit vector toward the boss to the player's current
					// velocity and leaves the vertical part as it is.
					player.m_20256_(player.m_20184_().m_82520_(dx / distance * PULL_SPEED, 0.0D, dz / distance * PULL_SPEED));
					player.f_19864_ = true;
				}
				host.getLevel().m_8767_(ParticleTypes.f_123769_,
						host.bossX(), host.getFloorY() + 0.2D, host.bossZ(), 16, RADIUS / 2.0D, 0.05D, RADIUS / 2.0D, 0.0D);
			}
			// The burst hits on tick 24, the tick given to impactIn.
			if (elapsed == WINDUP_TICKS) {
				host.getFloor().impact(state.circle, getName(), RuneBossSoundCue.SLAM, 1.0F);
			}
		}
	}
}
