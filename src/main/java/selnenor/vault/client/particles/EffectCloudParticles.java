/*
 * Spawns the client-side particles that draw an effect cloud, one call per cloud tick. tick gets
 * the client level, runs emitAround, and then binds the floor layer particle once the cloud has
 * started. emitAround picks the look's colours and may spawn the one-shot ring. It then stops if
 * the cloud is waiting or in its final 40 ticks; otherwise it finds the floor under the centre and
 * scatters rim pixels plus one look-specific ground scatter. Every count comes from
 * GreedDripParticle.rollPixelsThisTick, given a rate scaled by the cloud's circumference or area.
 * All emitters and CloudSpot share one random source.
 */
package selnenor.vault.client.particles;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.entity.entity.EffectCloudLook;
import selnenor.vault.entity.entity.EffectCloudVisual;
import selnenor.vault.util.AnimationTicks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side emitter for the look-specific particles of an {@link EffectCloudVisual}: a one-shot
 * spawn ring, a pulsing rim along the cloud's edge, and per-look churn scattered over the floor
 * inside the cloud's footprint. It also keeps the {@link EffectCloudFloorLayerParticle} bound to the
 * cloud once the cloud has started.
 */
@OnlyIn(Dist.CLIENT)
public final class EffectCloudParticles {
    /**
     * Shared by every emitter in this class and by CloudSpot. It is seeded from the nano clock, so
     * particle layouts differ between runs.
     */
    private static final RandomSource RANDOM = JavaRandom.ofNanoTime();

    /** Reference radius for the spawn ring's pixel count, which scales linearly with radius. */
    private static final double SPAWN_RING_REFERENCE_RADIUS = 4;
    /**
     * Ring pixels scale linearly with radius against this count at radius 4: radius 2 gives 85
     * pixels and radius 6 gives 255.
     */
    private static final int SPAWN_RING_PIXELS_AT_REFERENCE_RADIUS = 170;
    /**
     * Lifetime, drag and fade ticks go unchanged into NovaWaveParticles.WaveShape along with the
     * scaled pixel count.
     */
    private static final int SPAWN_RING_TICKS = 12;
    private static final double SPAWN_RING_DRAG = 0.80;
    private static final int SPAWN_RING_FADE_TICKS = 6;

    /** Rim density in pixels per block of circumference, per second. */
    private static final float EDGE_PIXELS_PER_BLOCK_PER_SECOND = 1.9F;
    /**
     * Rim pixels get a fixed lifetime and hold. Their peak alpha of 0.65 is multiplied by the
     * pulse, so the actual peak swings between 0.13 and 0.65.
     */
    private static final int EDGE_LIFE_TICKS = 31;
    private static final float EDGE_HOLD = 0.3F;
    private static final float EDGE_PEAK_ALPHA = 0.65F;
    /** Period of the rim's brightness pulse, in seconds. */
    private static final float EDGE_PULSE_SECONDS = 1.9F;
    /**
     * The pulse multiplier is floor + depth * sin, so it ranges from 0.6 - 0.4 = 0.2 up to 0.6 +
     * 0.4 = 1.0.
     */
    private static final float EDGE_PULSE_FLOOR = 0.6F;
    private static final float EDGE_PULSE_DEPTH = 0.4F;

    // Ground-level rates below are per square block of cloud footprint, per second.
    private static final float TICKS_PER_SECOND = 20.0F;

    /**
     * At radius 3 the area is about 28.27, so stains are requested at about 17.0 per second and
     * bubbles at about 7.1.
     */
    private static final float TOXIC_STAIN_PER_AREA_PER_SECOND = 0.6F;
    private static final float TOXIC_BUBBLES_PER_AREA_PER_SECOND = 0.25F;
    private static final double TOXIC_BUBBLE_MAX_HEIGHT = 0.3;
    private static final double TOXIC_BUBBLE_RISE_SPEED = 0.015;

