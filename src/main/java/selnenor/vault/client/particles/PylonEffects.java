package selnenor.vault.client.particles;

import selnenor.vault.block.entity.PylonTileEntity;
import selnenor.vault.client.render.pylon.PylonModernLook;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.init.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Pylon particle effects, pixel-sized, in white or the pylon's tint.
 * The palette holds the raw tint, a light blend towards white and a darker shade.
 *
 * Covers the idle look around the base, the use burst with a stream to each
 * recipient, the shatter, and the modern crystal look. Spawn counts use
 * per-second rates rolled each tick.
 */
@OnlyIn(Dist.CLIENT)
public final class PylonEffects {

    // ───────────────────────────────────────── timing and geometry ─────────────────────────────

    /** The crystal's height above the block's base. */
    private static final double CRYSTAL_CENTRE_HEIGHT = 0.55D;

    /** Height above the block's base where rising motes stop. */
    private static final double CRYSTAL_TOP_HEIGHT = 1.05D;

    /**
     * Corner drips start at this height above the block's base.
     */
    private static final double FRAME_TOP_HEIGHT = 0.5D;

    /** Corner post distance from the block centre. */
    private static final double FRAME_POST_OFFSET = 0.4375D;
    /**
     * One figura pixel; drips are placed ±half of it.
     */
    private static final double DRIP_JITTER = 1.0D / 16.0D;

    private static final int WHITE = 0xFFFFFF;

    /** Light share, tint towards white. */
    private static final float LIGHT_SHARE = .45f;
    /** Dark share, the tint's own shade. */
    private static final double DARK_SHARE = 0.6D;

    /**
     * Turns the per-second speeds below into per-tick steps.
     */
    private static final double TICKS_PER_SECOND = 20.0D;

    // ───────────────────────────────────────── idle ─────────────────────────────

    private static final float RING_PIXELS_PER_SECOND = 9.0F;
    /** Where the travelling pixels sit around the block centre. */
    private static final double RING_RADIUS = 0.85D;
    private static final double RING_RADIUS_SPREAD = 0.12D;
    private static final int RING_PIXEL_LIFE_TICKS = 34;
    /** Share of the life held at full alpha... */
    private static final float RING_PIXEL_HOLD = 0.45F;
    /** ...and the share spent fading in. */
    private static final float RING_PIXEL_FADE_IN = 0.25F;
    private static final float RING_HEIGHT_ABOVE_FLOOR = 0.02F;
    /** Travel speed, blocks per second. */
    private static final double RING_ORBIT_PER_SECOND = 0.35D;

    private static final float MOTES_PER_SECOND = 4.0F;
    private static final double MOTE_RISE_PER_SECOND = 0.45D;
    /** How much of the rise drifts towards the centre (mostly straight up). */
    private static final double MOTE_INWARD_SHARE = .35D;
    private static final int MOTE_LIFE_TICKS = 40;
    private static final float MOTE_FADE_IN = 0.3F;
    private static final float MOTE_HOLD = 0.3F;

    private static final float DRIPS_PER_SECOND = 1.6F;
    private static final double DRIP_GRAVITY = 0.03D;
    private static final double DRIP_DRAG = 0.98D;
    private static final double DRIP_OUTWARD_SPEED = 0.012D;
    private static final int DRIP_LIFE_TICKS = 50;

    // ───────────────────────────────────────── use ─────────────────────────────

    /** Pixels of the use burst. */
    private static final int USE_BURST_PIXELS = 46;
    private static final double USE_BURST_SPEED = 0.16D;
    private static final double USE_BURST_GRAVITY = 0.025D;
    private static final double USE_BURST_DRAG = 0.9D;
    private static final int USE_BURST_LIFE_TICKS = 26;

    private static final float USE_WAVE_RADIUS = 4.0F;
    private static final NovaWaveParticles.WaveShape USE_WAVE = new NovaWaveParticles.WaveShape(10, 0.86D, 6, 110);
    /** Little motes left inside the ring. */
    private static final int USE_WAVE_MOTES = 40;
    private static final int USE_WAVE_MOTE_LIFE_TICKS = 28;
    /** How high they drift, above the floor. */
    private static final double USE_WAVE_MOTE_HIGHEST = 1.2D;

    /** Pixels per recipient. */
    private static final int STREAM_PIXELS_PER_RECIPIENT = 18;
    /** Scatter around the crystal so the stream reads as pixels, not a ray. */
    private static final double STREAM_SPREAD = 0.25D;

    // ───────────────────────────────────────── shatter (mining or break) ───────────────────────

    private static final int SHATTER_PIXELS = 64;
    private static final double SHATTER_SPEED = 0.22D;
    private static final double SHATTER_LIFT = 0.12D;
    private static final double SHATTER_GRAVITY = 0.04D;
    private static final double SHATTER_DRAG = 0.93D;
    private static final int SHATTER_LIFE_TICKS = 50;

