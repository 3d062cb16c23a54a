/*
 * Draws a treasure container with the chest model, turned to match the block's horizontal facing.
 * The lid is set from the tile's interpolated lid angle after a cubic easing. The texture material
 * supplies the vertex buffer.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Vector3f;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.TreasureContainerTileEntity;
import selnenor.vault.block.model.VaultChestModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

public class TreasureContainerRenderer implements BlockEntityRenderer<TreasureContainerTileEntity> {
    private static final Material TEXTURE = new Material(Sheets.f_110740_, VaultMod.id("entity/chest/vault_treasure_chest"));
    /**
     * One model instance is shared by every container this renderer draws, so its lid and opened
     * state must be set on every call before drawing.
     */
    private final VaultChestModel model;

    public TreasureContainerRenderer(BlockEntityRendererProvider.Context context) {
        this.model = new VaultChestModel(context.m_173582_(VaultChestModel.TREASURE_LOCATION));
    }

    @Override
    public void m_6922_(TreasureContainerTileEntity tileEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        BlockState blockState = tileEntity.m_58900_();
        Direction facing = blockState.m_61143_(HorizontalDirectionalBlock.f_54117_);
        // The facing's horizontal angle in degrees is negated below to turn the chest to face the
        // same way as the block.
        float yRotation = facing.m_122435_();
        float lidAngle = tileEntity.getLidAngle(partialTick);
        lidAngle = 1f - lidAngle;  // Invert the angle
        // Example: a raw 0.5 inverts to 0.5 and gives 1 - 0.125 = 0.875, so the lid moves quickly
        // at first and slows as it nears the end. Inputs of 0 and 1 map to 0 and 1.
        lidAngle = 1f - lidAngle * lidAngle * lidAngle;  // Easing
        model.setLidAngle(lidAngle);
        model.setOpened(false);
        VertexConsumer vertexConsumer = TEXTURE.m_119194_(bufferSource, RenderType::m_110452_);
        poseStack.m_85836_();
        // Turning about the block centre (shift in, rotate, shift back) keeps the chest inside its
        // own block space.
        poseStack.m_85837_(0.5D, 0.5D, 0.5D);
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(-yRotation));
        poseStack.m_85837_(-0.5D, -0.5D, -0.5D);
        model.m_7695_(poseStack, vertexConsumer, packedLight, packedOverlay, 1f, 1f, 1f, 1f);
        poseStack.m_85849_();
    }
}
