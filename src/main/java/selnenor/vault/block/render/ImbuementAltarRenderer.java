/*
 * Draws an open book model above each imbuement altar block entity, driven by animation fields the
 * tile entity keeps: a time counter, the current and previous rotation, and the current and
 * previous flip. On each frame the partial tick blends the old and new values so the motion stays
 * smooth between ticks. The book is then posed and drawn, with light and overlay passed through
 * unchanged.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Vector3f;

import selnenor.vault.block.entity.ImbuementAltarTileEntity;

import net.minecraft.client.model.BookModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.EnchantTableRenderer;
import net.minecraft.util.Mth;

public class ImbuementAltarRenderer implements BlockEntityRenderer<ImbuementAltarTileEntity> {

    /**
     * Built once in the constructor and reused for every altar, so each render call sets its
     * animation again before drawing.
     */
    private final BookModel bookModel;

    public ImbuementAltarRenderer(BlockEntityRendererProvider.Context ctx) {
        this.bookModel = new BookModel(ctx.m_173582_(ModelLayers.f_171271_));
    }

    @Override
    public void m_6922_(ImbuementAltarTileEntity tile, float pTicks, PoseStack poseStack, MultiBufferSource buffers, int combinedLight, int combinedOverlay) {
        poseStack.m_85836_();
        poseStack.m_85837_(0.5D, 1.0D, 0.5D);
        // Adding the partial tick to the whole-tick counter gives a time that keeps rising between
        // ticks; it drives both the bob offset and the book's animation.
        float frameTime = tile.time + pTicks;
        poseStack.m_85837_(0.0D, 0.1F + Mth.m_14031_(frameTime * 0.1F) * 0.01F, 0.0D);

        // Wrap the rotation difference into [-PI, PI)
        float rotationDiff;
        // Example: rot 3.0 and oRot -3.0 give a raw difference of 6.0, which becomes about -0.28,
        // so the book turns the short way instead of almost a full circle.
        for(rotationDiff = tile.rot - tile.oRot; rotationDiff >= 3.1415927F; rotationDiff -= 6.2831855F) { }

        while(rotationDiff < -3.1415927F) {
            rotationDiff += 6.2831855F;
        }

        // Steps from the previous rotation by the wrapped difference; the result is negated when
        // it is applied below.
        float iRotation = tile.oRot + rotationDiff * pTicks;
        poseStack.m_85845_(Vector3f.f_122225_.m_122270_(-iRotation));
        poseStack.m_85845_(Vector3f.f_122227_.m_122240_(80.0F));
        float flipDegree = Mth.m_14179_(pTicks, tile.oFlip, tile.flip);
        // The two page values sit half a flip phase apart (0.25 and 0.75). Each is scaled by 1.6
        // and shifted by -0.3 before going to the model call with the bounds 0 and 1.
        float flipLeft = Mth.m_14187_(flipDegree + 0.25F) * 1.6F - 0.3F;
        float flipRight = Mth.m_14187_(flipDegree + 0.75F) * 1.6F - 0.3F;
        this.bookModel.m_102292_(frameTime, Mth.m_14036_(flipLeft, 0.0F, 1.0F), Mth.m_14036_(flipRight, 0.0F, 1.0F), 1.0F);
        VertexConsumer vertexconsumer = EnchantTableRenderer.f_112405_.m_119194_(buffers, RenderType::m_110446_);
        bookModel.m_102316_(poseStack, vertexconsumer, combinedLight, combinedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);


        poseStack.m_85849_();
    }
}