    private static final float SHATTER_WAVE_RADIUS = 1.6F;
    private static final NovaWaveParticles.WaveShape SHATTER_WAVE = new NovaWaveParticles.WaveShape(6, 0.8D, 4, 50);

    // ───────────────────────────────────────── modern look (figura crystal) ─────────────

    private static final int WHITE_RGB = 0xFFFFFF;
    /**
     * One white-only array is handed to every glint instead of allocating one per spawn.
     */
    private static final int[] WHITE_ONLY = {WHITE_RGB};

    /** Blocks per figura pixel (the blockbench model is 16 to the block). */
    private static final double PIXEL = 1.0D / 16.0D;

    private static final float MODERN_CRYSTAL_DRIPS_PER_SECOND = 1.2F;
    private static final double MODERN_DRIP_GRAVITY = 0.035D;
    /** Drip spawn jitter, in figura pixels at the crystal's tip. */
    private static final double MODERN_DRIP_JITTER_PIXELS = 3.0D;
    /** Lowest a drip tip may be above the floor for a drip to spawn. */
    private static final double MODERN_DRIP_LOWEST_TIP = 0.04D;

    private static final float MODERN_GLINTS_PER_SECOND = 1.0F;
    private static final int GLINT_LIFE_TICKS = 6;
    private static final int GLINT_LIFE_SPREAD_TICKS = 6;
    /** Where a glint appears on the crystal's surface, in figura pixels. */
    private static final double GLINT_FACE_PIXELS = 4.6D;
    private static final double GLINT_ALONG_PIXELS = 9.0D;
    private static final double GLINT_HEIGHT_PIXELS = 12.0D;

    private static final float BEAM_MOTES_PER_SECOND = 2.0F;
    private static final double BEAM_MOTE_BLOCKS_PER_SECOND = 1.6D;
    private static final double BEAM_MOTE_TRAVEL_SHARE = .85D;
    private static final float BEAM_MOTE_FADE_IN = 0.2F;

    private static final float CHARGE_MOTES_PER_SECOND = 30.0F;
    private static final double CHARGE_MOTE_RADIUS = 0.95D;
    /** Heights off the floor, spread above the base so the sweep climbs to the crystal. */
    private static final double CHARGE_MOTE_LOWEST = .1D;
    private static final double CHARGE_MOTE_HEIGHT_SPREAD = 0.9D;
    private static final int CHARGE_MOTE_LIFE_TICKS = 14;
    private static final float CHARGE_MOTE_FADE_IN = 0.3F;

    private static final int SHATTER_PIECES = 18;
    /** Pixels per shard, 1 to 3. */
    private static final int PIECE_MIN_PIXELS = 1;
    private static final int PIECE_PIXEL_SPREAD = 3;
    /** Shard half-size across the face, and half the length (figura 16ths). */
    private static final double PIECE_HALF_WIDTH_PIXELS = 3.5D;
    private static final double PIECE_HALF_HEIGHT_PIXELS = 9.0D;
    private static final double PIECE_SPEED = 0.16D;
    private static final double PIECE_LIFT = 0.13D;
    private static final double PIECE_GRAVITY = 0.055D;
    private static final double PIECE_BOUNCE = 0.35D;
    private static final int PIECE_LIFE_TICKS = 28;
    /** A touch more white in the mix, so the shards are catchable against the crystal. */
    private static final float PIECE_MOST_WHITE = 0.45F;
    /** Mining shoves the shards harder (+30%) and enlarges the burst (+40%). */
    private static final double MINED_PIECE_SPEED_TIMES = 1.3D;
    private static final double MINED_BURST_TIMES = 1.4D;
    private static final double MINED_BURST_LIFT = 0.06D;

    // ───────────────────────────────────────── after effect ─────────────────────────────

    private static final float EMBERS_PER_SECOND = 3.0F;
    private static final double EMBER_SPREAD_PIXELS = 8.0D;
    /** Start height above the block's base. */
    private static final double EMBER_START_HEIGHT = 0.3D;
    private static final double EMBER_RISE = 0.02D;
    private static final double EMBER_DRIFT = 0.01D;
    private static final int EMBER_LIFE_TICKS = 30;

    private PylonEffects() {
    }

    // ───────────────────────────────────────── modern look ─────────────────────

