/*
 * Floats a marker above a bounty table: a question mark while the client has something to claim,
 * otherwise an exclamation mark if a bounty can be taken, and nothing if neither holds. Both
 * models are built once in the constructor from their layer locations. Each frame the marker bobs
 * and spins using the local player's tick count, so every table animates in step.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Vector3f;

import selnenor.vault.block.entity.BountyTableTileEntity;
import selnenor.vault.block.model.BountyBlockExclamationModel;
import selnenor.vault.block.model.BountyBlockQuestionModel;
import selnenor.vault.client.data.ClientBountyBoardData;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.entity.player.Player;

public class BountyTableRenderer implements BlockEntityRenderer<BountyTableTileEntity> {

    public BountyTableRenderer(BlockEntityRendererProvider.Context context) {
        this.exclamationPoint = new BountyBlockExclamationModel(context.m_173582_(BountyBlockExclamationModel.LAYER_LOCATION));
        this.questionMark = new BountyBlockQuestionModel(context.m_173582_(BountyBlockQuestionModel.LAYER_LOCATION));
    }

    private final BountyBlockExclamationModel exclamationPoint;
    private final BountyBlockQuestionModel questionMark;

    @Override
    public void m_6922_(BountyTableTileEntity bountyTable, float partialTicks, @Nonnull PoseStack matrixStack,
                        @Nonnull MultiBufferSource buffer, int combinedLight, int combinedOverlay) {
        Player player = Minecraft.m_91087_().f_91074_;
        // With no local player there is no tick count to animate with, so nothing is drawn.
        if (player == null) {
            return;
        }

        int tickCount = player.f_19797_;
        // Claiming takes priority: when both checks would pass, only the question mark appears.
        if(ClientBountyBoardData.hasSomethingToClaim()) {
            matrixStack.m_85836_();
            // The marker is centered two blocks up and bobs by sin(ticks/10)/20, a swing of at
            // most 0.05 blocks with one cycle about every 63 ticks.
            matrixStack.m_85837_(0.5D, 2.0D + Math.sin(tickCount / 10.0f) / 20.0D, 0.5D);
            // A half turn about the X axis, then a Y turn of one degree per tick, so a full spin
            // takes 360 ticks.
            matrixStack.m_85845_(Vector3f.f_122223_.m_122240_(180));
            matrixStack.m_85845_(Vector3f.f_122225_.m_122240_(tickCount));
            float scale = 0.75f;
            matrixStack.m_85841_(scale, scale, scale);
            // The material supplies the vertex consumer, so the model is drawn with its own
            // texture.
            VertexConsumer iVertexBuilder =  questionMark.MATERIAL.m_119194_(buffer, RenderType::m_110473_);
            questionMark.m_7695_(matrixStack, iVertexBuilder, combinedLight, combinedOverlay, 1f, 1f, 1f, 1f);
            matrixStack.m_85849_();
        } else if (ClientBountyBoardData.canTakeABounty()) {
            matrixStack.m_85836_();
            matrixStack.m_85837_(0.5D, 2.0D + Math.sin(tickCount / 10.0f) / 20.0D, 0.5D);
            matrixStack.m_85845_(Vector3f.f_122223_.m_122240_(180));
            matrixStack.m_85845_(Vector3f.f_122225_.m_122240_(tickCount));
            float scale = 0.75f;
            matrixStack.m_85841_(scale, scale, scale);
            // The transforms match the question mark branch; only the model and its material
            // differ.
            VertexConsumer iVertexBuilder = exclamationPoint.MATERIAL.m_119194_(buffer, RenderType::m_110473_);
            exclamationPoint.m_7695_(matrixStack, iVertexBuilder, combinedLight, combinedOverlay, 1f, 1f, 1f, 1f);
            matrixStack.m_85849_();
        }
    }
}
