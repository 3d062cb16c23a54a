/*
 * Defines the Zombie elite's kit. Grave Lunge is the only rotation move and repeats with a
 * 110-tick gap, while Raise the Dead sits outside the rotation and is queued each time health
 * crosses 75, 50 or 25 percent. Each move keeps its per-cast data in a State that start builds and
 * tick reads, with elapsed counting ticks since the cast began. The lunge aims a line, turns the
 * elite, glides it along an arc, then teleports it to the landing spot and knocks players back.
 * The summon places graves on standable ground and, at impact, has the zombie raise a minion at
 * each one.
 */
package selnenor.vault.entity.entity.elite.fight;

import selnenor.vault.entity.boss.fight.BossFightAttack;
import selnenor.vault.entity.boss.floor.BossFloor;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.boss.rune.RuneBossSoundCue;
import selnenor.vault.entity.entity.elite.EliteZombieEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

/**
 * The Zombie elite's move rotation and identity in one place:
 * <p>
 * • {@link GraveLunge} — a leap along a telegraphed line toward the farthest player; the
 * rotation move.
 * • {@link RaiseTheDead} — graves open around the elite and raise minions; queued at health
 * thresholds.
 */
public final class ZombieEliteMoves {
    private ZombieEliteMoves() {}

    /**
     * These single instances carry no per-cast fields; both the rotation and the threshold queue
     * hand out these same objects.
     */
    private static final GraveLunge GRAVE_LUNGE = new GraveLunge();
    private static final RaiseTheDead RAISE_THE_DEAD = new RaiseTheDead();

    /** The move rotation, escalation thresholds, and identity of the Zombie fight. */
    public static final class Kit implements EliteFightKit {

        private static final int ROTATION_GAP_TICKS = 110;

        //queues Raise the Dead at 75/50/25% health
        private static final List<Double> RAISE_AT_HEALTH_SHARES = List.of(0.75, 0.5, 0.25);
        private static final int IDENTITY_RGB = 8183886;

        @Override
        public int identityRgb() {
            return IDENTITY_RGB;
        }

        @Override
        public double autoAttackShare() {
            return 0.85;
        }

        //queued on health thresholds, not part of the rotation
        @Override
        public List<BossFightAttack<EliteFight, ?>> extraMoves() {
            return List.of(RAISE_THE_DEAD);
        }

        @Override
        public List<BossFightAttack<EliteFight, ?>> rotation() {
            return List.of(GRAVE_LUNGE);
        }

        @Override
        public int rotationGapTicks() {
            return ROTATION_GAP_TICKS;
        }

        @Override
        public List<Double> healthThresholds() {
            return RAISE_AT_HEALTH_SHARES;
        }

        @Override
        public void onHealthThreshold(EliteFight fight, int thresholdIndex) {
            // The threshold index is ignored, so every crossing queues the same Raise the Dead
            // move.
            fight.queueMove(RAISE_THE_DEAD);
        }
    }

    /**
     * The zombie's gap-closer: a leap along a telegraphed line to a point just past the farthest
     * player, knocking back everyone on the line.
     */
    static final class GraveLunge extends BossFightAttack<EliteFight, GraveLunge.State> {

        //telegraph crouch, then the leap
        private static final int WINDUP_TICKS = 18;
        private static final int FLIGHT_TICKS = 8;
        private static final int RECOVERY_TICKS = 8;

        private static final float MIN_LENGTH = 4f;
        private static final float MAX_LENGTH = 11f;
        private static final float WIDTH = 2.2f;
        private static final double ARENA_MARGIN = 1.0;
        private static final double ARC_HEIGHT = 1.5;
        private static final double DAMAGE = 1.5;
        private static final double KNOCK_HORIZONTAL = 0.7;
        private static final double KNOCK_VERTICAL = 0.35;

        //turn rate during the windup
        private static final double TURN_PER_TICK = 0.3;

        static final class State {
            private FloorTelegraph line;
            private Vec3 from;
            private double landingX;
            private double landingZ;
        }

        GraveLunge() {
            super("elite_zombie_grave_lunge", "Grave Lunge");
        }

