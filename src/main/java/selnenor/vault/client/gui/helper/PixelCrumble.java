/*
 * Draws an item breaking up as sixteen separately moving 4x4 cells. For each cell, cellAt derives
 * a start time and a drift from a hash of the seed and the cell's index. It then turns the overall
 * progress into that cell's own done fraction, sink, drift, size and alpha. drawItem moves the
 * pose for the cell, limits drawing to the cell's transformed screen box, and draws the whole
 * item, so only that cell's part of it shows.
 */
package selnenor.vault.client.gui.helper;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Matrix4f;
import com.mojang.math.Vector4f;

import selnenor.vault.client.render.hud.InventoryHudHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Crumbles an item apart cell by cell - each 4x4 cell of the item sinks, drifts, shrinks and fades
 * on its own noise-driven schedule. A deterministic function of the progress value and seed, so it
 * can be drawn for any frame.
 */
@OnlyIn(Dist.CLIENT)
public final class PixelCrumble {
    private static final int ITEM_SIZE = 16;
    /**
     * A 4-by-4 grid of 4-pixel cells exactly covers the 16-pixel item.
     */
    private static final int ITEM_CELLS = 4;
    private static final float ITEM_CELL = 4F;

    /**
     * A cell starts somewhere in [0, 0.4) of the progress and takes 0.4 to finish, so every cell
     * is gone by progress 0.8.
     */
    private static final float NOISE_SHARE = 0.4f;
    private static final float CELL_SHARE = 0.4f;

    private static final float MAX_SINK = 2.5f;
    private static final float MAX_DRIFT = 1.2f;
    private static final float SHRINK = 0.7f;

    /**
     * Offsets the index for the drift hash, so a cell's drift does not follow from its start time.
     */
    private static final int DRIFT_SEED_OFFSET = 7777;

    private static final int FNV_OFFSET = 0x811C9DC5;
    private static final int FNV_PRIME = 0x01000193;

    /**
     * Noise is quantised to steps of 1/10000 in [0, 1).
     */
    private static final int NOISE_STEPS = 10000;

    /**
     * @param done fraction consumed so far
     * @param sink pixels moved down
     * @param drift horizontal wander away from the cell's resting column
     * @param size scale, shrinking toward {@code 1 - SHRINK} as the cell goes
     * @param alpha opacity, {@code 1 - done}
     */
    public record Cell(float done, float sink, float drift, float size, float alpha) {
    }

    private PixelCrumble() {
    }

    /** The per-crumble seed, so two animations driven by the same state still break up differently. */
    public static int seedOf(String key) {
        // Hashes each character of the key into the running value, then a trailing ':'. Combined
        // with noise(), which hashes an index's decimal digits, noise(seedOf(k), i) is the hash of
        // k, ':', and the digits of i.
        int hash = FNV_OFFSET;

        for (int i = 0; i < key.length(); i++) {
            hash = mix(hash, key.charAt(i));
        }

        return mix(hash, ':');
    }

    /**
     * Draws the item crumbling at {@code progress}: each cell is drawn as the item clipped to that
     * cell, moved and faded by its own state. Cells that are fully consumed are skipped.
     */
    public static void drawItem(
            PoseStack poseStack,
            ItemStack stack,
            int x, int y,
            float progress,
            float alpha,
            int seed
    ) {
        for (int row = 0; row < ITEM_CELLS; row++) {
            for (int column = 0; column < ITEM_CELLS; column++) {
                // Cells are numbered row-major, 0 to 15, and that number is the index fed to the
                // noise.
                Cell cell = PixelCrumble.cellAt(seed, row * ITEM_CELLS + column, progress);

                if (cell.done() >= 1F) {
                    continue;
                }

                float left = x + column * ITEM_CELL;
                float top = y + row * ITEM_CELL;

                // Pushing and popping around each cell keeps one cell's move and scale from
                // carrying over to the next.
                poseStack.m_85836_();

                // The move comes before the clip so the clip box is worked out through the moved
                // pose and travels with the cell.
                PixelCrumble.moveCell(poseStack, cell, left + ITEM_CELL * 0.5F, top + ITEM_CELL * 0.5F);
                PixelCrumble.clipTo(poseStack, left, top, ITEM_CELL, ITEM_CELL);

                // The full item is drawn at its resting place; the clip set just above leaves only
                // this cell's part visible.
                InventoryHudHelper.renderScaledGuiItem(poseStack, stack, x, y, false, alpha * cell.alpha());

                RenderSystem.m_69471_();
                poseStack.m_85849_();
            }
        }
    }

