/*
 * Defines the elite Enderman's kit and its two rotation moves, Blink Strike and Void Gaze. The
 * moves are shared singletons with no per-cast fields: start builds a State holding the cast's
 * telegraphs, and the engine then calls tick with the elapsed count until length is reached. Blink
 * Strike places rift circles at cast time and, when each resolves, teleports the elite onto it
 * before applying its damage. Void Gaze shows a warning that follows the elite, then at one tick
 * pulls, blinds and damages every hittable player who passes the gaze test.
 */
package selnenor.vault.entity.entity.elite.fight;

import selnenor.vault.entity.boss.fight.BossFightAttack;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.boss.rune.RuneBossSoundCue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

/**
 * Elite Enderman moves.
 *
 * Blink strike: a rift circle opens behind the target; when it resolves the elite teleports
 * into it and strikes. Enraged, a second blink follows.
 *
 * Void gaze: after a scream windup, every player looking at the elite is pulled towards it,
 * blinded and damaged. Looking away dodges it.
 *
 * @see selnenor.vault.entity.entity.elite.EliteEndermanEntity
 */
public final class EndermanEliteMoves {

    /**
     * One instance of each move is shared by every kit, which works because all per-cast data
     * lives in the State that start returns.
     */
    private static final BlinkStrike BLINK_STRIKE = new BlinkStrike();
    private static final VoidGaze VOID_GAZE = new VoidGaze();

    private EndermanEliteMoves() {
    }

    private static void portalBurst(EliteFight host, double x, double y, double z) {
        // Burst is raised one block above the given y so it centres on the body rather than the
        // feet.
        host.getLevel().m_8767_(ParticleTypes.f_123760_, x, y + 1D, z, 40, 0.4D, 1.0D, 0.4D, 0.3D);
    }

    /** The kit: endermen rotate blink strikes and void gazes. */
    public static final class Kit implements EliteFightKit {

        private static final int ROTATION_GAP_TICKS = 90;
        private static final int IDENTITY_RGB = 0xB25CFF;

        @Override
        public int identityRgb() {
            return IDENTITY_RGB;
        }

        @Override
        public List<BossFightAttack<EliteFight, ?>> rotation() {
            // Blink Strike then Void Gaze, with ROTATION_GAP_TICKS of calm between consecutive
            // moves.
            return List.of(BLINK_STRIKE, VOID_GAZE);
        }

        @Override
        public int rotationGapTicks() {
            return ROTATION_GAP_TICKS;
        }
    }

    /** Teleports into a rift circle placed behind the target at cast time. */
    static final class BlinkStrike extends BossFightAttack<EliteFight, BlinkStrike.State> {

        private static final int WARNING_TICKS = 14;
        private static final int CHAIN_GAP_TICKS = 16;
        private static final int RECOVERY_TICKS = 6;
        private static final float RADIUS = 2.2F;
        /** How far behind the target the rift opens. */
        private static final double BEHIND_DISTANCE = 2.0D;
        private static final double ARENA_MARGIN = 1.0D;
        private static final double DAMAGE = 1.5D;

        /**
         * @param warnTick tick the blink's telegraph opened (0 for the first, {@link #CHAIN_GAP_TICKS}
         * for the chained one); the blink resolves {@link #WARNING_TICKS} later.
         */
        public record Blink(int warnTick, FloorTelegraph circle) {
        }

        /**
         * Holds the blinks placed so far, at most two, and whether this cast chains a second
         * blink.
         */
        static final class State {

            private final List<Blink> blinks = new ArrayList<>();
            private boolean chained;
        }

        BlinkStrike() {
            super("elite_enderman_blink_strike", "Blink Strike");
        }

        @Override
        public State start(EliteFight host) {
            State state = new State();
            // Enrage is read once at cast time; enraging mid-move does not add a second blink.
            state.chained = host.isEnraged();
            state.blinks.add(placeBlink(host, 0));
            return state;
        }

        private Blink placeBlink(EliteFight host, int warnTick) {
            // The rift spot is taken from the cast target at placement time, and the circle does
            // not follow anyone afterwards, so moving away from the spot dodges it.
            double[] spot = host.spotBehind(host.castTarget(), BEHIND_DISTANCE, ARENA_MARGIN);
            FloorTelegraph circle = host.getFloor()
                    .telegraph(FloorShape.circle(spot[0], spot[1], RADIUS))
                    .style(FloorTelegraph.Style.RIFT)
                    .fill(FloorTelegraph.Fill.IN)
                    .impactIn(WARNING_TICKS)
                    .damage(FloorDamage.hit(DAMAGE))
                    .add();
            host.sound(SoundEvents.f_11851_, 0.6F, 1.4F);

            return new Blink(warnTick, circle);
        }

        @Override
        public int length(EliteFight host, State state) {
            // Unchained: 0 + 14 + 6 = 20 ticks. Chained: 16 + 14 + 6 = 36 ticks, with the second
            // blink resolving at tick 30.
            return (state.chained ? CHAIN_GAP_TICKS : 0) + WARNING_TICKS + RECOVERY_TICKS;
        }