        @Override
        public State start(EliteFight host) {
            //aim at the farthest player, falling back to the cast target
            ServerPlayer farthest = host.farthestPlayer();
            // When farthestPlayer returns null, the cast target is used instead.
            ServerPlayer target = farthest != null ? farthest : host.castTarget();
            float yaw = host.yawTowards(host.bossX(), host.bossZ(), target.m_20185_(), target.m_20189_());
            // The leap length is the target's flat distance plus 1, kept within 4 to 11. A player
            // 6 away gives 7, one 2 away gives 4, and one 15 away gives 11.
            float length = (float) Math.max(MIN_LENGTH,
                    Math.min(MAX_LENGTH, host.flatDistanceToBoss(target.m_20185_(), target.m_20189_()) + 1));
            // The forward point at that length goes through insideArena with a 1.0 margin, which
            // returns the landing x and z as a two-element array.
            double[] landing = host.insideArena(host.bossX() + FloorShape.forwardX(yaw) * length,
                    host.bossZ() + FloorShape.forwardZ(yaw) * length, ARENA_MARGIN);

            State state = new State();
            state.landingX = landing[0];
            state.landingZ = landing[1];
            //measure the clamped distance so the line matches the landing spot inside the arena
            float reach = (float) host.flatDistanceToBoss(landing[0], landing[1]);
            host.setBossYaw(yaw);
            // The line is at least 4 long even when the arena pulls the landing spot closer. It
            // impacts at 18 + 8 = 26, the same tick the elite lands.
            state.line = host.getFloor()
                    .telegraph(FloorShape.line(host.bossX(), host.bossZ(), yaw, Math.max(MIN_LENGTH, reach), WIDTH))
                    .fill(FloorTelegraph.Fill.SWEEP).impactIn(WINDUP_TICKS + FLIGHT_TICKS)
                    .damage(FloorDamage.hit(DAMAGE)).add();
            host.sound(RuneBossSoundCue.SNARL);
            return state;
        }

        @Override
        public int length(EliteFight host, State state) {
            // The move lasts 34 ticks in all: 18 of windup, 8 of flight and 8 of recovery.
            return WINDUP_TICKS + FLIGHT_TICKS + RECOVERY_TICKS;
        }

        @Override
        public void tick(EliteFight host, State state, int elapsed) {
            if (elapsed < WINDUP_TICKS) {
                // During the windup the elite only turns toward the landing spot, by 0.3 per tick;
                // it does not move yet.
                host.turnTowards(state.landingX, state.landingZ, TURN_PER_TICK);
                return;
            }

            if (elapsed == WINDUP_TICKS) {
                // The start point is captured once, at liftoff, so the arc begins from wherever
                // the elite stood when the windup ended.
                state.from = host.getElite().m_20182_();
                host.getElite().m_20242_(true); //fly the arc
                host.sound(RuneBossSoundCue.LEAP);
            }
            // Flight ticks 19 to 25 glide at progress 1/8 to 7/8. Progress 0 is the captured
            // start, and full progress is handled by the teleport below.
            if (elapsed > WINDUP_TICKS && elapsed < WINDUP_TICKS + FLIGHT_TICKS) {
                host.glide(state.from, state.landingX, state.landingZ,
                        (elapsed - WINDUP_TICKS) / (double) FLIGHT_TICKS, ARC_HEIGHT);
            }
            if (elapsed == WINDUP_TICKS + FLIGHT_TICKS) {
                host.getElite().m_20242_(false);
                // The teleport snaps the elite to the exact landing spot. The knockback below
                // therefore pushes players away from where it landed, not from where it leapt.
                host.teleportBoss(state.landingX, state.landingZ);

                //knock back everyone on the line
                for (ServerPlayer player : host.playersIn(state.line.getShape())) {
                    BossFloor.knockAwayFrom(player, host.bossX(), host.bossZ(), KNOCK_HORIZONTAL, KNOCK_VERTICAL);
                }
                // Knockback runs before the floor resolves the hit, and both use the line as it
                // was placed at start.
                host.getFloor().impact(state.line, getName(), RuneBossSoundCue.LEAP_LAND, 0.8f);
            }
        }

        @Override
        public void finish(EliteFight host, State state, boolean cancelled) {
            //restore gravity even if the leap was cut short
            host.getElite().m_20242_(false);
        }
    }

    /**
     * The summon. Graves telegraph open at spots around the elite; on impact, an
     * {@link EliteZombieEntity} raises a minion from each grave that has standing ground.
     */
    static final class RaiseTheDead extends BossFightAttack<EliteFight, RaiseTheDead.State> {

        //roar until the graves impact, then recover
        private static final int ROAR_TICKS = 30;
        private static final int RECOVERY_TICKS = 10;

