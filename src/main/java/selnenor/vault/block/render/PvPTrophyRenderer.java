/*
 * Draws the owner's name on each PvP trophy block, turned to follow the block's FACING. The name
 * comes from the online profile for the stored owner UUID when McClientHelper finds one, and
 * otherwise from the nickname saved on the tile entity. No text is drawn when that fallback is
 * null. drawNameplate handles placement and centering.
 */
package selnenor.vault.block.render;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.block.HeraldTrophyBlock;
import selnenor.vault.block.entity.PvPTrophyTileEntity;
import selnenor.vault.util.McClientHelper;

import javax.annotation.Nonnull;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.state.BlockState;

public class PvPTrophyRenderer implements BlockEntityRenderer<PvPTrophyTileEntity> {

    public PvPTrophyRenderer(BlockEntityRendererProvider.Context context) {

    }

    @Override
    public void m_6922_(@Nonnull PvPTrophyTileEntity tileEntity, float partialTicks, @Nonnull PoseStack matrixStack, @Nonnull MultiBufferSource buffer, int combinedLight, int combinedOverlay) {
        // The cast comes before the null check; a null level passes the cast and then returns.
        ClientLevel world = (ClientLevel) tileEntity.m_58904_();
        if (world == null) {
            return;
        }

        BlockState blockState = tileEntity.m_58900_();
        Direction facing = blockState.m_61143_(HeraldTrophyBlock.FACING);

        String ownerNickname = McClientHelper.getOnlineProfile(tileEntity.getOwnerUUID())
                .map(GameProfile::getName)
                .orElse(tileEntity.getOwnerNickname());
        if (ownerNickname != null) {
            this.drawNameplate(matrixStack, buffer, ownerNickname, facing, combinedLight, combinedOverlay);
        }
    }

    private void drawNameplate(PoseStack matrixStack, MultiBufferSource buffer, String displayName, Direction direction, int combinedLight, int combinedOverlay) {
        // The text is set to white before it is measured and drawn.
        FormattedCharSequence text = new TextComponent(displayName).m_130940_(ChatFormatting.WHITE).m_7532_();
        Font fr = Minecraft.m_91087_().f_91062_;

        // The width is taken from the same sequence that is drawn, so starting at -(width / 2F)
        // centres it; for example, width 40 starts at -20.
        int width = fr.m_92724_(text);

        matrixStack.m_85836_();
        matrixStack.m_85837_(0.5D, 0.17D, 0.55D);
        // Adds 180 degrees to the angle the facing returns, so the text turns with the block.
        matrixStack.m_85845_(Vector3f.f_122224_.m_122240_(direction.m_122435_() + 180.0F));
        matrixStack.m_85837_(0.0D, 0.0D, 0.27D);
        // Arguments 0.01, -0.01 and 0.01: the negative y flips the font's downward y axis, and a
        // 40-unit-wide name spans 0.4 of a block.
        matrixStack.m_85841_(0.01F, -0.01F, 0.01F);

        // Dividing by 2F keeps half units, so an odd width such as 41 starts at -20.5 rather than
        // being truncated.
        fr.m_92733_(text, -(width / 2F), 0, -1, false, matrixStack.m_85850_().m_85861_(), buffer, false, 0, combinedLight);

        matrixStack.m_85849_();
    }
}
