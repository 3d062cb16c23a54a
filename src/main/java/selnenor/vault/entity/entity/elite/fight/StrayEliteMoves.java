/*
 * Defines the stray elite's kit and its three moves. Kit supplies Frost Volley as the only
 * rotation move and hands out Frost Nova or Blizzard through nextExtraMove, using counters it
 * keeps itself. Kit.tick feeds the hug counter from player distance every tick and, every tenth
 * fight tick, chills players standing in MARK hazards. Blizzard leaves exactly such a hazard
 * behind after its impact, so the kit and that move work together through the floor's hazard list.
 * Each move chills the players inside its telegraph through chillPlayersIn on the tick that
 * telegraph resolves.
 */
package selnenor.vault.entity.entity.elite.fight;

import selnenor.vault.effect.VulnerableEffect;
import selnenor.vault.entity.MobArrowDamage;
import selnenor.vault.entity.boss.fight.BossDamageRules;
import selnenor.vault.entity.boss.fight.BossFightAttack;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.boss.rune.RuneBossSoundCue;
import selnenor.vault.entity.entity.IceBoltEntity;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModSounds;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.Vec3;

/**
 * The stray elite's kit: {@link FrostVolley} in rotation; a sustained hug triggers
 * {@link FrostNova} (chilling ring, then a leap away from the target); enraged adds
 * {@link Blizzard}. Standing in a marked frost hazard gives steady Chilled ticks.
 */
public final class StrayEliteMoves {

    /** Chilled applied by the frost moves to players caught in them. */
    private static final int CHILL_TICKS = 40; // 2s
    /**
     * Shared by all three moves; the hazard chill in Kit.tick uses amplifier 0 and its own shorter
     * duration instead.
     */
    private static final int CHILL_AMPLIFIER = 1;

    /**
     * Shared move instances; per-cast data lives in each move's State.
     */
    private static final FrostVolley FROST_VOLLEY = new FrostVolley();
    private static final FrostNova FROST_NOVA = new FrostNova();
    private static final Blizzard BLIZZARD = new Blizzard();

    private StrayEliteMoves() {
    }

    /** Chill every player caught by the shape. */
    private static void chillPlayersIn(EliteFight host, FloorShape shape, int ticks, int amplifier) {
        // The player list is read at call time, so callers pass the shape on the impact tick; each
        // player gets a new effect instance.
        for (ServerPlayer player : host.playersIn(shape)) {
            player.m_7292_(new MobEffectInstance(ModEffects.CHILLED, ticks,
                    amplifier, false, false, true));
        }
    }

    /**
     * Unlike the skeleton kit, it keeps per-fight counters in fields, so its choices depend on the
     * history of the fight that ticks it.
     */
    public static final class Kit implements EliteFightKit {

        private static final int ROTATION_GAP_TICKS = 100; // 5s

        // Hug detection and extra-move cooldowns.
        private static final double HUG_DISTANCE = 3.0;       // "hugged"
        private static final int HUG_TICKS_FOR_NOVA = 30; // 1.5s
        private static final int NOVA_COOLDOWN_TICKS = 160; // 8s
        private static final int BLIZZARD_COOLDOWN_TICKS = 280; // 14s
        // Players standing in a marked frost hazard get a short Chilled every check.
        private static final int ICE_CHECK_TICKS = 10;
        private static final int ICE_CHILL_TICKS = 15;
        private static final int IDENTITY_RGB = 0x8FD8FF; // frost blue
        private static final double AUTO_ATTACK_SHARE = 0.30;

        /**
         * Rises by 1 on each tick with a player in range and falls by 2 on each tick without one,
         * never below 0.
         */
        private int hugTicks;
        /**
         * Absolute fight tick; starting at 0 lets the first nova fire as soon as the hug threshold
         * is met.
         */
        private int novaReadyTick;
        /**
         * Absolute fight tick; starting at 0 lets Blizzard be chosen on the first enraged check.
         */
        private int blizzardReadyTick;

