/*
 * Draws a spectator terminal in two passes. The first pass draws the block's own baked model with
 * the tile's light and overlay values. The second draws a separate eye model, placed by the
 * block's FACE and FACING properties and turned to the tile's yaw and pitch for the current
 * partial tick. The constructor bakes the eye from its model layer and keeps the context's block
 * render dispatcher, and both are reused on every frame.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Vector3f;

import selnenor.vault.VaultMod;
import selnenor.vault.block.SpectatorTerminalBlock;
import selnenor.vault.block.entity.SpectatorTerminalTileEntity;
import selnenor.vault.entity.model.SpectatorBlockEyeModel;

import javax.annotation.Nonnull;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;

public class SpectatorTerminalRenderer implements BlockEntityRenderer<SpectatorTerminalTileEntity> {

    public static final Material EYE_TEXTURE = new Material(TextureAtlas.f_118259_, VaultMod.id("entity/spectator_block_eye"));

    /**
     * Built once per renderer and shared by every terminal it draws, so the only per-frame inputs
     * are the pose and the tile's angles.
     */
    private final SpectatorBlockEyeModel<?> eye;
    private final BlockRenderDispatcher blockRenderer;

    public SpectatorTerminalRenderer(BlockEntityRendererProvider.Context context) {
        this.eye = new SpectatorBlockEyeModel<>(context.m_173582_(SpectatorBlockEyeModel.LAYER_LOCATION));
        this.blockRenderer = context.m_173584_();
    }

    @Override
    public void m_6922_(@Nonnull SpectatorTerminalTileEntity tile, float partialTicks, @Nonnull PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        poseStack.m_85836_();
        BlockState state = tile.m_58900_();
        AttachFace face = state.m_61143_(SpectatorTerminalBlock.FACE);
        Direction facing = state.m_61143_(SpectatorTerminalBlock.FACING);

        BakedModel model = this.blockRenderer.m_110910_(state);
        // The layer comes from the block state itself, so the model lands in whatever buffer its
        // material (solid, cutout, etc.) needs.
        VertexConsumer blockConsumer = buffer.m_6299_(ItemBlockRenderTypes.m_109284_(state, false));

        // A white tint of 1, 1, 1 leaves the model's own colours unchanged.
        this.blockRenderer.m_110937_().m_111067_(poseStack.m_85850_(), blockConsumer, state, model, 1.0f, 1.0f, 1.0f, packedLight, packedOverlay);

        // The pose is closed and reopened so that the block pass stays at the block origin and the
        // eye's offset and turns start from a clean transform.
        poseStack.m_85849_();
        poseStack.m_85836_();

        // Each case centres the eye on two axes and puts it at 0.2 or 0.8 on the third; for
        // example, FLOOR gives (0.5, 0.8, 0.5) and WALL facing EAST gives (0.8, 0.5, 0.5). A WALL
        // facing UP or DOWN matches no case and adds no offset.
        switch (face) {
            case FLOOR -> poseStack.m_85837_(0.5, 0.8, 0.5);
            case CEILING -> poseStack.m_85837_(0.5, 0.2, 0.5);
            case WALL -> {
                switch (facing) {
                    case NORTH -> poseStack.m_85837_(0.5, 0.5, 0.2);
                    case SOUTH -> poseStack.m_85837_(0.5, 0.5, 0.8);
                    case EAST -> poseStack.m_85837_(0.8, 0.5, 0.5);
                    case WEST -> poseStack.m_85837_(0.2, 0.5, 0.5);
                }
            }
        }

        // The two fixed -90° turns line up the model's axes, with yaw applied before pitch. The
        // tile's angles are in radians and are negated, so a yaw of π/2 becomes a -90° turn.
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(-90f));
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_((float)Math.toDegrees(-tile.getYaw(partialTicks))));
        poseStack.m_85845_(Vector3f.f_122223_.m_122240_(-90f));
        poseStack.m_85845_(Vector3f.f_122223_.m_122240_((float)Math.toDegrees(-tile.getPitch(partialTicks))));
        // The eye's buffer is taken through its texture material rather than the block layer used
        // above.
        VertexConsumer vc = EYE_TEXTURE.m_119194_(buffer, RenderType::m_110458_);
        this.eye.m_7695_(poseStack, vc, packedLight, packedOverlay, 1.0f, 1.0f, 1.0f, 1.0f);
        poseStack.m_85849_();
    }
}
