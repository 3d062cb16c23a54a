// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.block.ModelBlockRenderer (only what the mod uses).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Random;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.EmptyModelData;
import net.minecraftforge.client.model.data.IModelData;

public class ModelBlockRenderer {
    public void m_111067_(PoseStack.Pose pose, VertexConsumer consumer, @Nullable BlockState state, BakedModel model,
                          float red, float green, float blue, int packedLight, int packedOverlay) {
        this.renderModel(pose, consumer, state, model, red, green, blue, packedLight, packedOverlay, EmptyModelData.INSTANCE);
    }

    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, @Nullable BlockState state, BakedModel model,
                            float red, float green, float blue, int packedLight, int packedOverlay, IModelData modelData) {
        Random random = new Random();
        for (Direction direction : Direction.values()) {
            random.setSeed(42L);
            renderQuadList(pose, consumer, red, green, blue, model.getQuads(state, direction, random, modelData), packedLight, packedOverlay);
        }
        random.setSeed(42L);
        renderQuadList(pose, consumer, red, green, blue, model.getQuads(state, null, random, modelData), packedLight, packedOverlay);
    }

    /**
     * Does the same as tesselateWithoutAO here: no ambient occlusion is computed, unlike
     * Minecraft, which smooths light and shade per vertex.
     */
    public boolean tesselateWithAO(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos,
                                   PoseStack poseStack, VertexConsumer consumer, boolean checkSides, Random random,
                                   long seed, int packedOverlay, IModelData modelData) {
        return this.tesselate(level, model, state, pos, poseStack, consumer, checkSides, random, seed, packedOverlay, modelData);
    }

    public boolean tesselateWithoutAO(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos,
                                      PoseStack poseStack, VertexConsumer consumer, boolean checkSides, Random random,
                                      long seed, int packedOverlay, IModelData modelData) {
        return this.tesselate(level, model, state, pos, poseStack, consumer, checkSides, random, seed, packedOverlay, modelData);
    }

    /**
     * Colour is always 1,1,1, and faces are neither darkened by direction nor offset by the state;
     * Minecraft tints from block colours and shades each face. A side is culled only when the
     * neighbour's m_60815_ is true, which is simpler than Minecraft's face-shape check.
     */
    private boolean tesselate(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack poseStack,
                              VertexConsumer consumer, boolean checkSides, Random random, long seed, int packedOverlay,
                              IModelData modelData) {
        boolean rendered = false;
        for (Direction direction : Direction.values()) {
            random.setSeed(seed);
            java.util.List<BakedQuad> quads = model.getQuads(state, direction, random, modelData);
            BlockPos neighbour = pos.m_142300_(direction);
            if (!quads.isEmpty() && (!checkSides || !level.m_8055_(neighbour).m_60815_())) {
                renderQuadList(poseStack.m_85850_(), consumer, 1.0F, 1.0F, 1.0F, quads,
                        LevelRenderer.m_109537_(level, state, neighbour), packedOverlay);
                rendered = true;
            }
        }
        random.setSeed(seed);
        java.util.List<BakedQuad> quads = model.getQuads(state, null, random, modelData);
        if (!quads.isEmpty()) {
            renderQuadList(poseStack.m_85850_(), consumer, 1.0F, 1.0F, 1.0F, quads,
                    LevelRenderer.m_109537_(level, state, pos), packedOverlay);
            rendered = true;
        }
        return rendered;
    }

    private static void renderQuadList(PoseStack.Pose pose, VertexConsumer consumer, float red, float green, float blue,
                                       java.util.List<BakedQuad> quads, int packedLight, int packedOverlay) {
        for (BakedQuad quad : quads) {
            float r = quad.m_111304_() ? red : 1.0F;
            float g = quad.m_111304_() ? green : 1.0F;
            float b = quad.m_111304_() ? blue : 1.0F;
            consumer.m_85987_(pose, quad, r, g, b, packedLight, packedOverlay);
        }
    }
}
