/*
 * Spawns the client-side particles around a monolith brazier each tick, choosing the effect from
 * the tile's state. A lit brazier gets only its flame beacon. An unlit one with a heat tier gets
 * tier-coloured smoke unless it is holding. Players in range then also see a ring of rising
 * embers. While holding, it adds a floor cloud, a spinning halo that tightens as progress grows,
 * and a pixel wall every other tick. All randomness comes from one shared nano-time-seeded source,
 * and nothing is spawned for a tile outside a client level.
 */
package selnenor.vault.client.render.brazier;

import selnenor.vault.block.entity.MonolithTileEntity;
import selnenor.vault.client.particles.FloorCloudPatch;
import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.client.particles.NovaWaveParticles;
import selnenor.vault.client.particles.PixelBeacon;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.objective.brazier.BrazierHeatTier;
import selnenor.vault.entity.entity.EffectCloudLook;
import selnenor.vault.init.ModConfigs;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class BrazierClientEffects {

    /**
     * Shared by every call; both spread and the ember and halo placement draw from it.
     */
    private static final RandomSource RANDOM = JavaRandom.ofNanoTime();

    /**
     * Compared against the squared player distance, so the effective cutoff is 48 blocks.
     */
    private static final double PARTICLE_DISTANCE = 48.0D;

    private static final float IDLE_EMBERS_PER_SECOND = 7.0F;
    private static final double IDLE_EMBER_RADIUS = 0.35D;
    private static final double IDLE_EMBER_HEIGHT = 0.55D;
    private static final double IDLE_EMBER_DRIFT = 0.004D;
    private static final double IDLE_EMBER_MIN_RISE = 0.01D;
    private static final double IDLE_EMBER_RISE_SPREAD = 0.015D;
    private static final int IDLE_EMBER_LIFE_TICKS = 30;
    private static final double IDLE_EMBER_DRAG = 0.99D;

    private static final double HALO_START_RADIUS = 1.8D;
    private static final double HALO_END_RADIUS = 0.45D;
    private static final double HALO_START_HEIGHT = 2.8D;
    private static final double HALO_END_HEIGHT = 0.75D;
    private static final int HALO_MIN_ARMS = 3;
    private static final int HALO_EXTRA_ARMS = 5;
    private static final double HALO_SPIN_PER_TICK = 0.15D;
    private static final double HALO_SINK = -0.01D;
    private static final int HALO_LIFE_TICKS = 8;
    private static final double HALO_DRAG = 0.9D;
    private static final float HALO_TO_WHITE = 0.30F;
    private static final int PAUSED_RGB = 0xFF3C3C;
    private static final float PAUSED_SHARE = 0.60F;
    private static final int DRAINING_RGB = 0x8CB4E6;
    private static final float DRAINING_SHARE = 0.70F;

    private static final int WALL_INTERVAL_TICKS = 2;

    private BrazierClientEffects() {
    }

    /**
     * Expected once per client tick per tile. Each early return below ends that tile's effects for
     * the tick, so the order of checks decides which effects can coexist.
     */
    public static void tick(MonolithTileEntity tile) {
        if (!(tile.m_58904_() instanceof ClientLevel level)) {
            return;
        }
        BlockPos pos = tile.m_58899_();

        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        // Lit takes precedence over everything else, so no smoke, embers or hold effects are
        // spawned.
        if (tile.isLit()) {
            PixelBeacon.tickFlame(level, pos);
            return;
        }
        Optional<BrazierHeatTier> lookTier = tile.getLookTier();
        if (lookTier.isEmpty()) {
            return;
        }
        int[] tierColors = lookTier.get().emberColors();
        // The smoke beacon is spawned before the distance check, so distant players still see it;
        // only the embers and hold effects are range-limited.
        if (!tile.isHolding()) {
            PixelBeacon.tickSmoke(level, pos, tierColors);
        }
        // Squared distance against 48 squared (2304) avoids a square root.
        if (player.m_20238_(Vec3.m_82512_(pos)) > PARTICLE_DISTANCE * PARTICLE_DISTANCE) {
            return;
        }
        double centreX = pos.m_123341_() + 0.5D;
        double centreZ = pos.m_123343_() + 0.5D;

        // The ember count varies per tick around seven per second. Each ember starts on a circle
        // of radius 0.35 around the block centre, 0.55 above its base. It drifts sideways by up to
        // ±0.004 on each axis and rises at 0.01 to 0.025.
        int embers = GreedDripParticle.rollPixelsThisTick(RANDOM, IDLE_EMBERS_PER_SECOND);
        for (; embers > 0; embers--) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            GreedDripParticle.spawnPixel(level,
                    centreX + Math.cos(angle) * IDLE_EMBER_RADIUS,
                    pos.m_123342_() + IDLE_EMBER_HEIGHT,
                    centreZ + Math.sin(angle) * IDLE_EMBER_RADIUS,
                    spread(IDLE_EMBER_DRIFT),
                    IDLE_EMBER_MIN_RISE + RANDOM.nextDouble() * IDLE_EMBER_RISE_SPREAD,
                    spread(IDLE_EMBER_DRIFT),
                    0.0D, IDLE_EMBER_DRAG, IDLE_EMBER_LIFE_TICKS, tierColors);
        }

        if (!tile.isHolding()) {
            return;
        }
        tickHold(level, tile, pos, centreX, centreZ, tierColors);
    }

    private static void tickHold(ClientLevel level, MonolithTileEntity tile, BlockPos pos,
                                 double centreX, double centreZ, int[] tierColors) {
        // The floor cloud and pixel wall both use the configured ring radius, centred at the
        // block's base level.
        double ringRadius = ModConfigs.MONOLITH.getRingRadius();
        Vec3 floorCentre = new Vec3(centreX, pos.m_123342_(), centreZ);

        FloorCloudPatch.hold(level, pos, floorCentre, (float) ringRadius,
                EffectCloudLook.EMBER, 40);

        // The same tick count drives both the halo's spin angle and the wall cadence.
        float ticks = tile.getTicksSinceHoldStarted(0.0F);
        spawnHalo(level, tile, pos, centreX, centreZ, tierColors, ticks);

        // The float is truncated before the modulo. With an interval of 2, 4.7 becomes 4 and
        // spawns a wall, while 5.2 becomes 5 and does not.
        if (((int) ticks) % WALL_INTERVAL_TICKS == 0) {
            NovaWaveParticles.spawnPixelWall(level, floorCentre, pos.m_123342_(), ringRadius, tierColors);
        }
    }

    /**
     * As share goes from 0 to 1, the halo radius moves from 1.8 to 0.45 and its height above the
     * base from 2.8 to 0.75, while arms grow from 3 to 8. At share 0.5 that gives radius 1.125,
     * height 1.775 and 3 + round(2.5) = 6 arms.
     */
    private static void spawnHalo(ClientLevel level, MonolithTileEntity tile, BlockPos pos,
                                  double centreX, double centreZ, int[] tierColors, float ticks) {
        double share = tile.getShownProgressShare(0.0F);
        double radius = Mth.m_14139_(share, HALO_START_RADIUS, HALO_END_RADIUS);
        double height = pos.m_123342_() + Mth.m_14139_(share, HALO_START_HEIGHT, HALO_END_HEIGHT);
        int arms = HALO_MIN_ARMS + (int) Math.round(share * HALO_EXTRA_ARMS);
        int[] colors = haloColors(tile, tierColors);

        for (int arm = 0; arm < arms; arm++) {
            // Arms are spaced evenly around the circle and the whole pattern rotates 0.15 radians
            // per tick; each particle lives 8 ticks with a slight downward drift.
            double angle = ticks * HALO_SPIN_PER_TICK + arm * Math.PI * 2.0D / arms;
            GreedDripParticle.spawnPixel(level,
                    centreX + Math.cos(angle) * radius,
                    height,
                    centreZ + Math.sin(angle) * radius,
                    0.0D, HALO_SINK, 0.0D, 0.0D, HALO_DRAG, HALO_LIFE_TICKS, colors);
        }
    }

    /**
     * The contested-and-inside case wins over draining; otherwise the tier colours are mixed with
     * white at 0.30. Every case builds a new array, so tierColors itself is left unchanged.
     */
    private static int[] haloColors(MonolithTileEntity tile, int[] tierColors) {
        if (tile.isContested() && tile.isInside()) {
            return Arrays.stream(tierColors)
                    .map(rgb -> ColorUtil.mixRgb(rgb, PAUSED_RGB, PAUSED_SHARE))
                    .toArray();
        }
        if (tile.isDraining()) {
            return Arrays.stream(tierColors)
                    .map(rgb -> ColorUtil.mixRgb(rgb, DRAINING_RGB, DRAINING_SHARE))
                    .toArray();
        }
        return Arrays.stream(tierColors)
                .map(rgb -> ColorUtil.mixRgb(rgb, 0xFFFFFF, HALO_TO_WHITE))
                .toArray();
    }

    /**
     * Returns a uniform value in [-amount, amount); for amount 0.004 that is -0.004 up to just
     * under 0.004.
     */
    private static double spread(double amount) {
        return (RANDOM.nextDouble() * 2.0D - 1.0D) * amount;
    }
}
