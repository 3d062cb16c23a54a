package selnenor.vault.client.gui.framework.render;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.ITextureAtlas;
import selnenor.vault.client.atlas.TextureAtlasRegion;

import java.util.function.Supplier;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/**
 * Nine-slice drawing: a picture cut by four insets into corners (drawn at their own size), edges
 * (stretched along one axis) and a centre (stretched along both), so it can fill any rectangle
 * without distorting its border.
 */
public final class NineSlice {

    private NineSlice() {
    }

    public static TextureRegion region(Supplier<ITextureAtlas> atlas, ResourceLocation resourceLocation, int left, int right, int top, int bottom) {
        return new TextureRegion(TextureAtlasRegion.of(atlas, resourceLocation), new Slices(left, right, top, bottom));
    }

    /**
     * The border widths in source pixels.
     */
    public record Slices(int left, int right, int top, int bottom) {
        public static Slices of(int all) {
            return new Slices(all, all, all, all);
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
         * Fills the rectangle: corners at their own size, edges and centre stretched. A target
         * smaller than the two insets together shrinks the insets to fit.
         */
        public void blit(PoseStack poseStack, int x, int y, int z, int width, int height) {
            TextureAtlasSprite sprite = this.getSprite();
            int sourceWidth = Math.max(1, sprite.m_118405_());
            int sourceHeight = Math.max(1, sprite.m_118408_());
            int left = Math.min(this.slices.left(), width / 2);
            int right = Math.min(this.slices.right(), width - left);
            int top = Math.min(this.slices.top(), height / 2);
            int bottom = Math.min(this.slices.bottom(), height - top);

            // Target columns/rows and their source pixel ranges.
            int[] xs = {x, x + left, x + width - right, x + width};
            int[] ys = {y, y + top, y + height - bottom, y + height};
            int[] us = {0, this.slices.left(), sourceWidth - this.slices.right(), sourceWidth};
            int[] vs = {0, this.slices.top(), sourceHeight - this.slices.bottom(), sourceHeight};
            float u0 = sprite.m_118409_();
            float u1 = sprite.m_118410_();
            float v0 = sprite.m_118411_();
            float v1 = sprite.m_118412_();

            for (int column = 0; column < 3; column++) {
                for (int row = 0; row < 3; row++) {
                    int pieceWidth = xs[column + 1] - xs[column];
                    int pieceHeight = ys[row + 1] - ys[row];
                    if (pieceWidth <= 0 || pieceHeight <= 0) {
                        continue;
                    }
                    float pu0 = u0 + (u1 - u0) * us[column] / sourceWidth;
                    float pu1 = u0 + (u1 - u0) * us[column + 1] / sourceWidth;
                    float pv0 = v0 + (v1 - v0) * vs[row] / sourceHeight;
                    float pv1 = v0 + (v1 - v0) * vs[row + 1] / sourceHeight;
                    this.region.blit(poseStack, xs[column], ys[row], z, pieceWidth, pieceHeight, pu0, pu1, pv0, pv1);
                }
            }
        }
    }

}
