/*
 * Defines the Wither Skeleton elite's kit: an identity colour and a fixed two-move rotation with a
 * 90-tick gap. Each move is a shared single instance, and its per-cast data lives in a State
 * object that start creates and that is handed back to length and tick, where elapsed counts ticks
 * since the cast began. Both moves place FloorTelegraph shapes on the host's floor. At each impact
 * tick they add a corruption stack to every player inside the shape, and only then tell the floor
 * to resolve the hit.
 */
package selnenor.vault.entity.entity.elite.fight;

import selnenor.vault.entity.boss.fight.BossFightAttack;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.boss.rune.RuneBossSoundCue;
import selnenor.vault.entity.entity.elite.EliteWitherSkeleton;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;

/**
 * The Wither Skeleton elite's move rotation and identity in one place.
 * <p>
 * Both moves pile on {@link EliteWitherSkeleton#addCorruptionStack corruption} for every player
 * they hit.
 */
public final class WitherSkeletonEliteMoves {
    private WitherSkeletonEliteMoves() {}

    /**
     * These instances hold no per-cast fields, so one object can serve every fight at once.
     */
    private static final SkullBarrage SKULL_BARRAGE = new SkullBarrage();
    private static final WitherCleave WITHER_CLEAVE = new WitherCleave();

    /** Adds a corruption stack to every player inside the shape. */
    private static void corruptPlayersIn(EliteFight host, FloorShape shape) {
        // Passes each player found by the host's shape test to the static addCorruptionStack; when
        // the shape holds no players, nothing is added.
        host.playersIn(shape).forEach(EliteWitherSkeleton::addCorruptionStack);
    }

    /** The move rotation. Skull barrage, then Wither Cleave. */
    public static final class Kit implements EliteFightKit {

        private static final int ROTATION_GAP_TICKS = 90;
        private static final int IDENTITY_RGB = 14169146;

        @Override
        public int identityRgb() {
            return IDENTITY_RGB;
        }

        @Override
        public List<BossFightAttack<EliteFight, ?>> rotation() {
            return List.of(SKULL_BARRAGE, WITHER_CLEAVE);
        }

        @Override
        public int rotationGapTicks() {
            return ROTATION_GAP_TICKS;
        }
    }

    /**
     * Three skull strikes dropped under the target. Each blast corrupts and, once enraged, leaves
     * a pool of soul fire where it hit.
     */
    static final class SkullBarrage extends BossFightAttack<EliteFight, SkullBarrage.State> {

        //the volley: gap between skulls, lead-in on the victim, fall time
        private static final int WAVES = 3;
        private static final int WAVE_GAP_TICKS = 10;
        private static final int FOLLOW_TICKS = 6;
        private static final int FALL_TICKS = 24;
        private static final int RECOVERY_TICKS = 4;

        //skull radius and hit damage
        private static final float RADIUS = 2.5f;
        private static final double DAMAGE = 1.2;

        //enrage makes the floor burn where the skulls hit
        private static final float SOUL_FIRE_RADIUS = 2f;
        private static final int SOUL_FIRE_TICKS = 100;
        private static final double SOUL_FIRE_DAMAGE_PER_SECOND = 0.5;

        static final class State {
            private ServerPlayer target;
            private final List<FloorTelegraph> skulls = new ArrayList<>();
        }

        SkullBarrage() {
            super("elite_wither_skeleton_skull_barrage", "Skull Barrage");
        }

        @Override
        public State start(EliteFight host) {
            State state = new State();
            // The target is fixed when the cast starts, so all three skulls chase this player even
            // if the fight's target changes later.
            state.target = host.castTarget();
            return state;
        }

        @Override
        public int length(EliteFight host, State state) {
            // The move lasts until the last skull lands, plus recovery. Waves drop at 0, 10 and
            // 20, the last impact comes at 20 + 24 = 44, and the move ends at 48.
            return (WAVES - 1) * WAVE_GAP_TICKS + FALL_TICKS + RECOVERY_TICKS;
        }

