/*
 * Draws the crystal workbench's contents as floating items above the block. The crystal spins at
 * the center while each filled socket's item circles it on a bobbing path. Both motions follow the
 * system clock, not partialTicks. Every push on the pose stack is matched by a pop, so the block's
 * transform is left as it was.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.block.entity.CrystalWorkbenchTileEntity;
import selnenor.vault.block.entity.CrystalWorkbenchWorkspace;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;

public class CrystalWorkbenchRenderer implements BlockEntityRenderer<CrystalWorkbenchTileEntity> {
    /**
     * The client instance is fetched once per renderer and reused by renderItem.
     */
    private final Minecraft mc = Minecraft.m_91087_();

    public CrystalWorkbenchRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void m_6922_(CrystalWorkbenchTileEntity entity, float partialTicks, @Nonnull PoseStack poseStack,
            @Nonnull MultiBufferSource buffer, int light, int overlay) {
        poseStack.m_85836_();
        poseStack.m_85837_(0.5D, 1.2D, 0.5D);
        // Only the product of π and time is wrapped by the modulo. The spin covers π radians every
        // 10 s, so a full turn takes 20 s; at 5000 ms into a cycle the angle is π/2.
        poseStack
                .m_85845_(Vector3f.f_122225_.m_122270_((float) (Math.PI * (System.currentTimeMillis() / 10000.0D) % (Math.PI * 2))));
        CrystalWorkbenchWorkspace workspace = entity.getCrystalWorkbenchWorkspace();
        ItemStack inputStack = workspace.crystal();
        if (!inputStack.m_41619_()) {
            this.renderItem(inputStack, poseStack, buffer, overlay, light);
        }
        CrystalWorkbenchWorkspace.Socket[] sockets = CrystalWorkbenchWorkspace.Socket.values();
        for (int i = 0; i < sockets.length; i++) {
            ItemStack socketItem = workspace.socket(sockets[i]);
            if (!socketItem.m_41619_()) {
                // The nested push keeps each socket's half scale and offset from piling onto the
                // next socket's.
                poseStack.m_85836_();
                poseStack.m_85841_(0.5F, 0.5F, 0.5F);
                // Sockets are spaced evenly around the circle and orbit twice as fast as the
                // crystal spins. With four sockets, for example, the start offsets are 0, π/2, π
                // and 3π/2.
                double angle = (float) i / sockets.length * 2.0F * Math.PI
                        + Math.PI * (System.currentTimeMillis() / 5000.0D) % (Math.PI * 2);
                double y = Math.sin(angle) * 0.75D;
                double x = Math.cos(angle) * 0.75D;
                // The 0.75 radius sits in the halved space, so it is 0.375 block. The height bobs
                // between 0.1 and 0.3 there, twice per orbit.
                poseStack.m_85837_(x, 0.2D + Math.sin(angle * 2.0D) * 0.1D, y);
                poseStack.m_85845_(Vector3f.f_122224_.m_122270_((float) (angle + Math.PI / 2.0D)));
                this.renderItem(socketItem, poseStack, buffer, overlay, light);
                poseStack.m_85849_();
            }
        }
        poseStack.m_85849_();
    }

    private void renderItem(ItemStack stack, PoseStack matrixStack, MultiBufferSource buffer, int combinedOverlay,
            int lightLevel) {
        BakedModel ibakedmodel = this.mc.m_91291_().m_174264_(stack, null, null, 0);
        this.mc.m_91291_().m_115143_(stack, ItemTransforms.TransformType.GROUND, true, matrixStack, buffer, lightLevel,
                combinedOverlay, ibakedmodel);
    }
}