    /**
     * Frost has the sparsest floor marks; rime streaks are further thinned by
     * FloorPlacement.keepForViewer.
     */
    private static final float FROST_RIME_PER_AREA_PER_SECOND = 0.04F;
    private static final float FROST_FLAKES_PER_AREA_PER_SECOND = 0.12F;
    private static final double FROST_FLAKE_HEIGHT = 0.5;
    private static final int FROST_FLAKE_LIFE_TICKS = 30;
    private static final float FROST_FLAKE_HOLD = 0.6F;

    /**
     * Heal has the densest glow of the looks: at radius 3, about 31.1 per second.
     */
    private static final float HEAL_GLOW_PER_AREA_PER_SECOND = 1.1F;
    private static final float HEAL_MOTES_PER_AREA_PER_SECOND = 0.32F;
    private static final int HEAL_GLOW_LIFE_TICKS = 26;
    private static final float HEAL_GLOW_HOLD = 0.4F;
    private static final float HEAL_GLOW_PEAK_ALPHA = 0.7F;

    /**
     * Fear wisps drift around the centre; their lifetime is not a constant but is rolled per wisp
     * in spawnFear.
     */
    private static final float FEAR_WISPS_PER_AREA_PER_SECOND = 0.25F;
    private static final double FEAR_WISP_SPEED = 0.03;
    private static final double FEAR_WISP_MAX_HEIGHT = 0.3;
    private static final double FEAR_WISP_DRAG = 0.98;
    private static final float FEAR_WISP_PEAK_ALPHA = 0.85F;
    private static final float FEAR_WISP_FADE_IN = 0.2F;
    private static final float FEAR_SHADOW_PER_AREA_PER_SECOND = 0.3F;
    private static final int FEAR_SHADOW_LIFE_TICKS = 30;
    private static final float FEAR_SHADOW_HOLD = 0.5F;
    private static final float FEAR_SHADOW_PEAK_ALPHA = 0.7F;

    private static final float BLOOD_SPLATS_PER_AREA_PER_SECOND = 0.25F;
    // Splat stamps scatter within 1.5 px of their spot.
    private static final double BLOOD_SPLAT_SPREAD = 1.5 / 16.0;
    private static final int BLOOD_SPLAT_LIFE_TICKS = 40;
    private static final float BLOOD_SPLAT_HOLD = 0.6F;
    private static final float BLOOD_SPLAT_PEAK_ALPHA = 0.9F;
    /**
     * Drips are much rarer than splats: at radius 3 about 1.7 per second against about 7.1.
     */
    private static final float BLOOD_DRIPS_PER_AREA_PER_SECOND = 0.06F;
    private static final double BLOOD_DRIP_GRAVITY = 0.01;
    private static final int BLOOD_DRIP_LIFE_TICKS = 34;
    private static final float BLOOD_DRIP_HOLD = 0.5F;

    // Flat floor pixels for the plain and ember looks.
    private static final float PLAIN_PER_AREA_PER_SECOND = 0.4F;
    /**
     * Shared by PLAIN and EMBER; only the colour array passed in differs.
     */
    private static final int PLAIN_LIFE_TICKS = 26;
    private static final float PLAIN_HOLD = 0.4F;
    private static final float PLAIN_PEAK_ALPHA = 0.8F;

    /**
     * Only static members, so no instances are made.
     */
    private EffectCloudParticles() {
    }

    /** Emits this tick's cloud particles around a live cloud. */
    public static <T extends Entity & EffectCloudVisual> void tick(T cloud) {
        // With no client level there is nothing to spawn into, and the whole tick, floor layer
        // included, is skipped.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        // Runs before the floor layer check, so the spawn ring can appear while the cloud is still
        // waiting to start.
        emitAround(level, cloud);
        // Keep the static floor layer bound to this cloud once it has started.
        if (!cloud.isWaitingToStart()) {
            EffectCloudFloorLayerParticle.keepFor(level, cloud);
        }
    }

