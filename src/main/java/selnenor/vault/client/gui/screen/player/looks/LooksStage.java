package selnenor.vault.client.gui.screen.player.looks;

import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.particles.TrailEmission;
import selnenor.vault.client.particles.TrailPixel;
import selnenor.vault.client.render.PlayerGearFigure;
import selnenor.vault.config.customisation.TrailsConfig;
import selnenor.vault.init.ModConfigs;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The showcase stage: a {@link PlayerGearFigure} walking in place while the floor grid and the
 * trail pixels it emits scroll away beneath it.
 * <p>
 * Positions are in blocks, in a local frame with the figure at the origin. Local x maps to screen x,
 * local z to screen depth below the floor line.
 */
@OnlyIn(Dist.CLIENT)
final class LooksStage {
    static final float BLOCK_PIXELS = 32.0F;
    static final float DEPTH_PIXELS = 10.0F;
    static final float FIGURE_HEIGHT_BLOCKS = 2.0F;
    /**
     * 0.21585 blocks per 50 ms tick is 4.317 blocks per second; the scroll, floor drift and limb
     * swing are all derived from it.
     */
    private static final float WALK_SPEED = 0.21585F;        // blocks per 50 ms tick
    private static final float TICK_MS = 50.0F;
    private static final float MAX_FRAME_MS = 250.0F;        // no catch-up lurch after a dropped frame

    // Walk-cycle rates for the figure's limb swing.
    private static final float LIMB_SWING_PER_BLOCK = 4.0F;
    private static final float LIMB_PHASE_RATE = 0.6662F;
    private static final float WALK_AMOUNT = 0.86F;

    // Walk heading: 40 degrees off the local x axis.
    private static final float WALK_HEADING_DEGREES = 40.0F;
    private static final float WALK_HEADING_X = Mth.m_14089_(WALK_HEADING_DEGREES * (float) (Math.PI / 180.0));
    private static final float WALK_HEADING_Z = Mth.m_14031_(WALK_HEADING_DEGREES * (float) (Math.PI / 180.0));
    private static final float WALK_STEP_X = WALK_SPEED * WALK_HEADING_X;
    private static final float WALK_STEP_Z = WALK_SPEED * WALK_HEADING_Z;

    // Yaw the figure is rendered with.
    private static final float FIGURE_TURN_DEGREES = -50.0F;

    private static final double FORGET_BEHIND_BLOCKS = 4.5;  // pixels this far behind along the heading are dropped
    private static final float MIN_ALPHA = 0.01F;

    private static final float FLOOR_CELL_BLOCKS = 0.5F;
    private static final int FLOOR_CELLS_SIDEWAYS = 6;
    private static final int FLOOR_CELLS_BEHIND = 10;
    private static final int FLOOR_CELLS_IN_FRONT = 6;
    private static final float FLOOR_FADE_BLOCKS = 2.6F;
    private static final float FLOOR_ALPHA = 0.9F;
    private static final int FLOOR_CELL_RGB = 0x2B2834;
    private static final int FLOOR_CELL_ALT_RGB = 0x221F29;
    private static final int SHADOW_RGB = 0;
    private static final float SHADOW_ALPHA = 0.45F;
    private static final int SHADOW_WIDE = 18;
    private static final int SHADOW_NARROW = 12;

    private final PlayerGearFigure figure = new PlayerGearFigure();
    private final TrailEmission emission = new TrailEmission();
    private final List<TrailPixel> pixels = new ArrayList<>();
    private final Random random = new Random();

    private double walked;          // blocks walked so far
    private long lastMs = -1L;
    private float accumulatedMs;

