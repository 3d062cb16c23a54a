/*
 * Defines the elite Husk's kit and its Burrow and Scarab Swarm moves. The kit halves auto-swing
 * damage, adds a quicksand ring at the health threshold, and on every tenth fight tick slows
 * players standing in a POOL hazard. Burrow locks a target-following circle, keeps the husk buried
 * while it chases, then teleports it onto the circle and erupts. Scarab Swarm fires a frontal cone
 * at a yaw fixed at cast time and releases scarabs while the husk is below its cap. Moves hold no
 * per-cast fields, and each cast's data lives in the State built by start.
 */
package selnenor.vault.entity.entity.elite.fight;

import selnenor.vault.entity.boss.fight.BossFightAttack;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.boss.rune.RuneBossSoundCue;
import selnenor.vault.entity.entity.elite.EliteHuskEntity;
import selnenor.vault.init.ModEffects;
import selnenor.vault.network.message.GreedPixelBurstMessage;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.Vec3;

/**
 * Elite Husk moves. At the health threshold a quicksand ring (a POOL hazard) appears around the
 * arena centre and slows players standing in it. Its auto-swings deal half damage.
 *
 * Burrow: the husk sinks, a circle follows the target, and the husk erupts where the circle
 * locked, launching players inside it upward.
 *
 * Scarab swarm: a frontal cone hit that also releases scarabs, up to a cap alive at once.
 *
 * @see selnenor.vault.entity.entity.elite.EliteHuskEntity
 */
public final class HuskEliteMoves {

    /**
     * Shared move instances; per-cast data is kept in each State.
     */
    private static final Burrow BURROW = new Burrow();
    private static final ScarabSwarm SCARAB_SWARM = new ScarabSwarm();

    private HuskEliteMoves() {
    }

    /** The kit: husks rotate burrows and scarab swarms. */
    public static final class Kit implements EliteFightKit {

        private static final int ROTATION_GAP_TICKS = 100;
        private static final float QUICKSAND_INNER_RADIUS = 10.0F;
        private static final float QUICKSAND_OUTER_RADIUS = 15.0F;
        /**
         * 20 * 60 * 30 = 36000 ticks, which is 30 minutes at 20 ticks per second.
         */
        private static final int QUICKSAND_LASTS_TICKS = 20 * 60 * 30;
        private static final int QUICKSAND_CHECK_TICKS = 10;
        /**
         * Slowness lasts 12 ticks but is renewed every 10, so it stays on without a gap while a
         * player remains in the pool.
         */
        private static final int QUICKSAND_SLOW_TICKS = 12;
        private static final int QUICKSAND_SLOW_AMPLIFIER = 1;
        private static final int IDENTITY_RGB = 0xE8B44A;
        /** Husk auto-swings deal half damage. */
        private static final double AUTO_ATTACK_SHARE = 0.5D;

        @Override
        public int identityRgb() {
            return IDENTITY_RGB;
        }

        @Override
        public double autoAttackShare() {
            return AUTO_ATTACK_SHARE;
        }

        @Override
        public List<BossFightAttack<EliteFight, ?>> rotation() {
            return List.of(BURROW, SCARAB_SWARM);
        }

        @Override
        public int rotationGapTicks() {
            return ROTATION_GAP_TICKS;
        }

        /**
         * The index is ignored, so every threshold adds a ring; with the default single threshold
         * at half health, one ring appears.
         */
        @Override
        public void onHealthThreshold(EliteFight fight, int thresholdIndex) {
            // A ring between radius 10 and 15 around the arena centre, with null passed for the
            // fourth argument.
            fight.getFloor().addHazard(
                    FloorShape.ring(
                            fight.getArena().centreX(),
                            fight.getArena().centreZ(),
                            QUICKSAND_INNER_RADIUS,
                            QUICKSAND_OUTER_RADIUS
                    ),
                    FloorTelegraph.Style.POOL,
                    QUICKSAND_LASTS_TICKS,
                    null,
                    "Quicksand"
            );
            fight.sound(SoundEvents.f_12331_, 1.5F, 0.5F);
        }

        @Override
        public void tick(EliteFight fight) {
            // Runs only when the fight tick is a multiple of QUICKSAND_CHECK_TICKS: ticks 0, 10,
            // 20, and so on.
            if (fight.getTick() % QUICKSAND_CHECK_TICKS != 0) {
                return;
            }

            for (ServerPlayer player : fight.getHittablePlayers()) {
                // Any POOL-style hazard slows the player, not only the quicksand ring.
                if (fight.getFloor().isStandingInHazard(player, FloorTelegraph.Style.POOL)) {
                    player.m_7292_(new MobEffectInstance(
                            ModEffects.SLOWNESS,
                            QUICKSAND_SLOW_TICKS,
                            QUICKSAND_SLOW_AMPLIFIER,
                            false,
                            false,
                            true
                    ));
                }
            }
        }
    }