    /**
     * Takes only the EffectCloudVisual view of the cloud. The Entity bound is needed only by tick
     * for the floor layer.
     */
    static void emitAround(ClientLevel level, EffectCloudVisual cloud) {
        Vec3 center = cloud.cloudPosition();
        float radius = cloud.cloudRadius();
        // Colours are resolved once per call. For PLAIN this allocates a new one-element array
        // from the cloud colour.
        LookColors colors = LookColors.of(cloud.getLook(), cloud.cloudColor());

        // One-shot ring when the cloud claims it, with a pixel count scaled by radius.
        if (cloud.claimSpawnRing()) {
            // Float radius times int is divided by a double and then rounded; for example, radius
            // 3.3 gives 170 * 3.3 / 4 = 140.25, rounded to 140.
            int ringPixels = (int) Math.round(
                SPAWN_RING_PIXELS_AT_REFERENCE_RADIUS * radius / SPAWN_RING_REFERENCE_RADIUS);
            NovaWaveParticles.spawnRing(level, center, radius,
                new NovaWaveParticles.WaveShape(SPAWN_RING_TICKS, SPAWN_RING_DRAG, SPAWN_RING_FADE_TICKS, ringPixels),
                ringPixels, colors.ring(), RANDOM);
        }

        // ── Ongoing effect: edge glow + ground churn, only while the cloud is active and not fading out ──
        if (cloud.isWaitingToStart() || isFadingOut(cloud)) {
            return;
        }
        // Floor height under the cloud's centre.
        double floorY = FloorPlacement.floorBelow(level, center);
        spawnEdge(level, center, floorY, radius, colors.edge());

        // Footprint area in square blocks, for example about 28.27 at radius 3. All ground rates
        // scale with it, so a zero radius requests nothing.
        float area = (float) (Math.PI * radius * radius);
        // Each look has one branch. EMBER and PLAIN make the same call and differ only in the
        // colours LookColors gave them.
        switch (cloud.getLook()) {
            case TOXIC -> spawnToxic(level, center, floorY, radius, area);
            case FROST -> spawnFrost(level, center, floorY, radius, area);
            case HEAL -> spawnHeal(level, center, floorY, radius, area);
            case FEAR -> spawnFear(level, center, floorY, radius, area);
            case BLOOD -> spawnBlood(level, center, floorY, radius, area);
            // Embers use the plain scatter with the ember palette.
            case EMBER -> spawnPlain(level, center, floorY, radius, area, colors.edge());
            case PLAIN -> spawnPlain(level, center, floorY, radius, area, colors.edge());
        }
    }

    // ── Rim ─────────────────────────────────────────────────────────────────────────────────────────

    /**
     * Scatters flat pixels on the floor along the cloud's circular edge, their alpha pulsing over
     * time.
     */
    private static void spawnEdge(ClientLevel level, Vec3 center, double floorY, float radius, int[] colors) {
        // One pulse cycle per EDGE_PULSE_SECONDS, keyed to game time.
        float elapsed = AnimationTicks.of(level.m_46467_(), 0.0F);
        // Progress grows by one per 38 ticks of elapsed animation time. The sine below then
        // repeats once per unit of progress.
        float pulseProgress = elapsed / (TICKS_PER_SECOND * EDGE_PULSE_SECONDS);
        // Computed once per call, so every rim pixel spawned this tick shares the same alpha
        // scale.
        float pulseAlpha = EDGE_PULSE_FLOOR + EDGE_PULSE_DEPTH * (float) Math.sin(2 * Math.PI * pulseProgress);

        // Rim density follows the edge length: at radius 3 the circumference is about 18.85,
        // giving a rate of about 35.8 per second.
        float circumference = (float) (2 * Math.PI * radius);
        int pixels = GreedDripParticle.rollPixelsThisTick(RANDOM, EDGE_PIXELS_PER_BLOCK_PER_SECOND * circumference);
        for (int i = 0; i < pixels; i++) {
            // Uniform angle puts pixels evenly around the edge, on average, at exactly the cloud
            // radius.
            double angle = RANDOM.nextDouble() * Math.PI * 2;
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;
            // Each rim point lies on the floor found near it.
            double y = FloorPlacement.floorNear(level, x, floorY, z);
            // A NaN height means no floor near that point. The pixel is dropped, not retried, so
            // rims over gaps come out thinner.
            if (Double.isNaN(y)) {
                continue;
            }
            // Zero velocity keeps the pixel where it lands. Its peak alpha is the rim peak times
            // this tick's pulse.
            NovaWaveParticles.addOnFloor(new DelayedPixelParticle(
                level, x, y, z, 0, 0, 0, 1, 0, EDGE_LIFE_TICKS, colors, RANDOM)
                .lyingFlat(0.03F)
                .withHold(EDGE_HOLD)
                .withPeakAlpha(EDGE_PEAK_ALPHA * pulseAlpha)
                .withPixels(1), x, y, z, RANDOM);
        }
    }

