/*
 * Base renderer that draws a baked model, looked up by location, for an item stack. It applies the
 * camera transform for the given transform type, then either hands each layer to the client item
 * renderer or emits every quad itself with a colour chosen per tint index. The overloads taking a
 * fixed int tint or no runnable all funnel into the IntUnaryOperator version, and the int
 * overloads of renderModelLists and renderQuadList wrap the tint the same way.
 */
package selnenor.vault.item.render.core;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.Random;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;

public class SpecialItemRenderer extends BlockEntityWithoutLevelRenderer {

    public SpecialItemRenderer() {
        // Needs the client instance from Minecraft.m_91087_() at construction.
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    /**
     * A null foil lets the stack's own m_41790_() value decide the foil flag when the vertex
     * consumer is chosen.
     */
    public void renderModel(ModelResourceLocation location, int tint, ItemStack stack, ItemTransforms.TransformType transformType, PoseStack matrices, MultiBufferSource buffer, int light, int overlay, Boolean foil) {
        this.renderModel(location, tint, stack, transformType, matrices, buffer, light, overlay, foil, () -> {});
    }

    public void renderModel(ModelResourceLocation location, int tint, ItemStack stack, ItemTransforms.TransformType transformType, PoseStack matrices, MultiBufferSource buffer, int light, int overlay, Boolean foil, Runnable runnable) {
        this.renderModel(location, (i) -> tint, stack, transformType, matrices, buffer, light, overlay, foil, runnable);
    }

    public void renderModel(ModelResourceLocation location, IntUnaryOperator tintOfLayer, ItemStack stack, ItemTransforms.TransformType transformType, PoseStack matrices, MultiBufferSource buffer, int light, int overlay, Boolean foil, Runnable runnable) {
        BakedModel model = Minecraft.m_91087_().m_91304_().m_119422_(location);

        boolean flatGuiLighting = transformType == ItemTransforms.TransformType.GUI && !model.m_7547_();
        if (flatGuiLighting) {
            Lighting.m_84930_();
        }

        matrices.m_85836_();

        // Translating to the model centre and back makes the camera transform pivot around the
        // centre rather than a corner; the boolean passed below marks the left-hand transform
        // types.
        matrices.m_85837_(0.5, 0.5, 0.5);
        // The model returned here replaces the looked-up one for everything drawn afterwards.
        model = ForgeHooksClient.handleCameraTransforms(matrices, model, transformType, transformType == ItemTransforms.TransformType.FIRST_PERSON_LEFT_HAND || transformType == ItemTransforms.TransformType.THIRD_PERSON_LEFT_HAND);
        matrices.m_85837_(-0.5, -0.5, -0.5);

        // Runs after the camera transform and before any vertices are emitted, so pose changes it
        // makes apply to the drawn model.
        runnable.run();

        // Layered models are drawn per layer by the client item renderer, so tintOfLayer is
        // applied only in the non-layered branch.
        if (model.isLayered()) {
            for(Pair<BakedModel, RenderType> p : model.getLayerModels(stack, true)) {
                BakedModel layerModel = p.getFirst();
                RenderType renderType = p.getSecond();
                // Each layer's render type is set before its draw, and it is reset to null once
                // the loop ends.
                ForgeHooksClient.setRenderType(renderType);
                VertexConsumer vertexBuilder = ItemRenderer.m_115222_(buffer, renderType, true, foil == null ? stack.m_41790_() : foil);
                Minecraft.m_91087_().m_91291_().m_115189_(layerModel, stack, light, overlay, matrices, vertexBuilder);
                // With a BufferSource, the render type is passed to m_109912_ right after its
                // draw, before the next type is used.
                if (buffer instanceof MultiBufferSource.BufferSource bufferSource) {
                    bufferSource.m_109912_(renderType);
                }
            }
            ForgeHooksClient.setRenderType(null);
        } else {
            RenderType renderType = ItemBlockRenderTypes.m_109279_(stack, true);
            VertexConsumer vertexBuilder = ItemRenderer.m_115222_(buffer, renderType, true, foil == null ? stack.m_41790_() : foil);
            this.renderModelLists(model, tintOfLayer, matrices, vertexBuilder, light, overlay);
            if (buffer instanceof MultiBufferSource.BufferSource bufferSource) {
                bufferSource.m_109912_(renderType);
            }
        }

        // Paired with the Lighting call made before drawing, under the same GUI and m_7547_
        // condition.
        if (flatGuiLighting) {
            Lighting.m_84931_();
        }

        // Balances the push made before the transform, so callers get their pose stack back
        // unchanged.
        matrices.m_85849_();

        Function<ResourceLocation, TextureAtlasSprite> atlas = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_);
        atlas.apply(ResourceLocation.fromNamespaceAndPath(location.m_135827_(), "item/" + location.m_135815_()));
    }

    public void renderModelLists(BakedModel model, int tint, PoseStack matrices, VertexConsumer vertexBuilder, int light, int overlay) {
        this.renderModelLists(model, (i) -> tint, matrices, vertexBuilder, light, overlay);
    }

    public void renderModelLists(BakedModel model, IntUnaryOperator tintOfLayer, PoseStack matrices, VertexConsumer vertexBuilder, int light, int overlay) {
        // A fresh Random and a null state are passed to every quad query.
        Random random = new Random();
        // Quads for each of the six faces are drawn first, then the quads that belong to no face.
        for(Direction direction : Direction.values()) {
            this.renderQuadList(model.m_6840_(null, direction, random), tintOfLayer, matrices, vertexBuilder, light, overlay);
        }

        this.renderQuadList(model.m_6840_(null, null, random), tintOfLayer, matrices, vertexBuilder, light, overlay);
    }

    public void renderQuadList(List<BakedQuad> quads, int tint, PoseStack matrices, VertexConsumer vertexBuilder, int light, int overlay) {
        this.renderQuadList(quads, (i) -> tint, matrices, vertexBuilder, light, overlay);
    }

    public void renderQuadList(List<BakedQuad> quads, IntUnaryOperator tintOfLayer, PoseStack matrices, VertexConsumer vertexBuilder, int light, int overlay) {
        // All quads share the pose that is read once before the loop.
        PoseStack.Pose pose = matrices.m_85850_();

        for(BakedQuad quad : quads) {
            // The quad's tint index picks the colour; an operator returning 0xFF8000 gives r =
            // 1.0, g = 128/255 ≈ 0.502, b = 0.0. Bits above the low 24 are dropped by the masks.
            int i = tintOfLayer.applyAsInt(quad.m_111305_());
            float r = (float)(i >> 16 & 255) / 255.0F;
            float g = (float)(i >> 8 & 255) / 255.0F;
            float b = (float)(i & 255) / 255.0F;
            vertexBuilder.putBulkData(pose, quad, r, g, b, light, overlay, true);
        }
    }
}
