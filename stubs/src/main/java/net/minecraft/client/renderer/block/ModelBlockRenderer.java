// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.block.ModelBlockRenderer (only what the mod uses).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Random;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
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