    // ── Ground-level churn ──────────────────────────────────────────────────────────────────────────

    /** A random point inside the cloud's circular footprint, uniform over its area, with the floor near it. */
    private record CloudSpot(double x, double y, double z) {
        /**
         * Taking the square root of the random value makes points uniform over the disc. Without
         * it they would crowd the centre; with it, half land within about 0.707 of the radius.
         */
        static CloudSpot random(ClientLevel level, Vec3 center, double floorY, float radius) {
            double ang = RANDOM.nextDouble() * Math.PI * 2;
            double r = Math.sqrt(RANDOM.nextDouble()) * radius;
            double x = center.f_82479_ + Math.cos(ang) * r;
            double z = center.f_82481_ + Math.sin(ang) * r;
            // y is NaN where no floor was found (see hasFloor).
            return new CloudSpot(x, FloorPlacement.floorNear(level, x, floorY, z), z);
        }

        /**
         * Every ground emitter checks this and skips spots without a floor, so the counts rolled
         * are upper bounds.
         */
        boolean hasFloor() {
            return !Double.isNaN(y);
        }
    }

    /**
     * Stains and bubbles are rolled separately, and each spot does its own floor lookup.
     */
    static void spawnToxic(ClientLevel level, Vec3 p, double floorY, float radius, float area) {
        int stains = GreedDripParticle.rollPixelsThisTick(RANDOM, TOXIC_STAIN_PER_AREA_PER_SECOND * area);
        for (int i = 0; i < stains; i++) {
            CloudSpot s = CloudSpot.random(level, p, floorY, radius);
            if (!s.hasFloor()) continue;
            NovaWaveParticles.spawnToxicStainPixel(level, s.x(), s.y(), s.z(), 0.0F, RANDOM);
        }
        int bubbles = GreedDripParticle.rollPixelsThisTick(RANDOM, TOXIC_BUBBLES_PER_AREA_PER_SECOND * area);
        for (int i = 0; i < bubbles; i++) {
            CloudSpot s = CloudSpot.random(level, p, floorY, radius);
            if (!s.hasFloor()) continue;
            // Bubble height is 0.3 times 0.3 to 1.0, which is 0.09 to 0.3 blocks. Rise speed is
            // 0.015 times 0.7 to 1.3, which is 0.0105 to 0.0195.
            NovaWaveParticles.spawnToxicBubble(level, s.x(), s.y(), s.z(),
                TOXIC_BUBBLE_MAX_HEIGHT * NovaWaveParticles.between(RANDOM, 0.3, 1.0),
                TOXIC_BUBBLE_RISE_SPEED * NovaWaveParticles.between(RANDOM, 0.7, 1.3), 0.0F, RANDOM);
        }
    }

