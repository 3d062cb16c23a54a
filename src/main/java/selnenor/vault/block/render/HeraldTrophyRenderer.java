/*
 * Draws a herald trophy's labels: the owner's name on the block's facing side and, while the local
 * player's shift check is true, the vault difficulty above it. The owner name comes from an online
 * profile looked up by UUID when one exists, otherwise from the nickname stored on the block
 * entity. Both labels go through one helper that places black text at a height offset, turned to
 * match the block's facing.
 */
package selnenor.vault.block.render;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.block.HeraldTrophyBlock;
import selnenor.vault.block.entity.HeraldTrophyTileEntity;
import selnenor.vault.util.McClientHelper;
import selnenor.vault.world.VaultDifficulty;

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

public class HeraldTrophyRenderer implements BlockEntityRenderer<HeraldTrophyTileEntity> {

    public HeraldTrophyRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(@Nonnull HeraldTrophyTileEntity tileEntity, float partialTicks, @Nonnull PoseStack matrixStack, @Nonnull MultiBufferSource buffer, int combinedLight, int combinedOverlay) {
       ClientLevel world = (ClientLevel) tileEntity.m_58904_();

       // Nothing is drawn for a block entity with no level.
       if ( world == null)
           return;

       BlockState blockState = tileEntity.m_58900_();
       Direction facing = blockState.m_61143_(HeraldTrophyBlock.FACING);

       String ownerNickname = McClientHelper.getOnlineProfile(tileEntity.getOwnerUUID())
               .map(GameProfile::getName)
               .orElse(tileEntity.getOwnerNickname());
       // Resolve the difficulty's display name, falling back to the stored key
       String diffKey = tileEntity.getDifficulty();
       String difficulty = null;
       // A null key leaves difficulty null, which becomes an empty label below, while a key that
       // matches no difficulty is shown as the raw key.
       if (diffKey != null) {
           VaultDifficulty diff = VaultDifficulty.byName(diffKey);
           difficulty = (diff == null) ? diffKey : diff.getDisplayName().getString();
       }

       boolean isShift = Minecraft.m_91087_().f_91074_.m_6144_();

       // With no resolvable name the owner plate is skipped; when shift is held it drops by 0.05,
       // from 0.17 to 0.12.
       if (ownerNickname != null)
           drawNameplate(matrixStack, buffer, ownerNickname, facing, combinedLight, combinedOverlay, isShift ? -0.05F : 0.0F);

       // The difficulty plate sits 0.5 higher, at 0.67 above the block base, clear of the owner
       // name.
       if (isShift) {
           String display = (difficulty == null) ? "" : difficulty;
           drawNameplate(matrixStack, buffer, display, facing, combinedLight, combinedOverlay, 0.5F);
       }

    }

    /**
     * Places the plate at the block center at 0.17 plus yOffset, turns it by the facing's angle
     * plus 180 degrees, and pushes it 0.27 out along the turned axis so it sits near the face. It
     * is then scaled to 0.01 with y negated, centered at minus half its width, and drawn in opaque
     * black (0xFF000000) without a shadow.
     */
    private void drawNameplate(PoseStack matrixStack, MultiBufferSource buffer, String displayName, Direction direction, int combinedLight, int combinedOverlay, float yOffset) {
        FormattedCharSequence text = new TextComponent(displayName)
                .m_130940_(ChatFormatting.BLACK)
                .m_7532_();
        Font fr = Minecraft.m_91087_().f_91062_;
        int width = fr.m_92724_(text);

        matrixStack.m_85836_();
        matrixStack.m_85837_(0.5, 0.17D + yOffset, 0.5);
        matrixStack.m_85845_(Vector3f.f_122224_.m_122240_(direction.m_122435_() + 180));
        matrixStack.m_85837_(0.0, 0.0, 0.27);
        matrixStack.m_85841_(0.01F, -0.01F, 0.01F);
        fr.m_92733_(text, -width / 2.0F, 0.0F,-16777216, false, matrixStack.m_85850_().m_85861_(), buffer, false,0, combinedLight);
        matrixStack.m_85849_();
    }
}
