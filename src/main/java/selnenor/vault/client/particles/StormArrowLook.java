/*
 * Drives the storm arrow's client-side visuals through static entry points that the storm entities
 * call, plus two Forge event handlers. tickCloud spawns the cloud's puffs, rain and arcs on every
 * storm tick. foretellStrike and onBoltTick add short-lived BoltLight entries, which lightShareAt
 * scans to find how brightly a point is lit. updateStaticCharge records stored-strike counts per
 * entity id, and onClientTick turns them into an orbiting crown each tick. Expired entries in both
 * static collections are pruned in onClientTick, and both collections are cleared on logout so
 * nothing carries into the next world.
 */
package selnenor.vault.client.particles;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.entity.entity.VaultStormArrow;
import selnenor.vault.entity.entity.VaultStormEntity;
import selnenor.vault.init.ModParticles;
import selnenor.vault.init.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The storm arrow's client-side look: the cloud body, its rain and arcs, the strike telegraph, the
 * light cast by bolts, and the static crown of stored strikes.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class StormArrowLook {

    /**
     * A shared random source for the arcs, the telegraph and the crown.
     */
    private static final RandomSource RANDOM = JavaRandom.ofNanoTime();
    /**
     * A separate java.util.Random feeds generatePointInCircle and the cloud's height jitter, tint
     * and shade draws.
     */
    private static final Random CLOUD_RANDOM = new Random();

    /** Puffs per block of radius each tick, on the classic look. */
    private static final float CLASSIC_PUFFS_PER_RADIUS = 6;

    /** Cap puffs per block of radius each tick. */
    private static final float CLOUD_PUFFS_PER_RADIUS = 9;

    /** Dark belly puffs per block of radius each tick. */
    private static final float BELLY_PUFFS_PER_RADIUS = 3;

    /** The darkest a belly puff runs. */
    private static final float BELLY_SHADE_MIN = 0.42f;

    /** How much lighter than the minimum a belly puff may be. */
    private static final float BELLY_SHADE_RANGE = 0.10f;

    /** How much extra brightness there is to vary the blizzard's tint by. */
    private static final float BLIZZARD_TINT_RANGE = 0.10f;

    /** Rain particles per block of radius each tick. */
    private static final float RAIN_PER_RADIUS = 0.25f;
    /** How far past the radius the puffs can reach, so the edge is not a hard line. */
    private static final float CLOUD_EDGE = 0.5f;

    /** Divides the storm's age into the slow time the cloud points are generated with. */
    private static final float CLOUD_TIME_SCALE = 50f;

    /** Puffs are spread over this height above the point, so the cloud has thickness. */
    private static final double PUFF_HEIGHT_JITTER = 0.4;

    /** A bloom grows the visible radius to the full cloud in this many ticks. */
    private static final int BLOOM_TICKS = 8;

    /** The bloom opens at this share of the radius and grows the rest, ease-out. */
    private static final double BLOOM_START_SHARE = 0.3;
    /** Volume of the thunder played when a cloud first appears. */
    private static final float BLOOM_THUNDER_VOLUME = 0.3f;
    /** Pitch of the thunder played when a cloud first appears. */
    private static final float BLOOM_THUNDER_PITCH = 0.75f;

    /**
     * Expected cloud-to-cloud arcs per tick, as a share of the radius — about one at radius 8,
     * about four at 32.
     */
    private static final float ARCS_PER_RADIUS_PER_TICK = 0.12f;
    /**
     * An arc is a jagged line of ARC_STEPS + 1 pixels, here 8. It bulges at most ARC_JITTER blocks
     * at its middle, and each pixel lasts ARC_LIFE_TICKS ticks.
     */
    private static final int ARC_STEPS = 7;
    private static final double ARC_JITTER = 0.22;
    private static final int ARC_LIFE_TICKS = 2;

    // --- the strike telegraph ---

    /** How long the telegraph's flickering light lasts, in ticks. */
    private static final int TELL_LIGHT_TICKS = 5;

    /** How much the telegraph flicker dims the light on its dim ticks. */
    private static final float TELL_FLICKER_DIM = 0.45f;

    /** How far under the cloud the glow charge gathers, in blocks. */
    private static final double TELL_GLOW_BELOW_CLOUD = 0.4;

    /** How many glow pulses precede the strike. */
    private static final int TELL_GLOW_PULSES = 3;

    /** Ticks between those pulses. */
    private static final float TELL_GLOW_PULSE_GAP_TICKS = 1.3f;

    /** Motes in each glow pulse, before budget scaling. */
    private static final int TELL_GLOW_PIXELS = 6;

    /** The radius the glow motes are scattered within, in blocks. */
    private static final double TELL_GLOW_RADIUS = 0.45;

    /**
     * Each glow mote lasts only 2 ticks, so every pulse reads as a short flash.
     */
    private static final int TELL_GLOW_LIFE_TICKS = 2;

    /** The share of the drop the leader reaches down from the glow. */
    private static final double TELL_LEADER_SHARE_OF_DROP = 0.4;

    /** Chain segments in the tell leader. */
    private static final int TELL_LEADER_STEPS = 5;

    /**
     * The largest sideways bulge of the leader, in blocks, reached at its midpoint.
     */
    private static final double TELL_LEADER_JITTER = 0.25;

    /** The leader creeps down rather than snapping: ticks between segments. */
    private static final float TELL_LEADER_STEP_TICKS = 0.7f;

    /**
     * How long each leader pixel lasts, in ticks, after its own delay.
     */
    private static final int TELL_LEADER_LIFE_TICKS = 3;

    /** The leader's peak alpha. */
    private static final float TELL_LEADER_ALPHA = 0.5f;

    // --- bolt light ---

    /** Horizontal reach on each axis, in blocks. */
    private static final double LIGHT_REACH_HORIZONTAL = 2;

    /** How far below a bolt light it still carries, in blocks. */
    private static final double LIGHT_REACH_BELOW = 20;

    /** How far above a bolt light it still carries, in blocks. */
    private static final double LIGHT_REACH_ABOVE = 2;

    /** The distance over which the light falls from full to nothing, in blocks. */
    private static final float LIGHT_FALLOFF_BLOCKS = 2;

    /**
     * The active bolt lights. foretellStrike and onBoltTick append to this list, lightShareAt
     * reads it, and onClientTick drops entries whose untilGameTime has passed. onBoltTick adds an
     * entry on every tick, so one bolt can hold several entries at once.
     */
    private static final List<BoltLight> BOLT_LIGHTS = new ArrayList<>();

    /** The dark colours of the scorch a bolt leaves. */
    private static final int[] SCORCH_DARK_COLORS = {0x2B2118, 0x1C1712, 0x3A2C1E};

    /**
     * The crack star onBoltTick spawns under a bolt on its first tick, drawn from the shared
     * lightning palettes plus the dark scorch colours.
     */
    private static final NovaWaveParticles.CrackStarLook STORM_SCORCH = new NovaWaveParticles.CrackStarLook(
            5, 2, 0.5, 0.6,
            0.12, 0.05, 0.35,
            0.3f, 0.045f, 0.04f,
            6, 40, 0.55f,
            NovaWaveParticles.LIGHTNING_CORE_COLORS,
            NovaWaveParticles.LIGHTNING_COLORS,
            SCORCH_DARK_COLORS);

    // --- the static crown: one pip per stored strike ---

    /** How far the crown orbits out past half the entity's width, in blocks. */
    private static final double CROWN_RING_EXTRA = 0.35;
    /** How far above the entity's feet the crown orbits. */
    private static final double CROWN_HEIGHT = 0.15;
    /** The orbit's turn, in radians a tick. */
    private static final double CROWN_RADIANS_PER_TICK = 0.12;
    /** How long each crown pip lives; pips are re-sent every tick. */
    private static final int CROWN_PIP_LIFE_TICKS = 2;
    /** At a full store the crown flashes with this period, in ticks. */
    private static final int CROWN_FULL_PULSE_TICKS = 6;

    /**
     * Stored-strike counts and expiry times, keyed by the entity id that onClientTick looks up in
     * the level.
     */
    private static final Map<Integer, StaticCharge> STATIC_CHARGES = new HashMap<>();

    /**
     * Only static helpers and event handlers live here, so the class is never instantiated.
     */
    private StormArrowLook() {
    }

    /**
     * Spawns the cloud body, by type, and its rain. Outside the classic look the cloud also blooms
     * open, thunders on its first tick and, for the base storm, arcs between points in the cloud.
     */
    public static void tickCloud(VaultStormEntity storm, VaultStormArrow.StormType type, float radius) {
        // Nothing is spawned unless the storm lives in a client level.
        if (!(storm.f_19853_ instanceof ClientLevel level)) {
            return;
        }

        // The classic look draws only cap puffs at the full radius, with no bloom, belly, thunder
        // or arcs. Rain still falls below in both looks.
        if (ClassicAbilityParticles.isClassic()) {
            spawnPuffs(level, storm, type, radius, CLASSIC_PUFFS_PER_RADIUS * radius, false);
        } else {
            // At age 4, linear is 0.5 and growth is 1 - 0.5³ = 0.875. The shown radius is then
            // radius × (0.3 + 0.7 × 0.875) ≈ 0.91 × radius, about 7.3 for a radius of 8.
            var growth = StormArrowLook.bloomShare(storm.f_19797_);
            var shown = (float) (radius * (BLOOM_START_SHARE + (1 - BLOOM_START_SHARE) * growth));

            // Puff counts come from the full radius while the spread uses the shown radius, so the
            // whole count is packed into the smaller disc while the cloud is blooming. A radius of
            // 8 gives 72 cap puffs and 24 belly puffs every tick.
            spawnPuffs(level, storm, type, shown, CLOUD_PUFFS_PER_RADIUS * radius, false);
            spawnPuffs(level, storm, type, shown, BELLY_PUFFS_PER_RADIUS * radius, true);
            // The thunder depends on the age being exactly 1, so it plays once per cloud.
            if (storm.f_19797_ == 1) {
                // Thunder on the cloud's first tick.
                level.m_7785_(storm.m_20185_(), storm.m_20186_(), storm.m_20189_(),
                        ModSounds.STORM_ARROW_THUNDER, SoundSource.PLAYERS,
                        BLOOM_THUNDER_VOLUME, BLOOM_THUNDER_PITCH, false);
            }

            // Only the base storm arcs inside its cloud.
            if (type == VaultStormArrow.StormType.BASE) {
                // Arcs use the bloomed radius, so they stay inside the visible cloud.
                StormArrowLook.spawnCloudArcs(level, storm, shown);
            }
        }

        // Rain uses the full radius from the first tick, not the bloomed one.
        StormArrowLook.spawnRain(level, storm, type, radius);
    }

    /**
     * The share of the full radius shown at a given age: eases out from 0 to 1 over the first
     * {@link #BLOOM_TICKS} ticks, then stays at 1.
     */
    private static float bloomShare(int ageTicks) {
        // The value is clamped, so an age of zero or less gives 0 and an age of BLOOM_TICKS or
        // more gives 1.
        var linear = Mth.m_14036_(ageTicks / (float) BLOOM_TICKS, 0, 1);
        var inverse = 1 - linear;
        // A cubic ease-out grows fast at first and slows near the end. Linear 0.25 gives about
        // 0.58.
        return 1 - inverse * inverse * inverse;
    }

    /** Spawns one pass of cloud body — cap puffs or the darker belly under them. */
    private static void spawnPuffs(ClientLevel level, VaultStormEntity storm, VaultStormArrow.StormType type,
                                   float radius, float perRadius, boolean belly) {
        // Because the float bound is compared with an int counter, a fractional count rounds up.
        // 13.5 runs 14 times, since i = 13 is still below 13.5.
        for (var i = 0; i < perRadius; i++) {
            // Points may reach CLOUD_EDGE past the radius. The time input is the age divided by
            // 50, so the point pattern shifts slowly, and the belly flag is passed straight
            // through.
            var at = VaultStormEntity.generatePointInCircle(
                    storm.m_20182_(), radius + CLOUD_EDGE, storm.f_19797_ / CLOUD_TIME_SCALE, StormArrowLook.CLOUD_RANDOM, belly);
            var puff = Minecraft.m_91087_().f_91061_.m_107370_(
                    ModParticles.STORM_CLOUD.get(), at.f_82479_, at.f_82480_ + StormArrowLook.CLOUD_RANDOM.nextDouble() * PUFF_HEIGHT_JITTER, at.f_82481_, 0, 0, 0);
            // A null result is skipped. Cap puffs outside a blizzard keep their default colour.
            if (puff != null) {
                // The same tint is added to all three channels, so it only brightens the colour
                // and does not change its hue. A blizzard puff runs from (0.6, 0.7, 0.9) up to
                // (0.7, 0.8, 1.0). The blizzard check comes first, so blizzard belly puffs get
                // this blue tint, not the grey shade.
                var tint = StormArrowLook.CLOUD_RANDOM.nextFloat() * BLIZZARD_TINT_RANGE;
                if (type == VaultStormArrow.StormType.BLIZZARD) {
                    puff.m_107253_(0.6f + tint, 0.7f + tint, 0.9f + tint);
                } else if (belly) {
                    // Belly puffs get a darker grey shade.
                    var shade = BELLY_SHADE_MIN + StormArrowLook.CLOUD_RANDOM.nextFloat() * BELLY_SHADE_RANGE;
                    // Belly greys run from 0.42 to 0.52 on every channel.
                    puff.m_107253_(shade, shade, shade);
                }
            }
        }
    }

    /**
     * The rain falling from the cloud: one particle type for the base storm, another for the
     * blizzard, none for other types.
     */
    private static void spawnRain(ClientLevel level, VaultStormEntity storm, VaultStormArrow.StormType type, float radius) {
        // A radius of 8 gives 2 drops a tick, and a radius of 6 (1.5) also gives 2 because the
        // fraction rounds up. For storm types other than base and blizzard, points are still drawn
        // but no particle is added.
        for (var i = 0; i < radius * RAIN_PER_RADIUS; i++) {
            var at = VaultStormEntity.generatePointInCircle(
                    storm.m_20182_(), radius + CLOUD_EDGE, storm.f_19797_ / CLOUD_TIME_SCALE, StormArrowLook.CLOUD_RANDOM, true);
            // Drops start at belly-level points, with the same height spread as the puffs.
            var dropY = at.f_82480_ + StormArrowLook.CLOUD_RANDOM.nextDouble() * PUFF_HEIGHT_JITTER;
            if (type == VaultStormArrow.StormType.BASE) {
                level.m_7106_(ParticleTypes.f_123804_, at.f_82479_, dropY, at.f_82481_, 0, 0, 0);
            } else if (type == VaultStormArrow.StormType.BLIZZARD) {
                level.m_7106_(ParticleTypes.f_175821_, at.f_82479_, dropY, at.f_82481_, 0, 0, 0);
            }
        }
    }

    // --- cloud to cloud ---

    /**
     * Spawns arcs between two random points of the cloud. The count scales with the radius; the
     * fractional part is rolled as a chance of one more arc.
     */
    private static void spawnCloudArcs(ClientLevel level, VaultStormEntity storm, float radius) {
        // A radius of 10 expects 1.2 arcs: always one, plus a 20% chance of a second.
        var expected = ARCS_PER_RADIUS_PER_TICK * radius;
        var count = (int) expected + (StormArrowLook.RANDOM.nextFloat() < expected - (int) expected ? 1 : 0);

        for (var i = 0; i < count; i++) {
            // Endpoints stay within the radius, with no edge margin, and use non-belly points, so
            // arcs run through the cloud's body.
            var from = VaultStormEntity.generatePointInCircle(
                    storm.m_20182_(), radius, storm.f_19797_ / CLOUD_TIME_SCALE, StormArrowLook.CLOUD_RANDOM, false);
            var to = VaultStormEntity.generatePointInCircle(
                    storm.m_20182_(), radius, storm.f_19797_ / CLOUD_TIME_SCALE, StormArrowLook.CLOUD_RANDOM, false);
            // A wave of 0 shows every pixel at once, and a peak of 1.0 gives full alpha.
            StormArrowLook.spawnJaggedLine(level, from, to, ARC_STEPS, ARC_JITTER, 0, ARC_LIFE_TICKS, 1.0f);
        }
    }

    /**
     * A jagged line of lightning pixels between two points. {@code waveTicks} delays each step after
     * the last (0 shows the whole line at once), {@code peak} is every pixel's peak alpha, and the
     * jitter tapers toward the ends so both ends land true.
     */
    private static void spawnJaggedLine(ClientLevel level, Vec3 from, Vec3 to, int steps, double jitter,
                                        float waveTicks, int lifeTicks, float peak) {
        // The loop runs steps + 1 times, so both endpoints get a pixel.
        for (var step = 0; step <= steps; step++) {
            var t = step / (double) steps;
            // bulge the middle of the line sideways; both ends land true
            var bulge = NovaWaveParticles.randomBurstDirection(StormArrowLook.RANDOM)
                    .m_82490_(jitter * Math.sin(t * Math.PI));
            // The bulge scales with sin(tπ), which is zero at the two ends and 1 at the middle. At
            // step 3 of 7, t ≈ 0.43 and the factor is about 0.97.
            var at = from.m_165921_(to, t).m_82549_(bulge);
            // alternate the palette along the line
            var colors = step % 2 == 0 ? NovaWaveParticles.LIGHTNING_CORE_COLORS : NovaWaveParticles.LIGHTNING_COLORS;
            // Each pixel's wait is step × waveTicks. For the leader, step 5 waits 3.5 ticks, which
            // gives the creeping-down effect.
            NovaWaveParticles.add(new DelayedPixelParticle(level, at.f_82479_, at.f_82480_, at.f_82481_,
                    0, 0, 0, 1, step * waveTicks, lifeTicks, colors, StormArrowLook.RANDOM)
                    .withPeakAlpha(peak)
                    .withPixels(1));
        }
    }

    // --- the strike telegraph ---

    /**
     * The warning before a strike lands: a flickering bolt light at the strike point, a few pulses
     * of glow gathering under the cloud, and a leader creeping down from the glow. {@code dropHeight}
     * is the height of the cloud above the strike point.
     */
    public static void foretellStrike(ClientLevel level, Vec3 at, float dropHeight) {
        // The light lasts through game time now + 5 and is marked as flickering for lightShareAt.
        StormArrowLook.BOLT_LIGHTS.add(new BoltLight(at, level.m_46467_() + TELL_LIGHT_TICKS, true));

        // The charge point sits dropHeight - 0.4 above the strike point, which is 0.4 under the
        // cloud.
        var charge = at.m_82520_(0, dropHeight - TELL_GLOW_BELOW_CLOUD, 0);

        // Each pulse is a small burst of glow under the cloud, delayed after the one before.
        for (var pulse = 0; pulse < TELL_GLOW_PULSES; pulse++) {
            // The pulses start at 0, 1.3 and 2.6 ticks.
            var bloomAt = pulse * TELL_GLOW_PULSE_GAP_TICKS;
            // The mote count per pulse comes from NovaWaveParticles.scaled, so it follows the
            // shared particle budget. If that returns zero or less, the pulse is empty.
            for (var p = NovaWaveParticles.scaled(TELL_GLOW_PIXELS); p > 0; p--) {
                // Scaling by the cube root of a uniform draw, instead of the draw itself, pushes
                // more motes toward the outer radius of 0.45. A draw of 0.125 lands at half the
                // radius.
                var offset = NovaWaveParticles.randomBurstDirection(StormArrowLook.RANDOM)
                        .m_82490_(TELL_GLOW_RADIUS * Math.cbrt(StormArrowLook.RANDOM.nextDouble()));
                NovaWaveParticles.add(new DelayedPixelParticle(level,
                        charge.f_82479_ + offset.f_82479_, charge.f_82480_ + offset.f_82480_, charge.f_82481_ + offset.f_82481_,
                        0, 0, 0, 1, bloomAt, TELL_GLOW_LIFE_TICKS, NovaWaveParticles.LIGHTNING_COLORS, StormArrowLook.RANDOM)
                        .withPixels(2));
            }
        }
        // The leader creeps from under the cloud down part of the drop.
        var leaderEnd = charge.m_82520_(0, -dropHeight * TELL_LEADER_SHARE_OF_DROP, 0);
        // The leader runs 40% of the drop down from the charge. A drop of 10 ends 4 blocks below
        // it, split into 5 steps that appear 0.7 ticks apart.
        StormArrowLook.spawnJaggedLine(level, charge, leaderEnd, TELL_LEADER_STEPS, TELL_LEADER_JITTER,
                TELL_LEADER_STEP_TICKS, TELL_LEADER_LIFE_TICKS, TELL_LEADER_ALPHA);
    }

    /**
     * A {@link VaultStormEntity.SmiteBolt}'s tick: registers a bolt light at its position and, on its
     * first tick outside the classic look, scorches the ground with a crack star.
     */
    public static void onBoltTick(VaultStormEntity.SmiteBolt bolt) {
        // Nothing happens unless the bolt lives in a client level.
        if (!(bolt.f_19853_ instanceof ClientLevel level)) {
            return;
        }
        // Held for the tick it is seen.
        StormArrowLook.BOLT_LIGHTS.add(new BoltLight(bolt.m_20182_(), level.m_46467_() + 1, false));
        // The crack star spawns only on the bolt's first tick, so each bolt leaves one scorch.
        if (bolt.f_19797_ == 1 && !ClassicAbilityParticles.isClassic()) {
            NovaWaveParticles.spawnCrackStar(level, bolt.m_20182_(), STORM_SCORCH, StormArrowLook.RANDOM);
        }
    }

    /** The strongest bolt light reaching {@code (x, y, z)}; 0 when none reaches that far. */
    public static float lightShareAt(Level level, double x, double y, double z) {
        // Expired entries are also skipped here, so a light stops counting even before
        // onClientTick prunes it.
        var now = level.m_46467_();
        var share = 0f;
        for (var light : StormArrowLook.BOLT_LIGHTS) {
            var column = light.position();
            // The box is only a coarse filter: ±2 blocks horizontally, with the light's height
            // between y - 20 and y + 2. The final share comes from the distance falloff below.
            if (light.untilGameTime() < now
                    || Math.abs(column.f_82479_ - x) > LIGHT_REACH_HORIZONTAL
                    || Math.abs(column.f_82481_ - z) > LIGHT_REACH_HORIZONTAL
                    || column.f_82480_ < y - LIGHT_REACH_BELOW || column.f_82480_ > y + LIGHT_REACH_ABOVE) {
                continue;
            }
            // Full light at the bolt, falling off linearly with distance.
            var near = 1 - Mth.m_14036_(StormCloudParticle.getDistance(column, new Vec3(x, y, z)) / LIGHT_FALLOFF_BLOCKS, 0, 1);
            // A flickering light drops to 45% on even game ticks, so full light alternates between
            // 1 and 0.45.
            if (light.flickers() && now % 2 == 0) {
                near *= TELL_FLICKER_DIM;
            }
            // The strongest light wins, so overlapping lights do not add up.
            share = Math.max(share, near);
        }
        return share;
    }

    // --- the static crown ---

    /**
     * Keeps an entity's crown in step with its stored strikes; a count of zero or less removes it.
     * Each update keeps the crown alive for another 200 ticks.
     */
    public static void updateStaticCharge(ClientLevel level, int cloudId, int strikesStored) {
        // A count of zero or less removes the entry, and the next client tick no longer draws a
        // crown for it.
        if (strikesStored <= 0) {
            STATIC_CHARGES.remove(cloudId);
        } else {
            // Each update replaces the old entry, so a later call both changes the count and
            // pushes the expiry to now + 200.
            STATIC_CHARGES.put(cloudId, new StaticCharge(strikesStored, level.m_46467_() + 200));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handling only the END phase makes this run once per client tick, not twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        var level = Minecraft.m_91087_().f_91073_;
        // No crown is drawn and no light is pruned while there is no level or while m_91104_
        // returns true.
        if (level == null || Minecraft.m_91087_().m_91104_()) {
            return;
        }

        var now = level.m_46467_();

        // Expiry is inclusive, so a light whose untilGameTime equals now survives this tick.
        StormArrowLook.BOLT_LIGHTS.removeIf(bolt -> bolt.untilGameTime() < now);

        // An explicit iterator lets entries be removed during the walk without a
        // ConcurrentModificationException.
        var charged = StormArrowLook.STATIC_CHARGES.entrySet().iterator();
        while (charged.hasNext()) {
            var entry = charged.next();
            // An entry is dropped when its entity is gone, m_6084_ returns false, or its 200-tick
            // lease has run out.
            var cloud = level.m_6815_(entry.getKey());
            if (cloud == null || !cloud.m_6084_() || entry.getValue().untilGameTime() < now) {
                charged.remove();
                continue;
            }
            // The crown is drawn again every tick. Its pips live 2 ticks, so the ring looks
            // continuous as it turns.
            StormArrowLook.spawnStaticCrown(level, cloud, entry.getValue().strikesStored(), now);
        }
    }

    /**
     * One pip per stored strike orbiting the entity. With eight or more stored the crown flashes
     * between its core and its normal lightning colours.
     */
    private static void spawnStaticCrown(ClientLevel level, Entity cloud, int strikesStored, long now) {
        // At 8 or more strikes, the crown glints for 3 ticks out of every 6, when now % 6 is 0, 1
        // or 2.
        var full = strikesStored >= 8;
        var glint = full && now % CROWN_FULL_PULSE_TICKS < CROWN_FULL_PULSE_TICKS / 2;
        var palette = glint ? NovaWaveParticles.LIGHTNING_CORE_COLORS : NovaWaveParticles.LIGHTNING_COLORS;
        // The ring sits 0.35 beyond half the entity's width, so a width of 0.5 gives a reach of
        // 0.6.
        var reach = cloud.m_20205_() / 2 + CROWN_RING_EXTRA;
        // The phase comes from game time, so every crown turns in step, completing a circle about
        // every 52 ticks.
        var phase = now * CROWN_RADIANS_PER_TICK;
        for (var drop = 0; drop < strikesStored; drop++) {
            // The pips are evenly spaced, so 4 stored strikes sit 90° apart.
            var angle = phase + drop * Math.PI * 2 / strikesStored;
            var x = cloud.m_20185_() + Math.cos(angle) * reach;
            var z = cloud.m_20189_() + Math.sin(angle) * reach;
            // Glinting pips are drawn 2 pixels wide to stand out.
            NovaWaveParticles.add(new DelayedPixelParticle(level,
                    x, cloud.m_20186_() + CROWN_HEIGHT, z, 0, 0, 0, 1, 0, CROWN_PIP_LIFE_TICKS, palette, StormArrowLook.RANDOM)
                    .withPixels(glint ? 2 : 1));
        }
    }

    @SubscribeEvent
    public static void forgetOnLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        // Both collections are static, so without this clear their lights and crowns would outlive
        // the session.
        StormArrowLook.BOLT_LIGHTS.clear();
        StormArrowLook.STATIC_CHARGES.clear();
    }

    /**
     * A light counts while the game time is at or before untilGameTime. flickers marks telegraph
     * lights for the dimming in lightShareAt.
     */
    private record BoltLight(Vec3 position, long untilGameTime, boolean flickers) {
    }

    /**
     * A crown entry holds its pip count and the game time after which onClientTick drops it.
     */
    private record StaticCharge(int strikesStored, long untilGameTime) {
    }
}
