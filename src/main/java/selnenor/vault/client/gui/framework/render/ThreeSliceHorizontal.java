package selnenor.vault.client.gui.framework.render;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.ITextureAtlas;
import selnenor.vault.client.atlas.TextureAtlasRegion;

import java.util.function.Supplier;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/**
 * Three-slice drawing along the horizontal axis: a picture cut by a left and a right inset into a
 * left cap and a right cap (drawn at their own width) and a middle stretched to fill the rest;
 * every piece is stretched to the target height.
 */
public final class ThreeSliceHorizontal {

    private ThreeSliceHorizontal() {
    }

    public static TextureRegion region(Supplier<ITextureAtlas> atlas, ResourceLocation resourceLocation, int left, int right) {
        return new TextureRegion(TextureAtlasRegion.of(atlas, resourceLocation), new Slices(left, right));
    }

    /**
     * The cap widths in source pixels.
     */
    public record Slices(int left, int right) {
        public static Slices of(int all) {
            return new Slices(all, all);
        }
    }

    /**
     * An atlas picture with the insets it is sliced by.
     */
    public record TextureRegion(TextureAtlasRegion region, Slices slices) {

        public ResourceLocation resourceLocation() {
            return this.region.resourceLocation();
        }

        public TextureAtlasSprite getSprite() {
            return this.region.getSprite();
        }

        public int width() {
            return this.region.width();
        }

        public int height() {
            return this.region.height();
        }

        /**
         * Fills the rectangle: caps at their own width, middle stretched. A target narrower than
         * the two caps together shrinks the caps to fit.
         */
        public void blit(PoseStack poseStack, int x, int y, int z, int width, int height) {
            if (width <= 0 || height <= 0) {
                return;
            }
            TextureAtlasSprite sprite = this.getSprite();
            int sourceWidth = Math.max(1, sprite.m_118405_());
            int left = Math.min(this.slices.left(), width / 2);
            int right = Math.min(this.slices.right(), width - left);

            int[] xs = {x, x + left, x + width - right, x + width};
            int[] us = {0, this.slices.left(), sourceWidth - this.slices.right(), sourceWidth};
            float u0 = sprite.m_118409_();
            float u1 = sprite.m_118410_();
            float v0 = sprite.m_118411_();
            float v1 = sprite.m_118412_();

            for (int column = 0; column < 3; column++) {
                int pieceWidth = xs[column + 1] - xs[column];
                if (pieceWidth <= 0) {
                    continue;
                }
                float pu0 = u0 + (u1 - u0) * us[column] / sourceWidth;
                float pu1 = u0 + (u1 - u0) * us[column + 1] / sourceWidth;
                this.region.blit(poseStack, xs[column], y, z, pieceWidth, height, pu0, pu1, v0, v1);
            }
        }
    }

}