        @Override
        public int identityRgb() {
            return IDENTITY_RGB;
        }

        @Override
        public double autoAttackShare() {
            return AUTO_ATTACK_SHARE;
        }

        @Override
        public double autoAttackHit(double attackDamage, Difficulty difficulty) {
            // Scales the expected bow-shot hit by the 0.30 share; e.g. a helper result of 10 gives
            // 3.0.
            return MobArrowDamage
                    .expectedBowShotHit(attackDamage, difficulty) * autoAttackShare();
        }

        @Override
        public List<BossFightAttack<EliteFight, ?>> extraMoves() {
            // The same instances nextExtraMove returns.
            return List.of(FROST_NOVA, BLIZZARD);
        }

        @Override
        public List<BossFightAttack<EliteFight, ?>> rotation() {
            return List.of(FROST_VOLLEY);
        }

        @Override
        public int rotationGapTicks() {
            return ROTATION_GAP_TICKS;
        }

        /** Sustained hug → Frost Nova; enraged + cooldown up → Blizzard. */
        @Override
        @Nullable
        public BossFightAttack<EliteFight, ?> nextExtraMove(EliteFight fight) {
            // Nova is checked first, so it wins when both moves are ready. Example: a 30-tick hug
            // met at fight tick 500 casts a nova and the next cannot come before 660.
            if (hugTicks >= HUG_TICKS_FOR_NOVA && fight.getTick() >= novaReadyTick) {
                novaReadyTick = fight.getTick() + NOVA_COOLDOWN_TICKS;
                // Even once the cooldown is over, another 30 hugged ticks are needed.
                hugTicks = 0; // the count restarts after a nova
                return FROST_NOVA;
            }
            // Example: enraged at tick 1000 gives a blizzard, and the next is not before 1280.
            if (fight.isEnraged() && fight.getTick() >= blizzardReadyTick) {
                blizzardReadyTick = fight.getTick() + BLIZZARD_COOLDOWN_TICKS;
                return BLIZZARD;
            }
            // Null means no extra move this time.
            return null;
        }

        @Override
        public void tick(EliteFight fight) {
            // One hittable player within 3.0 blocks of flat distance is enough. Trace: alternating
            // hugged and clear ticks go +1, −2 and never reach 30; 20 hugged ticks then 5 clear
            // ticks leave 10.
            boolean hugged = false;
            for (ServerPlayer player : fight.getHittablePlayers()) {
                if (fight.flatDistanceToBoss(player.m_20185_(), player.m_20189_()) <= HUG_DISTANCE) {
                    hugged = true;
                    break;
                }
            }
            // Burstable, not farmable: alternating hug/clear keeps decaying below the threshold.
            hugTicks = hugged ? hugTicks + 1 : Math.max(0, hugTicks - 2);

            // Chill anyone standing in a marked frost hazard.
            if (fight.getTick() % ICE_CHECK_TICKS != 0) {
                // Hazards are only checked on every tenth fight tick; the hug counter above is
                // still updated every tick.
                return;
            }
            // Each check gives 15 ticks of Chilled, longer than the 10-tick gap, so the effect
            // stays unbroken while a player stays on the ice and lapses within 15 ticks of
            // leaving.
            for (ServerPlayer player : fight.getHittablePlayers()) {
                if (fight.getFloor().isStandingInHazard(player,
                        FloorTelegraph.Style.MARK)) {
                    player.m_7292_(new MobEffectInstance(ModEffects.CHILLED,
                            ICE_CHILL_TICKS, 0, false, false, true));
                }
            }
        }
    }

    /**
     * Frost Volley: a cone telegraph toward the target while the bow is drawn, then the cone
     * resolves and a fan of visual-only ice bolts is loosed across it.
     */
    static final class FrostVolley extends BossFightAttack<EliteFight, FrostVolley.State> {

