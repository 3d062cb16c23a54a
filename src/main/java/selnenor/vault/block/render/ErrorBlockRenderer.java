/*
 * Floats a "Missing: <id>" label above an error block. It shows only while the client's crosshair
 * targets this exact block and the entity reports a non-empty missing id. The label is centered on
 * the block, turned toward the camera and drawn in two passes.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Matrix4f;
import com.mojang.math.Vector3f;

import selnenor.vault.block.entity.ErrorBlockEntity;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class ErrorBlockRenderer implements BlockEntityRenderer<ErrorBlockEntity> {
    public ErrorBlockRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void m_6922_(@Nonnull ErrorBlockEntity tileEntity, float partialTick, @Nonnull PoseStack poseStack,
            @Nonnull MultiBufferSource bufferSource, int packetLight, int packetOverlay) {
        Minecraft minecraft = Minecraft.m_91087_();
        String missingId = tileEntity.getMissingBlockId();
        // Exits early when there is nothing to show or the crosshair targets no block. The BLOCK
        // type check is what allows the cast below.
        if (missingId.isEmpty() || minecraft.f_91077_ == null
                || minecraft.f_91077_.m_6662_() != HitResult.Type.BLOCK) {
            return;
        }
        BlockHitResult result = (BlockHitResult) minecraft.f_91077_;
        if (!tileEntity.m_58899_().equals(result.m_82425_())) {
            return;
        }
        renderLabel(poseStack, bufferSource, packetLight, new TextComponent("Missing: " + missingId));
    }

    private static void renderLabel(PoseStack poseStack, MultiBufferSource buffer, int lightLevel, TextComponent text) {
        Minecraft minecraft = Minecraft.m_91087_();
        Font fontRenderer = minecraft.f_91062_;
        poseStack.m_85836_();
        float scale = 0.02F;
        int opacity = 1711276032;
        // Starting at minus half the text width centers the label on the translated point.
        float offset = -fontRenderer.m_92852_(text) / 2;
        Matrix4f matrix4f = poseStack.m_85850_().m_85861_();
        // Moves half a block above the block's top, then shrinks it so font units become small
        // world units.
        poseStack.m_85837_(0.5D, 1.5D, 0.5D);
        poseStack.m_85841_(scale, scale, scale);
        // Applies the camera's orientation so the label faces the viewer. The half turn after it
        // keeps the text from showing upside down and mirrored.
        poseStack.m_85845_(minecraft.m_91290_().m_114470_());
        poseStack.m_85845_(Vector3f.f_122227_.m_122240_(180.0F));
        // The first pass sets the see-through flag and adds a translucent background, so the label
        // stays visible through blocks. The second pass draws the same text normally, with no
        // background, on top.
        fontRenderer.m_92841_(text, offset, 0.0F, -43691, false, matrix4f, buffer, true,
                opacity, lightLevel);
        fontRenderer.m_92841_(text, offset, 0.0F, -43691, false, matrix4f, buffer, false, 0,
                lightLevel);
        poseStack.m_85849_();
    }
}