    /**
     * The resting modern crystal's sparkle: floor ring, rising motes, drips from
     * the tip, glints on the facets and a beam out of the top.
     */
    public static void tickIdleModern(ClientLevel level, BlockPos pos, int glow) {
        RandomSource random = JavaRandom.ofNanoTime();
        int[] colors = palette(glow);
        double centerX = pos.m_123341_() + 0.5D;
        double centerZ = pos.m_123343_() + 0.5D;

        // the travelling ring on the floor
        int ring = GreedDripParticle.rollPixelsThisTick(random, RING_PIXELS_PER_SECOND);

        for (int i = 0; i < ring; i++) {
            spawnRingPixel(level, centerX, pos.m_123342_(), centerZ, colors, random);
        }

        // slow risers
        int motes = GreedDripParticle.rollPixelsThisTick(random, MOTES_PER_SECOND);

        for (int i = 0; i < motes; i++) {
            spawnRisingMote(level, centerX, pos.m_123342_(), centerZ, colors, random);
        }

        // the crystal's own pixels: it hovers and spins, so the emitters ride along
        long now = System.currentTimeMillis();
        // The hovering crystal's height at rest (charge share 0). The same "now" is used for
        // drips, glints and beam, so they share one phase of the hover and spin.
        double crystalY = pos.m_123342_() + PylonModernLook.crystalCentreY(now, 0.0F);

        // pixels falling from the tip, then landing on the floor
        int drips = GreedDripParticle.rollPixelsThisTick(random, MODERN_CRYSTAL_DRIPS_PER_SECOND);

        for (int i = 0; i < drips; i++) {
            spawnCrystalDrip(level, centerX, crystalY, centerZ, pos.m_123342_(), colors, random);
        }

        // white glints on the facets
        int glints = GreedDripParticle.rollPixelsThisTick(random, MODERN_GLINTS_PER_SECOND);

        for (int i = 0; i < glints; i++) {
            spawnGlint(level, centerX, crystalY, centerZ, PylonModernLook.crystalYawDegrees(now, -1), random);
        }

        // the beam: pixels climbing out of the crystal's top
        int beam = GreedDripParticle.rollPixelsThisTick(random, BEAM_MOTES_PER_SECOND);

        for (int i = 0; i < beam; i++) {
            spawnBeamMote(level, centerX, crystalY, centerZ, colors, random);
        }
    }

    /**
     * The charge sweep while the crystal winds up, then the shatter and a fading
     * ember afterglow until the use is finished.
     */
    public static void tickModernUse(ClientLevel level, PylonTileEntity pylon, int glow) {
        long now = System.currentTimeMillis();
        long elapsed = pylon.getModernUseElapsedMs(now);
        BlockPos pos = pylon.m_58899_();

        // While charging, only the inward sweep plays; the early return keeps shatter and embers
        // from starting until the charge ends.
        if (PylonModernLook.isCharging(elapsed)) {
            RandomSource charge = JavaRandom.ofNanoTime();
            Vec3 crystal = new Vec3(pos.m_123341_() + 0.5D,
                    pos.m_123342_() + PylonModernLook.crystalCentreY(now, PylonModernLook.chargeShare(elapsed)),
                    pos.m_123343_() + 0.5D);
            int[] palette = palette(glow);
            int rain = GreedDripParticle.rollPixelsThisTick(charge, CHARGE_MOTES_PER_SECOND);

            for (int i = 0; i < rain; i++) {
                spawnChargeMote(level, crystal, palette, charge);
            }
            return;
        }

        // the charge is over: shatter once, then the ember afterglow
        if (pylon.takeModernShatter()) {
            modernShatter(level, pos, glow, pylon.getModernUseRecipientIds(), false);
        }

        long afterglowMs = PylonModernLook.msSinceShatter(elapsed);

        // The afterglow lasts 4000 ms from the shatter. After it, the use is cleared on the tile
        // and nothing more spawns.
        if (afterglowMs >= 4000L) {
            // afterglow over: clear the use
            pylon.finishModernUse();
            return;
        }

        RandomSource random = JavaRandom.ofNanoTime();
        int[] palette = palette(glow);
        // The ember rate falls linearly from 3 per second to 0. At 2000 ms after the shatter it is
        // 1.5 per second.
        float fade = 1.0F - afterglowMs / 4000.0F;
        int embers = GreedDripParticle.rollPixelsThisTick(random, EMBERS_PER_SECOND * fade);

        for (int i = 0; i < embers; i++) {
            spawnEmber(level, pos, palette, random);
        }
    }

    /**
     * The modern crystal breaking: shards and a burst from the crystal plus a floor
     * wave; after a use the recipients also get a stream.
     */
    private static void modernShatter(ClientLevel level, BlockPos pos, int glow, int[] recipients, boolean fromMining) {
        RandomSource random = JavaRandom.ofNanoTime();
        int[] colors = palette(glow);
        long now = System.currentTimeMillis();

        // mined: the resting crystal height; used: the fully charged height
        Vec3 crystal = new Vec3(pos.m_123341_() + 0.5D,
                pos.m_123342_() + PylonModernLook.crystalCentreY(now, fromMining ? 0.0F : 1.0F),
                pos.m_123343_() + 0.5D);
        // The same yaw source as the idle glints, so shards line up with where the facets were
        // last drawn.
        double yaw = Math.toRadians(PylonModernLook.crystalYawDegrees(now, -1));

        // shards taken from the model's volume, following its current turn
        int pieces = GreedDripParticle.scaleForParticleSetting(SHATTER_PIECES);

        for (int i = 0; i < pieces; i++) {
            spawnPiece(level, crystal, pos.m_123342_(), yaw, glow,
                    fromMining ? MINED_PIECE_SPEED_TIMES : 1.0D, random);
        }

        // mining throws a bigger burst with some lift
        int burstPixels = GreedDripParticle.scaleForParticleSetting(
                (int) Math.round(USE_BURST_PIXELS * (fromMining ? MINED_BURST_TIMES : 1.0D)));
        burstFromCrystal(level, crystal, burstPixels,
                USE_BURST_SPEED, fromMining ? MINED_BURST_LIFT : 0.0D,
                USE_BURST_GRAVITY, USE_BURST_DRAG, USE_BURST_LIFE_TICKS, colors, random);

        // a small wave when mined; the use wave and the streams otherwise
        if (fromMining) {
            floorWave(level, pos, SHATTER_WAVE_RADIUS, SHATTER_WAVE, colors, 0, random);
        } else {
            floorWave(level, pos, USE_WAVE_RADIUS, USE_WAVE, colors, USE_WAVE_MOTES, random);

            // Recipients with no entity on this client are skipped.
            for (int recipient : recipients) {
                Entity entity = level.m_6815_(recipient);

                if (entity != null) {
                    streamTo(crystal, entity, glow, random);
                }
            }
        }
    }

