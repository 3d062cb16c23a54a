/*
 * Shows the local player's personal vault contents on each personal vault block as a 3x3
 * arrangement of small flat item models. The data comes from the client-side
 * PersonalVaultData.CLIENT entry for the viewing player, not from the tile entity. Every such
 * block therefore shows the same player's slots. Each slot is drawn from its status: filled slots
 * show the stored item, rock slots show a vault rock, and other statuses show nothing. The block's
 * FACING decides the turn applied before the grid is laid out.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.block.PersonalVaultBlock;
import selnenor.vault.block.entity.PersonalVaultTileEntity;
import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.PersonalVaultData;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class PersonalVaultRenderer implements BlockEntityRenderer<PersonalVaultTileEntity> {
    public PersonalVaultRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(PersonalVaultTileEntity tile, float partialTicks, @NotNull PoseStack matrixStack, @NotNull MultiBufferSource buffer, int combinedLight, int combinedOverlay) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a local player there is no UUID to look up, so nothing is drawn.
        if (mc.f_91074_ == null) {
            return;
        }

        UUID playerId = mc.f_91074_.m_142081_();

        // getOrCreate means a player with no data still gets an entry, whose slots are then read
        // by status.
        PersonalVaultData.Entry entry = PersonalVaultData.CLIENT.getOrCreate(playerId);
        Direction dir = tile.m_58900_().m_61143_(PersonalVaultBlock.FACING);
        // Renders the 3x3 block of slots around the center of the 9-wide grid
        for (int row = -1; row <= 1; row++) {
            for (int col = -1; col <= 1; col++) {
                int r = 4 + row;
                int c = 4 + col;
                // Example: row -1 and col 1 give r 3, c 5 and slot 32; the centre is slot 40.
                int slot = (r * 9) + c;

                ItemStack stack = ItemStack.f_41583_;

                PersonalVaultData.Entry.SlotStatus status = entry.getSlotStatus(slot);
                if (status == PersonalVaultData.Entry.SlotStatus.FILLED) {
                    // A FILLED slot with no stored item falls back to the empty stack and is
                    // skipped below.
                    stack = entry.getSlotItems().getOrDefault(slot, ItemStack.f_41583_);
                } else if (status == PersonalVaultData.Entry.SlotStatus.ROCK) {
                    stack = new ItemStack(ModItems.VAULT_ROCK);
                }

                if (!stack.m_41619_()) {
                    // renderInscription changes matrixStack in place, so each call is bracketed by
                    // the calls before and after it. This keeps one slot's offsets out of the next
                    // slot.
                    matrixStack.m_85836_();
                    renderInscription(matrixStack, buffer, combinedLight, combinedOverlay, 0.487f, 0.18f, stack, dir, row, col);

                    matrixStack.m_85849_();
                }
            }
        }
    }

    /**
     * yOffset and scale are fixed at 0.487 and 0.18 by the only shown caller; row and col run from
     * -1 to 1.
     */
    private void renderInscription(PoseStack matrixStack, MultiBufferSource buffer, int lightLevel, int overlay, float yOffset, float scale, ItemStack itemStack, Direction dir, int row, int col) {
        Minecraft minecraft = Minecraft.m_91087_();

        matrixStack.m_85837_(0.5D, yOffset, 0.5D);
        int rot = 0;
        // SOUTH and any other direction keep 0 degrees; WEST, NORTH and EAST turn 270, 180 and 90.
        if (dir == Direction.WEST) rot = 270;
        if (dir == Direction.NORTH) rot = 180;
        if (dir == Direction.EAST) rot = 90;
        matrixStack.m_85845_(Vector3f.f_122225_.m_122240_(rot));

        float spacing = 0.25F;
        // Each step from the centre is 0.25, negated, so col 1 at rot 0 sits at -0.25 on x; this
        // offset is applied before the scale argument of the next call.
        matrixStack.m_85837_(-col * spacing, 0.0D, -row * spacing);
        matrixStack.m_85841_(scale, scale, scale);
        matrixStack.m_85845_(Vector3f.f_122223_.m_122240_(90.0F));
        matrixStack.m_85837_(0.0D, 0.01D, 0.0D);
        // The model is looked up with no level and no entity, so it does not vary by position or
        // viewer.
        BakedModel model = minecraft.m_91291_().m_174264_(itemStack, null, null, 0);
        minecraft.m_91291_().m_115143_(itemStack, ItemTransforms.TransformType.FIXED, true, matrixStack, buffer, lightLevel, overlay, model);
    }
}
