package selnenor.vault.client.gui.framework.render;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.ITextureAtlas;
import selnenor.vault.client.atlas.TextureAtlasRegion;

import java.util.function.Supplier;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/**
 * Three-slice drawing along the vertical axis: a picture cut by a top and a bottom inset into a
 * top cap and a bottom cap (drawn at their own height) and a middle stretched to fill the rest;
 * every piece is stretched to the target width.
 */
public final class ThreeSliceVertical {

    private ThreeSliceVertical() {
    }

    public static TextureRegion region(Supplier<ITextureAtlas> atlas, ResourceLocation resourceLocation, int top, int bottom) {
        return new TextureRegion(TextureAtlasRegion.of(atlas, resourceLocation), new Slices(top, bottom));
    }

    /**
     * The cap heights in source pixels.
     */
    public record Slices(int top, int bottom) {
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
         * Fills the rectangle: caps at their own height, middle stretched. A target shorter than
         * the two caps together shrinks the caps to fit.
         */
        public void blit(PoseStack poseStack, int x, int y, int z, int width, int height) {
            if (width <= 0 || height <= 0) {
                return;
            }
            TextureAtlasSprite sprite = this.getSprite();
            int sourceHeight = Math.max(1, sprite.m_118408_());
            int top = Math.min(this.slices.top(), height / 2);
            int bottom = Math.min(this.slices.bottom(), height - top);

            int[] ys = {y, y + top, y + height - bottom, y + height};
            int[] vs = {0, this.slices.top(), sourceHeight - this.slices.bottom(), sourceHeight};
            float u0 = sprite.m_118409_();
            float u1 = sprite.m_118410_();
            float v0 = sprite.m_118411_();
            float v1 = sprite.m_118412_();

            for (int row = 0; row < 3; row++) {
                int pieceHeight = ys[row + 1] - ys[row];
                if (pieceHeight <= 0) {
                    continue;
                }
                float pv0 = v0 + (v1 - v0) * vs[row] / sourceHeight;
                float pv1 = v0 + (v1 - v0) * vs[row + 1] / sourceHeight;
                this.region.blit(poseStack, x, ys[row], z, width, pieceHeight, u0, u1, pv0, pv1);
            }
        }
    }

}
