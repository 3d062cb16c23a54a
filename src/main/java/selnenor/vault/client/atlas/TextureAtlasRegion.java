package selnenor.vault.client.atlas;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/**
 * One picture in one of the mod's texture atlases: the atlas (as a supplier, so it can be named
 * before the client has built it) and the picture's texture location. Its size is the sprite's
 * size in pixels.
 */
public record TextureAtlasRegion(Supplier<ITextureAtlas> atlas, ResourceLocation resourceLocation) implements ISize {

    public static TextureAtlasRegion of(Supplier<ITextureAtlas> atlas, ResourceLocation resourceLocation) {
        return new TextureAtlasRegion(atlas, resourceLocation);
    }

    public TextureAtlasSprite getSprite() {
        return this.atlas.get().getSprite(this.resourceLocation);
    }

    @Override
    public int width() {
        return this.getSprite().m_118405_();
    }

    @Override
    public int height() {
        return this.getSprite().m_118408_();
    }

    public ISize size() {
        return Spatials.size(this.width(), this.height());
    }

    /**
     * The left U edge when only the right {@code progress} share of the sprite is drawn.
     */
    public float getU0(float progress) {
        TextureAtlasSprite sprite = this.getSprite();
        return sprite.m_118410_() - (sprite.m_118410_() - sprite.m_118409_()) * progress;
    }

    /**
     * The right U edge when only the left {@code progress} share of the sprite is drawn.
     */
    public float getU1(float progress) {
        TextureAtlasSprite sprite = this.getSprite();
        return sprite.m_118409_() + (sprite.m_118410_() - sprite.m_118409_()) * progress;
    }

    /**
     * The top V edge when only the bottom {@code progress} share of the sprite is drawn.
     */
    public float getV0(float progress) {
        TextureAtlasSprite sprite = this.getSprite();
        return sprite.m_118412_() - (sprite.m_118412_() - sprite.m_118411_()) * progress;
    }

    /**
     * The bottom V edge when only the top {@code progress} share of the sprite is drawn.
     */
    public float getV1(float progress) {
        TextureAtlasSprite sprite = this.getSprite();
        return sprite.m_118411_() + (sprite.m_118412_() - sprite.m_118411_()) * progress;
    }

    /**
     * Draws the whole sprite at its own size.
     */
    public void blit(PoseStack poseStack, int x, int y) {
        this.blit(poseStack, x, y, 0);
    }

    public void blit(PoseStack poseStack, int x, int y, int z) {
        TextureAtlasSprite sprite = this.getSprite();
        this.blit(poseStack, x, y, z, sprite.m_118405_(), sprite.m_118408_());
    }

    /**
     * Draws the whole sprite stretched to the given size.
     */
    public void blit(PoseStack poseStack, int x, int y, int z, int width, int height) {
        RenderSystem.m_157456_(0, this.atlas.get().getAtlasResourceLocation());
        GuiComponent.m_93200_(poseStack, x, y, z, width, height, this.getSprite());
    }

    /**
     * Draws the part of the atlas between the given UV edges into the given rectangle.
     */
    public void blit(PoseStack poseStack, int x, int y, int z, int width, int height, float u0, float u1, float v0, float v1) {
        RenderSystem.m_157456_(0, this.atlas.get().getAtlasResourceLocation());
    }

}