        private static final int WINDUP_TICKS = 20; // 1s
        private static final int RECOVERY_TICKS = 6;
        private static final float RADIUS = 16f;
        private static final float ANGLE_DEGREES = 35f;
        private static final int BOLTS = 5;
        private static final float BOLT_SPEED = 1.6f;
        /**
         * Cone damage only; the bolts carry no damage of their own.
         */
        private static final double DAMAGE = 1.0;

        static final class State {
            private FloorTelegraph cone;
            private float yaw;
        }

        FrostVolley() {
            super("elite_stray_frost_volley", "Frost Volley");
        }

        @Override
        public State start(EliteFight host) {
            State state = new State();
            ServerPlayer target = host.castTarget();
            // The yaw is fixed at start; both the cone and the bolt fan use it, so moving during
            // the wind-up is not followed.
            state.yaw = host.yawTowards(host.bossX(), host.bossZ(), target.m_20185_(), target.m_20189_());
            host.setBossYaw(state.yaw);
            host.getElite().m_21561_(true); // drawstring out for the wind-up
            // A 16-block, 35-degree cone that resolves when the wind-up ends.
            state.cone = host.getFloor()
                    .telegraph(FloorShape.cone(host.bossX(), host.bossZ(), state.yaw, RADIUS,
                            ANGLE_DEGREES))
                    .impactIn(WINDUP_TICKS)
                    .damage(FloorDamage.hit(DAMAGE))
                    .add();
            host.sound(SoundEvents.f_11842_, 1.0F, 0.6F);
            return state;
        }

        @Override
        public int length(EliteFight host, State state) {
            return WINDUP_TICKS + RECOVERY_TICKS;
        }

        @Override
        public void tick(EliteFight host, State state, int elapsed) {
            // Everything resolves on tick 20 of the 26-tick move.
            if (elapsed != WINDUP_TICKS) {
                return;
            }
            // Chilled to everyone caught by the cone.
            StrayEliteMoves.chillPlayersIn(host, state.cone.getShape(), CHILL_TICKS,
                    CHILL_AMPLIFIER);
            // The cone resolves first, then the fan looses.
            host.getFloor().impact(state.cone, getName(),
                    RuneBossSoundCue.THROW, 0.6F);
            // With 5 bolts the ratio steps 0, 0.25, 0.5, 0.75, 1, giving offsets of −17.5, −8.75,
            // 0, 8.75 and 17.5 degrees, which span the cone's 35 degrees.
            for (int i = 0; i < BOLTS; i++) {
                double ratio = i / (double) (BOLTS - 1);
                float yaw = (float) (state.yaw + Math.toRadians(ANGLE_DEGREES) * (ratio - 0.5));
                // The empty hit callback and markVisualOnly leave all the damage to the cone
                // impact above.
                IceBoltEntity bolt =
                        new IceBoltEntity(host.getElite(),
                                IceBoltEntity.Model.ARROW, hit -> {});
                BossDamageRules.markVisualOnly(bolt);
                // Launched from just below eye height.
                bolt.m_6034_(host.bossX(), host.getElite().m_20188_() - 0.1, host.bossZ());
                // Flat launch: the direction comes from the yaw with a zero vertical part, at
                // BOLT_SPEED.
                bolt.m_6686_(FloorShape.forwardX(yaw), 0, FloorShape.forwardZ(yaw), BOLT_SPEED, 0);
                host.getLevel().m_7967_(bolt);
            }
            // One sound for the whole fan rather than one per bolt.
            host.getLevel().m_6269_(null, host.getElite(),
                    ModSounds.ICE_BOLT_ARROW, SoundSource.HOSTILE,
                    0.6F, 0.9F);
            host.getElite().m_21561_(false); // released
        }

        @Override
        public void finish(EliteFight host, State state, boolean cancelled) {
            // Runs whether or not the move was cancelled, so an interrupted volley never leaves
            // the bow drawn.
            host.getElite().m_21561_(false);
        }
    }

    /**
     * Frost Nova: a chilling ring around the elite; on impact it leaps away from the target and
     * lands with Vulnerable stacks.
     */
    static final class FrostNova extends BossFightAttack<EliteFight, FrostNova.State> {