    /**
     * Shards start inside a box of ±3.5 by ±9 by ±3.5 figura pixels (±0.22, ±0.56, ±0.22 blocks)
     * around the crystal centre.
     */
    private static void spawnPiece(ClientLevel level, Vec3 crystal, double floorY, double turn,
                                   int glow, double speedTimes, RandomSource random) {
        double localX = (random.nextDouble() - 0.5D) * 2.0D * PIECE_HALF_WIDTH_PIXELS;
        double localZ = (random.nextDouble() - 0.5D) * 2.0D * PIECE_HALF_WIDTH_PIXELS;
        double localY = (random.nextDouble() - 0.5D) * 2.0D * PIECE_HALF_HEIGHT_PIXELS;
        // rotate local into world so pushes and bounces follow the current turn
        double originX = localX * Math.cos(turn) + localZ * Math.sin(turn);
        double originZ = -localX * Math.sin(turn) + localZ * Math.cos(turn);
        double horizontal = Math.sqrt(originX * originX + originZ * originZ);
        // A shard at the centre column has no direction of its own (atan2 of near zero), so it is
        // thrown at a random angle instead.
        double angle = horizontal < 1.0E-3D ? random.nextDouble() * Math.PI * 2.0D : Math.atan2(originZ, originX);
        // Outward speed is 0.08 to 0.16 blocks per tick, or 0.104 to 0.208 when mined (×1.3).
        double blast = PIECE_SPEED * speedTimes * (0.5D + random.nextDouble() * 0.5D);
        // Lift is 0.065 to 0.156 upward.
        double lift = PIECE_LIFT * (0.5D + random.nextDouble() * 0.7D);
        // Life is 28 ticks ±20%, so 22 to 34 after rounding.
        int life = (int) Math.round(PIECE_LIFE_TICKS * (0.8D + random.nextDouble() * 0.4D));
        // The blend factor runs 0.55 to 1.0; the mask keeps RGB only and drops any alpha bits the
        // blend returns.
        int color = ColorUtil.blendColors(glow, WHITE_RGB, 1.0f - random.nextFloat() * PIECE_MOST_WHITE) & 0xFFFFFF;

        double vy = lift;

        // Shards have 1 to 3 pixels, bounce, and never drop below the block's floor level; there
        // is no upper limit.
        Minecraft.m_91087_().f_91061_
                .m_107344_(new DelayedPixelParticle(level,
                crystal.f_82479_ + originX * PIXEL, crystal.f_82480_ + localY * PIXEL,
                crystal.f_82481_ + originZ * PIXEL,
                Math.cos(angle) * blast, vy, Math.sin(angle) * blast, 1.0D, 0.0F, life,
                new int[]{color}, random)
                .withPixels(PIECE_MIN_PIXELS + random.nextInt(PIECE_PIXEL_SPREAD))
                .withGravity(PIECE_GRAVITY).bouncing(PIECE_BOUNCE).betweenHeights(floorY, Double.POSITIVE_INFINITY));
    }

    private static void spawnCrystalDrip(ClientLevel level, double centerX, double crystalY, double centerZ,
                                         double floorY, int[] colors, RandomSource random) {
        // The crystal's tip sits 0.5625 (9/16) below its centre, the same 9 figura pixels as
        // PIECE_HALF_HEIGHT_PIXELS; the beam on the other side starts the same distance above.
        double tipY = crystalY - 0.5625D;

        // No drip while the tip hangs less than 0.04 above the floor, so a drip never spawns at or
        // under the surface it would land on.
        if (tipY - floorY < MODERN_DRIP_LOWEST_TIP) {
            return;
        }

        // Jitter covers ±1.5 figura pixels, about ±0.094 blocks around the tip.
        double jitterX = (random.nextDouble() - 0.5D) * MODERN_DRIP_JITTER_PIXELS * PIXEL;
        double jitterZ = (random.nextDouble() - 0.5D) * MODERN_DRIP_JITTER_PIXELS * PIXEL;
        Vec3 tip = new Vec3(centerX + jitterX, tipY, centerZ + jitterZ);
        // A drip is either the raw tint (index 0) or the light blend (index 2).
        int color = random.nextBoolean() ? colors[0] : colors[2];
        DelayedPixelParticle.fallAndSplat(level, tip, 0.0D, 0.0D, 0.0D, MODERN_DRIP_GRAVITY, 1.0D, color, 1, random);
    }

