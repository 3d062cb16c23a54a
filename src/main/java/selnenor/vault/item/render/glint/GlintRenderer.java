/*
 * Draws an animated sprite overlay, the glint, on stacks whose item implements IGlintProvider: as
 * a flat 16x16 quad in GUIs, or over a baked model's own quads in the world. Both paths resolve
 * the stack's configuration, take the animated texture coordinates for the current game time, and
 * map them into the sprite's rectangle on the inventory atlas. The world path first measures the
 * model's XY extent, then gives each vertex a UV from where it sits in that extent. It draws with
 * an equal depth test, so the overlay only lands on surface the item has already drawn. A static
 * Random, reseeded before every quad lookup, is shared by the bounds scan and the quad emission.
 */
package selnenor.vault.item.render.glint;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;

import java.util.List;
import java.util.Random;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.model.data.EmptyModelData;

@OnlyIn(Dist.CLIENT)
public class GlintRenderer {

    /**
     * Single shared instance; the constructor is private.
     */
    public static final GlintRenderer INSTANCE = new GlintRenderer();

    private GlintRenderer() {}

    /**
     * Returns false when the stack has no glint configuration, so the caller can draw its normal
     * glint; true means the GUI path was taken. The world path has no model here, so it returns
     * false as well.
     */
    public boolean renderCustomGlint(ItemStack stack, PoseStack poseStack, MultiBufferSource buffer, int light, int overlay, int x, int y, boolean isGui) {
        // Null when the item is not a provider or reports no custom glint.
        GlintConfiguration config = this.resolveConfig(stack);

        if (config == null) return false;

        if (isGui) {
            this.renderGuiGlint(config, poseStack, x, y);
        } else {
            // The world branch passes no model, so renderWorldGlint returns at once and nothing is
            // drawn here.
            this.renderWorldGlint(config, poseStack, buffer, null);
            return false;
        }
        // True even when renderGuiGlint bailed on a missing sprite, so the caller then skips its
        // normal glint.
        return true;
    }

    /**
     * World-model variant of the custom glint: draws a sprite-mapped overlay over the
     * quads of the given model.
     */
    public boolean renderCustomGlintWorld(ItemStack stack, PoseStack poseStack, MultiBufferSource buffer, int light, int overlay, BakedModel model) {
        GlintConfiguration config = this.resolveConfig(stack);

        if (config == null) return false;

        // Returns true even if renderWorldGlint returned early, for example when the buffer is not
        // a BufferSource or the sprite is missing.
        this.renderWorldGlint(config, poseStack, buffer, model);
        return true;
    }

    /**
     * With the default hasCustomGlint, getGlintConfiguration runs twice per call.
     */
    private GlintConfiguration resolveConfig(ItemStack stack) {
        if (!(stack.m_41720_() instanceof IGlintProvider glintProvider)) return null;
        if (!glintProvider.hasCustomGlint(stack)) return null;
        return glintProvider.getGlintConfiguration(stack);
    }

    private void renderGuiGlint(GlintConfiguration config, PoseStack poseStack, int x, int y) {
        long gameTime = GlintAnimationData.getCurrentGameTime();
        GlintConfiguration.TextureCoords coords = config.getTextureCoords(gameTime);

        Function<ResourceLocation, TextureAtlasSprite> atlas = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_);
        TextureAtlasSprite sprite = atlas.apply(config.getSpriteTexture());
        // A missing sprite is detected by its name containing "missingno". Nothing is drawn, and
        // the error is logged on every call.
        if (sprite.m_118413_().toString().contains("missingno")) {
            VaultMod.LOGGER.error("Failed to load glint sprite: {}. Ensure the texture is registered in GlintTextureAtlas.", config.getSpriteTexture());
            return;
        }

        RenderSystem.m_157456_(0, InventoryMenu.f_39692_);
        // Set up only after the sprite check passed, and cleared at the end, so the early return
        // leaves the blend state untouched.
        config.getBlendMode().setup(config.getOpacity());

