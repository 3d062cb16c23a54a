/*
 * Draws the client-side "classic" particle look for abilities, mob status effects, champion auras
 * and ground clouds. Each public method takes a point and usually a radius, works out positions
 * and velocities around it, and hands the particles to the client level or straight to the
 * particle engine. Most counts grow with the radius, often with the covered area, so large radii
 * mean many particles. The spawn methods draw a whole effect in one call. The tick methods draw
 * one tick's worth and take their animation phase from tick counters. The only state shared
 * between calls is the RANDOM instance, which supplies all jitter through common helpers for
 * Gaussian scatter, flat discs and short multi-pass ground covers.
 */
package selnenor.vault.client.particles;

import com.mojang.math.Vector3f;

import selnenor.vault.entity.boss.AreaOfEffectBossEntity;
import selnenor.vault.entity.entity.EffectCloudEntity;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModOptions;
import selnenor.vault.init.ModParticles;
import selnenor.vault.network.message.ClientboundEarthquakeRippleMessage;
import selnenor.vault.network.message.StonefallFrostParticleMessage;

import java.util.Comparator;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ClassicAbilityParticles {
    /**
     * One generator shared by every method, so the draws of different effects interleave and no
     * effect can be replayed from a seed.
     */
    private static final Random RANDOM = new Random();

    /**
     * Fixed dust options reused for every earthquake spot rather than built on each call.
     */
    private static final DustParticleOptions EARTHQUAKE_DUST =
            new DustParticleOptions(new Vector3f(0.6F, 0.5F, 0.4F), 1.5F);
    /**
     * Full earthquakes scale their spot count with the square of the radius, lightweight ones only
     * linearly, so the two variants drift far apart as the radius grows.
     */
    private static final int EARTHQUAKE_SPOTS_PER_SQUARE_BLOCK = 5;
    private static final int EARTHQUAKE_LIGHT_SPOTS_PER_BLOCK = 2;
    private static final double EARTHQUAKE_SPOT_ABOVE_GROUND = 0.5D;
    private static final double EARTHQUAKE_SHOCK_HEIGHT = 0.2D;
    /**
     * Spread of the extra shock particles as a fraction of the radius, for example 0.35 × 4 = 1.4
     * blocks at radius 4.
     */
    private static final double EARTHQUAKE_SPECIAL_SPREAD_SHARE_OF_RADIUS = 0.35D;
    private static final double EARTHQUAKE_SPECIAL_SPEED = 0.02D;
    /**
     * Only ambient chill is throttled by this interval; the effect check in tickMob bypasses it
     * for other chill.
     */
    private static final int AMBIENT_CHILL_STAR_INTERVAL_TICKS = 4;
    /**
     * Height used by spawnGlacialShatter when no living entity is found near the feet.
     */
    private static final double SHATTER_HEIGHT_FALLBACK = 1.0D;
    private static final int PRISON_BREAK_ICE_SHARDS = 200;
    private static final double PRISON_BREAK_ICE_SPEED = 1.5D;
    private static final double SHATTER_MOB_SEARCH_RADIUS = 0.75D;
    private static final double NOVA_HEIGHT_ABOVE_FEET = 0.15D;
    private static final float HEAL_CLOUD_RADIUS = 1.5F;
    private static final int SHORT_CLOUD_TICKS = 4;
    private static final int GRENADE_CLOUD_TICKS = 5;
    private static final double CHAOS_MINE_BURST_LIFT = 0.2D;
    private static final double CHAOS_CUBE_MIN_VISUAL_RADIUS = 1.75D;
    private static final double CHAOS_CUBE_MAX_VISUAL_RADIUS = 7.0D;
    private static final int CHAOS_CUBE_RING_BASE_PARTICLES = 28;
    private static final double CHAOS_CUBE_RING_PARTICLES_PER_BLOCK = 6.0D;
    private static final float CHAOS_MINE_PORTAL_PARTICLES_PER_BLOCK = 8.0F;
    private static final double CHAOS_MINE_PORTAL_SPEED_PER_RADIUS = 0.18D;
    private static final float CHAMPION_RING_HEIGHT = 0.2F;
    private static final int CHAMPION_RING_SPARKS = 3;
    /**
     * Together with CHAMPION_RING_DEGREES_PER_TICK this gives 90 × 4 = 360 degrees, one full turn
     * of the sparks every 90 ticks before the phase wraps.
     */
    private static final int CHAMPION_RING_TURN_TICKS = 90;
    private static final float CHAMPION_RING_DEGREES_PER_TICK = 4.0F;
    /**
     * 120 degrees times CHAMPION_RING_SPARKS (3) spaces the sparks evenly around the full circle.
     */
    private static final float CHAMPION_RING_SPARK_SPACING_DEGREES = 120.0F;
    private static final float CHAMPION_RING_SPARK_HEIGHT = 0.1F;
    private static final float CHAMPION_RING_SPARK_BRIGHTNESS = 1.25F;
    private static final float RAIL_RESONANCE_PARTICLES_PER_BLOCK = 20.0F;
    private static final double RAIL_RESONANCE_SPEED_PER_RADIUS = 0.08D;
    private static final double WARP_BURST_HEIGHT_ABOVE_FEET = 1.0D;
    private static final int WARP_BURST_PARTICLES = 100;
    private static final int MEGA_JUMP_POOF_PARTICLES = 50;
    private static final double MEGA_JUMP_POOF_SIDEWAYS_SPREAD = 1.0D;
    private static final double MEGA_JUMP_POOF_UPWARD_SPREAD = 0.5D;
    private static final double WARP_BURST_SIDEWAYS_SPREAD = 0.25D;
    private static final double WARP_BURST_UPWARD_SPREAD = 0.5D;

    /**
     * Holds only static helpers, so construction is blocked.
     */
    private ClassicAbilityParticles() {
    }

    /**
     * Reads the option on every call, so a changed setting applies at the next check with no
     * caching.
     */
    public static boolean isClassic() {
        return ModOptions.ABILITY_EFFECT_STYLE.getValue() == EffectStyle.CLASSIC;
    }

    /** Fire nova: 140 wave/cloud pairs on two rings plus a few core nova particles. */
    public static void spawnFireNova(ClientLevel level, Vec3 center, float radius) {
        // Each pass takes one random value and uses it for both rings, so every outer particle
        // lines up with an inner one along the same direction; at radius 10 the rings sit 2 and
        // 1.25 blocks out.
        for (int i = 0; i < 140; i++) {
            float degrees = RANDOM.nextFloat() * 360.0F;
            spawnFireNovaPair(level, center, radius / 5.0F, degrees, ModParticles.NOVA_WAVE.get(), ModParticles.NOVA_CLOUD.get());
            spawnFireNovaPair(level, center, radius / 8.0F, degrees, ModParticles.NOVA_WAVE.get(), ModParticles.NOVA_CLOUD.get());
        }
        // The core uses the NOVA type with no partner, 10 passes on rings at radius/15 and
        // radius/8.
        for (int i = 0; i < 10; i++) {
            float degrees = RANDOM.nextFloat() * 360.0F;
            spawnFireNovaPair(level, center, radius / 15.0F, degrees, ModParticles.NOVA.get(), null);
            spawnFireNovaPair(level, center, radius / 8.0F, degrees, ModParticles.NOVA.get(), null);
        }
    }

    /** Same nova raised slightly above the player's feet. */
    public static void spawnPlayerFireNova(ClientLevel level, Vec3 feet, float radius) {
        // The new vector is built from feet, so the caller's vector is not changed.
        spawnFireNova(level, feet.m_82520_(0.0D, NOVA_HEIGHT_ABOVE_FEET, 0.0D), radius);
    }

    private static void spawnFireNovaPair(ClientLevel level, Vec3 center, float distance,
                                          float degrees, ParticleOptions first, ParticleOptions second) {
        // The raw value is fed to cos and sin, and the velocity below is the offset divided by 8,
        // so particles on the outer ring move faster than those on the inner ring.
        double offsetX = distance * Math.cos(degrees);
        double offsetZ = distance * Math.sin(degrees);
        level.m_6493_(first, true,
                center.f_82479_ + offsetX, center.f_82480_ + RANDOM.nextDouble() * 0.15F, center.f_82481_ + offsetZ,
                offsetX / 8.0D, RANDOM.nextDouble() * 0.025D, offsetZ / 8.0D);
        // A null second option means only the first particle is drawn; the core nova passes null.
        if (second != null) {
            level.m_6493_(second, true,
                    center.f_82479_ + offsetX, center.f_82480_ + RANDOM.nextDouble() * 0.15F, center.f_82481_ + offsetZ,
                    offsetX / 8.0D, RANDOM.nextDouble() * 0.025D, offsetZ / 8.0D);
        }
    }

    /** Scattered ice puffs for the frost nova, count scaled by the covered area. */
    public static void spawnFrostNova(ClientLevel level, Vec3 feet, float radius) {
        // The count follows the disc area times 100 before being passed through m_14008_ with 50
        // and 400; at radius 1 the area term is about 314.16.
        int count = (int) Mth.m_14008_(Math.pow(radius, 2.0D) * (float) Math.PI * 100.0D, 50.0D, 400.0D);
        // The Gaussian spread is half the radius sideways and a fixed 0.25 vertically, so some
        // particles land beyond the nominal radius.
        spawnSpread(level, ModParticles.NOVA_SPEED.get(), feet, count, radius * 0.5D, 0.25D, radius * 0.5D);
    }

    /** Four ticks of shrinking poison-cloud ground cover. */
    public static void spawnPoisonNova(ClientLevel level, Vec3 feet, float radius) {
        // Passing true makes the ground cover shrink on each pass.
        spawnShortCloud(level, feet, radius, SHORT_CLOUD_TICKS, true, ModParticles.NOVA_DOT.get());
    }

    /** Five ticks of flat toxic-cloud ground cover for the poison grenade. */
    public static void spawnToxicGrenade(ClientLevel level, Vec3 center, float radius) {
        // Passing false keeps the full radius on every pass, unlike the poison nova.
        spawnShortCloud(level, center, radius, GRENADE_CLOUD_TICKS, false, ModParticles.NOVA_DOT.get());
    }

    /** Rising ring of arcane rail sparks. */
    public static void spawnRailResonance(ClientLevel level, Vec3 feet, float radius) {
        // The count grows linearly with the radius, about 20 per block, so 40 at radius 2.
        int count = Mth.m_14167_(RAIL_RESONANCE_PARTICLES_PER_BLOCK * radius);
        for (int i = 0; i < count; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            // Each particle gets 60 to 100 percent of the base speed; at radius 2 the base is
            // 0.16, giving 0.096 to 0.16.
            double speed = radius * RAIL_RESONANCE_SPEED_PER_RADIUS * (0.6D + RANDOM.nextDouble() * 0.4D);
            level.m_6493_(ModParticles.ARCANE_RAIL.get(), true,
                    feet.f_82479_, feet.f_82480_ + 0.5D + RANDOM.nextDouble(), feet.f_82481_,
                    Math.cos(angle) * speed, RANDOM.nextDouble() * 0.1D, Math.sin(angle) * speed);
        }
    }

    /** Chaos mine detonation: an explosion plus an evenly spaced outward ring of portal particles. */
    public static void spawnChaosMineBurst(ClientLevel level, Vec3 feet, float radius) {
        // The central particle and the ring are both raised by CHAOS_MINE_BURST_LIFT so they start
        // from the same height.
        level.m_7106_(ParticleTypes.f_123813_, feet.f_82479_, feet.f_82480_ + CHAOS_MINE_BURST_LIFT, feet.f_82481_, 0.0D, 0.0D, 0.0D);
        // At radius 3 the product is 24, so 24 particles are spaced 15 degrees apart; at radius 0
        // only the central particle is drawn.
        int count = Mth.m_14167_(CHAOS_MINE_PORTAL_PARTICLES_PER_BLOCK * radius);
        for (int i = 0; i < count; i++) {
            // The angles are spaced evenly rather than drawn at random, so the ring has no gaps.
            double angle = i * Math.PI * 2.0D / count;
            // The speed is the same for every particle in the ring, 0.54 at radius 3.
            double speed = radius * CHAOS_MINE_PORTAL_SPEED_PER_RADIUS;
            level.m_7106_(ParticleTypes.f_123760_, feet.f_82479_, feet.f_82480_ + CHAOS_MINE_BURST_LIFT, feet.f_82481_,
                    Math.cos(angle) * speed, 0.02D, Math.sin(angle) * speed);
        }
    }

    /** Chaos cube blast, sized by the radius clamped to a readable range. */
    public static void spawnChaosCubeBlast(ClientLevel level, Vec3 center, float radius) {
        // Radius 10 becomes 7 and radius 1 becomes 1.75, so tiny and huge blasts both stay
        // readable.
        double visualRadius = Math.max(CHAOS_CUBE_MIN_VISUAL_RADIUS,
                Math.min((double) radius, CHAOS_CUBE_MAX_VISUAL_RADIUS));
        level.m_7106_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_, center.f_82481_, 0.0D, 0.0D, 0.0D);

        // The integer cast drops the fraction, for example 28 + (int) 10.5 = 38 at the minimum
        // visual radius and 28 + 42 = 70 at the maximum.
        int ringParticles = CHAOS_CUBE_RING_BASE_PARTICLES
                + (int) (visualRadius * CHAOS_CUBE_RING_PARTICLES_PER_BLOCK);
        for (int i = 0; i < ringParticles; i++) {
            double angle = i * Math.PI * 2.0D / ringParticles;
            double directionX = Math.cos(angle);
            double directionZ = Math.sin(angle);
            // Every ring particle starts 0.35 out along its direction and moves 0.35 outward,
            // independent of the radius; only the count changes with size.
            level.m_7106_(ParticleTypes.f_123760_,
                    center.f_82479_ + directionX * 0.35D, center.f_82480_ + 0.08D,
                    center.f_82481_ + directionZ * 0.35D,
                    directionX * 0.35D, 0.02D, directionZ * 0.35D);
        }

        // Eight sparks flying outward from the corners of a small cube.
        double cubeSize = Math.min(visualRadius * 0.45D, 2.8D);
        // Stepping by two from -1 to 1 visits only -1 and +1 on each axis, which gives the eight
        // corner signs.
        for (int x = -1; x <= 1; x += 2) {
            for (int y = -1; y <= 1; y += 2) {
                for (int z = -1; z <= 1; z += 2) {
                    // Velocity scales with cubeSize, which tops out at 2.8, so horizontal speed
                    // never exceeds 0.224 and vertical speed never exceeds 0.168.
                    level.m_7106_(ParticleTypes.f_123809_,
                            center.f_82479_ + x * 0.25D, center.f_82480_ + y * 0.2D, center.f_82481_ + z * 0.25D,
                            x * cubeSize * 0.08D, y * cubeSize * 0.06D, z * cubeSize * 0.08D);
                }
            }
        }
    }

    /** Heal: four ticks of particles filling a small circle at the feet. */
    public static void spawnHealBurst(ClientLevel level, Vec3 feet) {
        // All four passes run at once inside this one call; they are not spread over game ticks,
        // so the passes only multiply the count.
        for (int tick = 0; tick < SHORT_CLOUD_TICKS; tick++) {
            // The radius is constant, so the same area, about 7.07 square blocks, is passed to
            // m_14167_ on every pass.
            int count = Mth.m_14167_(HEAL_CLOUD_RADIUS * HEAL_CLOUD_RADIUS * (float) Math.PI);
            for (int i = 0; i < count; i++) {
                Vec3 point = randomPointInCircle(feet, HEAL_CLOUD_RADIUS);
                // The same fixed arguments 1, 0, 0 go to every particle after the position.
                level.m_7107_(ParticleTypes.f_123811_, point.f_82479_, point.f_82480_, point.f_82481_, 1.0D, 0.0D, 0.0D);
            }
        }
    }

    /** Taunt burst for both the repelling and the non-repelling variant. */
    public static void spawnTauntBurst(ClientLevel level, Vec3 feet, float radius, boolean repellingVariant) {
        // Same area-based count as the frost nova; at radius 1 the term is about 314, so each half
        // is 157 and the eighth is 39.
        int particleCount = (int) Mth.m_14008_(Math.pow(radius, 2.0D) * (float) Math.PI * 100.0D, 50.0D, 400.0D);
        spawnSpread(level, ParticleTypes.f_123762_, feet, particleCount / 2, radius * 0.5D, 0.5D, radius * 0.5D);
        if (repellingVariant) {
            // The repelling variant adds as many particles again, while the other variant adds
            // only an eighth of the count of a different type.
            spawnSpread(level, ParticleTypes.f_123746_, feet, particleCount / 2, radius * 0.5D, 0.5D, radius * 0.5D);
        } else {
            spawnSpread(level, ParticleTypes.f_123792_, feet, particleCount / 8, radius * 0.5D, 0.5D, radius * 0.5D);
        }
        // A shrinking ground cover of the first type is drawn on top of the scatter, so this call
        // does work for both the scatter and the cloud.
        spawnShortCloud(level, feet, radius, SHORT_CLOUD_TICKS, true, ParticleTypes.f_123762_);
    }

    /** One-shot burst of ice block particles around the prisoner's bounding box. */
    public static void spawnGlacialPrisonBreak(ClientLevel level, AABB prisoner) {
        // A single particle option is built once and shared by all 200 shards.
        BlockParticleOption iceShard = new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50354_.m_49966_());
        Vec3 centre = prisoner.m_82399_();
        // The same half-extent is used for both horizontal axes.
        double halfWidth = prisoner.m_82362_() / 2.0D;
        double halfHeight = prisoner.m_82376_() / 2.0D;
        // Offsets are Gaussian with the half-extents as standard deviation, so about a third of
        // the shards on each axis fall outside the box. Velocities are Gaussian with a standard
        // deviation of 1.5.
        for (int shard = 0; shard < PRISON_BREAK_ICE_SHARDS; shard++) {
            level.m_7106_(iceShard,
                    centre.f_82479_ + RANDOM.nextGaussian() * halfWidth,
                    centre.f_82480_ + RANDOM.nextGaussian() * halfHeight,
                    centre.f_82481_ + RANDOM.nextGaussian() * halfWidth,
                    RANDOM.nextGaussian() * PRISON_BREAK_ICE_SPEED,
                    RANDOM.nextGaussian() * PRISON_BREAK_ICE_SPEED,
                    RANDOM.nextGaussian() * PRISON_BREAK_ICE_SPEED);
        }
    }

    /** Frost shatter centred at half the height of the nearest mob, if any. */
    public static void spawnGlacialShatter(ClientLevel level, Vec3 feet, float radius) {
        // The nearest living entity is chosen by squared distance from the feet within a box grown
        // by 0.75 around the point; a 1.8-tall mob gives 0.9, and no match falls back to 1.0.
        double halfHeight = level.m_45976_(LivingEntity.class,
                        new AABB(feet, feet).m_82400_(SHATTER_MOB_SEARCH_RADIUS)).stream()
                .min(Comparator.comparingDouble(entity -> entity.m_20182_().m_82557_(feet)))
                .map(entity -> (double) entity.m_20206_() / 2.0D)
                .orElse(SHATTER_HEIGHT_FALLBACK);
        // The drawing is handed to StonefallFrostParticleMessage, so this level is used only for
        // the entity search.
        StonefallFrostParticleMessage.spawnParticles(feet.m_82520_(0.0D, halfHeight, 0.0D), radius);
    }

    /** Warp burst one block above the feet. */
    public static void spawnWarpBurst(ClientLevel level, Vec3 feet) {
        // This goes through the overload with zero speed, so every particle has zero velocity; the
        // random draws for velocity are still consumed.
        spawnSpread(level, ParticleTypes.f_123789_, feet.m_82520_(0.0D, WARP_BURST_HEIGHT_ABOVE_FEET, 0.0D),
                WARP_BURST_PARTICLES, WARP_BURST_SIDEWAYS_SPREAD, WARP_BURST_UPWARD_SPREAD, WARP_BURST_SIDEWAYS_SPREAD);
    }

    /** Mega Jump: 50 particles scattered around the feet. */
    public static void spawnMegaJumpPoof(ClientLevel level, Vec3 feet) {
        spawnSpread(level, ParticleTypes.f_123759_, feet, MEGA_JUMP_POOF_PARTICLES,
                MEGA_JUMP_POOF_SIDEWAYS_SPREAD, MEGA_JUMP_POOF_UPWARD_SPREAD, MEGA_JUMP_POOF_SIDEWAYS_SPREAD);
    }

    /** Arcane nova: an outer ring plus a smaller, slower inner ring. */
    public static void spawnArcaneNova(ClientLevel level, Vec3 origin, float radius) {
        // At radius 5 the outer ring sits 5 out with horizontal velocity 0.25, and the inner ring
        // sits 3 out with 0.12.
        spawnArcaneRing(level, origin, radius, 140, 0.05F, 0.01F);
        spawnArcaneRing(level, origin, radius * 0.6F, 40, 0.04F, 0.008F);
    }

    private static void spawnArcaneRing(ClientLevel level, Vec3 origin, float radius, int count,
                                        float horizontalSpread, float verticalSpread) {
        for (int i = 0; i < count; i++) {
            // Unlike the fire nova and the boss cloud, the value is converted to radians before
            // use, so angles cover exactly one turn.
            float degrees = (float) Math.toRadians(RANDOM.nextFloat() * 360F);
            double offsetX = radius * Math.cos(degrees);
            double offsetZ = radius * Math.sin(degrees);
            level.m_6493_(ModParticles.ARCANE.get(), true,
                    origin.f_82479_ + offsetX, origin.f_82480_ + RANDOM.nextDouble() * 0.15F, origin.f_82481_ + offsetZ,
                    offsetX * horizontalSpread, RANDOM.nextDouble() * verticalSpread, offsetZ * horizontalSpread);
        }
    }

    /** Per-tick mob decoration: ice stars, the chilled halo and status effect particles. */
    public static void tickMob(ClientLevel level, LivingEntity entity) {
        // With the effect active, a star is attempted on about half of the calls.
        if (entity.m_21023_(ModEffects.GLACIAL_SHATTER) && RANDOM.nextInt(2) == 0) {
            ParticleEngine engine = Minecraft.m_91087_().f_91061_;
            // The engine is called directly so the returned particle can be adjusted. For width
            // 0.6 the x range runs from 0.55 below to 1.05 above the entity's x, and y spans the
            // height plus one block.
            Particle star = engine.m_107370_(ModParticles.NOVA_SPEED.get(),
                    entity.m_20185_() - (entity.m_20205_() + 0.5F) / 2F + (entity.m_20205_() + 1F) * RANDOM.nextFloat(),
                    entity.m_20186_() + (entity.m_20206_() + 1F) * RANDOM.nextFloat(),
                    entity.m_20189_() - (entity.m_20205_() + 0.5F) / 2F + (entity.m_20205_() + 1F) * RANDOM.nextFloat(),
                    0.0D, 0.0D, 0.0D);
            // The engine can return null, so the adjustment is only applied to a particle that
            // exists.
            if (star != null) {
                star.m_172260_((RANDOM.nextDouble() - 0.5D) * 0.1D, -0.1D, (RANDOM.nextDouble() - 0.5D) * 0.1D);
            }
        }

        // Ambient chill only shows a star every few ticks; other chill shows one every tick.
        MobEffectInstance chilled = entity.m_21124_(ModEffects.CHILLED);
        if (chilled != null && (!chilled.m_19571_() || entity.f_19797_ % AMBIENT_CHILL_STAR_INTERVAL_TICKS == 0)) {
            // The angle advances by half a radian per unit of f_19797_, so the star circles the
            // entity about every 12.6 counts at half the entity width.
            float angle = (float) Math.PI + entity.f_19797_ / 2.0F;
            float radius = entity.m_20205_() / 2.0F;
            level.m_7106_(ModParticles.NOVA_SPEED.get(),
                    entity.m_20185_() + radius * Math.cos(angle),
                    entity.m_20186_() + 0.2F * RANDOM.nextFloat(),
                    entity.m_20189_() + radius * Math.sin(angle),
                    (RANDOM.nextDouble() - 0.5D) * 0.01D, 0.0D, (RANDOM.nextDouble() - 0.5D) * 0.01D);
        }

        // About one call in three draws a particle, picking at random between two types.
        if (entity.m_21023_(ModEffects.BURNING) && RANDOM.nextInt(3) == 0) {
            level.m_7106_(RANDOM.nextBoolean() ? ParticleTypes.f_123744_ : ParticleTypes.f_123762_,
                    entity.m_20208_(0.5D), entity.m_20187_(), entity.m_20262_(0.5D), 0.0D, 0.02D, 0.0D);
        }
        // The arguments 0, 1, 0 are fixed, like the heal particles.
        if (entity.m_21023_(ModEffects.NOVA_DOT) && RANDOM.nextBoolean()) {
            level.m_7106_(ParticleTypes.f_123811_, entity.m_20208_(0.5D), entity.m_20187_(), entity.m_20262_(0.5D), 0.0D, 1.0D, 0.0D);
        }
    }

    /** Champion aura: a coloured cloud puff on the ring plus three sparks circling it. */
    public static void tickChampionAura(Vec3 feet, float radius, int auraColor, int tickCount) {
        // Only the low 24 bits are read, so any alpha byte is ignored; 0xFF8000 gives red 1.0,
        // green about 0.502 and blue 0.
        float red = ((auraColor >>> 16) & 255) / 255.0F;
        float green = ((auraColor >>> 8) & 255) / 255.0F;
        float blue = (auraColor & 255) / 255.0F;

        ParticleEngine engine = Minecraft.m_91087_().f_91061_;
        // The puff uses a fresh random angle on every call, so it jumps around the ring while the
        // sparks move steadily.
        Vec3 puff = feet.m_82549_(new Vec3(radius, 0.0D, 0.0D)
                .m_82524_(RANDOM.nextFloat() * (float) (Math.PI * 2.0D)));
        Particle cloud = engine.m_107370_(ModParticles.NOVA_CLOUD.get(),
                puff.f_82479_, puff.f_82480_ + CHAMPION_RING_HEIGHT, puff.f_82481_, 0.0D, 0.0D, 0.0D);
        if (cloud != null) {
            cloud.m_107253_(red, green, blue);
        }

        for (int spark = 0; spark < CHAMPION_RING_SPARKS; spark++) {
            // Java's remainder keeps the sign, so a negative tickCount gives negative angles and
            // the sparks turn the other way.
            float degrees = tickCount % CHAMPION_RING_TURN_TICKS * CHAMPION_RING_DEGREES_PER_TICK
                    + CHAMPION_RING_SPARK_SPACING_DEGREES * spark;
            // Each spark sits 0.1 above the ring and then gets the 0.2 ring height as well, 0.3
            // above the feet in total.
            Vec3 sparkPosition = feet.m_82549_(new Vec3(radius, CHAMPION_RING_SPARK_HEIGHT, 0.0D)
                    .m_82524_((float) Math.toRadians(degrees)));
            Particle sparkParticle = engine.m_107370_(ModParticles.CHAINING.get(),
                    sparkPosition.f_82479_, sparkPosition.f_82480_ + CHAMPION_RING_HEIGHT, sparkPosition.f_82481_, 0.0D, 0.0D, 0.0D);
            if (sparkParticle != null) {
                // Brightened channels are capped at 1, so red 1.0 stays 1.0 while green 0.502
                // becomes about 0.627.
                sparkParticle.m_107253_(Mth.m_14036_(red * CHAMPION_RING_SPARK_BRIGHTNESS, 0.0F, 1.0F),
                        Mth.m_14036_(green * CHAMPION_RING_SPARK_BRIGHTNESS, 0.0F, 1.0F),
                        Mth.m_14036_(blue * CHAMPION_RING_SPARK_BRIGHTNESS, 0.0F, 1.0F));
            }
        }
    }

    /** Per-tick spew for an entity-backed ground cloud. */
    public static void tickEffectCloud(EffectCloudEntity cloud) {
        // With no client level loaded nothing can be drawn, so the call returns early.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }

        ParticleOptions particle = cloud.getParticleData();
        // For these two types the colour is passed in the velocity slots, so spawnCloudParticle
        // branches on this flag.
        boolean coloured = particle.m_6012_() == ParticleTypes.f_123811_
                || particle.m_6012_() == ModParticles.CLOUD_EFFECT.get();

        // This branch ignores the cloud's radius: half the calls return at once, and the rest make
        // two samples within 0.2 blocks, each drawn with a 1-in-25 chance, about 0.04 particles
        // per call.
        if (cloud.shouldIgnoreRadius()) {
            if (!RANDOM.nextBoolean()) {
                return;
            }
            for (int i = 0; i < 2; i++) {
                Vec3 point = randomPointInCircle(cloud.m_20182_(), 0.2F);
                if (RANDOM.nextInt(25) == 0) {
                    spawnCloudParticle(level, particle, point, coloured,
                            RANDOM.nextBoolean() ? 0xFFFFFF : cloud.getColor(), false);
                }
            }
            return;
        }

        float radius = cloud.getRadius();
        // One sample per square block of the cloud; only about one in 25 samples spawns a particle.
        float attempts = (float) Math.PI * radius * radius;
        // The float bound means a radius of 2 (area about 12.57) gives 13 passes, i values 0
        // through 12, and about half a particle per call.
        for (int i = 0; i < attempts; i++) {
            Vec3 point = randomPointInCircle(cloud.m_20182_(), radius);
            if (RANDOM.nextInt(25) == 0) {
                spawnCloudParticle(level, particle, point, coloured, cloud.getColor(), true);
            }
        }
    }

    /**
     * Colour takes priority: when coloured is true, drifting is ignored and the RGB values fill
     * the velocity slots.
     */
    private static void spawnCloudParticle(ClientLevel level, ParticleOptions particle, Vec3 point,
                                           boolean coloured, int color, boolean drifting) {
        if (coloured) {
            level.m_7107_(particle, point.f_82479_, point.f_82480_, point.f_82481_,
                    ((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F);
        } else if (drifting) {
            level.m_7107_(particle, point.f_82479_, point.f_82480_, point.f_82481_,
                    (0.5D - RANDOM.nextDouble()) * 0.15D, 0.01F, (0.5D - RANDOM.nextDouble()) * 0.15D);
        } else {
            level.m_7107_(particle, point.f_82479_, point.f_82480_, point.f_82481_, 0.0D, 0.0D, 0.0D);
        }
    }

    /** Per-tick spew for area-of-effect boss clouds: tinted vortex particles thrown outward. */
    public static void tickBossCloud(AreaOfEffectBossEntity cloud) {
        // While waiting, half the calls return at once and the rest draw only two particles,
        // whatever the radius.
        boolean waiting = cloud.m_19747_();
        if (waiting && RANDOM.nextBoolean()) {
            return;
        }

        float radius = cloud.m_19743_();
        int count = waiting ? 2 : Mth.m_14167_((float) Math.PI * radius * radius);
        int color = cloud.m_19744_();
        // The right shift followed by masking gives 0 to 1 per channel even when the top bit of
        // the colour is set.
        float red = ((color >> 16) & 0xFF) / 255.0F;
        float green = ((color >> 8) & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;

        ParticleEngine engine = Minecraft.m_91087_().f_91061_;
        for (int i = 0; i < count; i++) {
            float degrees = RANDOM.nextFloat() * 360.0F;
            // The raw value goes into cos and sin, and each offset is added to a random value from
            // -0.5 to 0.5, so for large radii the outward term far outweighs the jitter.
            double offsetX = radius * Math.cos(degrees);
            double offsetZ = radius * Math.sin(degrees);
            // Every particle starts at the cloud's centre, 0.15 up, and is thrown outward, and the
            // vertical velocity always falls between -0.25 and 0.75.
            Particle particle = engine.m_107370_(ModParticles.LUCKY_HIT_VORTEX.get(),
                    cloud.m_20185_(), cloud.m_20186_() + 0.15D, cloud.m_20189_(),
                    -0.5F + RANDOM.nextFloat() + offsetX,
                    -0.5F + RANDOM.nextFloat() + 0.25F,
                    -0.5F + RANDOM.nextFloat() + offsetZ);
            if (particle != null) {
                // Each channel is darkened by the same random amount up to 0.2 and floored at 0,
                // so tints vary slightly in brightness while keeping their hue.
                float colorOffset = RANDOM.nextFloat() * 0.2F;
                particle.m_107253_(Math.max(0.0F, red - colorOffset),
                        Math.max(0.0F, green - colorOffset),
                        Math.max(0.0F, blue - colorOffset));
                particle.m_107257_(40);
            }
        }
    }

    /**
     * The zero speed makes all three velocities zero, while the random draws for them still
     * advance the shared generator.
     */
    private static void spawnSpread(ClientLevel level, ParticleOptions particle, Vec3 center, int count,
                                    double spreadX, double spreadY, double spreadZ) {
        spawnSpread(level, particle, center, count, spreadX, spreadY, spreadZ, 0.0D);
    }

    private static void spawnSpread(ClientLevel level, ParticleOptions particle, Vec3 center, int count,
                                    double spreadX, double spreadY, double spreadZ, double speed) {
        // The spreads are standard deviations, not hard limits, so particles can land well beyond
        // them; a count of zero or less draws nothing.
        for (int i = 0; i < count; i++) {
            level.m_7106_(particle,
                    center.f_82479_ + RANDOM.nextGaussian() * spreadX,
                    center.f_82480_ + RANDOM.nextGaussian() * spreadY,
                    center.f_82481_ + RANDOM.nextGaussian() * spreadZ,
                    RANDOM.nextGaussian() * speed, RANDOM.nextGaussian() * speed, RANDOM.nextGaussian() * speed);
        }
    }

    /**
     * Particle-only earthquake ripple: dust and block particles on random ground
     * spots within the radius, plus extra particles for the special shock looks.
     * The lightweight variant uses fewer spots and particles.
     */
    public static void spawnEarthquakeShock(ClientLevel level, Vec3 center, float radius,
            ClientboundEarthquakeRippleMessage.ShockLook look, boolean lightweight) {
        // The integer cast drops fractions; at radius 4 a full shock checks 80 spots and a
        // lightweight one 8, while a radius below 0.5 gives no lightweight spots.
        int spots = lightweight
                ? (int) (radius * EARTHQUAKE_LIGHT_SPOTS_PER_BLOCK)
                : (int) (radius * radius * EARTHQUAKE_SPOTS_PER_SQUARE_BLOCK);
        // Lightweight shocks never draw the high block burst, since a random float is never below
        // 0.
        float dustChance = lightweight ? 0.5F : 1.0F;
        float lowBlockChance = lightweight ? 0.1F : 0.3F;
        float highBlockChance = lightweight ? 0.0F : 0.2F;
        int dustCount = lightweight ? 2 : 5;
        int blockCount = lightweight ? 3 : 8;

        for (int spot = 0; spot < spots; spot++) {
            // The distance is uniform along the radius, not over the area, so spots fall more
            // densely near the centre.
            double distance = RANDOM.nextDouble() * radius;
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            double x = center.f_82479_ + distance * Math.cos(angle);
            double z = center.f_82481_ + distance * Math.sin(angle);

            // The search starts one block below the centre's height, so ground above that level is
            // never found.
            BlockPos.MutableBlockPos ground = new BlockPos.MutableBlockPos(x, center.f_82480_ - 1.0D, z);
            // The position steps down one block at a time while m_46859_ holds and it is still
            // above m_141937_; a deep open column can therefore cost many checks per spot.
            while (ground.m_123342_() > level.m_141937_() && level.m_46859_(ground)) {
                ground.m_122173_(Direction.DOWN);
            }
            // A search that reaches the limit found no ground, so the spot is skipped rather than
            // drawing at the bottom.
            if (ground.m_123342_() <= level.m_141937_()) {
                continue;
            }

            BlockState groundState = level.m_8055_(ground);
            // Spots whose block state passes m_60795_ are skipped as well.
            if (groundState.m_60795_()) {
                continue;
            }
            Vec3 spotCenter = new Vec3(x, ground.m_123342_() + EARTHQUAKE_SPOT_ABOVE_GROUND, z);

            // Each of the three rolls is independent, so one spot can draw dust, low blocks and
            // high blocks together.
            if (RANDOM.nextFloat() < dustChance) {
                spawnSpread(level, EARTHQUAKE_DUST, spotCenter, dustCount, 0.0D, 0.5D, 0.0D, 0.2D);
            }
            if (RANDOM.nextFloat() < lowBlockChance) {
                // The block particle takes the ground block's own state, so the debris matches the
                // surface at each spot.
                spawnSpread(level, new BlockParticleOption(ParticleTypes.f_123794_, groundState), spotCenter, blockCount, 0.2D, 0.5D, 0.2D, 0.3D);
            }
            if (RANDOM.nextFloat() < highBlockChance) {
                spawnSpread(level, new BlockParticleOption(ParticleTypes.f_123794_, groundState), spotCenter, blockCount, 0.3D, 1.2D, 0.3D, 1.0D);
            }
        }

        double specialSpread = radius * EARTHQUAKE_SPECIAL_SPREAD_SHARE_OF_RADIUS;
        Vec3 shockCenter = center.m_82520_(0.0D, EARTHQUAKE_SHOCK_HEIGHT, 0.0D);
        // TREMOR and SINGULARITY have a minimum count, 8 and 12, so small shocks stay visible; at
        // radius 10 they draw 20 and 30.
        switch (look) {
            case TREMOR -> spawnSpread(level, ParticleTypes.f_123797_, shockCenter,
                    Math.max(8, (int) (radius * 2)), specialSpread, 0.1D, specialSpread, EARTHQUAKE_SPECIAL_SPEED);
            case SINGULARITY -> {
                spawnSpread(level, ParticleTypes.f_123789_, shockCenter,
                        Math.max(12, (int) (radius * 3)), specialSpread, 0.15D, specialSpread, EARTHQUAKE_SPECIAL_SPEED);
                // This extra particle sits at the unraised centre, not at shockCenter.
                level.m_7106_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_, center.f_82481_, 0.0D, 0.0D, 0.0D);
            }
            default -> {
                // Other looks only use the ground spots.
            }
        }
    }

    private static void spawnShortCloud(ClientLevel level, Vec3 center, float radius, int ticks,
                                        boolean shrinking, ParticleOptions particle) {
        for (int tick = 0; tick < ticks; tick++) {
            // With four passes and radius 4 the shrinking radii are 4, 3, 2 and 1, so it never
            // reaches zero; the areas are about 50.3, 28.3, 12.6 and 3.1.
            float tickRadius = shrinking ? radius * (1.0F - (float) tick / ticks) : radius;
            // All passes run at once inside one call, and the count follows each pass's own area.
            int count = Mth.m_14167_((float) Math.PI * tickRadius * tickRadius);
            for (int i = 0; i < count; i++) {
                Vec3 point = randomPointInCircle(center, tickRadius);
                level.m_7107_(particle, point.f_82479_, point.f_82480_, point.f_82481_,
                        (0.5D - RANDOM.nextDouble()) * 0.15D, 0.01F, (0.5D - RANDOM.nextDouble()) * 0.15D);
            }
        }
    }

    /**
     * The point keeps the centre's Y, so all samples lie on a flat disc at that height; the angle
     * covers a full turn in radians and the distance is the radius scaled by m_14116_ of a uniform
     * draw.
     */
    private static Vec3 randomPointInCircle(Vec3 center, float radius) {
        float angle = RANDOM.nextFloat() * (float) Math.PI * 2.0F;
        float distance = Mth.m_14116_(RANDOM.nextFloat()) * radius;
        return new Vec3(center.f_82479_ + Mth.m_14089_(angle) * distance, center.f_82480_, center.f_82481_ + Mth.m_14031_(angle) * distance);
    }
}