    private static void spawnGlint(ClientLevel level, double centerX, double crystalY, double centerZ,
                                   float turnDegrees, RandomSource random) {
        double faceX;
        double faceZ;
        double faceY;
        int side = random.nextInt(4);
        double across = (random.nextDouble() - 0.5D) * GLINT_ALONG_PIXELS;
        double up = (random.nextDouble() - 0.5D) * GLINT_HEIGHT_PIXELS;
        // Sides 0 and 1 are the ±X faces and sides 2 and 3 the ±Z faces, 4.6 figura pixels out.
        // The point then slides up to ±4.5 pixels along the face and ±6 pixels up or down.
        faceX = side < 2 ? (side == 0 ? GLINT_FACE_PIXELS : -GLINT_FACE_PIXELS) : across;
        faceZ = side < 2 ? across : (side == 2 ? GLINT_FACE_PIXELS : -GLINT_FACE_PIXELS);
        faceY = up;

        // local to world, following the crystal's current turn
        double turn = Math.toRadians(turnDegrees);
        // The same rotation as the shards, so the glint sits on a face at its current turn.
        double originX = faceX * Math.cos(turn) + faceZ * Math.sin(turn);
        double originZ = -faceX * Math.sin(turn) + faceZ * Math.cos(turn);
        // A glint lives 6 to 11 ticks.
        int life = GLINT_LIFE_TICKS + random.nextInt(GLINT_LIFE_SPREAD_TICKS);

        Minecraft.m_91087_().f_91061_
                .m_107344_(new DelayedPixelParticle(level,
                centerX + originX * PIXEL, crystalY + faceY * PIXEL, centerZ + originZ * PIXEL,
                0.0D, 0.0D, 0.0D, 1.0D, 0.0F, life, WHITE_ONLY, random));
    }

    private static void spawnBeamMote(ClientLevel level, double centerX, double crystalY, double centerZ,
                                      int[] colors, RandomSource random) {
        // Sideways spread is half the frame post offset, ±0.219 blocks around the centre.
        double spread = FRAME_POST_OFFSET * 0.5D;
        double driftX = (random.nextDouble() - 0.5D) * 2.0D * spread;
        double driftZ = (random.nextDouble() - 0.5D) * 2.0D * spread;
        double climb = BEAM_MOTE_BLOCKS_PER_SECOND / TICKS_PER_SECOND;
        // Math.round(42.5) is 43 ticks. At 0.08 blocks per tick (1.6 / 20) a beam mote climbs
        // about 3.4 blocks.
        int life = (int) Math.round(42.5D);

        Minecraft.m_91087_().f_91061_
                .m_107344_(new DelayedPixelParticle(level,
                centerX + driftX, crystalY + 0.5625D, centerZ + driftZ,
                0.0D, climb, 0.0D, 1.0D, 0.0F, life, new int[]{colors[2], WHITE_RGB}, random)
                .withFadeIn(BEAM_MOTE_FADE_IN));
    }

    /**
     * Each mote starts on a 0.95-block circle and moves 1/14 of the gap each tick, so over its
     * 14-tick life the steps add up to the distance to the crystal centre.
     */
    private static void spawnChargeMote(ClientLevel level, Vec3 crystal, int[] colors, RandomSource random) {
        double angle = random.nextDouble() * Math.PI * 2.0D;
        double startX = crystal.f_82479_ + Math.cos(angle) * CHARGE_MOTE_RADIUS;
        // The height starts from the whole block row the crystal centre is in, plus 0.1 to 1.0, so
        // the sweep climbs from low to crystal height.
        double startY = Math.floor(crystal.f_82480_) + CHARGE_MOTE_LOWEST + random.nextDouble() * CHARGE_MOTE_HEIGHT_SPREAD;
        double startZ = crystal.f_82481_ + Math.sin(angle) * CHARGE_MOTE_RADIUS;

        Minecraft.m_91087_().f_91061_
                .m_107344_(new DelayedPixelParticle(level,
                startX, startY, startZ,
                (crystal.f_82479_ - startX) / CHARGE_MOTE_LIFE_TICKS, (crystal.f_82480_ - startY) / CHARGE_MOTE_LIFE_TICKS,
                (crystal.f_82481_ - startZ) / CHARGE_MOTE_LIFE_TICKS,
                1.0D, 0.0F, CHARGE_MOTE_LIFE_TICKS, colors, random)
                .withFadeIn(CHARGE_MOTE_FADE_IN));
    }