        RenderSystem.m_69465_();
        ScreenDrawHelper.drawTexturedQuads(buf -> {
            // Falls back to a fresh identity pose when the caller passes none.
            PoseStack pose = poseStack != null ? poseStack : new PoseStack();
            // Map the animated coords into the sprite's region of the atlas.
            float spriteU = sprite.m_118409_();
            float spriteV = sprite.m_118411_();
            float spriteUWidth = sprite.m_118410_() - sprite.m_118409_();
            float spriteVHeight = sprite.m_118412_() - sprite.m_118411_();
            // Example: a sprite spanning U 0.25 to 0.5 has a width of 0.25. With coords.u1 = 0.5
            // and u2 = 1.0, u = 0.375 and uWidth = 0.125.
            float u = spriteU + coords.u1() * spriteUWidth;
            float v = spriteV + coords.v1() * spriteVHeight;
            float uWidth = (coords.u2() - coords.u1()) * spriteUWidth;
            float vHeight = (coords.v2() - coords.v1()) * spriteVHeight;
            // Covers the 16x16 area at x, y.
            ScreenDrawHelper.rect(buf, pose)
                    .at(x, y).dim(16.0f, 16.0f)
                    .tex(u, v, uWidth, vHeight)
                    .draw();
        });
        RenderSystem.m_69482_();
        config.getBlendMode().clear();
    }

    // Reseeded before every quad lookup so model quads come out the same each time.
    private static final Random GLINT_RANDOM = new Random();

    // Fallback (minX,minY,maxX,maxY,maxZ) for missing or empty models.
    private static final float[] DEFAULT_BOUNDS = {0.0f, 0.0f, 1.0f, 1.0f, 0.53125f};

    /**
     * Floor for the width and height used as divisors, so a model that is flat in X or Y does not
     * divide by zero.
     */
    private static final float MIN_BOUNDS_SIZE = 0.0001f;

    /**
     * Scans the unculled quads and each of the six face lists. Infinity seeds let the first vertex
     * set every slot. Returns the shared DEFAULT_BOUNDS array for a null model or one with no
     * quads, so callers must not write to the result.
     */
    private float[] computeModelBounds(BakedModel model) {
        if (model == null) return DEFAULT_BOUNDS;

        float[] bounds = {
                Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY,
                Float.NEGATIVE_INFINITY
        };
        boolean any = false;

        any |= expandBounds(model.getQuads(null, null, seededRandom(), EmptyModelData.INSTANCE), bounds);
        for (Direction dir : Direction.values()) {
            any |= expandBounds(model.getQuads(null, dir, seededRandom(), EmptyModelData.INSTANCE), bounds);
        }
        if (!any) return DEFAULT_BOUNDS;

        // Nudge the max depth slightly outward.
        bounds[4] += 0.002f;
        return bounds;
    }

    /**
     * A fixed seed makes random-variant models return the same quads for the bounds scan and for
     * emitGlintQuads.
     */
    private Random seededRandom() {
        GLINT_RANDOM.setSeed(42L);
        return GLINT_RANDOM;
    }

    /**
     * Assumes four vertices per quad, each starting with x, y, z as float bits, with stride = data
     * length / 4. For Z only the maximum is kept. Returns true when the list was non-empty.
     */
    private boolean expandBounds(List<BakedQuad> quads, float[] bounds) {
        boolean any = false;
        for (BakedQuad quad : quads) {
            any = true;
            int[] data = quad.m_111303_();
            int stride = data.length / 4;
            for (int i = 0; i < 4; i++) {
                float x = Float.intBitsToFloat(data[i * stride]);
                float y = Float.intBitsToFloat(data[i * stride + 1]);
                float z = Float.intBitsToFloat(data[i * stride + 2]);
                if (x < bounds[0]) bounds[0] = x;
                if (y < bounds[1]) bounds[1] = y;
                if (x > bounds[2]) bounds[2] = x;
                if (y > bounds[3]) bounds[3] = y;
                if (z > bounds[4]) bounds[4] = z;
            }
        }
        return any;
    }

    private void renderWorldGlint(GlintConfiguration config, PoseStack poseStack, MultiBufferSource buffer, BakedModel model) {
        if (model == null) return;
        // Only a BufferSource can have its batch ended before the immediate draw below.
        if (!(buffer instanceof MultiBufferSource.BufferSource bufferSource)) return;

        long gameTime = GlintAnimationData.getCurrentGameTime();
        GlintConfiguration.TextureCoords coords = config.getTextureCoords(gameTime);

        Function<ResourceLocation, TextureAtlasSprite> atlas = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_);
        TextureAtlasSprite sprite = atlas.apply(config.getSpriteTexture());
        if (sprite.m_118413_().toString().contains("missingno")) {
            VaultMod.LOGGER.error("Failed to load glint sprite: {}. Ensure the texture is registered in GlintTextureAtlas.", config.getSpriteTexture());
            return;
        }

        // The animated sub-frame of the sprite in atlas UV space.
        float su = sprite.m_118409_();
        float sv = sprite.m_118411_();
        float ru = sprite.m_118410_() - sprite.m_118409_();
        float rv = sprite.m_118412_() - sprite.m_118411_();
        // Holds the frame's atlas UVs as U0, V0, U1, V1.
        float[] frame = {
                su + coords.u1() * ru, sv + coords.v1() * rv,   // U0, V0
                su + coords.u2() * ru, sv + coords.v2() * rv    // U1, V1
        };

        // Computed before the quad loops, so every quad is mapped against the same extent.
        float[] bounds = computeModelBounds(model);
        Matrix4f matrix = poseStack.m_85850_().m_85861_();

        // Ends the pending batch so the item's own geometry is drawn first. The equal depth test
        // below relies on that.
        bufferSource.m_109911_();

        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, InventoryMenu.f_39692_);
        config.getBlendMode().setup(config.getOpacity());
        RenderSystem.m_69458_(false);
        // GL_EQUAL: only draw over the item's already rendered surface.
        RenderSystem.m_69456_(514);
        RenderSystem.m_69464_();

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder builder = tesselator.m_85915_();
        // The format must match emitGlintQuads, which writes only a position and a UV per vertex.
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);

        // Reseeded again so the emitted quads match those measured in computeModelBounds.
        emitGlintQuads(builder, matrix, model.getQuads(null, null, seededRandom(), EmptyModelData.INSTANCE), bounds, frame);
        for (Direction direction : Direction.values()) {
            emitGlintQuads(builder, matrix, model.getQuads(null, direction, seededRandom(), EmptyModelData.INSTANCE), bounds, frame);
        }

        // Ends the buffer and draws it before the state below is restored.
        tesselator.m_85914_();

        // Restores, in reverse, the state changed before the draw.
        RenderSystem.m_69481_();
        // GL_LEQUAL
        RenderSystem.m_69456_(515);
        RenderSystem.m_69458_(true);
        config.getBlendMode().clear();
    }

    /** Emits the sprite overlay, UV'd by vertex position within the model bounds. */
    private static void emitGlintQuads(BufferBuilder builder, Matrix4f matrix, List<BakedQuad> quads, float[] bounds, float[] frame) {
        // Computed once per list.
        float width = Math.max(MIN_BOUNDS_SIZE, bounds[2] - bounds[0]);
        float height = Math.max(MIN_BOUNDS_SIZE, bounds[3] - bounds[1]);
        for (BakedQuad quad : quads) {
            int[] data = quad.m_111303_();
            int stride = data.length / 4;

            for (int i = 0; i < 4; i++) {
                float x = Float.intBitsToFloat(data[i * stride]);
                float y = Float.intBitsToFloat(data[i * stride + 1]);
                float z = Float.intBitsToFloat(data[i * stride + 2]);

                // V runs top-down so the sprite comes out upright.
                float u = Mth.m_14179_((x - bounds[0]) / width, frame[0], frame[2]);
                // A vertex at max Y gets t = 1 and so frame V0, the top of the frame.
                float v = Mth.m_14179_((y - bounds[1]) / height, frame[3], frame[1]);

                builder.m_85982_(matrix, x, y, z)
                        .m_7421_(u, v)
                        .m_5752_();
            }
        }
    }

    /**
     * Does not check whether the configuration resolves; a provider overriding hasCustomGlint
     * decides alone.
     */
    public static boolean shouldRenderCustomGlint(ItemStack stack) {
        if (!(stack.m_41720_() instanceof IGlintProvider glintProvider)) return false;
        return glintProvider.hasCustomGlint(stack);
    }

    /**
     * Reads the configuration directly. A null configuration means no override.
     */
    public static boolean shouldOverrideEnchantmentGlint(ItemStack stack) {
        if (!(stack.m_41720_() instanceof IGlintProvider glintProvider)) return false;
        GlintConfiguration config = glintProvider.getGlintConfiguration(stack);
        return config != null && config.shouldOverrideEnchantmentGlint();
    }
}