    /**
     * Rime streaks are flat marks; flakes are single pixels that fall onto the floor.
     */
    private static void spawnFrost(ClientLevel level, Vec3 p, double floorY, float radius, float area) {
        int rimes = GreedDripParticle.rollPixelsThisTick(RANDOM, FROST_RIME_PER_AREA_PER_SECOND * area);
        for (int i = 0; i < rimes; i++) {
            CloudSpot s = CloudSpot.random(level, p, floorY, radius);
            if (!s.hasFloor()) continue;
            // Rime streaks are thinned by FloorPlacement.keepForViewer.
            if (!FloorPlacement.keepForViewer(s.x(), s.y(), s.z(), RANDOM.nextFloat())) continue;
            // Each streak gets a random direction over the full circle.
            NovaWaveParticles.spawnRimeStreakAt(level, s.x(), s.y(), s.z(), RANDOM.nextDouble() * Math.PI * 2, 0.0F, RANDOM);
        }
        int flakes = GreedDripParticle.rollPixelsThisTick(RANDOM, FROST_FLAKES_PER_AREA_PER_SECOND * area);
        for (int i = 0; i < flakes; i++) {
            CloudSpot s = CloudSpot.random(level, p, floorY, radius);
            if (!s.hasFloor()) continue;
            // Flakes start above the floor and fall; betweenHeights stops them just above it.
            NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level, s.x(),
                s.y() + FROST_FLAKE_HEIGHT * NovaWaveParticles.between(RANDOM, 0.5, 1.0), s.z(),
                NovaWaveParticles.between(RANDOM, -0.004, 0.004), -NovaWaveParticles.between(RANDOM, 0.01, 0.018),
                NovaWaveParticles.between(RANDOM, -0.004, 0.004), 1, 0, FROST_FLAKE_LIFE_TICKS,
                NovaWaveParticles.SNOW_COLORS, RANDOM).withPixels(1).withHold(FROST_FLAKE_HOLD)
                .betweenHeights(s.y() + 0.02, Double.POSITIVE_INFINITY), s.x(), s.y(), s.z(), RANDOM);
        }
    }

    /**
     * Flat glow pixels form the bulk of the look; motes go through
     * NovaWaveParticles.spawnHealMote.
     */
    private static void spawnHeal(ClientLevel level, Vec3 p, double floorY, float radius, float area) {
        int glow = GreedDripParticle.rollPixelsThisTick(RANDOM, HEAL_GLOW_PER_AREA_PER_SECOND * area);
        for (int i = 0; i < glow; i++) {
            CloudSpot s = CloudSpot.random(level, p, floorY, radius);
            if (!s.hasFloor()) continue;
            NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level, s.x(), s.y(), s.z(), 0, 0, 0, 1, 0,
                HEAL_GLOW_LIFE_TICKS, NovaWaveParticles.HEAL_COLORS, RANDOM).lyingFlat(0.025F)
                .withHold(HEAL_GLOW_HOLD).withPeakAlpha(HEAL_GLOW_PEAK_ALPHA), s.x(), s.y(), s.z(), RANDOM);
        }
        int motes = GreedDripParticle.rollPixelsThisTick(RANDOM, HEAL_MOTES_PER_AREA_PER_SECOND * area);
        for (int i = 0; i < motes; i++) {
            CloudSpot s = CloudSpot.random(level, p, floorY, radius);
            if (!s.hasFloor()) continue;
            NovaWaveParticles.spawnHealMote(level, s.x(), s.y(), s.z(), 0.0F, RANDOM);
        }
    }

    /**
     * Wisps move; shadows are flat, still pixels like the other floor marks.
     */
    private static void spawnFear(ClientLevel level, Vec3 p, double floorY, float radius, float area) {
        int wisps = GreedDripParticle.rollPixelsThisTick(RANDOM, FEAR_WISPS_PER_AREA_PER_SECOND * area);
        for (int i = 0; i < wisps; i++) {
            CloudSpot s = CloudSpot.random(level, p, floorY, radius);
            if (!s.hasFloor()) continue;
            // Wisps drift tangentially around the centre, held in a band just above the floor.
            double angle = Math.atan2(s.z() - p.f_82481_, s.x() - p.f_82479_) + Math.PI * 0.5
                + NovaWaveParticles.between(RANDOM, -0.3, 0.3);
            // Speed ranges from 0.021 to 0.039 blocks per tick before drag.
            double speed = FEAR_WISP_SPEED * NovaWaveParticles.between(RANDOM, 0.7, 1.3);
            // Wisps start 0.05 to 0.3 above the floor and stay between 0.03 and 0.3 above it.
            // Lifetime is 20 plus 0 to 12, so 20 to 32 ticks.
            NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level,
                s.x(), s.y() + NovaWaveParticles.between(RANDOM, 0.05, 0.3), s.z(),
                Math.cos(angle) * speed, 0, Math.sin(angle) * speed, FEAR_WISP_DRAG, 0,
                20 + RANDOM.nextInt(13), NovaWaveParticles.FEAR_WISP_COLORS, RANDOM)
                .withPeakAlpha(FEAR_WISP_PEAK_ALPHA).withFadeIn(FEAR_WISP_FADE_IN)
                .betweenHeights(s.y() + 0.03, s.y() + FEAR_WISP_MAX_HEIGHT).followingFloor(s.y()),
                s.x(), s.y(), s.z(), RANDOM);
        }
        // Shadows use the same flat, still setup as heal glow, with a longer hold.
        int shadows = GreedDripParticle.rollPixelsThisTick(RANDOM, FEAR_SHADOW_PER_AREA_PER_SECOND * area);
        for (int i = 0; i < shadows; i++) {
            CloudSpot s = CloudSpot.random(level, p, floorY, radius);
            if (!s.hasFloor()) continue;
            NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level, s.x(), s.y(), s.z(), 0, 0, 0, 1, 0,
                FEAR_SHADOW_LIFE_TICKS, NovaWaveParticles.FEAR_SHADOW_COLORS, RANDOM).lyingFlat(0.02F)
                .withHold(FEAR_SHADOW_HOLD).withPeakAlpha(FEAR_SHADOW_PEAK_ALPHA), s.x(), s.y(), s.z(), RANDOM);
        }
    }

    /**
     * Splats come in stamp clusters; drips fall from above.
     */
    private static void spawnBlood(ClientLevel level, Vec3 p, double floorY, float radius, float area) {
        int splats = GreedDripParticle.rollPixelsThisTick(RANDOM, BLOOD_SPLATS_PER_AREA_PER_SECOND * area);
        for (int i = 0; i < splats; i++) {
            CloudSpot s = CloudSpot.random(level, p, floorY, radius);
            if (!s.hasFloor()) continue;
            // Splats are thinned by FloorPlacement.keepForViewer.
            if (!FloorPlacement.keepForViewer(s.x(), s.y(), s.z(), RANDOM.nextFloat())) continue;
            // Each splat stamps 2-4 flat pixels around the spot.
            int stamps = 2 + RANDOM.nextInt(3);
            for (int stamp = 0; stamp < stamps; stamp++) {
                // Stamps go through NovaWaveParticles.add rather than addOnFloor. They use the
                // spot's floor height with offset x and z.
                NovaWaveParticles.add(new DelayedPixelParticle(level,
                    s.x() + NovaWaveParticles.between(RANDOM, -BLOOD_SPLAT_SPREAD, BLOOD_SPLAT_SPREAD), s.y(),
                    s.z() + NovaWaveParticles.between(RANDOM, -BLOOD_SPLAT_SPREAD, BLOOD_SPLAT_SPREAD), 0, 0, 0, 1, 0,
                    BLOOD_SPLAT_LIFE_TICKS, NovaWaveParticles.BLOOD_COLORS, RANDOM).lyingFlat(0.02F)
                    .withHold(BLOOD_SPLAT_HOLD).withPeakAlpha(BLOOD_SPLAT_PEAK_ALPHA));
            }
        }
        // Drips start 0.3 to 0.5 above the floor, fall under gravity, and are held 0.02 above it
        // by the lower height bound.
        int drips = GreedDripParticle.rollPixelsThisTick(RANDOM, BLOOD_DRIPS_PER_AREA_PER_SECOND * area);
        for (int i = 0; i < drips; i++) {
            CloudSpot s = CloudSpot.random(level, p, floorY, radius);
            if (!s.hasFloor()) continue;
            // Drips start above the floor and fall under gravity until just above it.
            NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level, s.x(),
                s.y() + NovaWaveParticles.between(RANDOM, 0.3, 0.5), s.z(), 0, 0, 0, 1, 0,
                BLOOD_DRIP_LIFE_TICKS, NovaWaveParticles.BLOOD_COLORS, RANDOM).withGravity(BLOOD_DRIP_GRAVITY)
                .withHold(BLOOD_DRIP_HOLD).withPixels(1)
                .betweenHeights(s.y() + 0.02, Double.POSITIVE_INFINITY),
                s.x(), s.y(), s.z(), RANDOM);
        }
    }

    /**
     * The colours come from the caller. For PLAIN they are a single RGB tint; for EMBER they are
     * the ember array.
     */
    private static void spawnPlain(ClientLevel level, Vec3 p, double floorY, float radius, float area, int[] colors) {
        int embers = GreedDripParticle.rollPixelsThisTick(RANDOM, PLAIN_PER_AREA_PER_SECOND * area);
        for (int i = 0; i < embers; i++) {
            CloudSpot s = CloudSpot.random(level, p, floorY, radius);
            if (!s.hasFloor()) {
                continue;
            }
            NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level, s.x(), s.y(), s.z(), 0, 0, 0, 1, 0,
                PLAIN_LIFE_TICKS, colors, RANDOM).lyingFlat(0.02F)
                .withHold(PLAIN_HOLD).withPeakAlpha(PLAIN_PEAK_ALPHA),
                s.x(), s.y(), s.z(), RANDOM);
        }
    }

    /**
     * A lifetime of zero or less never counts as fading. Otherwise, with lifetime 200, age 160
     * leaves 40 ticks and fades, while age 159 leaves 41 and does not.
     */
    private static boolean isFadingOut(EffectCloudVisual cloud) {
        return cloud.lifetimeTicks() > 0 && cloud.lifetimeTicks() - cloud.ageTicks() <= 40;
    }

    // ── Per-look colour selection ───────────────────────────────────────────────────────────────────

    /** The tint arrays for one look: the spawn ring and the edge/floor scatter. */
    private record LookColors(int[] ring, int[] edge) {
        /**
         * Picks the tint arrays for {@code look}.
         *
         * @param fillColor the cloud's colour, used without its alpha for {@link EffectCloudLook#PLAIN}.
         */
        static LookColors of(EffectCloudLook look, int fillColor) {
            // A switch expression, so every look must yield a pair or it will not compile.
            return switch (look) {
                case TOXIC -> new LookColors(NovaWaveParticles.TOXIC_COLORS, NovaWaveParticles.TOXIC_COLORS);
                // Frost is the only look whose ring and edge arrays differ: ice for the ring, rime
                // for the edge and floor.
                case FROST -> new LookColors(NovaWaveParticles.ICE_COLORS, NovaWaveParticles.RIME_COLORS);
                case HEAL -> new LookColors(NovaWaveParticles.HEAL_COLORS, NovaWaveParticles.HEAL_COLORS);
                case FEAR -> new LookColors(NovaWaveParticles.FEAR_COLORS, NovaWaveParticles.FEAR_COLORS);
                case BLOOD -> new LookColors(NovaWaveParticles.BLOOD_COLORS, NovaWaveParticles.BLOOD_COLORS);
                case EMBER -> new LookColors(NovaWaveParticles.EMBER_COLORS, NovaWaveParticles.EMBER_COLORS);
                case PLAIN -> {
                    // The mask keeps the low 24 RGB bits and drops the alpha byte, so 0x80FF8800
                    // becomes 0xFF8800. Ring and edge share this one new array.
                    int[] plain = { fillColor & 0xFFFFFF };
                    yield new LookColors(plain, plain);
                }
            };
        }
    }

    /** The edge tint for {@code look}. */
    static int[] edgeColors(EffectCloudLook look, int fillColor) {
        // Gives code elsewhere in the package the same edge tint that emitAround uses. For PLAIN
        // it builds a new array each call.
        return LookColors.of(look, fillColor).edge();
    }
}
