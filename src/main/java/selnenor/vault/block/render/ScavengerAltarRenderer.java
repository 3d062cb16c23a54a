/*
 * Draws the scavenger altar's held item, which rises, spins and shrinks as the tile's consume
 * countdown runs down, followed by a hover card about the shared hunt. m_6922_ turns the
 * interpolated countdown into height and size, and renderItem adds spin from the wall clock plus
 * that same countdown. renderHuntHoverText reads the client's active vault, not the tile, so the
 * card depends on the vault state alone.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Quaternion;

import selnenor.vault.block.entity.ScavengerAltarTileEntity;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.objective.ScavengerObjective;
import selnenor.vault.core.vault.objective.scavenger.ScavengerGoal;

import java.util.List;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ScavengerAltarRenderer implements BlockEntityRenderer<ScavengerAltarTileEntity> {

    /**
     * Height of the altar model's top, in blocks, that the hover card is anchored to.
     */
    public static final double MODEL_TOP_BLOCKS = 1.0625;

    private static final int TITLE_RGB = 0xA9EC15;
    private static final int READY_BASE_RGB = 0x9CFF3A;
    private static final int READY_BRIGHT_RGB = 0xEFFFD0;
    private static final int HINT_RGB = 0xBDBDBD;

    public ScavengerAltarRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(ScavengerAltarTileEntity scavengerAltarTileEntity, float partialTicks, @Nonnull PoseStack matrixStack, @Nonnull MultiBufferSource buffer, int combinedLight, int combinedOverlay) {
        Level world = scavengerAltarTileEntity.m_58904_();
        // Without a level neither the item nor the card is drawn.
        if (world == null) { return; }

        float timeRemaining = Mth.m_14179_(partialTicks, scavengerAltarTileEntity.ticksToConsumeOld, scavengerAltarTileEntity.ticksToConsume);
        float carveTime = 20.0F;
        float holdTime = 20.0F;
        // 40 ticks in all. renderItem repeats these same constants, so changing one place without
        // the other puts the two animations out of step.
        float totalTime = carveTime + holdTime;

        // Countdown 40 gives 0, 20 gives 0.5 and 0 gives 1; nothing clamps it, so a countdown
        // above 40 gives a negative share.
        float percentConsumed = 1.0f - (timeRemaining / totalTime);

        // Used as the item's height: 1.5 at the start, 1.5 − 0.125 = 1.375 halfway, and 0.5 when
        // fully consumed.
        float itemExpandProgression = 1.5f - (percentConsumed * percentConsumed * percentConsumed);
        float itemSpeedProgression = 1.0f - (percentConsumed * percentConsumed);

        final float minimumScale = 0.1f;
        // Size runs from 0.5 at the start through 0.1 + 0.4 × 0.75 = 0.4 halfway down to the 0.1
        // floor at the end.
        float itemFinalSize = minimumScale + 0.4f * itemSpeedProgression;

        ItemStack itemStack = scavengerAltarTileEntity.getHeldItem();

        matrixStack.m_85836_();
        {
            this.renderItem(matrixStack, buffer, combinedLight, combinedOverlay, itemExpandProgression, itemFinalSize, itemStack, scavengerAltarTileEntity, partialTicks);
        }
        matrixStack.m_85849_();

        // Drawn on every frame with a level, whether or not the altar holds an item.
        renderHuntHoverText(scavengerAltarTileEntity, partialTicks, matrixStack, buffer);
    }

    /**
     * Draws the hover card above the altar while the shared hunt is active and not yet delivered:
     * the number of items left to find, or a prompt to finish once everything is found.
     */
    private static void renderHuntHoverText(ScavengerAltarTileEntity altar, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
        // Empty when no vault is active on the client or the vault has no shared hunt; both cases
        // end up as null here.
        ScavengerObjective scavenger = ClientVaults.getActive()
                .flatMap(ScavengerObjective::findSharedHunt)
                .orElse(null);

        // No card before the shared goals exist or once the hunt has been delivered.
        if (scavenger == null || !scavenger.has(ScavengerObjective.SHARED_GOALS) || scavenger.has(ScavengerObjective.DELIVERED)) return;

        // Switches both lines together: a shimmering "Everything found!" with a finish prompt, or
        // the altar name with the remaining count.
        boolean ready = scavenger.isReadyToFinish();

        Component title = ready
                ? ShimmerText.shimmer("Everything found!", READY_BASE_RGB, READY_BRIGHT_RGB)
                : new TextComponent("Scavenger Altar").m_130938_(s -> s.m_178520_(TITLE_RGB));
        Component subtitle = ready
                ? new TextComponent("Right click to finish the vault").m_130938_(s -> s.m_178520_(READY_BRIGHT_RGB))
                : new TextComponent(missingLine(scavenger.get(ScavengerObjective.SHARED_GOALS))).m_130938_(s -> s.m_178520_(HINT_RGB));

        // Always exactly two lines, a title and a hint, styled by the scavenger altar profile.
        BlockHoverText.drawCard(poseStack, bufferSource, altar.getHoverText(), HoverTextProfiles.SCAVENGER_ALTAR, altar.m_58899_(),
                MODEL_TOP_BLOCKS, partialTick, List.of(
                        BlockHoverText.Line.title(title),
                        BlockHoverText.Line.hint(subtitle)));
    }

    /** "N items left to find", summed over the shared goals. */
    private static String missingLine(ScavengerGoal.ObjList goals) {
        // Sums the remaining count across all goals; goals with 2 and 1 left give "3 items left to
        // find", a total of 1 uses the singular, and 0 reads "0 items left to find".
        int left = goals.stream().mapToInt(ScavengerGoal::remaining).sum();
        return left + (left == 1 ? " item left to find" : " items left to find");
    }

    private void renderItem(PoseStack matrixStack, MultiBufferSource buffer, int lightLevel, int combinedOverlay, float itemHeight, float itemSize, ItemStack itemStack, ScavengerAltarTileEntity tile, float partialticks) {
        Minecraft minecraft = Minecraft.m_91087_();

        matrixStack.m_85836_();

        {
            // Moving and scaling the item
            matrixStack.m_85837_(0.5D, itemHeight, 0.5D);
            matrixStack.m_85841_(itemSize, itemSize, itemSize);

            // Making the item rotate
            float timeRemaining = Mth.m_14179_(partialticks, tile.ticksToConsumeOld, tile.ticksToConsume);
            float carveTime = 20.0F;
            float holdTime = 20.0F;
            float totalTime = carveTime + holdTime;
            // Elapsed ticks squared, so the spin speeds up near the end; 10 ticks elapsed gives
            // 100, which adds 4 after the division by 25.
            float ticksToConsumedAnimated = (totalTime - timeRemaining) * (totalTime - timeRemaining);
            double speed = -10D;
            // Java's % keeps the sign, so with the negative speed the angle stays in (−360, 0]
            // degrees before it is turned into radians.
            double rotation = speed * (System.currentTimeMillis() / 1000D + (ticksToConsumedAnimated / 25f)) % 360;
            matrixStack.m_85845_(Quaternion.m_175228_(0, (float) (Math.toRadians(rotation)), 0));

            // Rendering the item itself
            BakedModel bakedModel = minecraft.m_91291_().m_174264_(itemStack, null, null, 0);
            minecraft.m_91291_().m_115143_(itemStack, ItemTransforms.TransformType.FIXED, true, matrixStack, buffer, lightLevel, combinedOverlay, bakedModel);

        }

        matrixStack.m_85849_();
    }
}