    private static Cell cellAt(int seed, int cellIndex, float progress) {
        float start = PixelCrumble.noise(seed, cellIndex) * PixelCrumble.NOISE_SHARE;
        // Example: noise 0.5 gives start 0.2, so progress 0.4 gives done 0.5, sink 2.5 * 0.25 =
        // 0.625, size 0.65 and alpha 0.5.
        float done = Mth.m_14036_((progress - start) / PixelCrumble.CELL_SHARE, 0F, 1F);

        // Noise minus 0.5 lies in [-0.5, 0.5), so at full done the drift is at most 0.6 pixels
        // either way, growing linearly with done.
        float drift = (PixelCrumble.noise(seed, cellIndex + PixelCrumble.DRIFT_SEED_OFFSET) - 0.5F)
                * PixelCrumble.MAX_DRIFT * done;

        return new Cell(
                done,
                PixelCrumble.MAX_SINK * done * done,
                drift,
                1F - PixelCrumble.SHRINK * done,
                1F - done
        );
    }

    private static void moveCell(PoseStack poseStack, Cell cell, float centreX, float centreY) {
        // Moving to the centre, scaling, and moving back makes the cell shrink about its own
        // centre; the drift and sink are added to the first move.
        poseStack.m_85837_(centreX + cell.drift(), centreY + cell.sink(), 0D);
        poseStack.m_85841_(cell.size(), cell.size(), 1F);
        poseStack.m_85837_(-centreX, -centreY, 0D);
    }

    private static void clipTo(PoseStack poseStack, float x, float y, float width, float height) {
        // The corners go through the current pose so the clip matches where the moved and scaled
        // cell lands on screen.
        Matrix4f pose = poseStack.m_85850_().m_85861_();

        Vector4f topLeft = new Vector4f(x, y, 0F, 1F);
        Vector4f bottomRight = new Vector4f(x + width, y + height, 0F, 1F);

        topLeft.m_123607_(pose);
        bottomRight.m_123607_(pose);

        Window window = Minecraft.m_91087_().m_91268_();
        double scale = window.m_85449_();

        // Min and max cope with a pose that flips an axis. Floor and ceil widen the box to whole
        // window pixels, so a partly covered pixel is kept.
        int left = Mth.m_14107_(Math.min(topLeft.m_123601_(), bottomRight.m_123601_()) * scale);
        int right = Mth.m_14165_(Math.max(topLeft.m_123601_(), bottomRight.m_123601_()) * scale);
        int top = Mth.m_14107_(Math.min(topLeft.m_123615_(), bottomRight.m_123615_()) * scale);
        int bottom = Mth.m_14165_(Math.max(topLeft.m_123615_(), bottomRight.m_123615_()) * scale);

        // The clip rectangle is measured from the window's bottom edge, as GL scissor boxes are,
        // hence height minus bottom. The max(0) guards keep the size from going negative.
        RenderSystem.m_69488_(left, window.m_85442_() - bottom, Math.max(0, right - left), Math.max(0, bottom - top));
    }

    private static float noise(int seed, int index) {
        int hash = seed;

        // Find the highest power of ten in the index, then hash its decimal digits from the top
        int power;
        // Leaves power as the place value of the top digit: index 123 gives 100, and indices 0 to
        // 9 give 1, so 0 still hashes the single digit '0'.
        for (power = 1; power <= index / 10; power *= 10) {
        }

        for (; power > 0; power /= 10) {
            hash = PixelCrumble.mix(hash, (char) ('0' + index / power % 10));
        }

        // An unsigned remainder keeps a hash with its top bit set from giving a negative noise
        // value.
        return Integer.remainderUnsigned(hash, PixelCrumble.NOISE_STEPS) / (float) PixelCrumble.NOISE_STEPS;
    }

    private static int mix(int hash, char character) {
        // Xor the character in, then multiply by the prime, as in FNV-1a; int overflow simply
        // wraps.
        return (hash ^ character) * PixelCrumble.FNV_PRIME;
    }
}
