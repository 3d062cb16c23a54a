/*
 * Gives the options screen one drawing surface built on a PoseStack and an element renderer, with
 * two nested stacks: an opacity multiplier that fades textures, fills, text and items, and a clip
 * stack of screen-space rectangles passed to the renderer as clip regions. A frame begins with
 * beginFrame, which resets both stacks and the list of panels drawn so far, and should end with
 * endFrame, which closes any clips still open. Panel draws record their clipped screen rectangle
 * in draw order. Text drawing then finds the topmost recorded panel under the text, and if that
 * panel is inset and the current InsetInk recolours, the text is drawn again in readable colours.
 */
package selnenor.vault.client.gui.screen.options.ui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;
import com.mojang.math.Vector4f;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.render.NineSlice;
import selnenor.vault.client.gui.framework.render.ThreeSliceHorizontal;
import selnenor.vault.client.gui.framework.render.ThreeSliceVertical;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.helper.FontHelper;
import selnenor.vault.client.gui.helper.PixelGlyph;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.style.GuiStyleColours;
import selnenor.vault.client.gui.style.InsetInk;
import selnenor.vault.client.render.hud.InventoryHudHelper;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.init.ModShaders;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Holds per-frame state, so one instance can be reused across frames. Nothing may be drawn before
 * beginFrame, because the renderer and pose stack stay null until then.
 */
public final class OptionsCanvas {
    private static final int OUTLINE_COLOR = 0;
    private static final float RAISED_ITEM_Z = 200.0f;
    private static final int TEXT_MIDDLE = 4;
    /**
     * Saved opacities, one for each pushOpacity. popOpacity restores the most recent one.
     */
    private final Deque<Float> opacityStack = new ArrayDeque<>();
    /**
     * Paints each glyph pixel as a 1×1 fill, so glyphs follow the current opacity like any other
     * fill.
     */
    private final PixelGlyph.Painter pixelPainter = (x, y, color) -> this.fill(x, y, 1.0f, 1.0f, color);
    /**
     * Kept in draw order, so later entries lie on top of earlier ones. The list is cleared at
     * every beginFrame.
     */
    private final List<DrawnPanel> drawnPanels = new ArrayList<>();
    /**
     * Screen-space rectangles, each already intersected with the one below it, so the top entry is
     * always the effective clip.
     */
    private final Deque<Rect> clipStack = new ArrayDeque<>();
    private IElementRenderer renderer;
    private PoseStack poseStack;
    private float opacity = 1.0f;

    /**
     * Resets opacity to 1 and empties every stack, so anything a previous frame left unpopped
     * cannot leak into this frame.
     */
    public void beginFrame(IElementRenderer renderer, PoseStack poseStack) {
        this.renderer = renderer;
        this.poseStack = poseStack;
        this.opacity = 1.0f;
        this.opacityStack.clear();
        this.clipStack.clear();
        this.drawnPanels.clear();
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_69465_();
    }

