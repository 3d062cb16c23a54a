/*
 * Draws a greed matrix block entity as its block model shifted up and down by a time-based bob
 * offset. The model is lit at a fixed glow value whenever the entity reports claimable bars. When
 * bars are claimable and the entity's hover alpha is above a small threshold, two text lines are
 * also drawn above the block: a shimmering cash-out prompt and the bar count with its label. Both
 * lines share one base color whose alpha byte follows the hover alpha, so they fade in together.
 * The two public text helpers can be called on their own by other renderers.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.block.entity.GreedMatrixTileEntity;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.core.vault.objective.GreedRushObjective;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.EmptyModelData;

public class GreedMatrixRenderer implements BlockEntityRenderer<GreedMatrixTileEntity> {
   /**
    * Height of the text origin above the block before the bob is added; at the 0.025 text scale,
    * the 11-unit line spacing below equals 0.275 blocks.
    */
   private static final double HOVER_TEXT_HEIGHT = 1.75D;
   private static final float HOVER_TEXT_SCALE = 0.025F;
   private static final float HOVER_TEXT_LINE_HEIGHT = 11.0F;
   private static final int CACHE_COUNT_SHIMMER_LOW_RGB = 0xFFEFB0;
   private static final int CACHES_TEXT_RGB = 0xFFD34E;
   /**
    * Hover alpha at or below this skips the text entirely, while MIN_FONT_ALPHA keeps the alpha
    * byte of drawn text from falling under 5.
    */
   private static final float MIN_VISIBLE_ALPHA = 0.02F;
   private static final int MIN_FONT_ALPHA = 5;

   private final BlockRenderDispatcher blockRenderer;

   public GreedMatrixRenderer(BlockEntityRendererProvider.Context context) {
      this.blockRenderer = context.m_173584_();
   }

   @Override
   public void m_6922_(@Nonnull GreedMatrixTileEntity tileEntity, float partialTicks, @Nonnull PoseStack poseStack,
                      @Nonnull MultiBufferSource bufferSource, int packetLight, int packetOverlay) {
      Level level = tileEntity.m_58904_();
      // Without a level there is no game time for the bob, so nothing is drawn.
      if (level == null) {
         return;
      }

      // Computed once so the model and its text move by the same offset.
      float bob = GreedMatrixTileEntity.getBobOffset(level.m_46467_(), partialTicks);
      int claimableBars = tileEntity.getLocalClaimableBars();
      // Glow is decided by whether a cash-out is available, independent of the hologram alpha.
      int light = claimableBars > 0 ? 0xF000F0 : packetLight;

      BlockState state = tileEntity.m_58900_();
      BlockState renderState = state;
      BakedModel model = this.blockRenderer.m_110910_(renderState);
      VertexConsumer buffer = bufferSource.m_6299_(ItemBlockRenderTypes.m_109284_(renderState, false));

      // The bob translation sits inside its own push and pop so it does not carry into the text,
      // which adds bob to its own height instead.
      poseStack.m_85836_();
      poseStack.m_85837_(0.0D, bob, 0.0D);
      this.blockRenderer.m_110937_().renderModel(poseStack.m_85850_(), buffer, renderState, model, 1.0F, 1.0F, 1.0F, light,
         packetOverlay, EmptyModelData.INSTANCE);
      poseStack.m_85849_();

      // Claim text fades in with the hover alpha.
      float hoverTextAlpha = tileEntity.getHoverTextAlpha(partialTicks);
      // No text is drawn without bars to claim, and none while the fade is still nearly invisible.
      if (claimableBars > 0 && hoverTextAlpha > MIN_VISIBLE_ALPHA) {
         renderHoverText(poseStack, bufferSource, claimableBars, hoverTextAlpha, bob);
      }
   }

   private static void renderHoverText(PoseStack poseStack, MultiBufferSource bufferSource, int claimableBars, float alpha, float bob) {
      Font font = Minecraft.m_91087_().f_91062_;
      // Packs the fade into the alpha byte over white RGB; for example, alpha 0.5 gives
      // round(127.5) = 128, so 0x80FFFFFF, and any alpha that rounds under 5 is raised to 5.
      int baseColor = Math.max(MIN_FONT_ALPHA, Math.round(alpha * 255.0F)) << 24 | 0xFFFFFF;

      Component cashOutLine = ShimmerText.shimmer("Right click to cash out", 0xFCBA03, 0xFFF8E0);
      // The count line joins the shimmering "+N" with a label chosen by the bar count, shown in
      // the fixed gold color; for example, 3 bars gives "+3" followed by the label for 3.
      Component cachesLine = ShimmerText.shimmer("+" + claimableBars, CACHE_COUNT_SHIMMER_LOW_RGB, 0xFFFFFF)
         .m_7220_(new TextComponent(" " + GreedRushObjective.greedCachesLabel(claimableBars))
            .m_130948_(Style.f_131099_.m_178520_(CACHES_TEXT_RGB)));

      poseStack.m_85836_();
      // The text rises and falls with the model because the same bob is added to its height.
      turnTextToCamera(poseStack, HOVER_TEXT_HEIGHT + bob, HOVER_TEXT_SCALE);
      drawCenteredLine(font, poseStack, bufferSource, cashOutLine, 0.0F, baseColor);
      // The second line is 11 units further along y, which is below the first because the y scale
      // is negated.
      drawCenteredLine(font, poseStack, bufferSource, cachesLine, HOVER_TEXT_LINE_HEIGHT, baseColor);
      poseStack.m_85849_();
   }

   /**
    * Moves to the block's horizontal center at the given height, rotates by an orientation taken
    * from the client instance, then scales with x and y negated so the turned text is not mirrored
    * or upside down.
    */
   public static void turnTextToCamera(PoseStack poseStack, double heightAboveBlock, float textScale) {
      poseStack.m_85837_(0.5D, heightAboveBlock, 0.5D);
      poseStack.m_85845_(Minecraft.m_91087_().m_91290_().m_114470_());
      poseStack.m_85841_(-textScale, -textScale, textScale);
   }

   /**
    * Centers a line on x = 0 by starting it at minus half its width; for example, a 120-unit-wide
    * line starts at x = -60. It is drawn with a shadow and the fixed glow light, so its brightness
    * ignores surrounding light.
    */
   public static void drawCenteredLine(Font font, PoseStack poseStack, MultiBufferSource bufferSource, Component line, float y, int baseColor) {
      FormattedCharSequence characters = line.m_7532_();
      font.m_92733_(characters, -font.m_92724_(characters) / 2.0F, y, baseColor, true, poseStack.m_85850_().m_85861_(),
         bufferSource, false, 0, 0xF000F0);
   }
}
