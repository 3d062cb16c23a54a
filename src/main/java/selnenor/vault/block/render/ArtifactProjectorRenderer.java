/*
 * m_6922_ runs through each artifact order from 1 to ARTIFACT_COUNT, builds that artifact's block
 * state, places it on a grid five columns wide, and draws it. An artifact the tile reports as
 * placed goes straight into the given buffers; any other goes through a TransparentRenderType.
 * That wrapper hands each buffer request to InventoryHudHelper.AlphaBuffer with its alpha, and
 * with its forced render type when one is set.
 */
package selnenor.vault.block.render;

import selnenor.vault.block.VaultArtifactBlock;
import selnenor.vault.block.entity.ArtifactProjectorTileEntity;
import selnenor.vault.client.render.hud.InventoryHudHelper;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.EmptyModelData;

/**
 * Draws the artifacts placed in a projector as a 5 by 5 wall above it, each artifact block shrunk
 * to a tile; missing ones are drawn as faint ghosts through TransparentRenderType.
 */
public class ArtifactProjectorRenderer implements BlockEntityRenderer<ArtifactProjectorTileEntity> {
    /**
     * The column count is fixed at 5; the number of rows follows from ARTIFACT_COUNT.
     */
    private static final int GRID = 5;
    /**
     * Each tile is a fifth of a block wide, so five columns fill exactly one block.
     */
    private static final float TILE = 1.0F / GRID;
    private static final float GHOST_ALPHA = 0.25F;

    public ArtifactProjectorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(ArtifactProjectorTileEntity tile, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Minecraft minecraft = Minecraft.m_91087_();
        poseStack.m_85836_();
        // The wall starts 1.5 blocks above the projector and half a block in along z.
        poseStack.m_85837_(0.0D, 1.5D, 0.5D);
        for (int order = 1; order <= VaultArtifactBlock.ARTIFACT_COUNT; order++) {
            // Worked: order 7 gives index 6, so column 1 and row 1, placed at x 0.2 and y (5 - 1 -
            // 1) × 0.2 = 0.6. Row 0 sits at the top, at y 0.8.
            int column = (order - 1) % GRID;
            int row = (order - 1) / GRID;
            // Each tile takes the block of the artifact item created for this order, with ORDER
            // set to the same order, so each tile shows its own artifact.
            BlockState artifact = net.minecraft.world.level.block.Block.m_49814_(VaultArtifactBlock.createArtifact(order).m_41720_()).m_49966_()
                    .m_61124_(VaultArtifactBlock.ORDER, order);
            poseStack.m_85836_();
            poseStack.m_85837_(column * TILE, (GRID - 1 - row) * TILE, 0.0D);
            // Depth is scaled to 0.05, so each artifact becomes a thin slab on the wall.
            poseStack.m_85841_(TILE, TILE, 0.05F);
            // A new wrapper is made for each missing artifact on each frame, with alpha 0.25 and
            // no forced type, so a ghost keeps the render type the block asks for.
            MultiBufferSource target = tile.isPlaced(order) ? buffers : new TransparentRenderType(buffers, GHOST_ALPHA, null);
            // All tiles use the projector's packedLight, and a fixed overlay constant instead of
            // packedOverlay.
            minecraft.m_91289_().renderSingleBlock(artifact, poseStack, target, packedLight, OverlayTexture.f_118083_, EmptyModelData.INSTANCE);
            poseStack.m_85849_();
        }
        poseStack.m_85849_();
    }

    /**
     * A buffer source that draws everything faded to the given alpha, optionally forcing one render
     * type for all of it.
     */
    public static class TransparentRenderType implements MultiBufferSource {
        private final MultiBufferSource inner;
        private final float alpha;
        @Nullable
        private final RenderType forced;

        /**
         * When forced is null, each request passes the render type the caller asked for.
         */
        public TransparentRenderType(MultiBufferSource inner, float alpha, @Nullable RenderType forced) {
            this.inner = inner;
            this.alpha = alpha;
            this.forced = forced;
        }

        public float getAlpha() {
            return this.alpha;
        }

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            // A fresh AlphaBuffer wraps inner on every request, so the alpha is applied to
            // whatever consumer inner returns.
            return new InventoryHudHelper.AlphaBuffer(this.inner, this.alpha).m_6299_(this.forced != null ? this.forced : renderType);
        }
    }
}
