package selnenor.vault.client.render;

import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.particles.PatronAuraPattern;

import javax.annotation.Nullable;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws a patron aura as flat squares on a floor plane, for UI previews.
 */
@OnlyIn(Dist.CLIENT)
public final class PatronAuraPreview {

    private PatronAuraPreview() {}

    /**
     * Paints {@code pattern} at the given tick onto screen pixels: the aura's ground x/z map to screen x and rows on
     * the floor plane.
     *
     * @param blockPixelsX width of one block
     * @param blockPixelsY depth of one block on the floor plane
     */
    public static void draw(
            OptionsCanvas canvas,
            @Nullable PatronAuraPattern pattern,
            float centerX,
            float floorY,
            float ticks,
            float blockPixelsX,
            float blockPixelsY) {
        if (pattern == null) {
            return;
        }
        // One cell spans getCellSize blocks. For example, a size of 0.5 at 16 px per block gives
        // an 8 px wide tile.
        float tileX = pattern.aura().getCellSize() * blockPixelsX;
        // Kept at least 1 px deep, so a very flat floor plane still shows its cells.
        float tileY = Math.max(1, pattern.aura().getCellSize() * blockPixelsY);
        pattern.forEachCell(ticks, (i, x, z, alpha, color) -> {
            int px = Math.round(centerX + x * blockPixelsX - tileX / 2);
            int py = Math.round(floorY + z * blockPixelsY - tileY / 2);
            canvas.fill(px, py, Math.round(tileX), Math.max(1, Math.round(tileY)), color, alpha);
        });
        // Lying pixels are flattened onto the floor plane; standing ones are raised above it by their height.
        pattern.forEachDetailPixel(ticks, (lying, cell, x, y, z, size, yaw, color, alpha) -> {
            float px = size * blockPixelsX;
            float sx = centerX + x * blockPixelsX;
            // Standing height is scaled by blockPixelsX, so upright pixels keep the horizontal
            // scale instead of the squashed floor depth.
            float sy = floorY + z * blockPixelsY - (lying ? 0 : y * blockPixelsX);
            // Lying pixels are squashed by the floor ratio. For example, size 0.25 with 16 by 8 px
            // per block gives px 4 and height 2.
            int height = lying ? Math.max(1, Math.round(px * blockPixelsY / blockPixelsX)) : Math.max(1, Math.round(px));
            // Lying pixels hang down from sy, while standing ones are centred on it. Every side is
            // at least 1 px.
            canvas.fill(Math.round(sx - px / 2), Math.round(lying ? sy : sy - px / 2), Math.max(1, Math.round(px)), height, color, alpha);
        });
    }
}