        @Override
        public void tick(EliteFight host, State state, int elapsed) {
            // The size check makes sure the second blink is placed once even if this tick repeats.
            if (state.chained && elapsed == CHAIN_GAP_TICKS && state.blinks.size() == 1) {
                state.blinks.add(placeBlink(host, CHAIN_GAP_TICKS));
            }

            for (Blink blink : state.blinks) {
                // Each blink resolves exactly WARNING_TICKS after its own warnTick: tick 14 for
                // the first, tick 30 for a chained one.
                if (elapsed != blink.warnTick() + WARNING_TICKS) {
                    continue;
                }

                FloorShape shape = blink.circle().getShape();
                // One burst at the departure point, then another at the arrival point after the
                // teleport.
                portalBurst(host, host.bossX(), host.getElite().m_20186_(), host.bossZ());

                // The elite lands on the circle centre before impact is called, so it strikes from
                // inside its own rift.
                host.teleportBoss(shape.x(), shape.z());
                portalBurst(host, host.bossX(), host.getElite().m_20186_(), host.bossZ());
                host.sound(RuneBossSoundCue.VANISH);

                ServerPlayer target = host.getTarget();
                // With no current target the elite keeps whatever facing the teleport left it.
                if (target != null) {
                    host.faceTowards(target.m_20185_(), target.m_20189_());
                }

                host.getFloor().impact(blink.circle(), getName(), RuneBossSoundCue.SLICE, 0.8F);
            }
        }
    }

    /** Pulls players who look at the elite towards it, then blinds them. */
    static final class VoidGaze extends BossFightAttack<EliteFight, VoidGaze.State> {

        private static final int SCREAM_TICKS = 30;
        private static final int RECOVERY_TICKS = 6;
        private static final float WARNING_RADIUS = 2.5F;
        private static final double GAZE_REACH = 24.0D;
        /** Minimum cosine between the player's view and the direction to the elite (about 26°). */
        private static final double GAZE_DOT = 0.9D;
        private static final double PULL_SPEED = 0.9D;
        private static final double PULL_LIFT = 0.3D;
        private static final int BLIND_TICKS = 40;
        private static final double DAMAGE = 1.0D;
        private static final int PARTICLE_EVERY_TICKS = 4;

        /**
         * Keeps the warning telegraph so it can be resolved at the scream tick.
         */
        static final class State {

            private FloorTelegraph warning;
        }

        VoidGaze() {
            super("elite_enderman_void_gaze", "Void Gaze");
        }

        @Override
        public State start(EliteFight host) {
            State state = new State();
            // The warning tracks the elite and has no damage of its own; damage is applied per
            // gazing player in tick.
            state.warning = host.getFloor()
                    .telegraph(FloorShape.circle(host.bossX(), host.bossZ(), WARNING_RADIUS))
                    .style(FloorTelegraph.Style.VOID)
                    .followBoss()
                    .fill(FloorTelegraph.Fill.IN)
                    .impactIn(SCREAM_TICKS)
                    .add();
            host.sound(SoundEvents.f_11850_, 1.6F, 0.7F);

            return state;
        }

        @Override
        public int length(EliteFight host, State state) {
            return SCREAM_TICKS + RECOVERY_TICKS;
        }

        @Override
        public void tick(EliteFight host, State state, int elapsed) {
            // Particles at ticks 0, 4, ..., 28 during the scream, eight bursts in all.
            if (elapsed < SCREAM_TICKS && elapsed % PARTICLE_EVERY_TICKS == 0) {
                host.getLevel().m_8767_(
                        ParticleTypes.f_123760_,
                        host.bossX(),
                        host.getElite().m_20188_(),
                        host.bossZ(),
                        12,
                        0.3D,
                        0.3D,
                        0.3D,
                        0.6D);
            }

            // All gaze effects happen once, on the tick the scream ends.
            if (elapsed != SCREAM_TICKS) {
                return;
            }

            // Closes the warning without a floor hit, since who is hurt depends on gaze rather
            // than position.
            host.getFloor().resolveWithoutHit(state.warning, 0.8F);

            Vec3 eyes = host.getElite().m_146892_();

            for (ServerPlayer player : host.getHittablePlayers()) {
                if (!isGazing(host, player, eyes)) {
                    continue;
                }

                // Direction from the player's eyes to the elite's eyes, flattened so the pull is
                // horizontal while PULL_LIFT supplies the vertical part.
                Vec3 towards = eyes.m_82546_(player.m_146892_());
                Vec3 flat = new Vec3(towards.f_82479_, 0.0D, towards.f_82481_).m_82541_();

                // Velocity is replaced rather than added, then f_19864_ is set on the player.
                player.m_20334_(flat.f_82479_ * PULL_SPEED, PULL_LIFT, flat.f_82481_ * PULL_SPEED);
                player.f_19864_ = true;
                // Amplifier 0, with the last three flags as false, false, true.
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19610_,
                        BLIND_TICKS,
                        0,
                        false,
                        false,
                        true));
                host.damagePlayer(player, FloorDamage.hit(DAMAGE), getName());
            }

            host.sound(SoundEvents.f_11852_, 1.2F, 0.5F);
        }

        /**
         * A player gazes when within GAZE_REACH, looking within the GAZE_DOT cone of the elite,
         * and passing m_142582_ against it.
         */
        private boolean isGazing(EliteFight host, ServerPlayer player, Vec3 eyes) {
            Vec3 towards = eyes.m_82546_(player.m_146892_());
            double distance = towards.m_82553_();
            // The near-zero cutoff also keeps the division by distance below away from zero.
            if (distance > GAZE_REACH || distance < 0.0001D) {
                return false;
            }

            Vec3 look = player.m_20252_(1.0F).m_82541_();

            // A player looking 20 degrees off the elite gives about 0.94 and passes; 30 degrees
            // gives about 0.87 and fails.
            return look.m_82526_(towards.m_82490_(1.0D / distance)) > GAZE_DOT
                    && player.m_142582_(host.getElite());
        }
    }
}