        @Override
        public void tick(EliteFight host, State state, int elapsed) {
            //drop a skull on the living target every gap
            if (elapsed % WAVE_GAP_TICKS == 0 && elapsed / WAVE_GAP_TICKS < WAVES) {
                // A dead target skips that wave entirely, so fewer than three skulls may fall.
                if (state.target.m_6084_()) {
                    host.faceTowards(state.target.m_20185_(), state.target.m_20189_());
                    // The circle starts on the target and follows them for 6 ticks. It impacts 24
                    // ticks after it was placed.
                    state.skulls.add(host.getFloor()
                            .telegraph(FloorShape.circle(state.target.m_20185_(), state.target.m_20189_(), RADIUS))
                            .followPlayerFor(state.target, FOLLOW_TICKS).fill(FloorTelegraph.Fill.IN).impactIn(FALL_TICKS)
                            .damage(FloorDamage.hit(DAMAGE)).add());
                    host.sound(SoundEvents.f_12558_, 0.7f, 1.2f);
                }
            }

            // Each stored skull lands at its list index times the gap plus the fall time, so index
            // 1 resolves at 10 + 24 = 34.
            for (int wave = 0; wave < state.skulls.size(); wave++) {
                if (elapsed != wave * WAVE_GAP_TICKS + FALL_TICKS) {
                    continue;
                }
                FloorTelegraph skull = state.skulls.get(wave);
                FloorShape shape = skull.getShape();
                //corrupt before the impact resolves
                corruptPlayersIn(host, shape);
                host.getFloor().impact(skull, getName(), RuneBossSoundCue.CRACK, 0.8f);
                host.getLevel().m_8767_(ParticleTypes.f_123745_, shape.x(), host.getFloorY() + 0.3, shape.z(),
                        18, 1, 0.2, 1, 0.02);
                host.getLevel().m_8767_(ParticleTypes.f_123813_, shape.x(), host.getFloorY() + 0.5, shape.z(),
                        1, 0, 0, 0, 0);
                // Enrage is checked at each impact, not when the skull dropped. Any skull landing
                // after the elite enrages leaves a pool of radius 2 that lasts 100 ticks.
                if (host.isEnraged()) {
                    host.getFloor().addHazard(FloorShape.circle(shape.x(), shape.z(), SOUL_FIRE_RADIUS),
                            FloorTelegraph.Style.POOL, SOUL_FIRE_TICKS,
                            FloorDamage.hit(SOUL_FIRE_DAMAGE_PER_SECOND), "Soul Fire");
                }
            }
        }
    }

    /**
     * A forward cone aimed at the target that corrupts everyone it hits.
     */
    static final class WitherCleave extends BossFightAttack<EliteFight, WitherCleave.State> {

        private static final int WINDUP_TICKS = 16;
        private static final int RECOVERY_TICKS = 6;

        private static final float RADIUS = 5f;
        private static final float ANGLE_DEGREES = 100f;
        private static final double DAMAGE = 1.8;

        static final class State {
            private FloorTelegraph cone;
        }

        WitherCleave() {
            super("elite_wither_skeleton_wither_cleave", "Wither Cleave");
        }

        @Override
        public State start(EliteFight host) {
            State state = new State();
            ServerPlayer target = host.requireTarget();
            // The aim is taken once, here. The cone stays where it was placed even if the elite or
            // the target moves during the 16-tick windup.
            float yaw = host.yawTowards(host.bossX(), host.bossZ(), target.m_20185_(), target.m_20189_());
            host.setBossYaw(yaw);

            state.cone = host.getFloor()
                    .telegraph(FloorShape.cone(host.bossX(), host.bossZ(), yaw, RADIUS, ANGLE_DEGREES))
                    .fill(FloorTelegraph.Fill.SWEEP).impactIn(WINDUP_TICKS).damage(FloorDamage.hit(DAMAGE)).add();
            host.sound(SoundEvents.f_12559_, 1.4f, 0.6f);
            return state;
        }

        @Override
        public int length(EliteFight host, State state) {
            // The impact comes at tick 16, followed by 6 ticks of recovery, for 22 ticks in all.
            return WINDUP_TICKS + RECOVERY_TICKS;
        }

        @Override
        public void tick(EliteFight host, State state, int elapsed) {
            // Only the impact tick does any work; the windup is carried by the telegraph's sweep
            // fill.
            if (elapsed != WINDUP_TICKS) {
                return;
            }
            host.getElite().m_6674_(InteractionHand.MAIN_HAND);
            // Corruption is applied before the floor resolves the hit, the same order the barrage
            // uses.
            corruptPlayersIn(host, state.cone.getShape());
            host.getFloor().impact(state.cone, getName(), RuneBossSoundCue.SLICE, 0.9f);
        }
    }
}
