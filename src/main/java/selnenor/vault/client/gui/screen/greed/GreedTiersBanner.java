package selnenor.vault.client.gui.screen.greed;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.screen.player.board.BoardFrames;
import selnenor.vault.client.gui.screen.player.greed.GreedTreePalette;
import selnenor.vault.client.util.color.ColorUtil;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * <h2>The Greed banner</h2>
 * The hanging is one hero_banner texture, repainted from its grayscale drawing:
 * the metal parts in the learned gold, the cloth in wine.
 */
final class GreedTiersBanner {

    static final int LEFT_OF_GRID = 8;

    static final int TOP = 2;

    static final int ROD_HEIGHT = 6;

    static final int TAIL_HEIGHT = 15;

    static final int TEXT_GAP = 8;

    static final int FIRST_LINE_Y = 22;

    /**
     * Text lines sit LINE_HEIGHT apart from FIRST_LINE_Y. The third line (index 2) sits at 22 + 2
     * * 9 = 40.
     */
    static final int LINE_HEIGHT = 9;

    /** How big the number's font stands on its ribbon. */
    static final float NUMBER_SCALE = 3.0F;

    /** How much bigger the number grows when it pops. */
    static final float NUMBER_POP_GROWTH = 0.25F;

    /**
     * The glow's resting alpha. A pop lifts it to GLOW_POP_ALPHA, 0.20 to 0.50.
     */
    static final float GLOW_ALPHA = 0.20F;

    /** The glow's alpha when the number pops. */
    static final float GLOW_POP_ALPHA = 0.50F;

    static final float GLOW_RADIUS_SHARE = 0.75F;

    static final String GLOW_USE = "hero_banner";

    /** The grayscale art that gets repainted. */
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/gui/greed-tiers/hero_banner.png");

    /** The wine red the cloth is painted with. */
    private static final int CLOTH_RGB = 0x6B1E22;

    /** How far the cloth's deep tone is darkened towards black. */
    private static final float CLOTH_DEEP_DARKEN = 0.42F;

    /**
     * The face and lip shares passed to the accented gold. The lip takes the stronger accent, 0.70
     * against 0.26 for the face.
     */
    private static final float LEARNED_FACE_ACCENT = 0.26F;

    private static final float LEARNED_LIP_ACCENT = 0.70F;

    /** The recolored art and its size. */
    record Art(int width, int height, int[] argb) {}

    /**
     * Holds only constants and a static painter, so it is never instantiated.
     */
    private GreedTiersBanner() {
    }

    /**
     * The painted banner, or nothing when its image cannot be read.
     */
    static Optional<Art> paintedArt() {
        // The mapping runs only when the image is read; an unreadable image gives an empty result
        // and nothing is repainted.
        return BoardFrames.readImage(TEXTURE).map(image -> {
            BoardFrames.PaintedLook gold = BoardFrames.accented(
                    GreedTreePalette.METAL_LEARNED, 0xFFB42E,
                    LEARNED_FACE_ACCENT, LEARNED_LIP_ACCENT);
            BoardFrames.Metal metal = gold.metal();
            // The gold metal with its cloth tones swapped for wine.
            BoardFrames.Metal clothMetal = new BoardFrames.Metal(metal.outline(), metal.highlightBright(),
                    metal.highlight(), metal.middle(), metal.shade(),
                    ColorUtil.mixRgb(CLOTH_RGB, 0x000000, CLOTH_DEEP_DARKEN), metal.lip(), CLOTH_RGB);
            // The grayscale drawing is repainted with the wine-swapped metal. Only the cloth tones
            // differ from the gold, so the metal parts keep the learned gold.
            int[] pixels = BoardFrames.repaintGrayscaleBlended(image.argb(), image.width(),
                    clothMetal, CLOTH_RGB, gold.lipRgb());
            return new Art(image.width(), image.height(), pixels);
        });
    }
}
