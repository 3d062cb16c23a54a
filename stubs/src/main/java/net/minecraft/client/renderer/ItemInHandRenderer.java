// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.ItemInHandRenderer (only what the mod uses).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    private final Minecraft minecraft;

    public ItemInHandRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void m_109322_(LivingEntity entity, ItemStack stack, ItemTransforms.TransformType transformType, boolean leftHand,
                          PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (!stack.m_41619_()) {
            this.minecraft.m_91291_().m_174242_(entity, stack, transformType, leftHand, poseStack, buffer, entity.f_19853_,
                    packedLight, net.minecraft.client.renderer.texture.OverlayTexture.f_118083_, entity.m_142049_() + transformType.ordinal());
        }
    }
}
