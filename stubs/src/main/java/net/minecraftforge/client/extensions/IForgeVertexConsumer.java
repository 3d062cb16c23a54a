// Stand-in for Forge 1.18.2: net.minecraftforge.client.extensions.IForgeVertexConsumer (only what the mod uses).
package net.minecraftforge.client.extensions;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.block.model.BakedQuad;

public interface IForgeVertexConsumer {
    private VertexConsumer self() {
        return (VertexConsumer) this;
    }

    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, int packedLight,
                             int packedOverlay, boolean readExistingColor) {
        this.self().m_85995_(pose, quad, new float[]{1.0F, 1.0F, 1.0F, 1.0F}, red, green, blue,
                new int[]{packedLight, packedLight, packedLight, packedLight}, packedOverlay, readExistingColor);
    }
}