    /**
     * Pops the clips that are still open so every clip region the renderer began is ended. It then
     * puts the four-float colour state back to all ones.
     */
    public void endFrame() {
        while (!this.clipStack.isEmpty()) {
            this.popClip();
        }
        RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, 1.0f);
    }

    public PoseStack pose() {
        return this.poseStack;
    }

    public Font font() {
        return Minecraft.m_91087_().f_91062_;
    }

    public float opacity() {
        return this.opacity;
    }

    /**
     * The multiplier is clamped to [0,1], so opacity can only fall. For example, pushing 0.5 twice
     * gives 0.25, and two pops give 0.5 and then 1.
     */
    public void pushOpacity(float multiplier) {
        this.opacityStack.push(this.opacity);
        this.opacity *= Mth.m_14036_(multiplier, 0.0f, 1.0f);
    }

    public void popOpacity() {
        // A pop with nothing left falls back to full opacity instead of throwing.
        this.opacity = this.opacityStack.isEmpty() ? 1.0f : this.opacityStack.pop().floatValue();
    }

    /**
     * Maps both corners through the current pose matrix and takes the differences as the size. For
     * a pose that scales by 2 and then offsets by (10,20), the rectangle (1,1,5,5) becomes
     * (12,22,10,10). A pose that flips an axis gives a negative size, and isEmpty treats that as
     * empty.
     */
    public Rect toScreen(float x, float y, float width, float height) {
        Matrix4f pose = this.poseStack.m_85850_().m_85861_();
        Vector4f topLeft = new Vector4f(x, y, 0.0f, 1.0f);
        Vector4f bottomRight = new Vector4f(x + width, y + height, 0.0f, 1.0f);
        topLeft.m_123607_(pose);
        bottomRight.m_123607_(pose);
        return new Rect(topLeft.m_123601_(), topLeft.m_123615_(), bottomRight.m_123601_() - topLeft.m_123601_(), bottomRight.m_123615_() - topLeft.m_123615_());
    }

    /**
     * Intersecting with the current top means a nested clip can never widen its parent. With a top
     * of (0,0,100,100), pushing (50,50,100,100) stores (50,50,50,50).
     */
    public void pushClip(float x, float y, float width, float height) {
        Rect clip = this.toScreen(x, y, width, height);
        if (!this.clipStack.isEmpty()) {
            clip = clip.intersect(this.clipStack.peek());
        }
        this.clipStack.push(clip);
        this.beginClip(clip);
    }

    /**
     * ArrayDeque.pop throws on an empty stack, so pops must match pushes. The renderer's region is
     * ended before the parent's region is begun again, which restores the parent clip instead of
     * nesting a second one.
     */
    public void popClip() {
        this.clipStack.pop();
        this.renderer.endClipRegion();
        if (!this.clipStack.isEmpty()) {
            this.beginClip(this.clipStack.peek());
        }
        RenderSystem.m_69465_();
    }

    /**
     * With no clip active, everything counts as visible. The test uses the current pose, like the
     * clip itself.
     */
    public boolean isVisible(float x, float y, float width, float height) {
        Rect clip = this.clipStack.peek();
        return clip == null || !this.toScreen(x, y, width, height).intersect(clip).isEmpty();
    }

    public Rect currentClip() {
        return this.clipStack.peek();
    }

    /**
     * Rounds outward, taking the floor of left and top and the ceiling of right and bottom, so
     * every pixel the clip partly covers stays drawable. For example, x 10.4 with width 5.2 gives
     * a left of 10 and a right of 16, a width of 6. Negative sizes become 0.
     */
    private void beginClip(Rect clip) {
        int left = Mth.m_14143_(clip.x());
        int top = Mth.m_14143_(clip.y());
        int right = Mth.m_14167_(clip.x() + clip.width());
        int bottom = Mth.m_14167_(clip.y() + clip.height());
        this.renderer.beginClipRegion(Spatials.positionXY(left, top).size(Math.max(0, right - left), Math.max(0, bottom - top)));
        RenderSystem.m_69465_();
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
    }

    /**
     * Zero or negative sizes skip both drawing and recording. The panel is recorded even when
     * opacity is too low to draw it. Only the INSET_BLACK_BACKGROUND region is marked as inset.
     */
    public void nineSlice(NineSlice.TextureRegion region, float x, float y, float width, float height) {
        if (width <= 0.0f || height <= 0.0f) {
            return;
        }
        this.withTextureOpacity(() -> region.blit(this.poseStack, Math.round(x), Math.round(y), 0, Math.round(width), Math.round(height)));
        this.rememberPanel(x, y, width, height, region == ScreenTextures.INSET_BLACK_BACKGROUND);
    }

    /**
     * Clipping the rectangle first keeps a panel that has scrolled outside the clip from matching
     * text later. Panels clipped to nothing are dropped.
     */
    private void rememberPanel(float x, float y, float width, float height, boolean inset) {
        Rect rect = this.toScreen(x, y, width, height);
        Rect clip = this.currentClip();
        if (clip != null) {
            rect = rect.intersect(clip);
        }
        if (!rect.isEmpty()) {
            this.drawnPanels.add(new DrawnPanel(rect, inset));
        }
    }

    // Returns the ink to use when the topmost panel under the text's middle row is an inset panel.
    private @Nullable InsetInk insetUnderText(float x, float y) {
        // No ink is used while isDrawingOwnColours is true. The text overloads redraw themselves
        // inside drawWithOwnColours, and without this stop the nested call would reach this lookup
        // again.
        if (this.drawnPanels.isEmpty() || GuiStyleColours.isDrawingOwnColours()) {
            return null;
        }
        InsetInk ink = InsetInk.current();
        if (!ink.recolours()) {
            return null;
        }
        // Samples one point, one pixel right of and four pixels below the text origin, mapped to
        // screen space. The zero-size rectangle is used only for its corner.
        Rect point = this.toScreen(x + 1.0f, y + 4.0f, 0.0f, 0.0f);
        // Walks from the newest panel to the oldest, so the topmost panel decides. A plain panel
        // drawn over an inset one returns null and blocks recolouring.
        for (int index = this.drawnPanels.size() - 1; index >= 0; --index) {
            DrawnPanel panel = this.drawnPanels.get(index);
            if (!panel.rect().contains(point.x(), point.y())) continue;
            return panel.inset() ? ink : null;
        }
        return null;
    }

    /**
     * Wraps the sequence lazily. Each code point is forwarded with its style recoloured, while its
     * index and code point pass through unchanged.
     */
    private static FormattedCharSequence readableOn(FormattedCharSequence text, InsetInk ink) {
        return sink -> text.m_13731_((index, style, codePoint) -> sink.m_6411_(index, OptionsCanvas.readableStyle(style, ink), codePoint));
    }

    private static Style readableStyle(Style style, InsetInk ink) {
        // A style with no colour of its own is kept as is. It then takes the colour argument given
        // to the font, which the caller has already made readable.
        TextColor color = style.m_131135_();
        return color == null ? style : style.m_131148_(TextColor.m_131266_(ink.readable(color.m_131265_())));
    }

    /**
     * Same flow as nineSlice, but the panel is never marked as inset.
     */
    public void threeSliceVertical(ThreeSliceVertical.TextureRegion region, float x, float y, float width, float height) {
        if (width <= 0.0f || height <= 0.0f) {
            return;
        }
        this.withTextureOpacity(() -> region.blit(this.poseStack, Math.round(x), Math.round(y), 0, Math.round(width), Math.round(height)));
        this.rememberPanel(x, y, width, height, false);
    }

    /**
     * Same flow as nineSlice, but the panel is never marked as inset.
     */
    public void threeSliceHorizontal(ThreeSliceHorizontal.TextureRegion region, float x, float y, float width, float height) {
        if (width <= 0.0f || height <= 0.0f) {
            return;
        }
        this.withTextureOpacity(() -> region.blit(this.poseStack, Math.round(x), Math.round(y), 0, Math.round(width), Math.round(height)));
        this.rememberPanel(x, y, width, height, false);
    }

    /**
     * No size check, and nothing is recorded as a panel, so sprites never affect text recolouring.
     */
    public void sprite(TextureAtlasRegion region, float x, float y, float width, float height) {
        this.withTextureOpacity(() -> region.blit(this.poseStack, Math.round(x), Math.round(y), 0, Math.round(width), Math.round(height)));
    }

    /**
     * Draws at the sprite's own pixel width and height.
     */
    public void sprite(TextureAtlasRegion region, float x, float y) {
        TextureAtlasSprite sprite = region.getSprite();
        this.sprite(region, x, y, sprite.m_118405_(), sprite.m_118408_());
    }

    /**
     * Draws a vertical strip of sourceWidth columns, starting at column sourceX, at full sprite
     * height. For a 16-pixel sprite spanning u 0.25 to 0.5, each pixel is 0.015625 of u, so
     * sourceX 4 and width 8 cover u 0.3125 to 0.4375.
     */
    public void spriteColumns(TextureAtlasRegion region, int sourceX, int sourceWidth, float x, float y) {
        TextureAtlasSprite sprite = region.getSprite();
        float uPerPixel = (sprite.m_118410_() - sprite.m_118409_()) / (float)sprite.m_118405_();
        float u0 = sprite.m_118409_() + uPerPixel * (float)sourceX;
        this.withTextureOpacity(() -> region.blit(this.poseStack, Math.round(x), Math.round(y), 0, sourceWidth, sprite.m_118408_(), u0, u0 + uPerPixel * (float)sourceWidth, sprite.m_118411_(), sprite.m_118412_()));
    }

    /**
     * Repeats the sprite at its own size from the top-left corner. The look's opacity is
     * multiplied into the canvas opacity before the cutoff test.
     */
    public void atlasSpriteTiled(TextureAtlasSprite sprite, float x, float y, float width, float height, IconLook look) {
        float shownOpacity = this.opacity * look.opacity();
        if (width <= 0.0f || height <= 0.0f || shownOpacity <= 0.003f) {
            return;
        }
        OptionsCanvas.beginLookTexture(sprite.m_118414_().m_118330_(), look, shownOpacity);
        Matrix4f pose = this.poseStack.m_85850_().m_85861_();
        int tileWidth = sprite.m_118405_();
        int tileHeight = sprite.m_118408_();
        // Each tile is one quad whose vertices run bottom-left, bottom-right, top-right, top-left.
        ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_, buffer -> {
            float tileY = 0.0f;
            while (tileY < height) {
                float tileX = 0.0f;
                while (tileX < width) {
                    // The last tile in a row or column is cut short and its UVs shrink to match.
                    float shownWidth = Math.min(tileWidth, width - tileX);
                    float shownHeight = Math.min(tileHeight, height - tileY);
                    float left = x + tileX;
                    float top = y + tileY;
                    // The 16-based argument scales the shown fraction of a tile. For example, a
                    // tile 16 wide with 6 pixels left in the row passes 6.0.
                    float u1 = sprite.m_118367_(16.0 * (double)shownWidth / (double)tileWidth);
                    float v1 = sprite.m_118393_(16.0 * (double)shownHeight / (double)tileHeight);
                    buffer.m_85982_(pose, left, top + shownHeight, 0.0f).m_7421_(sprite.m_118409_(), v1).m_5752_();
                    buffer.m_85982_(pose, left + shownWidth, top + shownHeight, 0.0f).m_7421_(u1, v1).m_5752_();
                    buffer.m_85982_(pose, left + shownWidth, top, 0.0f).m_7421_(u1, sprite.m_118411_()).m_5752_();
                    buffer.m_85982_(pose, left, top, 0.0f).m_7421_(sprite.m_118409_(), sprite.m_118411_()).m_5752_();
                    tileX += (float)tileWidth;
                }
                tileY += (float)tileHeight;
            }
        });
        // Puts the colour state back to all ones so later draws are not faded by this look's
        // alpha.
        RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Stretches the whole texture, UV 0 to 1, over the rectangle. Unlike the tiled variant, this
     * one records a non-inset panel.
     */
    public void texture(ResourceLocation texture, float x, float y, float width, float height, IconLook look) {
        float shownOpacity = this.opacity * look.opacity();
        if (width <= 0.0f || height <= 0.0f || shownOpacity <= 0.003f) {
            return;
        }
        OptionsCanvas.beginLookTexture(texture, look, shownOpacity);
        Matrix4f pose = this.poseStack.m_85850_().m_85861_();
        ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_, buffer -> {
            buffer.m_85982_(pose, x, y + height, 0.0f).m_7421_(0.0f, 1.0f).m_5752_();
            buffer.m_85982_(pose, x + width, y + height, 0.0f).m_7421_(1.0f, 1.0f).m_5752_();
            buffer.m_85982_(pose, x + width, y, 0.0f).m_7421_(1.0f, 0.0f).m_5752_();
            buffer.m_85982_(pose, x, y, 0.0f).m_7421_(0.0f, 0.0f).m_5752_();
        });
        RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, 1.0f);
        this.rememberPanel(x, y, width, height, false);
    }

    /**
     * Binds the texture to unit 0. It then uses the mod's grayscale shader with the look's
     * brightness when the look is grayscale, and the game renderer's shader otherwise. The alpha
     * is left set to shownOpacity, so callers must reset it after drawing.
     */
    private static void beginLookTexture(ResourceLocation texture, IconLook look, float shownOpacity) {
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157456_(0, texture);
        if (look.grayscale()) {
            ModShaders.getGrayscalePositionTexShader().withGrayscale(1.0f).withBrightness(look.grayscaleBrightness()).enable();
        } else {
            RenderSystem.m_157427_(GameRenderer::m_172817_);
        }
        RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, shownOpacity);
    }

    /**
     * Passes the shown size as the texture size too, so the whole texture is drawn once at the
     * rounded width and height.
     */
    public void texture(ResourceLocation texture, float x, float y, float width, float height) {
        int shownWidth = Math.round(width);
        int shownHeight = Math.round(height);
        this.withTextureOpacity(() -> {
            RenderSystem.m_157427_(GameRenderer::m_172817_);
            RenderSystem.m_157456_(0, texture);
            GuiComponent.m_93133_(this.poseStack, Math.round(x), Math.round(y), 0.0f, 0.0f, shownWidth, shownHeight, shownWidth, shownHeight);
        });
        this.rememberPanel(x, y, width, height, false);
    }

    /**
     * Copies a width×height region starting at (sourceX, sourceY) from a texture of the given
     * total size. The panel is recorded at that region size.
     */
    public void textureRegion(ResourceLocation texture, float x, float y, int sourceX, int sourceY, int width, int height, int textureWidth, int textureHeight) {
        this.withTextureOpacity(() -> {
            RenderSystem.m_157427_(GameRenderer::m_172817_);
            RenderSystem.m_157456_(0, texture);
            GuiComponent.m_93133_(this.poseStack, Math.round(x), Math.round(y), sourceX, sourceY, width, height, textureWidth, textureHeight);
        });
        this.rememberPanel(x, y, width, height, false);
    }

    /**
     * The caller's blits run with this texture and shader bound under the current opacity. They
     * should draw from this texture only, and nothing is recorded as a panel.
     */
    public void drawWithTexture(ResourceLocation texture, Runnable blits) {
        this.withTextureOpacity(() -> {
            RenderSystem.m_157427_(GameRenderer::m_172817_);
            RenderSystem.m_157456_(0, texture);
            blits.run();
        });
    }

    /**
     * Splits the rgb into 0 to 1 channels; for example, 0xFF8000 gives 1.0, about 0.502 and 0.0.
     * The current opacity becomes the alpha.
     */
    public void spriteTinted(TextureAtlasRegion region, float x, float y, int rgb) {
        if (this.opacity <= 0.003f) {
            return;
        }
        TextureAtlasSprite sprite = region.getSprite();
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157429_((float)(rgb >> 16 & 0xFF) / 255.0f, (float)(rgb >> 8 & 0xFF) / 255.0f, (float)(rgb & 0xFF) / 255.0f, this.opacity);
        region.blit(this.poseStack, Math.round(x), Math.round(y), 0, sprite.m_118405_(), sprite.m_118408_());
        RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Keeps edgeColumns pixels unscaled at each end and stretches only the middle. For a 32-pixel
     * sprite with 4 edge columns drawn 100 wide, the three pieces are 4, 92 and 4 pixels wide,
     * taking the matching u ranges.
     */
    public void horizontalStretch(TextureAtlasRegion region, float x, float y, float width, float height, int edgeColumns) {
        TextureAtlasSprite sprite = region.getSprite();
        float u0 = sprite.m_118409_();
        float u1 = sprite.m_118410_();
        float uEdge = (u1 - u0) * (float)edgeColumns / (float)sprite.m_118405_();
        int left = Math.round(x);
        int top = Math.round(y);
        int fullWidth = Math.round(width);
        int fullHeight = Math.round(height);
        this.withTextureOpacity(() -> {
            region.blit(this.poseStack, left, top, 0, edgeColumns, fullHeight, u0, u0 + uEdge, sprite.m_118411_(), sprite.m_118412_());
            region.blit(this.poseStack, left + edgeColumns, top, 0, fullWidth - edgeColumns * 2, fullHeight, u0 + uEdge, u1 - uEdge, sprite.m_118411_(), sprite.m_118412_());
            region.blit(this.poseStack, left + fullWidth - edgeColumns, top, 0, edgeColumns, fullHeight, u1 - uEdge, u1, sprite.m_118411_(), sprite.m_118412_());
        });
    }

    /**
     * Skips nearly transparent draws entirely. Otherwise it sets the alpha to the current opacity
     * for the blit and restores all ones afterwards, so the next draw starts unfaded.
     */
    private void withTextureOpacity(Runnable blit) {
        if (this.opacity <= 0.003f) {
            return;
        }
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, this.opacity);
        blit.run();
        RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, 1.0f);
    }

    public void fill(float x, float y, float width, float height, int rgb, float alpha) {
        // Alpha and opacity are multiplied, clamped and packed into the top byte. For example,
        // alpha 0.5 at opacity 0.5 gives 63.75, which rounds to 64 (0x40).
        float shownAlpha = alpha * this.opacity;
        if (width <= 0.0f || height <= 0.0f || shownAlpha <= 0.003f) {
            return;
        }
        int argb = Math.round(Mth.m_14036_(shownAlpha, 0.0f, 1.0f) * 255.0f) << 24 | rgb & 0xFFFFFF;
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        // Rounded sizes are raised to at least 1, so a positive fill narrower than half a pixel
        // still shows one pixel.
        this.renderer.renderColoredQuad(this.poseStack, argb, Math.round(x), Math.round(y), 0, Math.max(1, Math.round(width)), Math.max(1, Math.round(height)));
        RenderSystem.m_69465_();
    }

    public void fill(float x, float y, float width, float height, int rgb) {
        this.fill(x, y, width, height, rgb, 1.0f);
    }

    public PixelGlyph.Painter pixelPainter() {
        return this.pixelPainter;
    }

    /**
     * Each corner colour's alpha is scaled by opacity. There is no size check, and the shader is
     * left bound afterwards.
     */
    public void gradient(float x, float y, float width, float height, int topLeftArgb, int topRightArgb, int bottomRightArgb, int bottomLeftArgb) {
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172811_);
        Matrix4f pose = this.poseStack.m_85850_().m_85861_();
        ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_, buffer -> ScreenDrawHelper.gradientQuad(buffer, pose, x, y, 0.0f, width, height, this.faded(topLeftArgb), this.faded(topRightArgb), this.faded(bottomRightArgb), this.faded(bottomLeftArgb)));
    }

    /**
     * Draws a one-pixel line in two halves that fade from transparent at both ends to the given
     * alpha in the middle.
     */
    public void fadedRule(float x, float y, float width, int rgb, float alpha) {
        int edge = ColorUtil.withAlpha(rgb, 0.0f);
        int middle = ColorUtil.withAlpha(rgb, alpha);
        this.gradient(x, y, width / 2.0f, 1.0f, edge, middle, middle, edge);
        this.gradient(x + width / 2.0f, y, width / 2.0f, 1.0f, middle, edge, edge, middle);
    }

    /**
     * Scales the colour's existing alpha byte by the clamped opacity; for example, 0x80 at opacity
     * 0.5 becomes 64. The rgb bits are kept.
     */
    private int faded(int argb) {
        int alpha = Math.round((float)(argb >>> 24) * Mth.m_14036_(this.opacity, 0.0f, 1.0f));
        return alpha << 24 | argb & 0xFFFFFF;
    }

    /**
     * The top and bottom edges span the full width, and the sides are shortened by 2. This way no
     * corner pixel is painted twice, which would darken it at partial alpha.
     */
    public void outline(float x, float y, float width, float height, int rgb, float alpha) {
        this.fill(x, y, width, 1.0f, rgb, alpha);
        this.fill(x, y + height - 1.0f, width, 1.0f, rgb, alpha);
        this.fill(x, y + 1.0f, 1.0f, height - 2.0f, rgb, alpha);
        this.fill(x + width - 1.0f, y + 1.0f, 1.0f, height - 2.0f, rgb, alpha);
    }

    public int textWidth(String text) {
        return this.font().m_92895_(text);
    }

    /**
     * Text uses a higher opacity cutoff (0.02) than textures. Over an inset panel, the text is
     * redrawn once in the ink's readable colour, with a shadow only if both the caller and the ink
     * want one.
     */
    public void text(String text, float x, float y, int rgb, boolean shadow) {
        if (text.isEmpty() || this.opacity <= 0.02f) {
            return;
        }
        InsetInk ink = this.insetUnderText(x, y);
        if (ink != null) {
            GuiStyleColours.drawWithOwnColours(() -> this.text(text, x, y, ink.readable(rgb), shadow && ink.shadow()));
            return;
        }
        // Only the alpha byte comes from fadedColor; the rgb passes through unchanged.
        int color = this.fadedColor(rgb, 1.0f);
        RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, 1.0f);
        MultiBufferSource.BufferSource buffer = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());
        this.font().m_92811_(text, x, y, color, shadow, this.poseStack.m_85850_().m_85861_(), buffer, true, 0, 0xF000F0);
        buffer.m_109911_();
        RenderSystem.m_69478_();
        RenderSystem.m_69465_();
    }

    public void text(Component text, float x, float y, int rgb, boolean shadow) {
        this.text(text.m_7532_(), x, y, rgb, shadow);
    }

    /**
     * Over an inset panel, the colours inside the sequence's own styles are also swapped via
     * readableOn, not just the base colour.
     */
    public void text(FormattedCharSequence text, float x, float y, int rgb, boolean shadow) {
        if (this.opacity <= 0.02f) {
            return;
        }
        InsetInk ink = this.insetUnderText(x, y);
        if (ink != null) {
            GuiStyleColours.drawWithOwnColours(() -> this.text(OptionsCanvas.readableOn(text, ink), x, y, ink.readable(rgb), shadow && ink.shadow()));
            return;
        }
        int color = this.fadedColor(rgb, 1.0f);
        RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, 1.0f);
        MultiBufferSource.BufferSource buffer = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());
        this.font().m_92733_(text, x, y, color, shadow, this.poseStack.m_85850_().m_85861_(), buffer, true, 0, 0xF000F0);
        buffer.m_109911_();
        RenderSystem.m_69478_();
        RenderSystem.m_69465_();
    }

    public void text(String text, float x, float y, int rgb) {
        this.text(text, x, y, rgb, true);
    }

    public void textCentered(String text, float centerX, float y, int rgb, boolean shadow) {
        // Rounds x to a whole pixel. For example, text 41 wide centred on 100 starts at 79.5,
        // which rounds to 80.
        this.text(text, Math.round(centerX - (float)this.textWidth(text) / 2.0f), y, rgb, shadow);
    }

    public void textRight(String text, float right, float y, int rgb, boolean shadow) {
        // Unlike textCentered, the right-aligned x is not rounded.
        this.text(text, right - (float)this.textWidth(text), y, rgb, shadow);
    }

    /**
     * Sums each run's width separately, which matches how far textRuns advances between runs.
     */
    public int textRunsWidth(List<TextRun> runs) {
        int width = 0;
        for (TextRun run : runs) {
            width += this.textWidth(run.text());
        }
        return width;
    }

    /**
     * Draws the runs one after another on one line, each in its own colour.
     */
    public void textRuns(List<TextRun> runs, float x, float y, boolean shadow) {
        float runX = x;
        for (TextRun run : runs) {
            this.text(run.text(), runX, y, run.rgb(), shadow);
            runX += (float)this.textWidth(run.text());
        }
    }

    /**
     * Like textCentered, for the runs' combined width.
     */
    public void textRunsCentered(List<TextRun> runs, float centerX, float y, boolean shadow) {
        this.textRuns(runs, Math.round(centerX - (float)this.textRunsWidth(runs) / 2.0f), y, shadow);
    }

    /**
     * Draws with a black border faded like the text. No inset lookup is done here.
     */
    public void textOutlined(String text, float x, float y, int rgb) {
        if (text.isEmpty() || this.opacity <= 0.02f) {
            return;
        }
        FontHelper.drawStringWithBorder(this.poseStack, text, x, y, this.fadedColor(rgb, 1.0f), this.fadedColor(0, 1.0f));
        RenderSystem.m_69478_();
        RenderSystem.m_69465_();
    }

    /**
     * Only the alpha byte of FontHelper's faded colour is used, combined with the caller's rgb.
     */
    public int fadedColor(int rgb, float alpha) {
        int fontAlpha = FontHelper.fadedTextColor(alpha * this.opacity) >>> 24;
        return fontAlpha << 24 | rgb & 0xFFFFFF;
    }

    public void item(ItemStack stack, float x, float y, float size) {
        this.drawItem(stack, x, y, size, false);
    }

    /**
     * The +200 z offset lifts the item above anything drawn at the base depth. The pose is
     * restored afterwards.
     */
    public void itemRaised(ItemStack stack, float x, float y, float size) {
        this.poseStack.m_85836_();
        this.poseStack.m_85837_(0.0, 0.0, 200.0);
        this.drawItem(stack, x, y, size, false);
        this.poseStack.m_85849_();
    }

    /**
     * Decorations are drawn at their own scale, not item size, at the translated origin and raised
     * by 200 in z.
     */
    public void itemDecorationsRaised(ItemStack stack, float x, float y) {
        if (stack.m_41619_() || this.opacity <= 0.02f) {
            return;
        }
        this.poseStack.m_85836_();
        this.poseStack.m_85837_(x, y, 200.0);
        InventoryHudHelper.renderGuiItemDecorations(this.poseStack, stack, 0, 0);
        this.poseStack.m_85849_();
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_69465_();
    }

    public void itemWithOverlays(ItemStack stack, float x, float y, float size) {
        this.drawItem(stack, x, y, size, true);
    }

    public void itemGrayscale(ItemStack stack, float x, float y, float size) {
        this.drawItem(stack, x, y, size, false, true, 1.0f);
    }

    /**
     * The look's opacity is pushed only for this draw and popped right after, so it does not
     * affect later draws.
     */
    public void item(ItemStack stack, float x, float y, float size, IconLook look) {
        this.pushOpacity(look.opacity());
        this.drawItem(stack, x, y, size, false, look.grayscale(), look.grayscaleBrightness());
        this.popOpacity();
    }

    private void drawItem(ItemStack stack, float x, float y, float size, boolean overlays) {
        this.drawItem(stack, x, y, size, overlays, false, 1.0f);
    }

    private void drawItem(ItemStack stack, float x, float y, float size, boolean overlays, boolean grayscale, float grayscaleBrightness) {
        if (stack.m_41619_() || this.opacity <= 0.02f) {
            return;
        }
        this.poseStack.m_85836_();
        this.poseStack.m_85837_(x, y, 0.0);
        // Item models are drawn at a 16-pixel base, so size 24 scales them by 1.5.
        this.poseStack.m_85841_(size / 16.0f, size / 16.0f, 1.0f);
        // With overlays on, an empty string is passed as the overlay text; with overlays off, null
        // is passed.
        InventoryHudHelper.renderScaledGuiItem(this.poseStack, stack, 0, 0, overlays, this.opacity, overlays ? "" : null, grayscale, grayscaleBrightness);
        this.poseStack.m_85849_();
        // Resets colour and render state after the helper so the following draws start from known
        // values.
        RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_69465_();
    }

    /**
     * Removes one character at a time until the text plus "..." fits. It stops at one character,
     * so the result can still be wider than maxWidth.
     */
    public String fitText(String text, int maxWidth) {
        if (this.textWidth(text) <= maxWidth) {
            return text;
        }
        String cut = text;
        while (cut.length() > 1 && this.textWidth(cut + "...") > maxWidth) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut + "...";
    }

    /**
     * Splits on newlines, then on single spaces. A word wider than maxWidth stays alone on its
     * line without being broken, and repeated spaces produce empty words. String.split drops
     * trailing empty strings, so a trailing newline adds no line.
     */
    public List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && this.textWidth(candidate) > maxWidth) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                    continue;
                }
                line = new StringBuilder(candidate);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    public record Rect(float x, float y, float width, float height) {
        /**
         * Half-open: the right and bottom edges are outside, so rectangles that touch do not both
         * contain a shared edge point.
         */
        public boolean contains(double pointX, double pointY) {
            return pointX >= (double)this.x && pointX < (double)(this.x + this.width) && pointY >= (double)this.y && pointY < (double)(this.y + this.height);
        }

        /**
         * Sizes are clamped at 0, so two disjoint rectangles give an empty rectangle instead of a
         * negative one.
         */
        public Rect intersect(Rect other) {
            float left = Math.max(this.x, other.x);
            float top = Math.max(this.y, other.y);
            float right = Math.min(this.x + this.width, other.x + other.width);
            float bottom = Math.min(this.y + this.height, other.y + other.height);
            return new Rect(left, top, Math.max(0.0f, right - left), Math.max(0.0f, bottom - top));
        }

        public boolean isEmpty() {
            return this.width <= 0.0f || this.height <= 0.0f;
        }
    }

    /**
     * A piece of text drawn in one colour.
     */
    public record TextRun(String text, int rgb) {
    }

    /**
     * A recorded screen rectangle, already clipped, together with whether text over it should use
     * the inset ink.
     */
    private record DrawnPanel(Rect rect, boolean inset) {
    }
}
