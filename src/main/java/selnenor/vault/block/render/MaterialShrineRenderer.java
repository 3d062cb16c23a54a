/*
 * Draws the material shrine block entity in three layers: the block's own baked model, a spinning
 * item that bobs above it, and a camera-facing label with the reward name plus an optional hint
 * line. The model's light depends on the block state's FILLED property. The item and the text
 * share one bob offset from GreedMatrixTileEntity, so they move together. Nothing is drawn without
 * a level, and only the model is drawn when the tile entity finds no shrine. Text placement and
 * centering come from helper methods on GreedMatrixRenderer.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Vector3f;

import selnenor.vault.block.ObeliskBlock;
import selnenor.vault.block.entity.GreedMatrixTileEntity;
import selnenor.vault.block.entity.MaterialShrineTileEntity;
import selnenor.vault.client.gui.helper.FontHelper;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.core.vault.objective.shrine.MaterialShrine;
import selnenor.vault.util.AnimationTicks;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.EmptyModelData;

public class MaterialShrineRenderer implements BlockEntityRenderer<MaterialShrineTileEntity> {

    private static final float ITEM_SCALE = 0.85F;
    /**
     * Degrees per unit returned by AnimationTicks.of, so one full turn takes 180 units.
     */
    private static final float ITEM_DEGREES_PER_TICK = 2.0F;
    /**
     * Added to the item's base height of 2.45 plus bob, which puts the reward line at 3.07 above
     * the block origin before bob.
     */
    private static final double REWARD_LINE_HEIGHT_ABOVE_ITEM = 0.62;
    private static final float TEXT_SCALE = 0.025F;
    /**
     * Offset of the hint line from the reward line, which is drawn at 0, in the text's scaled
     * units.
     */
    private static final float HOVER_LINE_Y = 11.0F;
    /**
     * A hint alpha at or below this value skips the hint line entirely.
     */
    private static final float MIN_VISIBLE_ALPHA = 0.02F;
    private static final int HINT_BASE_RGB = 0x55FFFF;
    private static final int HINT_BRIGHT_RGB = 0xE0FFFF;

    private final BlockRenderDispatcher blockRenderer;
    private final ItemRenderer itemRenderer;

    public MaterialShrineRenderer(BlockEntityRendererProvider.Context context) {
        this.blockRenderer = context.m_173584_();
        this.itemRenderer = Minecraft.m_91087_().m_91291_();
    }

    @Override
    public void m_6922_(@Nonnull MaterialShrineTileEntity tileEntity, float partialTick, @Nonnull PoseStack poseStack,
                        @Nonnull MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (tileEntity.m_58904_() == null) {
            return;
        }

        BlockState state = tileEntity.m_58900_();
        // A FILLED shrine is drawn at the full-bright value 0xF000F0 whatever the light at its
        // position; otherwise the world's packed light is used.
        boolean lit = state.m_61143_(ObeliskBlock.FILLED);

        this.renderShrineModel(state, lit ? 0xF000F0 : packedLight, packedOverlay, poseStack, bufferSource);

        // With no shrine, only the block model drawn above appears.
        MaterialShrine shrine = tileEntity.findShrine()
                .orElse(null);
        if (shrine == null) {
            return;
        }
        long gameTime = tileEntity.m_58904_()
                .m_46467_();
        // One bob value is computed here and passed to both the item and the text, so they rise
        // and fall together.
        float bob = GreedMatrixTileEntity.getBobOffset(gameTime, partialTick);

        this.renderFloatingItem(shrine, poseStack, bufferSource, gameTime, partialTick, bob);
        renderRewardText(shrine, lit, tileEntity.getHoverTextAlpha(partialTick), poseStack, bufferSource, bob);
    }

    private void renderShrineModel(BlockState state, int light, int packedOverlay, PoseStack poseStack,
                                   MultiBufferSource bufferSource) {
        // Draws the state's model through the block renderer with an untinted colour of 1, 1, 1
        // and no extra model data.
        BakedModel model = this.blockRenderer.m_110910_(state);
        VertexConsumer buffer = bufferSource.m_6299_(ItemBlockRenderTypes.m_109284_(state, false));
        this.blockRenderer.m_110937_()
                .renderModel(poseStack.m_85850_(), buffer, state, model, 1.0F, 1.0F, 1.0F, light, packedOverlay,
                        EmptyModelData.INSTANCE);
    }

    private void renderFloatingItem(MaterialShrine shrine, PoseStack poseStack, MultiBufferSource bufferSource,
                                    long gameTime, float partialTick, float bob) {
        poseStack.m_85836_();
        // The item floats at 2.45 plus bob above the block origin, centred on the block's x and z.
        poseStack.m_85837_(0.5D, 2.45D + bob, 0.5D);
        // The angle is AnimationTicks.of(gameTime, partialTick) times ITEM_DEGREES_PER_TICK, so
        // the spin follows game time rather than a per-tile counter, and shrines in view stay in
        // step.
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(AnimationTicks.of(gameTime, partialTick) * ITEM_DEGREES_PER_TICK));
        poseStack.m_85841_(ITEM_SCALE, ITEM_SCALE, ITEM_SCALE);
        // Drawn at 0xF000F0 like a lit model, so the item stays bright whatever the world light.
        this.itemRenderer.m_174269_(shrine.getItem(), ItemTransforms.TransformType.GROUND, 0xF000F0,
                OverlayTexture.f_118083_, poseStack, bufferSource, 0);
        poseStack.m_85849_();
    }

    private static void renderRewardText(MaterialShrine shrine, boolean lit, float hoverAlpha, PoseStack poseStack,
                                         MultiBufferSource bufferSource, float bob) {
        Font font = Minecraft.m_91087_().f_91062_;
        poseStack.m_85836_();
        // Uses the item's 2.45 + bob height, so the text keeps its place above the item as the
        // item bobs.
        GreedMatrixRenderer.turnTextToCamera(poseStack,
                REWARD_LINE_HEIGHT_ABOVE_ITEM + 2.45D + bob, TEXT_SCALE);
        GreedMatrixRenderer.drawCenteredLine(font, poseStack, bufferSource, shrine.getRewardName(), 0,
                0xFFFFFFFF);
        // The hover alpha is given the bounds 0 and 1 before the visibility test and before it is
        // turned into a text colour.
        float hintAlpha = Mth.m_14036_(hoverAlpha, 0.0F, 1.0F);
        if (hintAlpha > MIN_VISIBLE_ALPHA) {
            // The hint depends on FILLED: lit shrines say they are active, others prompt a right
            // click, and both shimmer between the two cyan tones.
            Component hint = lit ? ShimmerText.shimmer("Active, yours when you exit", HINT_BASE_RGB, HINT_BRIGHT_RGB)
                    : ShimmerText.shimmer("Right click to activate", HINT_BASE_RGB, HINT_BRIGHT_RGB);
            GreedMatrixRenderer.drawCenteredLine(font, poseStack, bufferSource, hint, HOVER_LINE_Y,
                    FontHelper.fadedTextColor(hintAlpha));
        }
        poseStack.m_85849_();
    }
}