    private static void spawnEmber(ClientLevel level, BlockPos pos, int[] colors, RandomSource random) {
        // Embers start within ±4 figura pixels (±0.25 blocks) of the block centre.
        double x = pos.m_123341_() + 0.5D + (random.nextDouble() - 0.5D) * EMBER_SPREAD_PIXELS * PIXEL;
        double z = pos.m_123343_() + 0.5D + (random.nextDouble() - 0.5D) * EMBER_SPREAD_PIXELS * PIXEL;

        Minecraft.m_91087_().f_91061_
                .m_107344_(new DelayedPixelParticle(level,
                x, pos.m_123342_() + EMBER_START_HEIGHT, z,
                (random.nextDouble() - 0.5D) * EMBER_DRIFT, EMBER_RISE,
                (random.nextDouble() - 0.5D) * EMBER_DRIFT,
                1.0D, 0.0F, EMBER_LIFE_TICKS, new int[]{colors[0], colors[3]}, random));
    }

    // ───────────────────────────────────────── idle ─────────────────────────────

    /**
     * The classic idle look: a floor ring, rising motes and drips off the frame's corners.
     */
    public static void tickIdle(ClientLevel level, BlockPos pos, int glow) {
        RandomSource random = JavaRandom.ofNanoTime();
        int[] colors = palette(glow);
        double centerX = pos.m_123341_() + 0.5D;
        double centerZ = pos.m_123343_() + 0.5D;

        // A little travelling pixel on the floor around the block, hugging the terrain.
        int ring = GreedDripParticle.rollPixelsThisTick(random, RING_PIXELS_PER_SECOND);

        for (int i = 0; i < ring; i++) {
            spawnRingPixel(level, centerX, pos.m_123342_(), centerZ, colors, random);
        }

        // Slow motes rising from the floor around the block.
        int motes = GreedDripParticle.rollPixelsThisTick(random, MOTES_PER_SECOND);

        for (int i = 0; i < motes; i++) {
            spawnRisingMote(level, centerX, pos.m_123342_(), centerZ, colors, random);
        }

        // The odd fleck weeping down the frame's corners.
        int drips = GreedDripParticle.rollPixelsThisTick(random, DRIPS_PER_SECOND);

        for (int i = 0; i < drips; i++) {
            spawnDrip(level, centerX, pos.m_123342_(), centerZ, colors, random);
        }
    }

