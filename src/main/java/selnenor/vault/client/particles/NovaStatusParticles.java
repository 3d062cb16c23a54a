/*
 * Spawns client-side status-effect particles around living entities on every living tick.
 * onLivingTick drops anything not in a ClientLevel or failing the m_21224_/m_20145_ checks, draws
 * ember orbits, then either hands the mob to ClassicAbilityParticles or picks a spawn method per
 * active effect. Each spawn method scales a per-second rate by the effect's share and has
 * GreedDripParticle.rollPixelsThisTick turn it into a count for this tick. It then places each
 * particle at a point from randomSpotAround and skips points where no floor was found. All of them
 * draw from the one static RANDOM.
 */
package selnenor.vault.client.particles;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.gear.etching.EmberOrbit;
import selnenor.vault.init.ModEffects;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(Dist.CLIENT)
public final class NovaStatusParticles {
    /**
     * A single RandomSource, seeded once from the nano clock, shared by every spawn method and
     * passed on to the NovaWaveParticles helpers.
     */
    private static final RandomSource RANDOM = JavaRandom.ofNanoTime();
    /**
     * Ambient effects get a quarter of every rate, so the base 15 poison bubbles per second become
     * 3.75.
     */
    private static final float AMBIENT_EFFECT_SHARE_OF_PARTICLES = 0.25f;

    /**
     * For an entity 1.8 tall this puts the waist at 0.9 above its feet, before any stack scaling.
     */
    private static final double WAIST_SHARE_OF_HEIGHT = 0.5;
    private static final float POISONED_BUBBLES_PER_SECOND = 15;
    private static final double POISONED_BUBBLE_RISE_SPEED = 0.015;
    private static final double POISONED_POP_MIN_SHARE_OF_WAIST = 0.25;
    private static final float POISONED_STAIN_PIXELS_PER_SECOND = 20;
    private static final double POISONED_STAIN_SPREAD = 0.15;
    /**
     * Rates grow linearly with the amplifier: amplifier 2 gives 15 × (1 + 0.6 × 2) = 33 bubbles
     * per second.
     */
    private static final float POISONED_BUBBLES_PER_EXTRA_STACK = 0.6f;
    private static final float POISONED_STAINS_PER_EXTRA_STACK = 0.3f;
    private static final double POISONED_POP_HEIGHT_PER_EXTRA_STACK = 0.25;
    private static final float BURNING_EMBERS_PER_SECOND = 10;
    private static final double BURNING_EMBER_RISE_SPEED = 0.02;
    private static final double BURNING_POP_MIN_SHARE_OF_WAIST = 0.5;
    private static final double BURNING_POP_MAX_SHARE_OF_WAIST = 1.3;
    private static final float BURNING_SMOKE_WISPS_PER_SECOND = 2.5f;
    private static final double BURNING_SMOKE_HEIGHT_ABOVE_HEAD = 0.15;
    private static final double BURNING_SMOKE_SPREAD_SHARE_OF_WIDTH = 0.3;
    private static final float CHILLED_PIXELS_PER_SECOND = 20;
    private static final double CHILLED_RING_OFFSET = 0.18;
    private static final int CHILLED_PIXEL_LIFE_TICKS = 24;
    private static final float CHILLED_PIXEL_HOLD = 0.5f;
    private static final float CHILLED_FLAKES_PER_SECOND = 1.5f;
    private static final double CHILLED_FLAKE_HEIGHT = 0.45;
    private static final int CHILLED_FLAKE_LIFE_TICKS = 26;
    private static final float CHILLED_FLAKE_HOLD = 0.6f;
    private static final float FROZEN_PIXELS_PER_SECOND = 8;
    private static final int FROZEN_PIXEL_LIFE_TICKS = 22;
    private static final float FROZEN_PIXEL_HOLD = 0.5f;
    private static final double ICE_BLOCK_HALF_WIDTH = 0.5;
    private static final float FROZEN_SPARKLES_PER_SECOND = 2;
    private static final double FROZEN_SPARKLE_MAX_HEIGHT = 0.35;
    private static final int FROZEN_SPARKLE_LIFE_TICKS = 6;
    private static final float FROZEN_SPARKLE_HOLD = 0.3f;

    private static final int[] SPARKLE_COLORS = {0xFFFFFF};

