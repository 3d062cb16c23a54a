/*
 * Draws nothing until the tile has a task id; then it writes the id as white text centred 1.5
 * blocks above the block's centre and turned to face the camera.
 */
package selnenor.vault.block.render;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.TaskPillarTileEntity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Writes the task a pillar stands for above it, facing the camera.
 */
public class TaskPillarRenderer implements BlockEntityRenderer<TaskPillarTileEntity> {
    /** The tick drawn for a task that is done. */
    public static final ResourceLocation CHECKMARK = VaultMod.id("textures/gui/bingo/checkmark.png");

    private static final float TEXT_SCALE = 0.025F;

    public TaskPillarRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(TaskPillarTileEntity tile, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        String taskId = tile.getTaskId();
        // Only a null id is skipped; any other id, even an empty one, goes on to be drawn.
        if (taskId == null) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        Font font = minecraft.f_91062_;
        poseStack.m_85836_();
        poseStack.m_85837_(0.5D, 1.5D, 0.5D);
        poseStack.m_85845_(minecraft.m_91290_().m_114470_());
        // The negative x and y scale turns the text upright after the camera rotation, with 0.025
        // block per text unit.
        poseStack.m_85841_(-TEXT_SCALE, -TEXT_SCALE, TEXT_SCALE);
        // Worked: an id 60 units wide starts at -30, which is -0.75 blocks after scaling, so the
        // text is centred over the pillar.
        float x = -font.m_92895_(taskId) / 2.0F;
        font.m_92883_(poseStack, taskId, x, 0.0F, 0xFFFFFF);
        poseStack.m_85849_();
    }
}