    LooksStage(Player player) {
        this.figure.setPlayerName(player.m_36316_().getName());
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Equipment and hands are passed as suppliers, so the figure reads the player's items
            // each time it asks rather than keeping what was held at construction.
            this.figure.setEquipment(slot, () -> player.m_6844_(slot));
        }
        this.figure.setMainHand(player::m_21205_);
        this.figure.setOffHand(player::m_21206_);
    }

    // ── Simulation ──────────────────────────────────────────────────────────────

    void tick(long nowMs, @Nullable String trailId, int trailRgb) {
        // -1 marks that no frame has been seen yet, so the first call adds no time and only sets
        // the reference clock.
        if (this.lastMs < 0L) this.lastMs = nowMs;
        // At most 250 ms enter per call. With under 50 ms left over from before, one call runs at
        // most 5 steps.
        this.accumulatedMs += Math.min(MAX_FRAME_MS, nowMs - this.lastMs);
        this.lastMs = nowMs;

        // Reset before stepping, so pixels of the old trail are never ticked or counted against
        // the cap under the new one. A null id means no trail and equals another null.
        if (!Objects.equals(trailId, this.emission.trailId())) {
            // Switching trails doesn't leave the old dust behind.
            this.emission.reset(trailId);
            this.pixels.clear();
        }

        // Fixed 50 ms steps keep the walk and the dust independent of frame rate; the remainder
        // stays in accumulatedMs for partialTick.
        while (this.accumulatedMs >= TICK_MS) {
            this.accumulatedMs -= TICK_MS;
            this.step(trailId, trailRgb);
        }
    }

    private void step(@Nullable String trailId, int trailRgb) {
        this.walked += WALK_SPEED;

        // Existing pixels still age and scroll when there is no trail, so they run out rather than
        // freeze.
        for (TrailPixel pixel : this.pixels) {
            pixel.tick(this.random);
            // The stage scrolls backwards beneath a figure that is always at the local origin.
            pixel.shift(-WALK_STEP_X, -WALK_STEP_Z);
        }
        // Judged after the shift. The sum is the pixel's position along the walk heading, so dust
        // is dropped once it falls 4.5 blocks behind the figure, as well as when it dies.
        this.pixels.removeIf(pixel -> !pixel.isAlive()
                || pixel.x * WALK_HEADING_X + pixel.z * WALK_HEADING_Z < -FORGET_BEHIND_BLOCKS);

        TrailsConfig.Trail trail = trailId == null ? null : ModConfigs.TRAILS.getTrail(trailId);
        if (trail == null) return;

        // Zero or negative when the list is already at the configured cap; it is passed on
        // unchanged.
        int room = ModConfigs.TRAILS.getPerPlayerCap() - this.pixels.size();
        // The per-step offset passed here is the same scroll applied to the existing pixels above.
        this.emission.advance(trail, ModConfigs.TRAILS.getStepLength(), -WALK_STEP_X, -WALK_STEP_Z, 0.0, 0.0, 0.0, trailRgb, 1.0F, room, this.random, this.pixels::add);
    }

    // ── Rendering ───────────────────────────────────────────────────────────────

    /** Sub-tick interpolation fraction. */
    float partialTick() {
        // Below 1 after tick(), since the loop drains accumulatedMs under 50.
        return this.accumulatedMs / TICK_MS;
    }

    /** Smooth distance walked, so the dust and the floor shift under the figure as one. */
    float walkedBlocks(float partialTick) {
        return (float) (this.walked + WALK_SPEED * partialTick);
    }

    /** The drifting floor grid and the figure's contact shadow; cells fade out with distance. */
    void drawFloor(OptionsCanvas canvas, float originX, float floorY, float partialTick) {
        // Floor cells are half a block wide. The stage scrolls underneath the fixed-position figure,
        // so shift the whole grid continuously instead of popping a cell every time a seam crosses.
        float floorWalked = this.walkedBlocks(partialTick);
        // Progress in whole cells along each axis. For example, 1.3 blocks on an axis is 2.6
        // cells: base cell 2 and a 0.3-block fraction.
        float progressX = floorWalked * WALK_HEADING_X / FLOOR_CELL_BLOCKS;
        float progressZ = floorWalked * WALK_HEADING_Z / FLOOR_CELL_BLOCKS;
        int cellX = Mth.m_14143_(progressX);
        int cellZ = Mth.m_14143_(progressZ);
        // The fraction stays under 0.5 blocks, so the grid slides less than one cell before the
        // base cell advances and the offset wraps.
        float fractionX = (progressX - cellX) * FLOOR_CELL_BLOCKS;
        float fractionZ = (progressZ - cellZ) * FLOOR_CELL_BLOCKS;

        // 17 rows (10 behind, the figure's row, 6 in front) by 13 columns.
        for (int z = -FLOOR_CELLS_BEHIND; z <= FLOOR_CELLS_IN_FRONT; z++) {
            for (int x = -FLOOR_CELLS_SIDEWAYS; x <= FLOOR_CELLS_SIDEWAYS; x++) {
                float offsetX = x * FLOOR_CELL_BLOCKS - fractionX;
                float offsetZ = z * FLOOR_CELL_BLOCKS - fractionZ;
                float centreX = offsetX + FLOOR_CELL_BLOCKS / 2.0F;
                float centreZ = offsetZ + FLOOR_CELL_BLOCKS / 2.0F;
                // Cells whose alpha drops to 0.01 or below are not drawn at all.
                float alpha = 1.0F - Mth.m_14116_(centreX * centreX + centreZ * centreZ) / FLOOR_FADE_BLOCKS;
                if (alpha <= MIN_ALPHA) continue;

                // A half-block cell is 16 px wide at 32 px per block and 5 px tall at 10 px per
                // block of depth. Rounding each edge separately keeps neighbouring cells seamless.
                int left = Math.round(originX + offsetX * BLOCK_PIXELS);
                int right = Math.round(originX + (offsetX + FLOOR_CELL_BLOCKS) * BLOCK_PIXELS);
                int top = Math.round(floorY + offsetZ * DEPTH_PIXELS);
                int bottom = Math.round(floorY + (offsetZ + FLOOR_CELL_BLOCKS) * DEPTH_PIXELS);
                // Parity uses the base cell plus the loop offset, so each colour stays with its
                // cell as the grid scrolls instead of flipping when the fraction wraps.
                boolean alternate = ((cellX + x + cellZ + z) & 1) == 0;
                canvas.fill(left, top, right - left, bottom - top,
                        alternate ? FLOOR_CELL_ALT_RGB : FLOOR_CELL_RGB, alpha * FLOOR_ALPHA);
            }
        }

        // Stepped contact shadow: wide in the middle row, narrower above and below.
        canvas.fill(Math.round(originX - (SHADOW_NARROW / 2.0F)), Math.round(floorY) - 1,
                SHADOW_NARROW, 1, SHADOW_RGB, SHADOW_ALPHA);
        // The three rows are 12, 18 and 12 px wide, centred on originX at floorY - 1, floorY and
        // floorY + 1.
        canvas.fill(Math.round(originX - (SHADOW_WIDE / 2.0F)), Math.round(floorY),
                SHADOW_WIDE, 1, SHADOW_RGB, SHADOW_ALPHA);
        canvas.fill(Math.round(originX - (SHADOW_NARROW / 2.0F)), Math.round(floorY) + 1,
                SHADOW_NARROW, 1, SHADOW_RGB, SHADOW_ALPHA);
    }

    /** Trail pixels, for one depth bucket (see {@link TrailPixelCanvas}). */
    void drawPixels(OptionsCanvas canvas, float originX, float floorY, float partialTick, boolean inFront) {
        TrailPixelCanvas.drawPixels(canvas, this.pixels, originX, floorY, partialTick, inFront, BLOCK_PIXELS, DEPTH_PIXELS);
    }

    /** The walking figure, standing on the floor line. */
    void drawFigure(OptionsCanvas canvas, float originX, float floorY, float partialTick) {
        // The phase follows the smooth distance: one block walked advances it by 4 × 0.6662 =
        // 2.6648.
        this.figure.setWalk(this.walkedBlocks(partialTick) * LIMB_SWING_PER_BLOCK * LIMB_PHASE_RATE, WALK_AMOUNT);
        float scale = 1.0666667F;
        float feetY = floorY - 48.0F;
        this.figure.render(canvas.pose(), originX, feetY, 0.0F, scale, FIGURE_TURN_DEGREES);
    }
}