    private NovaStatusParticles() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingUpdateEvent event) {
        LivingEntity entity = event.getEntityLiving();
        // The pattern match both rejects non-client levels and binds level for the calls below.
        if (!(entity.f_19853_ instanceof ClientLevel level) || entity.m_21224_() || entity.m_20145_()) {
            return;
        }
        // Ember orbits are handled before the classic check, so they appear in both particle
        // styles.
        int emberOrbits = EmberOrbit.orbitsOn(entity);
        if (emberOrbits > 0) {
            EmberOrbitLook.tick(level, entity, emberOrbits);
        }
        // In classic mode the early return skips every effect-specific particle for this mob.
        if (ClassicAbilityParticles.isClassic()) {
            ClassicAbilityParticles.tickMob(level, entity);
            return;
        }

        MobEffectInstance poisoned = entity.m_21124_(ModEffects.NOVA_DOT);
        if (poisoned != null) {
            // The raw amplifier is passed on, so amplifier 0 (a single stack) yields the base
            // rates and heights.
            spawnPoisoned(level, entity, shareOfParticles(poisoned), poisoned.m_19564_());
        }

        MobEffectInstance burning = entity.m_21124_(ModEffects.BURNING);
        if (burning != null) {
            spawnBurning(level, entity, shareOfParticles(burning));
        }

        MobEffectInstance frozen = entity.m_21124_(ModEffects.GLACIAL_SHATTER);
        MobEffectInstance chilled = entity.m_21124_(ModEffects.CHILLED);
        // Frozen wins over chilled; a mob carrying both only shows the frozen look.
        if (frozen != null) {
            spawnFrozen(level, entity, shareOfParticles(frozen));
        } else if (chilled != null) {
            spawnChilled(level, entity, shareOfParticles(chilled));
        }
    }

    private static float shareOfParticles(MobEffectInstance effect) {
        // Only the m_19571_ flag matters; duration and amplifier play no part here.
        return effect.m_19571_() ? AMBIENT_EFFECT_SHARE_OF_PARTICLES : 1.0f;
    }

    // Poison bubbles popping up to around waist height plus toxic stain pixels on the floor;
    // each extra stack adds more of both and raises the bubbles.
    private static void spawnPoisoned(ClientLevel level, LivingEntity entity, float shareOfParticles, int amplifier) {
        // Trace for width 0.6, height 1.8, amplifier 1: halfWidth 0.3, waistHeight 0.9 × 1.25 =
        // 1.125, bubblesPerSecond 15 × 1.6 = 24.
        double halfWidth = entity.m_20205_() / 2.0;
        double waistHeight = entity.m_20206_() * WAIST_SHARE_OF_HEIGHT * (1.0 + POISONED_POP_HEIGHT_PER_EXTRA_STACK * amplifier);
        float bubblesPerSecond = POISONED_BUBBLES_PER_SECOND * (1.0f + POISONED_BUBBLES_PER_EXTRA_STACK * amplifier);

        int bubbles = GreedDripParticle.rollPixelsThisTick(RANDOM, bubblesPerSecond * shareOfParticles);
        while (bubbles-- > 0) {
            // Taking the square root of a uniform draw spreads points evenly over the disc's area
            // instead of bunching them at the centre.
            var spot = randomSpotAround(level, entity, Math.sqrt(RANDOM.nextDouble()) * halfWidth);
            if (spot.hasFloor()) {
                // Each bubble pops at 25–100% of the scaled waist height and rises at 70–130% of
                // the base speed.
                NovaWaveParticles.spawnPoisonBubble(level, spot.x(), spot.floorY(), spot.z(),
                        waistHeight * NovaWaveParticles.between(RANDOM, POISONED_POP_MIN_SHARE_OF_WAIST, 1.0),
                        POISONED_BUBBLE_RISE_SPEED * NovaWaveParticles.between(RANDOM, 0.7, 1.3), 0.0f, amplifier, RANDOM);
            }
        }

        // Stains reach past the hitbox by 0.15 per stack: width 0.6 at amplifier 0 gives 0.45, at
        // amplifier 2 it gives 0.75.
        double stainSpread = halfWidth + POISONED_STAIN_SPREAD * (1 + amplifier);
        int stains = GreedDripParticle.rollPixelsThisTick(RANDOM,
                POISONED_STAIN_PIXELS_PER_SECOND * (1.0f + POISONED_STAINS_PER_EXTRA_STACK * amplifier) * shareOfParticles);
        while (stains-- > 0) {
            var spot = randomSpotAround(level, entity, Math.sqrt(RANDOM.nextDouble()) * stainSpread);
            if (spot.hasFloor()) {
                NovaWaveParticles.spawnToxicStainPixel(level, spot.x(), spot.floorY(), spot.z(),
                        0.0f, NovaWaveParticles.POISONED_MOB_STAIN, RANDOM);
            }
        }
    }

    // Ember bubbles rising from the floor around the mob, with smoke wisps above its head.
    private static void spawnBurning(ClientLevel level, LivingEntity entity, float shareOfParticles) {
        double halfWidth = entity.m_20205_() / 2.0;
        // Burning has no stack scaling; only the ambient share changes its rates.
        double waistHeight = entity.m_20206_() * WAIST_SHARE_OF_HEIGHT;

        int embers = GreedDripParticle.rollPixelsThisTick(RANDOM, BURNING_EMBERS_PER_SECOND * shareOfParticles);
        while (embers-- > 0) {
            var spot = randomSpotAround(level, entity, Math.sqrt(RANDOM.nextDouble()) * halfWidth);
            if (spot.hasFloor()) {
                // Pops land between half and 1.3 times waist height, so some embers climb past the
                // waist.
                NovaWaveParticles.spawnEmberBubble(level, spot.x(), spot.floorY(), spot.z(),
                        waistHeight * NovaWaveParticles.between(RANDOM, BURNING_POP_MIN_SHARE_OF_WAIST, BURNING_POP_MAX_SHARE_OF_WAIST),
                        BURNING_EMBER_RISE_SPEED * NovaWaveParticles.between(RANDOM, 0.7, 1.3), RANDOM);
            }
        }

        // Wisps are spread over a square of ±30% of the full width and start 0.15 above the head.
        // They skip the floor lookup, so they spawn even over a drop.
        double smokeSpread = entity.m_20205_() * BURNING_SMOKE_SPREAD_SHARE_OF_WIDTH;
        int wisps = GreedDripParticle.rollPixelsThisTick(RANDOM, BURNING_SMOKE_WISPS_PER_SECOND * shareOfParticles);
        while (wisps-- > 0) {
            NovaWaveParticles.spawnSmokeWisp(level,
                    entity.m_20185_() + NovaWaveParticles.between(RANDOM, -smokeSpread, smokeSpread),
                    entity.m_20186_() + entity.m_20206_() + BURNING_SMOKE_HEIGHT_ABOVE_HEAD,
                    entity.m_20189_() + NovaWaveParticles.between(RANDOM, -smokeSpread, smokeSpread), RANDOM);
        }
    }

    // A ring of rime pixels on the floor just outside the mob, plus a few snow flakes drifting down.
    private static void spawnChilled(ClientLevel level, LivingEntity entity, float shareOfParticles) {
        double halfWidth = entity.m_20205_() / 2.0;

        int ringPixels = GreedDripParticle.rollPixelsThisTick(RANDOM, CHILLED_PIXELS_PER_SECOND * shareOfParticles);
        while (ringPixels-- > 0) {
            // The distance is not square-rooted, so pixels form a band rather than a disc: width
            // 0.6 gives radii 0.39 to 0.516.
            var spot = randomSpotAround(level, entity,
                    halfWidth + CHILLED_RING_OFFSET * NovaWaveParticles.between(RANDOM, 0.5, 1.2));
            if (spot.hasFloor()) {
                // Lifetime varies 80–120% around 24 ticks, and about one pixel in five is drawn
                // two pixels wide.
                NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level, spot.x(), spot.floorY(), spot.z(),
                                0.0, 0.0, 0.0, 1.0, 0.0f,
                                NovaWaveParticles.lifeAround(RANDOM, CHILLED_PIXEL_LIFE_TICKS, 0.8, 1.2),
                                NovaWaveParticles.RIME_COLORS, RANDOM)
                                .lyingFlat(0.025f)
                                .withHold(CHILLED_PIXEL_HOLD)
                                .withPixels(RANDOM.nextFloat() < 0.8f ? 1 : 2),
                        spot.x(), spot.floorY(), spot.z(), RANDOM);
            }
        }

        int flakes = GreedDripParticle.rollPixelsThisTick(RANDOM, CHILLED_FLAKES_PER_SECOND * shareOfParticles);
        while (flakes-- > 0) {
            var spot = randomSpotAround(level, entity, Math.sqrt(RANDOM.nextDouble()) * halfWidth);
            if (spot.hasFloor()) {
                // Flakes start 0.27–0.45 above the floor and fall 0.01–0.018 per tick with slight
                // sideways drift. Their lower height bound sits 0.02 above the floor, with no
                // upper bound.
                NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level, spot.x(),
                                spot.floorY() + CHILLED_FLAKE_HEIGHT * NovaWaveParticles.between(RANDOM, 0.6, 1.0),
                                spot.z(),
                                NovaWaveParticles.between(RANDOM, -0.004, 0.004),
                                -NovaWaveParticles.between(RANDOM, 0.01, 0.018),
                                NovaWaveParticles.between(RANDOM, -0.004, 0.004),
                                1.0, 0.0f, CHILLED_FLAKE_LIFE_TICKS, NovaWaveParticles.SNOW_COLORS, RANDOM)
                                .withPixels(1).withHold(CHILLED_FLAKE_HOLD)
                                .betweenHeights(spot.floorY() + 0.02, Double.POSITIVE_INFINITY),
                        spot.x(), spot.floorY(), spot.z(), RANDOM);
            }
        }
    }

    // Rime pixels on the floor just outside an ice block around the mob, plus short white sparkles at its edge.
    private static void spawnFrozen(ClientLevel level, LivingEntity entity, float shareOfParticles) {
        // The ring uses the fixed ice-block half width rather than the entity's width, so it sits
        // 0.55–0.8 from the centre for any mob size.
        int mantle = GreedDripParticle.rollPixelsThisTick(RANDOM, FROZEN_PIXELS_PER_SECOND * shareOfParticles);
        while (mantle-- > 0) {
            var spot = randomSpotAround(level, entity,
                    ICE_BLOCK_HALF_WIDTH + NovaWaveParticles.between(RANDOM, 0.05, 0.3));
            if (spot.hasFloor()) {
                NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level, spot.x(), spot.floorY(), spot.z(),
                                0.0, 0.0, 0.0, 1.0, 0.0f, FROZEN_PIXEL_LIFE_TICKS, NovaWaveParticles.RIME_COLORS, RANDOM)
                                .lyingFlat(0.025f).withHold(FROZEN_PIXEL_HOLD).withPixels(1),
                        spot.x(), spot.floorY(), spot.z(), RANDOM);
            }
        }

        int sparks = GreedDripParticle.rollPixelsThisTick(RANDOM, FROZEN_SPARKLES_PER_SECOND * shareOfParticles);
        while (sparks-- > 0) {
            // Sparkles sit at exactly 0.52 from the centre and appear 0.05–0.35 above the floor.
            var spot = randomSpotAround(level, entity, ICE_BLOCK_HALF_WIDTH + 0.02);
            if (spot.hasFloor()) {
                NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level, spot.x(),
                                spot.floorY() + NovaWaveParticles.between(RANDOM, 0.05, FROZEN_SPARKLE_MAX_HEIGHT),
                                spot.z(), 0.0, 0.0, 0.0, 1.0, 0.0f, FROZEN_SPARKLE_LIFE_TICKS, SPARKLE_COLORS, RANDOM)
                                .withPixels(1).withHold(FROZEN_SPARKLE_HOLD),
                        spot.x(), spot.floorY(), spot.z(), RANDOM);
            }
        }
    }

    /**
     * The angle is uniform over a full turn and the distance is used as given. The floor search
     * starts from the entity's own m_20186_ coordinate.
     */
    private static FloorSpot randomSpotAround(ClientLevel level, LivingEntity entity, double distance) {
        double angle = RANDOM.nextDouble() * Math.PI * 2.0;
        double x = entity.m_20185_() + Math.cos(angle) * distance;
        double z = entity.m_20189_() + Math.sin(angle) * distance;
        return new FloorSpot(x, FloorPlacement.floorNear(level, x, entity.m_20186_(), z), z);
    }

    /**
     * A NaN floorY from FloorPlacement.floorNear marks a spot with no floor; every caller checks
     * hasFloor and drops those spots.
     */
    public record FloorSpot(double x, double floorY, double z) {
        boolean hasFloor() {
            return !Double.isNaN(floorY);
        }
    }
}