        private static final int WINDUP_TICKS = 12; // 0.6s
        private static final int LEAP_TICKS = 8;
        private static final int RECOVERY_TICKS = 4;
        private static final float RADIUS = 3.5f;
        private static final double DAMAGE = 1.0;
        private static final double LEAP_DISTANCE = 6.0;
        private static final double LEAP_ARC = 1.2;
        // Keeps the landing point away from the arena edge.
        private static final double ARENA_MARGIN = 1.5;

        /**
         * from and the landing point are both taken on the burst tick, so the glide starts where
         * the elite stood at impact.
         */
        static final class State {
            private FloorTelegraph circle;
            private Vec3 from;
            private double landingX;
            private double landingZ;
        }

        /**
         * Applied on landing, leaving the 4 recovery ticks and beyond as the punish window.
         */
        private static final int VULNERABLE_STACKS = 3;
        private static final int VULNERABLE_TICKS = 40; // 2s

        FrostNova() {
            super("elite_stray_frost_nova", "Frost Nova");
        }

        @Override
        public State start(EliteFight host) {
            State state = new State();
            // A 3.5-block circle centred on the elite, resolving on tick 12.
            state.circle = host.getFloor()
                    .telegraph(FloorShape.circle(host.bossX(), host.bossZ(), RADIUS))
                    .fill(FloorTelegraph.Fill.IN)
                    .impactIn(WINDUP_TICKS)
                    .damage(FloorDamage.hit(DAMAGE))
                    .add();
            host.sound(SoundEvents.f_144204_, 1.5F, 0.6F);
            return state;
        }

        @Override
        public int length(EliteFight host, State state) {
            return WINDUP_TICKS + LEAP_TICKS + RECOVERY_TICKS;
        }

        @Override
        public void tick(EliteFight host, State state, int elapsed) {
            // planLeap runs before from is captured; both read the elite's position on this same
            // tick.
            if (elapsed == WINDUP_TICKS) {
                // The burst: chill, impact and particles, then the leap begins.
                StrayEliteMoves.chillPlayersIn(host, state.circle.getShape(),
                        CHILL_TICKS, CHILL_AMPLIFIER);
                host.getFloor().impact(state.circle, getName(),
                        RuneBossSoundCue.CRACK, 0.8F);
                host.getLevel()
                        .m_8767_(ParticleTypes.f_175821_, host.bossX(),
                                host.getFloorY() + 0.5, host.bossZ(), 40, RADIUS * 0.5, 0.3,
                                RADIUS * 0.5, 0.02);
                planLeap(host, state);
                state.from = host.getElite().m_20182_();
                // Set true only for the glide; it is set back to false on landing and in finish,
                // so a cancelled leap never leaves it on.
                host.getElite().m_20242_(true);
                host.sound(RuneBossSoundCue.LEAP);
            }
            // Glides on ticks 13 to 19 with progress (elapsed − 12) / 8, from 0.125 to 0.875; tick
            // 20 teleports to the landing point instead of gliding to 1.0.
            if (elapsed > WINDUP_TICKS && elapsed < WINDUP_TICKS + LEAP_TICKS) {
                host.glide(state.from, state.landingX, state.landingZ,
                        (elapsed - WINDUP_TICKS) / (double) LEAP_TICKS, LEAP_ARC);
            }
            if (elapsed == WINDUP_TICKS + LEAP_TICKS) {
                host.getElite().m_20242_(false);
                host.teleportBoss(state.landingX, state.landingZ);
                // Three Vulnerable stacks for 40 ticks.
                host.getElite().m_7292_(VulnerableEffect.withStacks(
                        VULNERABLE_STACKS, VULNERABLE_TICKS));
            }
        }