        //two graves solo, one more per extra player, capped by MAX_GRAVES
        private static final int GRAVES_SOLO = 2;
        private static final int MAX_GRAVES = 6;
        private static final float GRAVE_RADIUS = 1.5f;
        //grave distance from the elite
        private static final double MIN_DISTANCE = 4.0;
        private static final double MAX_DISTANCE = 11.0;
        //minimum spacing between graves
        private static final double MIN_GRAVE_GAP = 2.5;
        private static final double ARENA_MARGIN = 1.5;
        private static final int SPOT_TRIES = 40;
        private static final double DAMAGE = 1.0;

        static final class State {
            private final List<FloorTelegraph> graves = new ArrayList<>();
        }

        RaiseTheDead() {
            super("elite_zombie_raise_the_dead", "Raise the Dead");
        }

        @Override
        public State start(EliteFight host) {
            State state = new State();
            // There is one grave per hittable player plus one, at least 2 and at most 6. One
            // player gives 2, three give 4, and seven would give 8 but are capped at 6.
            int graves = Math.min(MAX_GRAVES,
                    GRAVES_SOLO + Math.max(0, host.getHittablePlayers().size() - 1));

            List<double[]> spots = new ArrayList<>();
            // The random tries stop after 40 or once enough spots are found. Crowded or
            // unstandable ground can therefore leave fewer graves than planned, or none at all.
            for (int attempt = 0; attempt < SPOT_TRIES && spots.size() < graves; attempt++) {
                double angle = host.random().nextDouble() * Math.PI * 2;
                // The distance is drawn between 4 and 11 from the elite, before insideArena keeps
                // the spot 1.5 from the edge.
                double distance = MIN_DISTANCE + host.random().nextDouble() * (MAX_DISTANCE - MIN_DISTANCE);
                double[] spot = host.insideArena(host.bossX() + Math.cos(angle) * distance,
                        host.bossZ() + Math.sin(angle) * distance, ARENA_MARGIN);
                // A spot is kept only if findStandingY returns a number rather than NaN, and only
                // if it is at least 2.5 from every spot already kept.
                if (!Double.isNaN(host.findStandingY(spot[0], spot[1])) && !isTooClose(spots, spot)) {
                    spots.add(spot);
                }
            }
            // All graves impact together, 30 ticks after the cast, when the roar ends.
            for (double[] spot : spots) {
                state.graves.add(host.getFloor()
                        .telegraph(FloorShape.circle(spot[0], spot[1], GRAVE_RADIUS))
                        .fill(FloorTelegraph.Fill.IN).impactIn(ROAR_TICKS).damage(FloorDamage.hit(DAMAGE)).add());
            }

            host.getElite().m_6674_(InteractionHand.MAIN_HAND); //the heave
            host.sound(SoundEvents.f_11868_, 1.2f, 0.6f);
            host.sound(SoundEvents.f_12598_, 1.6f, 0.5f);
            return state;
        }

        /**
         * Compares squared distances to avoid a square root. For example, dx 2 and dz 1 give 5,
         * which is below 6.25, so that spot is too close.
         */
        private static boolean isTooClose(List<double[]> spots, double[] spot) {
            for (double[] other : spots) {
                double dx = other[0] - spot[0];
                double dz = other[1] - spot[1];
                if (dx * dx + dz * dz < MIN_GRAVE_GAP * MIN_GRAVE_GAP) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int length(EliteFight host, State state) {
            // The move lasts 40 ticks: the graves land at 30, followed by 10 ticks of recovery.
            return ROAR_TICKS + RECOVERY_TICKS;
        }

        @Override
        public void tick(EliteFight host, State state, int elapsed) {
            // When no graves were found, the move does nothing at impact and simply plays out its
            // length.
            if (elapsed != ROAR_TICKS || state.graves.isEmpty()) {
                return;
            }
            //each player is hit at most once, even when standing in several graves
            host.getFloor().impactOncePerPlayer(state.graves, getName(), RuneBossSoundCue.HAND_CRACK, 0.6f);

            // Only an EliteZombieEntity raises minions; any other elite running this move deals
            // the grave damage alone.
            if (!(host.getElite() instanceof EliteZombieEntity zombie)) {
                return;
            }
            for (FloorTelegraph grave : state.graves) {
                // The standing height is looked up again at impact, so a grave whose ground is
                // gone by then raises no minion.
                double standingY = host.findStandingY(grave.getShape().x(), grave.getShape().z());
                if (!Double.isNaN(standingY)) {
                    zombie.raiseMinion(host.getLevel(), grave.getShape().x(), standingY, grave.getShape().z());
                }
            }
        }
    }
}