    /**
     * A pixel lying on the floor near the ring radius, drifting along the ring.
     */
    private static void spawnRingPixel(ClientLevel level, double centerX, double baseY, double centerZ,
                                       int[] colors, RandomSource random) {
        double angle = random.nextDouble() * Math.PI * 2.0D;
        // The radius is 0.85 ± 0.12, between 0.73 and 0.97 blocks from the centre.
        double radius = RING_RADIUS + (random.nextDouble() - 0.5D) * 2.0D * RING_RADIUS_SPREAD;
        double x = centerX + Math.cos(angle) * radius;
        double z = centerZ + Math.sin(angle) * radius;
        double floorY = FloorPlacement.floorNear(level, x, baseY, z);

        // No floor found near the point, so nothing spawns rather than a pixel floating in the
        // air.
        if (Double.isNaN(floorY)) {
            return;
        }

        // Blocks per tick along the ring.
        double drift = RING_ORBIT_PER_SECOND / TICKS_PER_SECOND;
        // (-sin, cos) is the tangent to the circle, so the pixel slides along the ring at 0.0175
        // blocks per tick rather than outward.
        double vx = -Math.sin(angle) * drift;
        double vz = Math.cos(angle) * drift;

        NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level,
                x, floorY, z, vx, 0.0D, vz, 1.0D, 0.0F, RING_PIXEL_LIFE_TICKS, colors, random)
                .withHold(RING_PIXEL_HOLD)
                .withFadeIn(RING_PIXEL_FADE_IN)
                .lyingFlat(RING_HEIGHT_ABOVE_FLOOR)
                .followingFloor(floorY), x, floorY, z, random);
    }

    private static void spawnRisingMote(ClientLevel level, double centerX, double baseY, double centerZ,
                                        int[] colors, RandomSource random) {
        double angle = random.nextDouble() * Math.PI * 2.0D;
        double x = centerX + Math.cos(angle) * RING_RADIUS;
        double z = centerZ + Math.sin(angle) * RING_RADIUS;
        double floorY = FloorPlacement.floorNear(level, x, baseY, z);

        if (Double.isNaN(floorY)) {
            return;
        }

        // Rises 0.0225 blocks per tick and drifts 0.0079 inward. Over a 40-tick life that is about
        // 0.9 blocks up.
        double rise = MOTE_RISE_PER_SECOND / TICKS_PER_SECOND;
        double inward = rise * MOTE_INWARD_SHARE;

        // Lifetime varied by up to 20% either way.
        int life = (int) Math.round(MOTE_LIFE_TICKS * (0.8D + random.nextDouble() * 0.4D));

        NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level,
                x, floorY + 0.03D, z, -Math.cos(angle) * inward, rise, -Math.sin(angle) * inward, 1.0D, 0.0F, life, colors, random)
                .withFadeIn(MOTE_FADE_IN)
                .withHold(MOTE_HOLD)
                .betweenHeights(floorY, baseY + CRYSTAL_TOP_HEIGHT), x, floorY, z, random);
    }

    /**
     * A pixel dripping off one of the frame's corner posts.
     */
    private static void spawnDrip(ClientLevel level, double centerX, double baseY, double centerZ,
                                  int[] colors, RandomSource random) {
        // The two coin flips pick one of the four corner posts. The same signs push the drip
        // outward from that corner.
        double cornerX = random.nextBoolean() ? 1.0D : -1.0D;
        double cornerZ = random.nextBoolean() ? 1.0D : -1.0D;
        // Each post is 0.4375 from the centre, jittered by ±half a pixel.
        double x = centerX + cornerX * FRAME_POST_OFFSET + (random.nextDouble() - 0.5D) * DRIP_JITTER;
        double z = centerZ + cornerZ * FRAME_POST_OFFSET + (random.nextDouble() - 0.5D) * DRIP_JITTER;

        // Falls from the top of the frame, pushed slightly outward.
        GreedDripParticle.spawnPixel(level, x, baseY + FRAME_TOP_HEIGHT, z,
                cornerX * DRIP_OUTWARD_SPEED, 0.0D, cornerZ * DRIP_OUTWARD_SPEED,
                DRIP_GRAVITY, DRIP_DRAG, DRIP_LIFE_TICKS, colors);
    }

    // ───────────────────────────────────────── use ─────────────────────────────

    /**
     * A use: a burst from the crystal, a floor wave and a stream to each recipient.
     */
    public static void playUsed(ClientLevel level, BlockPos pos, int glow, int[] recipients) {
        // With the modern look on, a use only starts the timed charge on the tile; the burst, wave
        // and streams come later from the shatter.
        if (PylonModernLook.isOn()) {
            startModernUse(level, pos, glow, recipients);
            return;
        }

        RandomSource random = JavaRandom.ofNanoTime();
        int[] colors = palette(glow);
        Vec3 crystal = crystalCentre(pos);

        burstFromCrystal(level, crystal, GreedDripParticle.scaleForParticleSetting(USE_BURST_PIXELS),
                USE_BURST_SPEED, 0.0D, USE_BURST_GRAVITY, USE_BURST_DRAG, USE_BURST_LIFE_TICKS, colors, random);

        // The floor wave with little motes across the ring.
        floorWave(level, pos, USE_WAVE_RADIUS, USE_WAVE, colors, USE_WAVE_MOTES, random);

        for (int recipient : recipients) {
            Entity entity = level.m_6815_(recipient);

            if (entity != null) {
                streamTo(crystal, entity, glow, random);
            }
        }
    }

    /**
     * The pylon breaking: a strong burst from the crystal and a small floor wave,
     * or the modern shatter when the modern look is on.
     */
    public static void playShatter(ClientLevel level, BlockPos pos, int glow) {
        if (PylonModernLook.isOn()) {
            // A break has no recipients. fromMining also skips the stream loop, so the empty array
            // is never read.
            modernShatter(level, pos, glow, new int[0], true);
            return;
        }

        RandomSource random = JavaRandom.ofNanoTime();
        int[] colors = palette(glow);

        burstFromCrystal(level, crystalCentre(pos), GreedDripParticle.scaleForParticleSetting(SHATTER_PIXELS),
                SHATTER_SPEED, SHATTER_LIFT, SHATTER_GRAVITY, SHATTER_DRAG, SHATTER_LIFE_TICKS, colors, random);

        // the shockwave on the floor around the block.
        floorWave(level, pos, SHATTER_WAVE_RADIUS, SHATTER_WAVE, colors, 0, random);
    }

    /** Starts the modern use on the tile, or shatters at once when there is no pylon tile. */
    private static void startModernUse(ClientLevel level, BlockPos pos, int glow, int[] recipients) {
        // Without a pylon tile there is nothing to time the charge, so the shatter plays at once.
        if (!(level.m_7702_(pos) instanceof PylonTileEntity pylon)) {
            modernShatter(level, pos, glow, recipients, false);
            return;
        }
        long now = System.currentTimeMillis();
        pylon.startModernUse(now, recipients);
    }

    /**
     * Colours the effects paint with: the raw tint twice, a blend towards white,
     * and a darker shade of the tint.
     */
    private static int[] palette(int glow) {
        // Palette order matters to the callers: index 0 and 1 are the raw tint, 2 the white blend
        // at 0.55, and 3 the tint scaled by 0.6.
        int light = ColorUtil.blendColors(glow, WHITE_RGB, 0.55F);
        int dark = ColorUtil.scaleRgb(glow, DARK_SHARE);

        return new int[]{glow, glow, light, dark};
    }

    private static Vec3 crystalCentre(BlockPos pos) {
        return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + CRYSTAL_CENTRE_HEIGHT,
                pos.m_123343_() + 0.5D);
    }

    /** A burst of pixels in all directions from the crystal.
     *
     *  @param lift extra upward speed added to every pixel */
    private static void burstFromCrystal(ClientLevel level, Vec3 crystal, int pixels, double speed, double lift,
                                         double gravity, double drag, int lifetime, int[] colors, RandomSource random) {
        // White plus the raw, light and dark tint.
        int[] burstColors = new int[]{WHITE_RGB, colors[0], colors[2], colors[3]};

        for (int i = 0; i < pixels; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // Splay runs ±90° from horizontal. Horizontal and vertical parts are cos and sin of
            // it, so every pixel leaves at exactly "blast".
            double splay = (random.nextDouble() - 0.5D) * Math.PI;
            // Blast is 40% to 100% of the speed. For a use that is 0.064 to 0.16.
            double blast = speed * (0.4D + random.nextDouble() * 0.6D);
            double horizontal = Math.cos(splay) * blast;
            // Life is the lifetime ±30%. For a use, 26 becomes 18 to 34 ticks.
            int life = (int) Math.round(lifetime * (0.7D + random.nextDouble() * 0.6D));

            GreedDripParticle.spawnPixel(level, crystal.f_82479_, crystal.f_82480_, crystal.f_82481_,
                    Math.cos(angle) * horizontal, Math.sin(splay) * blast + lift, Math.sin(angle) * horizontal,
                    gravity, drag, life, burstColors);
        }
    }

    /**
     * A shockwave on the ground at the crystal's base and the ring's riders along it,
     * via the shared floor-wave system.
     */
    private static void floorWave(ClientLevel level, BlockPos pos, float maxRadius,
                                  NovaWaveParticles.WaveShape shape, int[] colors, int motes, RandomSource random) {
        // The wave centre sits 0.1 above the block's base.
        Vec3 ground = new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.1D, pos.m_123343_() + 0.5D);
        NovaWaveParticles.FloorWave ring = NovaWaveParticles.spawnRing(level, ground, maxRadius,
                shape, shape.ringPixels(), colors, random);

        // Each rider appears when the wave reaches its point.
        for (int i = NovaWaveParticles.scaled(motes); i > 0; i--) {
            NovaWaveParticles.FloorPoint point = ring.randomPointInside(level, random);

            // Guarded: without floor no rider, a bare one hovers in the sky.
            if (point.hasFloor()) {
                // Riders rise 0.045 per tick for 28 ticks, capped 1.2 above their floor. These are
                // the same values as USE_WAVE_MOTE_LIFE_TICKS and USE_WAVE_MOTE_HIGHEST.
                NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level,
                        point.x(), point.floorY() + 0.03D, point.z(),
                        0.0D, 0.045D, 0.0D, 1.0D,
                        ring.arrivalTicks(point.shareOfDistance()), 28, colors, random)
                        .withFadeIn(0.3F).betweenHeights(point.floorY(), point.floorY() + 1.2D), point, random);
            }
        }
    }

    private static void streamTo(Vec3 crystal, Entity recipient, int glow, RandomSource random) {
        // Specks rising off the crystal and homing in on the recipient, the count
        // scaled by the particle setting.
        int pixels = GreedDripParticle.scaleForParticleSetting(STREAM_PIXELS_PER_RECIPIENT);
        // Unpacks 0xRRGGBB into 0–1 channels, for example 0xFF8000 becomes 1.0, 0.502, 0.0.
        float red = ((glow >>> 16) & 0xFF) / 255.0F;
        float green = ((glow >>> 8) & 0xFF) / 255.0F;
        float blue = (glow & 0xFF) / 255.0F;

        for (int i = 0; i < pixels; i++) {
            // Each speck starts within ±0.125 of the crystal and moves ±0.05 sideways and 0.05 to
            // 0.2 upward.
            Particle particle = Minecraft.m_91087_().f_91061_.m_107370_((ParticleOptions) ModParticles.ABSORBING.get(),
                    crystal.f_82479_ + (random.nextDouble() - 0.5D) * STREAM_SPREAD,
                    crystal.f_82480_ + (random.nextDouble() - 0.5D) * STREAM_SPREAD,
                    crystal.f_82481_ + (random.nextDouble() - 0.5D) * STREAM_SPREAD,
                    (random.nextDouble() - 0.5D) * 0.1D, random.nextDouble() * 0.15D + 0.05D,
                    (random.nextDouble() - 0.5D) * 0.1D);

            // Only an absorbing particle can be aimed; anything else, or no particle, gets no
            // target or colour.
            if (particle instanceof AbsorbingParticle absorbing) {
                // The supplier reads the recipient's position each time it is asked, aiming at
                // half its height, so the stream follows a moving recipient.
                absorbing.setTarget(() -> recipient.m_20182_().m_82520_(0.0D, recipient.m_20206_() / 2.0D, 0.0D));
                absorbing.m_107253_(red, green, blue);
            }
        }
    }

}
