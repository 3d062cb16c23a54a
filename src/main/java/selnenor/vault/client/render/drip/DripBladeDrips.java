package selnenor.vault.client.render.drip;

import com.mojang.math.Matrix4f;
import com.mojang.math.Vector3f;
import com.mojang.math.Vector4f;

import selnenor.vault.client.particles.DelayedPixelParticle;
import selnenor.vault.client.particles.FloorPlacement;
import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drips, embers and sparks thrown off rendered blades: rendering each
 * weapon records where its blade points are this frame, and the client tick
 * spawns particles from the latest record.
 *
 * <p>Drips hang briefly where they leave the blade, then fall until they
 * rest just above the floor below. Drips and embers only spawn for blades
 * recorded with them enabled.
 *
 * <p>Records are kept only while the blade sits within
 * {@link #MAX_BLADE_DISTANCE_FROM_HOLDER} of its holder. The emitter key
 * includes the hand so dual wielding keeps both blades distinct.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "the_vault", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DripBladeDrips {

    /**
     * Ticks an emitter can go without rendering before its record is dropped.
     */
    private static final int STALE_AFTER_TICKS = 2;

    /**
     * Most drips and embers spawned across all blades in one client tick.
     */
    private static final int MAX_DRIPS_PER_TICK = 10;

    /**
     * Farthest a blade may be drawn from its holder and still be recorded.
     */
    private static final double MAX_BLADE_DISTANCE_FROM_HOLDER = 4.0;

    /**
     * Random blade points sampled per drip; the drip leaves from the lowest.
     */
    private static final int BLADE_POINTS_TRIED_PER_DRIP = 3;

    /**
     * Client ticks a drip lives.
     */
    private static final int DRIP_VISIBLE_TICKS = 40;

    /**
     * Client ticks a drip hangs where it left the blade before it falls.
     */
    private static final int DRIP_HANG_TICKS = 5;

    /**
     * Downward acceleration in blocks per client tick squared.
     */
    private static final double DRIP_GRAVITY_PER_TICK = 0.01;

    /**
     * No drag: a falling drip keeps its speed.
     */
    private static final double NO_DRAG = 1.0;

    /**
     * Share of a drip's life spent fading in.
     */
    private static final float DRIP_FADE_IN_SHARE = 0.08F;

    /**
     * Share of a drip's life held at full opacity before it starts fading.
     */
    private static final float DRIP_HOLD_SHARE = 0.7F;

    /**
     * Size of a drip in pixels.
     */
    private static final int DRIP_PIXELS = 1;

    /**
     * Height above the floor at which a drip comes to rest.
     */
    private static final double DRIP_REST_HEIGHT_ABOVE_FLOOR = 2.0 / 64.0;

    /**
     * Added to the camera's yaw to turn the view rotation around.
     */
    private static final float CAMERA_FACING_BACKWARDS_DEGREES = 180.0f;

    /**
     * Upward speed of a fresh ember, in blocks per client tick. Drag slows the
     * rise so embers linger over the blade.
     */
    private static final double EMBER_RISE_PER_TICK = 0.03;

    /**
     * How much an ember's rise varies, as a fraction of its base speed.
     */
    private static final double EMBER_RISE_SPREAD = 0.4;

    /**
     * Maximum sideways speed of a fresh ember, in blocks per client tick — a small wander
     * so they do not all rise in a single column.
     */
    private static final double EMBER_DRIFT_PER_TICK = 0.004;

    /**
     * Drag applied to embers each tick.
     */
    private static final double EMBER_DRAG = 0.97;


    /**
     * Base lifetime of an ember in client ticks.
     */
    private static final int EMBER_VISIBLE_TICKS = 28;

    /**
     * How much an ember's lifetime varies, as a fraction of its base.
     */
    private static final float EMBER_LIFE_SPREAD = 0.3f;

    /**
     * Share of an ember's life spent fading in.
     */
    private static final float EMBER_FADE_IN_SHARE = 0.1f;

    /**
     * Share of an ember's life held at full opacity before it fades.
     */
    private static final float EMBER_HOLD_SHARE = 0.4f;

    /**
     * Size of an ember in pixels.
     */
    private static final int EMBER_PIXELS = 1;

    /**
     * Drag applied to sparks each tick, so they fly out fast and slow down quickly.
     */
    private static final double SPARK_DRAG = 0.9;

    /**
     * Downward pull on a spark, in blocks per client tick per tick.
     */
    private static final double SPARK_GRAVITY_PER_TICK = 0.004;

    /**
     * Upward bias added to a spark's random throw direction before it is normalised.
     */
    private static final double SPARK_UPWARD_SHARE = 0.6;

    /**
     * How much sparks vary in speed, as a fraction of the base speed.
     */
    private static final float SPARK_SPEED_SPREAD = 0.4f;

    /**
     * How much a spark's lifetime varies, as a fraction of the base lifetime.
     */
    private static final float SPARK_LIFE_SPREAD = 0.3f;

    /**
     * Share of a spark's life held at full brightness before it fades.
     */
    private static final float SPARK_HOLD_SHARE = 0.35f;

    /**
     * Size of a spark in pixels.
     */
    private static final int SPARK_PIXELS = 1;

    /**
     * Emitter keys: the right hand, the left hand, then the parts of worn equipment slots.
     */
    private static final int RIGHT_HAND_EMITTER = 0;
    private static final int LEFT_HAND_EMITTER = 1;
    private static final int FIRST_ARMOUR_EMITTER = 2;
    private static final int ARMOUR_PARTS_PER_SLOT = 4;

    /**
     * Latest pose of every emitter's blade, keyed by holder and emitter.
     * Records are dropped once stale, and all are cleared when there is no level.
     */
    private static final Map<BladeKey, BladePose> BLADES = new HashMap<>();

    private static final RandomSource RANDOM = JavaRandom.ofNanoTime();

    /**
     * Count of unpaused client ticks, used to tell when records go stale.
     */
    private static long clientTicks;

    private DripBladeDrips() {}

    /** Emitter key for a renderer that already knows which of the entity's hands it is drawing. */
    static int handEmitter(boolean leftHand) {
        return leftHand ? LEFT_HAND_EMITTER : RIGHT_HAND_EMITTER;
    }

    /** Emitter key for one part of a worn equipment slot. Armour keys start after the hand keys,
     * so held hands and worn armour share one key space without colliding.
     */
    static int armourEmitter(EquipmentSlot slot, int part) {
        // With m_20749_() returning 1 and part 2, the key is 2 + 4 + 2 = 8. A part of 4 or more
        // would reuse the next slot's keys.
        return FIRST_ARMOUR_EMITTER + slot.m_20749_() * ARMOUR_PARTS_PER_SLOT + part;
    }

    /**
     * Record where one emitter's blade is drawn this frame. Called from inside a render pass.
     *
     * @param modelToView the pose matrix the model was drawn under
     */
    static void recordEmitter(LivingEntity holder, int emitter, Matrix4f modelToView, DripModelShape shape, DripLook look,
            @Nullable DripFlame.Moment flame, boolean dripsAndEmbers, float sparkShare) {
        // Returning here keeps every stored record holding at least one blade point, because the
        // spawners below index blade points at random and the distance test reads point 0.
        if (shape.bladePointCount() == 0) {
            return;
        }
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        Matrix4f modelToWorldFromCamera = viewToWorldRotation(camera);
        modelToWorldFromCamera.m_27644_(modelToView); // (R|t) * M
        Vec3 cameraPosition = camera.m_90583_();
        // Only blade point 0 is tested, so a long blade can pass even when its far points lie more
        // than 4 blocks from the holder.
        if (!bladeIsNearHolder(holder, modelToWorldFromCamera, cameraPosition, shape)) {
            return;
        }
        // The record is keyed by entity id and emitter and refreshed in place. Its
        // sparkedFlameStart therefore carries over between frames, so one flame run sparks only
        // once.
        BLADES.computeIfAbsent(new BladeKey(holder.m_142049_(), emitter), key -> new BladePose())
                .update(modelToWorldFromCamera, cameraPosition, shape, look, flame, dripsAndEmbers, sparkShare,
                        clientTicks);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handling only the END phase runs the spawning once per client tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            // Records do not outlive the level they were recorded in.
            BLADES.clear();
            return;
        }
        // Nothing spawns and no record ages while the game is paused.
        if (minecraft.m_91104_()) {
            return;
        }
        // The tick count only advances while unpaused, so a pause never makes records stale.
        clientTicks++;

        int dripsLeftThisTick = MAX_DRIPS_PER_TICK;
        Iterator<BladePose> blades = BLADES.values().iterator();
        while (blades.hasNext()) {
            BladePose blade = blades.next();
            // With STALE_AFTER_TICKS at 2, a record stamped at tick 10 survives ticks 11 and 12
            // and is removed at tick 13.
            if (clientTicks - blade.recordedAtTick > STALE_AFTER_TICKS) {
                // The blade has not been rendered lately: drop its record.
                blades.remove();
                continue;
            }
            // Sparks are spawned before the drip check and outside the shared budget. Spark-only
            // emitters still spark, and sparks are capped per flame rather than by
            // MAX_DRIPS_PER_TICK.
            spawnSparksOnBurst(minecraft, level, blade);
            if (!blade.dripsAndEmbers) {
                // This emitter only throws sparks.
                continue;
            }
            // Drips and embers draw from one per-tick budget.
            int drips = Math.min(GreedDripParticle.rollPixelsThisTick(RANDOM, blade.look.dripsPerSecond()),
                    dripsLeftThisTick);
            for (int drip = 0; drip < drips; drip++) {
                spawnDrip(minecraft, level, blade);
            }
            dripsLeftThisTick -= drips;
            // Embers take what drips leave of the same budget, so a busy tick favours drips.
            // Blades later in the map's iteration order may get nothing this tick.
            int embers = Math.min(GreedDripParticle.rollPixelsThisTick(RANDOM, blade.look.embersPerSecond()),
                    dripsLeftThisTick);
            for (int ember = 0; ember < embers; ember++) {
                spawnEmber(minecraft, level, blade);
            }
            dripsLeftThisTick -= embers;
        }
    }


    /**
     * Fling a burst of sparks from the tip once per flame, the first tick its burst has started.
     * The count scales with the look's sparks, the flame's boost and the emitter's spark share.
     */
    private static void spawnSparksOnBurst(Minecraft minecraft, ClientLevel level, BladePose blade) {
        DripFlame.Moment flame = blade.flame;
        // Skips when there is no flame, its burst has not begun, this run already sparked, or
        // there are no tip points to throw from. sparkedFlameStart starts at Long.MIN_VALUE, so
        // the first run qualifies.
        if (flame == null || !flame.burstStarted() || flame.startedAt() == blade.sparkedFlameStart
                || blade.shape.tipPointCount() == 0) {
            return;
        }
        // The run is stamped before the count is rolled, so a run that rolls zero sparks is not
        // retried on the next tick.
        blade.sparkedFlameStart = flame.startedAt();
        float wanted = blade.look.flame().sparks() * flame.boost() * blade.sparkShare;
        int whole = (int) wanted;
        // Rounds at random so the average matches: a wanted count of 2.3 gives 2 sparks, or 3
        // sparks 30% of the time.
        int sparks = whole + (RANDOM.nextFloat() < (wanted - whole) ? 1 : 0);
        if (sparks == 0) {
            return;
        }
        sparks = Math.min(DripFlame.MAX_SPARKS_PER_FLAME, GreedDripParticle.scaleForParticleSetting(sparks));
        for (int spark = 0; spark < sparks; spark++) {
            Vec3 position = blade.worldPositionOf(blade.shape.tipPoints, RANDOM.nextInt(blade.shape.tipPointCount()));
            // The y component lies between 0.1 and 1.1 before normalising, so every spark leaves
            // with an upward part.
            Vec3 direction = new Vec3(RANDOM.nextDouble() - 0.5,
                    RANDOM.nextDouble() - 0.5 + SPARK_UPWARD_SHARE,
                    RANDOM.nextDouble() - 0.5).m_82541_();
            // 0.05 times (1 plus or minus 0.4) gives speeds from 0.03 to 0.07 blocks per tick.
            double speed = DripFlame.SPARK_SPEED * (1.0 + (RANDOM.nextDouble() * 2.0 - 1.0) * SPARK_SPEED_SPREAD);
            // 14 times (1 plus or minus 0.3) rounds to between 10 and 18 ticks.
            int visibleTicks = Math.round(DripFlame.SPARK_LIFE_TICKS * (1.0f + (RANDOM.nextFloat() * 2.0f - 1.0f) * SPARK_LIFE_SPREAD));
            minecraft.f_91061_.m_107344_(new DelayedPixelParticle(level,
                    position.f_82479_, position.f_82480_, position.f_82481_,
                    direction.f_82479_ * speed, direction.f_82480_ * speed, direction.f_82481_ * speed,
                    SPARK_DRAG, 0.0f, visibleTicks, blade.look.sparkColors(), RANDOM)
                    .withPixels(SPARK_PIXELS)
                    .withGravity(SPARK_GRAVITY_PER_TICK)
                    .withHold(SPARK_HOLD_SHARE));
        }
    }

    /**
     * Drop one drip from the lowest of a few sampled blade points, so drips
     * read as falling off the blade rather than out of its middle.
     */
    private static void spawnDrip(Minecraft minecraft, ClientLevel level, BladePose blade) {
        Vec3 position = lowestOfRandomBladePoints(blade);
        // Rest just above the floor when it is below the drip; otherwise fall without a lower bound.
        double floorY = FloorPlacement.floorBelow(level, position);
        // With the floor at 64.0, a drip rests at 64.03125. A floor at or above the drip leaves
        // its fall unbounded.
        double restY = floorY < position.f_82480_
                ? floorY + DRIP_REST_HEIGHT_ABOVE_FLOOR
                : Double.NEGATIVE_INFINITY;
        minecraft.f_91061_.m_107344_(new DelayedPixelParticle(level,
                position.f_82479_, position.f_82480_, position.f_82481_,
                0.0, 0.0, 0.0, NO_DRAG, 0.0f, DRIP_VISIBLE_TICKS, blade.look.dripColors(), RANDOM)
                .withPixels(DRIP_PIXELS)
                .withHang(DRIP_HANG_TICKS)
                .withGravity(DRIP_GRAVITY_PER_TICK)
                .withFadeIn(DRIP_FADE_IN_SHARE)
                .withHold(DRIP_HOLD_SHARE)
                .betweenHeights(restY, Double.POSITIVE_INFINITY));
    }

    /**
     * Throw one ember from a random blade point, rising slowly and drifting a little sideways.
     */
    private static void spawnEmber(Minecraft minecraft, ClientLevel level, BladePose blade) {
        Vec3 position = blade.worldPositionOf(blade.shape.bladePoints, RANDOM.nextInt(blade.shape.bladePointCount()));
        // Rise speeds range from 0.018 to 0.042 blocks per tick; lifetimes round to between 20 and
        // 36 ticks.
        double rise = EMBER_RISE_PER_TICK * (1.0 + (RANDOM.nextDouble() * 2.0 - 1.0) * EMBER_RISE_SPREAD);
        int visibleTicks = Math.round(EMBER_VISIBLE_TICKS * (1.0f + (RANDOM.nextFloat() * 2.0f - 1.0f) * EMBER_LIFE_SPREAD));
        minecraft.f_91061_.m_107344_(new DelayedPixelParticle(level,
                position.f_82479_, position.f_82480_, position.f_82481_,
                (RANDOM.nextDouble() * 2.0 - 1.0) * EMBER_DRIFT_PER_TICK,
                rise,
                (RANDOM.nextDouble() * 2.0 - 1.0) * EMBER_DRIFT_PER_TICK,
                EMBER_DRAG, 0.0f, visibleTicks, blade.look.emberColors(), RANDOM)
                .withPixels(EMBER_PIXELS)
                .withFadeIn(EMBER_FADE_IN_SHARE)
                .withHold(EMBER_HOLD_SHARE));
    }

    /**
     * The lowest of {@link #BLADE_POINTS_TRIED_PER_DRIP} random blade points.
     */
    private static Vec3 lowestOfRandomBladePoints(BladePose blade) {
        Vec3 lowest = null;
        for (int attempt = 0; attempt < BLADE_POINTS_TRIED_PER_DRIP; attempt++) {
            Vec3 point = blade.worldPositionOf(blade.shape.bladePoints,
                    RANDOM.nextInt(blade.shape.bladePointCount()));
            // BLADE_POINTS_TRIED_PER_DRIP is at least 1, so lowest is never null on return. The
            // same point may be drawn more than once.
            if (lowest == null || point.f_82480_ < lowest.f_82480_) {
                lowest = point;
            }
        }
        return lowest;
    }

    /**
     * Whether the blade's first point lies within {@link #MAX_BLADE_DISTANCE_FROM_HOLDER}
     * of its holder.
     */
    private static boolean bladeIsNearHolder(LivingEntity holder, Matrix4f modelToWorldFromCamera, Vec3 cameraPosition, DripModelShape shape) {
        Vec3 bladePoint = worldPositionOf(modelToWorldFromCamera, cameraPosition, shape.bladePoints, 0);
        // Squared distances are compared against 4.0 * 4.0 = 16, which avoids a square root.
        return bladePoint.m_82557_(holder.m_20182_()) <= MAX_BLADE_DISTANCE_FROM_HOLDER * MAX_BLADE_DISTANCE_FROM_HOLDER;
    }

    /** Rotation from view space to world axes, built from the camera's yaw and pitch. */
    private static Matrix4f viewToWorldRotation(Camera camera) {
        Matrix4f rotation = new Matrix4f(Vector3f.f_122225_
                .m_122240_(-(camera.m_90590_() + CAMERA_FACING_BACKWARDS_DEGREES)));
        rotation.m_27646_(Vector3f.f_122223_.m_122240_(-camera.m_90589_()));
        return rotation;
    }

    private static Vec3 worldPositionOf(Matrix4f modelToWorldFromCamera, Vec3 cameraPosition, float[] points, int pointIndex) {
        // Points are packed xyz triples, so point i occupies indices 3i to 3i+2. A w of 1 lets the
        // matrix's translation apply.
        Vector4f point = new Vector4f(points[pointIndex * 3], points[pointIndex * 3 + 1], points[pointIndex * 3 + 2], 1.0f);
        point.m_123607_(modelToWorldFromCamera);
        // The matrix yields offsets from the camera; adding the camera position gives world
        // coordinates.
        return cameraPosition.m_82520_(point.m_123601_(), point.m_123615_(), point.m_123616_());
    }

    /**
     * Identifies one emitter: the holder's entity id and the emitter key.
     */
    private record BladeKey(int holderId, int emitter) {}

    /**
     * One emitter's latest blade: its pose and shape, plus the look gathered
     * at record time. Created once per emitter and refreshed in place every frame.
     */
    private static final class BladePose {

        /** Maps model-space blade points to world space relative to the camera position. */
        private final Matrix4f modelToWorldFromCamera = new Matrix4f();

        private Vec3 cameraPosition = Vec3.f_82478_;

        private DripModelShape shape;

        private DripLook look;


        @Nullable
        private DripFlame.Moment flame;

        private boolean dripsAndEmbers;

        private float sparkShare;

        /**
         * Long.MIN_VALUE lets the first flame run's start differ from it.
         */
        private long sparkedFlameStart = Long.MIN_VALUE;

        private long recordedAtTick;

        private void update(Matrix4f modelToWorldFromCamera, Vec3 cameraPosition, DripModelShape shape, DripLook look,
                @Nullable DripFlame.Moment flame, boolean dripsAndEmbers, float sparkShare, long tick) {
            this.modelToWorldFromCamera.m_162210_(modelToWorldFromCamera);
            this.cameraPosition = cameraPosition;
            this.shape = shape;
            this.look = look;
            this.flame = flame;
            this.dripsAndEmbers = dripsAndEmbers;
            this.sparkShare = sparkShare;
            this.recordedAtTick = tick;
        }

        private Vec3 worldPositionOf(float[] points, int pointIndex) {
            return DripBladeDrips.worldPositionOf(modelToWorldFromCamera, cameraPosition, points, pointIndex);
        }
    }
}
