package selnenor.vault.client.gui.screen.player.looks;

import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.particles.TrailPixel;
import selnenor.vault.client.particles.TrailShapes;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws {@link TrailPixel}s into the options-screen canvas: standing pixels as upright squares,
 * lying pixels as flat slabs on the floor rotated by their yaw.
 */
@OnlyIn(Dist.CLIENT)
public final class TrailPixelCanvas {
    private static final float MIN_ALPHA = 0.01F;

    private TrailPixelCanvas() {}

    /**
     * Draws every pixel on one side of the figure; {@code inFront} selects the depth bucket. Call once
     * per bucket so dust can tuck behind the figure.
     */
    public static void drawPixels(OptionsCanvas canvas, List<TrailPixel> pixels, float originX, float floorY, float partialTick, boolean inFront, float blockPixels, float depthPixels) {
        for (TrailPixel pixel : pixels) {
            // Pixels with z above 0 go in the front bucket. A z of exactly 0 or below goes behind.
            if ((pixel.renderZ(partialTick) > 0.0) != inFront) continue;
            drawPixel(canvas, pixel, originX, floorY, partialTick, blockPixels, depthPixels);
        }
    }

    private static void drawPixel(OptionsCanvas canvas, TrailPixel pixel, float originX, float floorY, float partialTick, float blockPixels, float depthPixels) {
        float alpha = pixel.alpha(partialTick);
        // A nearly invisible pixel is skipped whole, before any mask cell is drawn.
        if (alpha <= MIN_ALPHA) return;

        int rgb = pixel.rgb();
        float cell = pixel.cellSize();                        // this pixel's own square size, in blocks
        float size = cell * blockPixels;                      // ...in screen pixels
        // At least 1 px, so a thin slab never rounds away.
        float thickness = Math.max(1.0F, cell * depthPixels); // up-and-down thickness of a flat slab

        TrailShapes.Mask mask = pixel.mask();                 // this pixel's own cell pattern
        double x = pixel.renderX(partialTick);
        double y = pixel.renderY(partialTick);
        double z = pixel.renderZ(partialTick);

        float sin = Mth.m_14031_(pixel.yaw());
        float cos = Mth.m_14089_(pixel.yaw());

        for (int row = 0; row < mask.height(); row++) {
            for (int col = 0; col < mask.width(); col++) {
                if (!mask.filled(col, row)) continue;

                // Offsets of this cell from the mask's centre, in blocks.
                float side = (col - (mask.width() - 1) / 2.0F) * cell;
                // Offsets are centred on the mask. A width of 3 gives side offsets -1, 0 and 1
                // cells; a width of 4 gives -1.5 to 1.5. Row 0 is the top, so up falls as row
                // grows.
                float up = ((mask.height() - 1) / 2.0F - row) * cell;

                if (pixel.isLying()) {
                    // Flat: rotate the cell about the pixel's centre by its yaw.
                    double px = x + cos * up - sin * side;
                    // Screen depth comes from z alone; y plays no part for a lying pixel.
                    double pz = z + sin * up + cos * side;
                    canvas.fill(Math.round(originX + px * blockPixels - size / 2.0F),
                            Math.round(floorY + pz * depthPixels),
                            Math.max(1, Math.round(size)), Math.round(thickness), rgb, alpha);
                } else {
                    // Standing: side offsets run along screen x and row offsets up the screen.
                    // Round only at the end so the cloud drifts smoothly.
                    float screenX = (float) (originX + x * blockPixels + side * blockPixels);
                    // y and up lift by blockPixels per block, while z lowers by depthPixels per
                    // block.
                    float screenY = (float) (floorY - y * blockPixels + z * depthPixels - up * blockPixels);
                    // Both width and height are at least 1 px.
                    canvas.fill(Math.round(screenX - size / 2.0F),
                            Math.round(screenY - size / 2.0F),
                            Math.max(1, Math.round(size)), Math.max(1, Math.round(size)), rgb, alpha);
                }
            }
        }
    }
}