        /** Land away from the target (or forward if there is none), kept inside the arena. */
        private void planLeap(EliteFight host, State state) {
            // getTarget may return null here, unlike castTarget used by the other moves, hence the
            // fallback to facing.
            ServerPlayer target = host.getTarget();
            double awayX, awayZ;
            if (target == null) {
                awayX = host.bossForwardX();
                awayZ = host.bossForwardZ();
            } else {
                awayX = host.bossX() - target.m_20185_();
                awayZ = host.bossZ() - target.m_20189_();
            }
            // Normalises the away vector. Example: elite at (10, 0), target at (7, 4) gives (3,
            // −4), magnitude 5, and an unclamped landing at (13.6, −4.8).
            double magnitude = Math.sqrt(awayX * awayX + awayZ * awayZ);
            // A target standing on the elite gives a near-zero vector, so the facing direction is
            // used as is, divided by 1.
            if (magnitude < 1.0E-4) {
                awayX = host.bossForwardX();
                awayZ = host.bossForwardZ();
                magnitude = 1.0;
            }
            // insideArena keeps the landing point 1.5 blocks inside the arena edge.
            double[] landing = host.insideArena(
                    host.bossX() + awayX / magnitude * LEAP_DISTANCE,
                    host.bossZ() + awayZ / magnitude * LEAP_DISTANCE,
                    ARENA_MARGIN);
            state.landingX = landing[0];
            state.landingZ = landing[1];
        }

        @Override
        public void finish(EliteFight host, State state, boolean cancelled) {
            // Like FrostVolley's finish, it resets the flag whether or not the move was cancelled.
            host.getElite().m_20242_(false);
        }
    }

    /**
     * Blizzard (enraged): stripes across the arena at a random angle and parity; after impact the
     * stripes stay behind as marked ice.
     */
    static final class Blizzard extends BossFightAttack<EliteFight, Blizzard.State> {

        private static final int WINDUP_TICKS = 30; // 1.5s
        private static final int RECOVERY_TICKS = 6;
        private static final float RADIUS = 15f;
        private static final float STRIPE_WIDTH = 2.5f;
        private static final double DAMAGE = 0.8;
        private static final int ICE_LASTS_TICKS = 80; // 4s

        static final class State {
            private FloorTelegraph stripes;
        }

        Blizzard() {
            super("elite_stray_blizzard", "Blizzard");
        }

        @Override
        public State start(EliteFight host) {
            State state = new State();
            // A random yaw in [0, π) and a parity of 0 or 1 choose the stripe layout, so
            // successive blizzards differ.
            float yaw = (float) (host.random().nextDouble() * Math.PI);
            int parity = host.random().nextInt(2);
            // Centred on the arena rather than the elite, so the pattern covers the arena whatever
            // the elite's position.
            state.stripes = host.getFloor()
                    .telegraph(FloorShape.stripes(host.getArena().centreX(), host.getArena().centreZ(),
                            RADIUS, STRIPE_WIDTH, parity, yaw))
                    .impactIn(WINDUP_TICKS)
                    .damage(FloorDamage.hit(DAMAGE))
                    .add();
            host.sound(RuneBossSoundCue.WHISPER);
            host.sound(SoundEvents.f_144200_, 1.5F, 0.5F);
            return state;
        }

        @Override
        public int length(EliteFight host, State state) {
            return WINDUP_TICKS + RECOVERY_TICKS;
        }

        @Override
        public void tick(EliteFight host, State state, int elapsed) {
            // All damage resolves on tick 30 of the 36-tick move.
            if (elapsed != WINDUP_TICKS) {
                return;
            }
            StrayEliteMoves.chillPlayersIn(host, state.stripes.getShape(),
                    CHILL_TICKS, CHILL_AMPLIFIER);
            // After the impact the same shape is added as a MARK hazard for 80 ticks; Kit.tick's
            // check then gives a 15-tick chill at each of the eight 10-tick checks that fall in
            // that time.
            host.getFloor().impact(state.stripes, getName(),
                    RuneBossSoundCue.CRACK, 0.7F);
            // The stripes linger as marked ice; the kit chills anyone standing in them.
            host.getFloor().addHazard(state.stripes.getShape(),
                    FloorTelegraph.Style.MARK, ICE_LASTS_TICKS,
                    null, getName());
        }
    }
}
