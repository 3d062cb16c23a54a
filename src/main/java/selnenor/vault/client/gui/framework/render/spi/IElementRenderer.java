package selnenor.vault.client.gui.framework.render.spi;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.render.NineSlice;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;

/**
 * Draws element pictures, coloured quads and plain text. A frame is opened with beginFrame and
 * closed with endFrame; begin and end bracket a batch inside it. Clip regions nest: each
 * beginClipRegion narrows drawing to its rectangle (intersected with the enclosing one) until the
 * matching endClipRegion.
 */
public interface IElementRenderer {

    void beginFrame();

    void endFrame();

    void begin();

    void end();

    void render(TextureAtlasRegion region, PoseStack poseStack, ISpatial spatial);

    void render(TextureAtlasRegion region, PoseStack poseStack, int x, int y, int z);

    void render(TextureAtlasRegion region, PoseStack poseStack, int x, int y, int z, int width, int height);

    void render(TextureAtlasRegion region, PoseStack poseStack, int x, int y, int z, int width, int height, float u0, float u1, float v0, float v1);

    void render(NineSlice.TextureRegion region, PoseStack poseStack, ISpatial spatial);

    void render(NineSlice.TextureRegion region, PoseStack poseStack, int x, int y, int z, int width, int height);

    void renderColoredQuad(PoseStack poseStack, int argb, ISpatial spatial);

    void renderColoredQuad(PoseStack poseStack, int argb, int x, int y, int z, int width, int height);

    void renderPlain(FormattedCharSequence text, Font font, PoseStack poseStack, int x, int y, int z, int color);

    void beginClipRegion(ISpatial spatial);

    void endClipRegion();

}
