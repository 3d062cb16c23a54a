/*
 * Draws the card binder's animated model through its GeckoLib base renderer, then lays up to six
 * preview cards over it as item models. Each card is drawn inside its own saved pose, so offsets
 * from one slot do not carry into the next. Slot positions are given in the binder's local frame
 * and turned to match the block's facing, so the layout follows the block in any horizontal
 * direction.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.block.CardBinderBlock;
import selnenor.vault.block.entity.CardBinderTileEntity;
import selnenor.vault.block.model.CardBinderBlockModel;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib3.renderers.geo.GeoBlockRenderer;

public class CardBinderRenderer extends GeoBlockRenderer<CardBinderTileEntity> {

    /**
     * Caps how many preview stacks are drawn; any further stacks from the tile are ignored.
     */
    private static final int MAX_RENDERED_CARDS = 6;
    private static final float ITEM_SCALE = 0.35f;
    /**
     * Height above the block's base where the card layout is anchored, before per-slot offsets.
     */
    private static final float BASE_Y = 0.92f;

    public CardBinderRenderer(BlockEntityRendererProvider.Context ctx) {
        super(ctx, new CardBinderBlockModel());
    }

    @Override
    public void render(CardBinderTileEntity tile, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The binder model is drawn first, so the cards are layered onto it.
        super.render(tile, partialTick, poseStack, buffer, packedLight);

        List<ItemStack> stacks = tile.getPreviewStacks();
        if (stacks.isEmpty()) {
            return;
        }
        Direction facing = tile.m_58900_().m_61143_(CardBinderBlock.FACING);

        // With 4 preview stacks only slots 0 to 3 are used; with 9 only the first 6 are drawn.
        for (int i = 0; i < Math.min(stacks.size(), MAX_RENDERED_CARDS); i++) {
            poseStack.m_85836_();
            renderCard(poseStack, buffer, packedLight, facing, stacks.get(i), i);
            poseStack.m_85849_();
        }
    }

    private void renderCard(PoseStack poseStack, MultiBufferSource buffer, int packedLight, Direction facing, ItemStack stack, int slot) {
        float x;
        float y;
        float z;
        float rotX;
        float rotY;
        float rotZ;

        // Slots 0 to 2 form a front row at +x, center and -x, and slots 3 to 5 a lower row set
        // further back; side cards tilt 67 degrees and yaw 23 degrees toward the center, center
        // cards tilt 65 with no yaw. Any slot above 4 takes the last branch, and the caller passes
        // at most 5.
        if (slot == 0) {
            x = 0.32f;
            y = -0.035f;
            z = 0.09f;
            rotX = 67.0f;
            rotY = 23.0f;
            rotZ = 0.0f;
        } else if (slot == 1) {
            x = 0.0f;
            y = -0.1f;
            z = 0.12f;
            rotX = 65.0f;
            rotY = 0.0f;
            rotZ = 0.0f;
        } else if (slot == 2) {
            x = -0.32f;
            y = -0.035f;
            z = 0.09f;
            rotX = 67.0f;
            rotY = -23.0f;
            rotZ = 0.0f;
        } else if (slot == 3) {
            x = 0.32f;
            y = -0.165f;
            z = -0.21f;
            rotX = 67.0f;
            rotY = 23.0f;
            rotZ = 0.0f;
        } else if (slot == 4) {
            x = 0.0f;
            y = -0.23f;
            z = -0.188f;
            rotX = 65.0f;
            rotY = 0.0f;
            rotZ = 0.0f;
        } else {
            x = -0.32f;
            y = -0.165f;
            z = -0.215f;
            rotX = 67.0f;
            rotY = -23.0f;
            rotZ = 0.0f;
        }

        // The pose moves to the anchor and turns by the facing before the slot offset is applied,
        // so the offset is measured in the rotated frame.
        poseStack.m_85837_(0.5D, BASE_Y, 0.5D);
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(getRotation(facing)));

        poseStack.m_85837_(x, y, z);

        poseStack.m_85845_(Vector3f.f_122223_.m_122240_(rotX));
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(rotY));
        poseStack.m_85845_(Vector3f.f_122227_.m_122240_(rotZ));

        // Each card is shrunk to a quarter of its item size.
        poseStack.m_85841_(0.25f, 0.25f, 0.25f);

        // The model is resolved with no level or entity and seed 0, then drawn with the FIXED item
        // transform.
        BakedModel model = Minecraft.m_91087_().m_91291_().m_174264_(stack, null, null, 0);
        Minecraft.m_91087_().m_91291_().m_115143_(stack, ItemTransforms.TransformType.FIXED, true, poseStack, buffer, packedLight, OverlayTexture.f_118083_, model);
    }

    /**
     * NORTH maps to 0, WEST to 90 and EAST to 270; SOUTH and any vertical direction fall to 180.
     */
    private float getRotation(Direction facing) {
        return switch (facing) {
            case WEST -> 90.0f;
            case NORTH -> 0.0f;
            case EAST -> 270.0f;
            default -> 180.0f;
        };
    }
}