    /** Sink, chase the target underground, erupt where the circle locked. */
    static final class Burrow extends BossFightAttack<EliteFight, Burrow.State> {

        /**
         * Timeline: sink for 10 ticks, the circle follows the target until tick 60, stays locked
         * until the eruption at tick 72, then 10 ticks of recovery, 82 in all.
         */
        private static final int SINK_TICKS = 10;
        private static final int CHASE_TICKS = 50;
        private static final int LOCK_TICKS = 12;
        private static final int RECOVERY_TICKS = 10;
        private static final float RADIUS = 3.0F;
        private static final double DAMAGE = 2.0D;
        private static final double LAUNCH_SPEED = 0.9D;
        private static final int DUST_EVERY_TICKS = 5;
        private static final int DUST_PIXELS = 10;
        private static final float DUST_RADIUS = 1.4F;
        private static final double ARENA_MARGIN = 1.0D;

        static final class State {

            private FloorTelegraph circle;
        }

        Burrow() {
            super("elite_husk_burrow", "Burrow");
        }

        @Override
        public State start(EliteFight host) {
            State state = new State();
            ServerPlayer target = host.castTarget();
            // The circle follows the target for 60 ticks and then stays put for the 12 lock ticks,
            // giving a window to step out.
            state.circle = host.getFloor()
                    .telegraph(FloorShape.circle(target.m_20185_(), target.m_20189_(), RADIUS))
                    .followPlayerFor(target, SINK_TICKS + CHASE_TICKS)
                    .impactIn(SINK_TICKS + CHASE_TICKS + LOCK_TICKS)
                    .fill(FloorTelegraph.Fill.IN)
                    .damage(FloorDamage.hit(DAMAGE))
                    .add();
            host.sound(SoundEvents.f_12331_, 1.4F, 0.6F);

            GreedPixelBurstMessage.sendDustPuff(
                    host.getLevel(), host.getElite().m_20182_(), DUST_PIXELS, 1.4F);

            return state;
        }

        @Override
        public int length(EliteFight host, State state) {
            return SINK_TICKS + CHASE_TICKS + LOCK_TICKS + RECOVERY_TICKS;
        }

        @Override
        public void tick(EliteFight host, State state, int elapsed) {
            // The burrowed visual is only set when the elite is an EliteHuskEntity; other elites
            // run the move without it.
            if (elapsed == SINK_TICKS && host.getElite() instanceof EliteHuskEntity husk) {
                husk.setBurrowed(true);
            }

            // Dust rises under the circle at ticks 15, 20, ..., 70, following the circle while it
            // chases.
            if (elapsed > SINK_TICKS && elapsed < SINK_TICKS + CHASE_TICKS + LOCK_TICKS
                    && elapsed % DUST_EVERY_TICKS == 0) {
                Vec3 under = new Vec3(
                        state.circle.getShape().x(),
                        host.getFloorY(),
                        state.circle.getShape().z());
                GreedPixelBurstMessage.sendDustPuff(host.getLevel(), under, DUST_PIXELS, DUST_RADIUS);
            }

            // The eruption happens once, at tick 72.
            if (elapsed != SINK_TICKS + CHASE_TICKS + LOCK_TICKS) {
                return;
            }

            // The circle may sit at the arena edge, so the landing spot comes from insideArena
            // with a one-block margin before teleporting.
            double[] spot = host.insideArena(
                    state.circle.getShape().x(), state.circle.getShape().z(), ARENA_MARGIN);
            host.teleportBoss(spot[0], spot[1]);
            surface(host);

            // Launch players standing in the circle upward.
            for (ServerPlayer player : host.playersIn(state.circle.getShape())) {
                // Horizontal velocity is kept and vertical velocity is set to LAUNCH_SPEED, before
                // impact applies the circle's damage.
                player.m_20334_(player.m_20184_().f_82479_, LAUNCH_SPEED, player.m_20184_().f_82481_);
                player.f_19864_ = true;
            }

            host.getFloor().impact(state.circle, getName(), RuneBossSoundCue.SLAM, 1.0F);
            GreedPixelBurstMessage.sendDustPuff(
                    host.getLevel(), host.getElite().m_20182_(), 20, 2.8F);
        }

