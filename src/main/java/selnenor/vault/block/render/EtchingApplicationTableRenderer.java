/*
 * Draws the etching item held by an etching application table lying flat on the table's top,
 * turned to match the block's facing. Nothing is drawn when the stack is empty.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.entity.EtchingApplicationTableTileEntity;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.Property;

public class EtchingApplicationTableRenderer implements BlockEntityRenderer<EtchingApplicationTableTileEntity> {
    public EtchingApplicationTableRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void m_6922_(EtchingApplicationTableTileEntity tile, float partialTicks, @Nonnull PoseStack poseStack,
            @Nonnull MultiBufferSource bufferSource, int combinedLight, int combinedOverlay) {
        ItemStack etchingStack = tile.getEtchingStack();
        // Returns before the push, so an empty stack leaves the pose stack untouched.
        if (etchingStack.m_41619_())
            return;
        Direction facing = (Direction) tile.m_58900_().m_61143_((Property) FacedBlock.FACING);
        poseStack.m_85836_();
        poseStack.m_85837_(0.5D, 1.0D, 0.5D);
        // Turns by 180 minus the facing's angle: an angle of 180 gives no turn, and 0 gives a half
        // turn. The -90 rotation after it lays the item flat on the surface.
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(180.0F - facing.m_122435_()));
        poseStack.m_85845_(Vector3f.f_122223_.m_122240_(-90.0F));
        poseStack.m_85841_(0.5F, 0.5F, 0.5F);
        // Uses the FIXED item transform with the block's own light and overlay and a seed of 0.
        Minecraft.m_91087_().m_91291_()
                .m_174269_(etchingStack, ItemTransforms.TransformType.FIXED, combinedLight, combinedOverlay,
                        poseStack, bufferSource, 0);
        poseStack.m_85849_();
    }
}
