package selnenor.vault.client.gui.screen.block.vaultstash;

import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.player.looks.TrailPixelCanvas;
import selnenor.vault.client.particles.TrailEmission;
import selnenor.vault.client.particles.TrailPixel;
import selnenor.vault.config.customisation.TrailsConfig;
import selnenor.vault.init.ModConfigs;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Preview of a crate with a trail circling it: a blob shadow on the floor, trail pixels behind
 * the bobbing crate item, and trail pixels in front of it.
 */
@OnlyIn(Dist.CLIENT)
final class VaultStashCratePreview {

    /** Preview block size (flat screen pixels). */
    static final float BLOCK_PIXELS = 24;
    /** The block's depth (flat screen pixels). */
    private static final float DEPTH_PIXELS = 8;

    /**
     * Fixed 50 ms steps. The 250 ms cap means a stall replays at most 5 steps in one frame.
     */
    private static final float TICK_MS = 50f;
    private static final float MAX_FRAME_MS = 250f;
    /** Radius of the circle the trail walks (blocks). */
    private static final double CIRCLE_RADIUS = 0.42;
    /** Angle advanced per preview tick. */
    private static final double CIRCLE_STEP_RADIANS = 0.11;
    /** Height passed to the trail emission (blocks). */
    private static final double CRATE_TOP_BLOCKS = 1.0;
    /** Colour passed to the trail emission. */
    private static final int OWNER_COLOUR = 0xFFFFFF;

    private static final int SHADOW_RGB = 0x000000;
    private static final float SHADOW_ALPHA = 0.35f;
    private static final int SHADOW_WIDE = 32;
    private static final int SHADOW_NARROW = 22;

    private final TrailEmission emission = new TrailEmission();
    private final List<TrailPixel> pixels = new ArrayList<>();
    private final Random random = new Random();
    private double angle;
    private long lastMs = -1;
    private float accumulatedMs;

    /**
     * Advances the preview's own ticks — pixels age, the circle walks, trail pixels emit — for the
     * trail id shown. Switching trails resets the pixel pool.
     */
    void tick(long nowMs, String trailId) {
        if (this.lastMs < 0) {
            this.lastMs = nowMs;
        }
        // On the first call lastMs equals nowMs, so no time is added.
        this.accumulatedMs += Math.min(MAX_FRAME_MS, (float) (nowMs - this.lastMs));
        this.lastMs = nowMs;
        // A trail change clears the pool, so pixels from the previous trail never mix with the new
        // one.
        if (!Objects.equals(trailId, this.emission.trailId())) {
            this.emission.reset(trailId);
            this.pixels.clear();
        }
        // A remainder under 50 ms carries over to the next frame, and draw uses it as a sub-tick
        // fraction.
        while (this.accumulatedMs >= TICK_MS) {
            this.accumulatedMs -= TICK_MS;
            step(trailId);
        }
    }

    /** One preview tick: age the pool, then advance along the circle with emission. */
    private void step(String trailId) {
        // The pool ages even with no trail, so existing pixels still die out.
        for (TrailPixel pixel : this.pixels) {
            pixel.tick(this.random);
        }
        this.pixels.removeIf(pixel -> !pixel.isAlive());
        TrailsConfig.Trail trail = trailId.isEmpty() ? null : ModConfigs.TRAILS.getTrail(trailId);
        if (trail == null) {
            return;
        }
        // Can be zero or less when the pool is at the cap. It is passed on unchanged.
        int room = ModConfigs.TRAILS.getPerPlayerCap() - this.pixels.size();
        // From and to are two points 0.11 rad apart on the 0.42-block circle, about 0.046 blocks
        // of arc per tick.
        double fromX = Mth.m_14089_((float) this.angle) * CIRCLE_RADIUS;
        double fromZ = Mth.m_14031_((float) this.angle) * CIRCLE_RADIUS;
        // Wrapping at 2π keeps the angle bounded.
        this.angle = (this.angle + CIRCLE_STEP_RADIANS) % (Math.PI * 2);
        double toX = Mth.m_14089_((float) this.angle) * CIRCLE_RADIUS;
        double toZ = Mth.m_14031_((float) this.angle) * CIRCLE_RADIUS;
        this.emission.advance(trail, ModConfigs.TRAILS.getStepLength(),
                fromX, fromZ, toX, toZ, CRATE_TOP_BLOCKS, OWNER_COLOUR, 1f,
                room, this.random, this.pixels::add);
    }

    /**
     * Draws one frame: the floor shadow, the behind tier, the crate item, the in-front tier.
     * {@code centerX} is the crate's centre x; {@code floorY} the floor line. {@code bobPixels}
     * offsets the crate item vertically.
     */
    void draw(OptionsCanvas canvas, ItemStack crate, float centerX, float floorY, float bobPixels) {
        // A fraction in 0..1, e.g. 25 ms left over gives 0.5.
        float frameTick = this.accumulatedMs / TICK_MS;
        // A two-row blob: 32 px wide on the floor line, then 22 px wide one row below.
        canvas.fill(Math.round(centerX - SHADOW_WIDE / 2f), Math.round(floorY),
                SHADOW_WIDE, 1f, SHADOW_RGB, SHADOW_ALPHA);
        canvas.fill(Math.round(centerX - SHADOW_NARROW / 2f), Math.round(floorY) + 1,
                SHADOW_NARROW, 1f, SHADOW_RGB, SHADOW_ALPHA);
        // Pass false draws the behind tier before the crate; pass true draws the front tier after
        // it.
        TrailPixelCanvas.drawPixels(canvas, this.pixels, centerX, floorY, frameTick, false,
                BLOCK_PIXELS, DEPTH_PIXELS);
        // The item is 32 px. At zero bob its box reaches 4 px below the floor line.
        float size = BLOCK_PIXELS + 8;
        canvas.item(crate, centerX - size / 2f, floorY - size + 4 + bobPixels, size);
        TrailPixelCanvas.drawPixels(canvas, this.pixels, centerX, floorY, frameTick, true,
                BLOCK_PIXELS, DEPTH_PIXELS);
    }
}
