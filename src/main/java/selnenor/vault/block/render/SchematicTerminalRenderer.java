/*
 * Draws a half-transparent preview of the structure named by the inscription item in the
 * terminal's first slot, but only while bounds display is on. The pose stack is built up in order:
 * optional half-block centring, the stored offset raised one block, a turn about the vertical
 * axis, optional mirroring, then a shift that moves the structure's bounds onto the origin.
 * Because the stack applies the last transform to vertices first, the bounds shift happens in
 * structure space, before mirroring and rotation.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.block.entity.SchematicTerminalBlockEntity;
import selnenor.vault.client.render.SchematicStructurePreview;
import selnenor.vault.item.OverworldInscriptionItem;

import java.util.Optional;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;

public class SchematicTerminalRenderer implements BlockEntityRenderer<SchematicTerminalBlockEntity> {

    public SchematicTerminalRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(SchematicTerminalBlockEntity blockEntity, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int combinedLight, int combinedOverlay) {
        // Each early return comes before the push, so the pose stack stays balanced without a
        // matching pop.
        if (!blockEntity.isShowBounds()) return;

        var inventory = blockEntity.getInventory();
        ItemStack stack = inventory.getStackInSlot(0);

        ResourceLocation structureId = OverworldInscriptionItem.getStructureId(stack);
        if (structureId == null) return;

        Optional<SchematicStructurePreview> previewOpt = SchematicStructurePreview.get(structureId);
        if (previewOpt.isEmpty()) return;

        SchematicStructurePreview struct = previewOpt.get();
        if (struct.isEmpty()) return;

        poseStack.m_85836_();

        int gizmoOffsetX = blockEntity.getOffsetX();
        int gizmoOffsetY = blockEntity.getOffsetY();
        int gizmoOffsetZ = blockEntity.getOffsetZ();

        Rotation rotation = getRotation(blockEntity.getRotationIndex());
        boolean mirrorX = blockEntity.isMirrorX();
        boolean mirrorZ = blockEntity.isMirrorZ();
        boolean centerMode = blockEntity.isCenterMode();

        // Raised one block up so the preview sits above the terminal.
        AABB structBounds = struct.getBounds();

        // Center mode: anchor on the middle of this block, then apply the offset.
        if (centerMode)
            poseStack.m_85837_(0.5, 0.0, 0.5);
        // Offsets are whole blocks from the terminal's corner; with offsets (2, 0, -1) the anchor
        // lands at (2, 1, -1), or at (2.5, 1, -0.5) in center mode.
        poseStack.m_85837_(gizmoOffsetX, gizmoOffsetY + 1, gizmoOffsetZ);

        // Apply rotation around the vertical axis
        float rotY = getRotationDegrees(rotation);
        // Applied after the translation, so the structure turns about the anchor rather than about
        // the block corner.
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(rotY));

        // Apply mirror
        if (mirrorX) poseStack.m_85841_(-1, 1, 1);
        // A negative scale flips that axis; when both flags are set, both X and Z are flipped.
        if (mirrorZ) poseStack.m_85841_(1, 1, -1);

        // Center mode puts the footprint's XZ center at the origin, otherwise its min corner;
        // Y always starts at the bottom of the bounds.
        if (centerMode) {
            double centerX = (structBounds.f_82288_ + structBounds.f_82291_) / 2.0;
            double centerZ = (structBounds.f_82290_ + structBounds.f_82293_) / 2.0;
            // For bounds with x from 0 to 10, z from 0 to 6 and minimum y 0, this translates by
            // (-5, 0, -3), centring the footprint on the anchor.
            poseStack.m_85837_(-centerX, -structBounds.f_82289_, -centerZ);
        } else {
            poseStack.m_85837_(-structBounds.f_82288_, -structBounds.f_82289_, -structBounds.f_82290_);
        }

        // Render the preview at full brightness and half alpha
        struct.render(poseStack, buffer, 240, OverlayTexture.f_118083_, 0.5f);

        poseStack.m_85849_();
    }

    /**
     * Any index other than 1, 2 or 3, including a negative one, falls back to no rotation.
     */
    private Rotation getRotation(int rotationIndex) {
        return switch (rotationIndex) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /**
     * Clockwise turns are negative because a positive angle about +Y turns counterclockwise when
     * seen from above.
     */
    private float getRotationDegrees(Rotation rotation) {
        return switch (rotation) {
            case NONE -> 0;
            case CLOCKWISE_90 -> -90;
            case CLOCKWISE_180 -> 180;
            case COUNTERCLOCKWISE_90 -> 90;
        };
    }

    @Override
    public boolean m_5932_(SchematicTerminalBlockEntity blockEntity) {
        // Always true, so the preview is not culled along with the terminal block.
        return true;
    }

    public int m_142163_() {
        return 256;
    }
}