        private void surface(EliteFight host) {
            if (host.getElite() instanceof EliteHuskEntity husk) {
                husk.setBurrowed(false);
            }
        }

        /**
         * Runs whether or not the move was cancelled; after a normal end the husk already surfaced
         * at the eruption tick.
         */
        @Override
        public void finish(EliteFight host, State state, boolean cancelled) {
            // A move that ends early must not leave the husk buried.
            surface(host);
        }
    }

    /** A frontal cone hit that releases scarabs. */
    static final class ScarabSwarm extends BossFightAttack<EliteFight, ScarabSwarm.State> {

        private static final int WINDUP_TICKS = 20;
        private static final int RECOVERY_TICKS = 8;
        private static final float RADIUS = 10.0F;
        private static final float ANGLE_DEGREES = 60.0F;
        private static final double DAMAGE = 1.0D;
        private static final int SCARABS_PER_SWARM = 2;
        /** Cap on the husk's living scarabs. */
        private static final int MAX_SCARABS_ALIVE = 4;
        private static final double SCARAB_LAUNCH_SPEED = 0.9D;
        private static final double SCARAB_LAUNCH_LIFT = 0.6D;
        private static final int DUST_PIXELS = 12;
        private static final float DUST_RADIUS = 1.6F;
        private static final int DUST_STEPS = 4;

        static final class State {

            private FloorTelegraph cone;
            private float yaw;
        }

        ScarabSwarm() {
            super("elite_husk_scarab_swarm", "Scarab Swarm");
        }

        @Override
        public State start(EliteFight host) {
            State state = new State();
            ServerPlayer target = host.castTarget();
            // The yaw is fixed at cast time, so the cone does not turn to follow the target during
            // the windup.
            state.yaw = host.yawTowards(host.bossX(), host.bossZ(), target.m_20185_(), target.m_20189_());
            host.setBossYaw(state.yaw);

            state.cone = host.getFloor()
                    .telegraph(FloorShape.cone(host.bossX(), host.bossZ(), state.yaw, RADIUS, ANGLE_DEGREES))
                    .impactIn(WINDUP_TICKS)
                    .damage(FloorDamage.hit(DAMAGE))
                    .add();
            host.sound(SoundEvents.f_11868_, 1.0F, 1.3F);

            return state;
        }

        @Override
        public int length(EliteFight host, State state) {
            // 20 + 8 = 28 ticks, with the hit on tick 20.
            return WINDUP_TICKS + RECOVERY_TICKS;
        }

        @Override
        public void tick(EliteFight host, State state, int elapsed) {
            if (elapsed != WINDUP_TICKS) {
                return;
            }

            host.getFloor().impact(state.cone, getName(), RuneBossSoundCue.THROW, 0.7F);

            // Dust puffs along the cone's centre line.
            double forwardX = FloorShape.forwardX(state.yaw);
            double forwardZ = FloorShape.forwardZ(state.yaw);

            for (int step = 1; step <= DUST_STEPS; step++) {
                // Distances RADIUS * step / 5 give 2, 4, 6 and 8 blocks, so the puffs stay inside
                // the 10-block cone.
                double distance = RADIUS * step / (DUST_STEPS + 1.0F);

                GreedPixelBurstMessage.sendDustPuff(
                        host.getLevel(),
                        new Vec3(
                                host.bossX() + forwardX * distance,
                                host.getFloorY(),
                                host.bossZ() + forwardZ * distance),
                        DUST_PIXELS,
                        DUST_RADIUS);
            }

            // Only a husk can release scarabs; other elites get the cone hit alone.
            if (!(host.getElite() instanceof EliteHuskEntity husk)) {
                return;
            }

            // Room can be zero or negative when enough scarabs are alive; the min below then skips
            // the loop. With 3 alive, room is 1 and one scarab is released.
            int room = MAX_SCARABS_ALIVE - husk.countLivingScarabs();

            for (int index = 0; index < Math.min(SCARABS_PER_SWARM, room); index++) {
                // Index 0 gets -0.175 and index 1 gets +0.175, splitting the pair evenly either
                // side of the cone yaw.
                double spread = (index - 0.5D) * 0.35D;
                float launchYaw = (float) (state.yaw + spread);

                husk.releaseScarab(new Vec3(
                        FloorShape.forwardX(launchYaw) * SCARAB_LAUNCH_SPEED,
                        SCARAB_LAUNCH_LIFT,
                        FloorShape.forwardZ(launchYaw) * SCARAB_LAUNCH_SPEED
                ));
            }
        }
    }
}
