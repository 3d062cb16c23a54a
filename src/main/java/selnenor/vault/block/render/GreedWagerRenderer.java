/*
 * Draws a spinning item and a stack of camera-facing text above each open greed wager block whose
 * wager is still unplaced in the client's active vault. The draw method returns early if any piece
 * is missing. It then computes one bob offset from GreedMatrixTileEntity and feeds it to both the
 * item and the text, so they move together. Text placement and drawing go through
 * GreedMatrixRenderer. The tile's hover alpha drives a two-phase reveal: first the reward line
 * rises into place, then the cost and hint lines fade in.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.block.GreedWagerBlock;
import selnenor.vault.block.entity.GreedMatrixTileEntity;
import selnenor.vault.block.entity.GreedWagerTileEntity;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.objective.greed.GreedWager;
import selnenor.vault.util.AnimationTicks;

import java.util.Optional;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;

/**
 * Renders the floating wager item and its hover text above an open {@link GreedWagerBlock} whose
 * wager has not been placed (delegates to {@link GreedMatrixRenderer} for the camera-facing text).
 */
public class GreedWagerRenderer implements BlockEntityRenderer<GreedWagerTileEntity> {

    // Item size and spin speed (degrees/tick)
    private static final float ITEM_SCALE = 0.85F;
    /**
     * At 2 degrees per tick the item makes one full turn every 180 ticks.
     */
    private static final float ITEM_DEGREES_PER_TICK = 2.0F;

    // Hover text line slots in font pixels (upward is negative): the reward rises to the top slot,
    // the cost sits below it and the hint is the lowest line.
    private static final double LOWEST_TEXT_LINE_HEIGHT_ABOVE_ITEM = 0.62;
    private static final float TEXT_SCALE = 0.025F;
    private static final float TEXT_LINE_HEIGHT = 11.0F;
    /**
     * The three slots work out to -22, -11 and 0 font pixels, one TEXT_LINE_HEIGHT apart.
     */
    private static final float HOVERED_REWARD_LINE_Y = -2.0F * TEXT_LINE_HEIGHT;
    private static final float COST_LINE_Y = -1.0F * TEXT_LINE_HEIGHT;
    private static final float WAGER_HINT_LINE_Y = 0.0F;

    /**
     * This is the floor for the faded lines' alpha byte. The vanilla font treats a color whose top
     * alpha bits are all clear as fully opaque, so a tiny alpha would draw the lines at full
     * strength instead of almost hidden.
     */
    private static final int MIN_FONT_ALPHA = 5;
    /**
     * Below this fade progress the cost and hint lines are not drawn at all.
     */
    private static final float MIN_VISIBLE_ALPHA = 0.02F;

    /**
     * Taken from the game client rather than from the provider context; only renderFloatingItem
     * uses it.
     */
    private final ItemRenderer itemRenderer;

    public GreedWagerRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = Minecraft.m_91087_().m_91291_();
    }

    /**
     * All checks run before anything is pushed on the pose stack, so an early return leaves the
     * stack untouched. The tile needs a level and an OPEN block state, the client needs an active
     * vault, and that vault needs an unplaced wager at this position.
     */
    @Override
    public void m_6922_(@Nonnull GreedWagerTileEntity tile, float partialTick, @Nonnull PoseStack ms, @Nonnull MultiBufferSource buf, int light, int overlay) {
        if (tile.m_58904_() == null || !tile.m_58900_().m_61143_(GreedWagerBlock.OPEN)) {
            return;
        }

        Optional<Vault> vaultOpt = ClientVaults.getActive();
        if (vaultOpt.isEmpty()) {
            return;
        }

        // The wager is looked up by block position; a placed wager is filtered out, so the whole
        // display vanishes once the wager is taken.
        Optional<GreedWager> wagerOpt = GreedRushObjective.findWagerAt(vaultOpt.get(), tile.m_58899_())
                .filter(w -> !w.isPlaced());
        if (wagerOpt.isEmpty()) {
            return;
        }

        // Match the matrix bob so the item and its text ride the same offset.
        long worldTime = tile.m_58904_().m_46467_();
        float bobOffset = GreedMatrixTileEntity.getBobOffset(worldTime, partialTick);

        renderFloatingItem(wagerOpt.get(), ms, buf, worldTime, partialTick, bobOffset);

        Font font = Minecraft.m_91087_().f_91062_;
        // This push is paired with the pop at the end, so the camera turn and scale used for the
        // text stay out of later draws. renderFloatingItem keeps its own separate push/pop pair.
        ms.m_85836_();

        // Anchor the lowest text line LOWEST_TEXT_LINE_HEIGHT_ABOVE_ITEM above the spinning item;
        // the text rides the same bob offset as the item.
        GreedMatrixRenderer.turnTextToCamera(ms, 2.045 + bobOffset, TEXT_SCALE);

        // The reward line floats up to the top slot during the first half of the hover.
        float hoverAlpha = tile.getHoverTextAlpha(partialTick);
        // Doubling the alpha makes the rise finish at half hover. A hover alpha of 0.25 gives
        // progress 0.5, so rewardY is -22 × 0.5 = -11; from 0.5 upward rewardY stays at -22.
        float floatProgress = Mth.m_14036_(hoverAlpha * 2.0F, 0.0F, 1.0F);
        // The vault's base tier decides which tier the reward and bet target text describe.
        int targetTier = GreedRushObjective.getBaseTier(vaultOpt.get());

        Component rewardLine = wagerOpt.get().getRewardName(targetTier);
        float rewardY = HOVERED_REWARD_LINE_Y * floatProgress;
        // The reward is drawn opaque white whatever the hover alpha, so it is always visible and
        // only its height changes.
        GreedMatrixRenderer.drawCenteredLine(font, ms, buf, rewardLine, rewardY, 0xFFFFFFFF);
        // Bet is checked before performance here, while createCostLine checks performance first.
        if (wagerOpt.get().isBet()) {
            // The bet's target rides one line under the reward.
            GreedMatrixRenderer.drawCenteredLine(font, ms, buf, wagerOpt.get().getBetTargetLine(targetTier),
                    rewardY - TEXT_LINE_HEIGHT, 0xFFFFFFFF);
        } else if (wagerOpt.get().isPerformance()) {
            // The performance condition rides one line under the reward.
            GreedMatrixRenderer.drawCenteredLine(font, ms, buf, wagerOpt.get().getPerformanceConditionLine(),
                    rewardY - TEXT_LINE_HEIGHT, 0xFFFFFFFF);
        }

        // The cost line and hint fade in during the second half of the hover, once the reward has
        // risen into its slot.
        float underProgress = Mth.m_14036_(hoverAlpha * 2.0F - 1.0F, 0.0F, 1.0F);
        // Example: a hover alpha of 0.75 gives underProgress 0.5, alpha round(127.5) = 128 and
        // color 0x80FFFFFF. A hover alpha of 0.505 gives 0.01, which is under MIN_VISIBLE_ALPHA,
        // so neither line is drawn.
        if (underProgress > MIN_VISIBLE_ALPHA) {
            int alpha = Math.max(MIN_FONT_ALPHA, Math.round(underProgress * 255.0F));
            // The alpha is at most 255, so shifting it into the top byte leaves the white RGB bits
            // intact.
            int color = (alpha << 24) | 0xFFFFFF;

            GreedMatrixRenderer.drawCenteredLine(font, ms, buf, createCostLine(wagerOpt.get()), COST_LINE_Y, color);
            // Gold and a pale cream, raw RGB under the packed-alpha draw color.
            GreedMatrixRenderer.drawCenteredLine(font, ms, buf,
                    ShimmerText.shimmer(wagerOpt.get().isBet() ? "Right click to bet" : "Right click to wager",
                            0xFCBA03, 0xFFF8E0), WAGER_HINT_LINE_Y, color);
        }

        // Closes the push made before the text; the two must stay paired or the pose stack is left
        // unbalanced.
        ms.m_85849_();
    }

    private void renderFloatingItem(GreedWager wager, PoseStack ms, MultiBufferSource buf,
                                    long worldTime, float partialTick, float bobOffset) {
        // Translate, spin and scale are applied inside this push and affect only the item.
        ms.m_85836_();
        // Float above the block on the shared bob offset.
        ms.m_85837_(0.5, 1.425 + bobOffset, 0.5);

        // The rotation is about the vertical axis and comes after the translate, so the item turns
        // around the block's middle instead of a corner.
        float degrees = AnimationTicks.of(worldTime, partialTick) * ITEM_DEGREES_PER_TICK;
        ms.m_85845_(Vector3f.f_122225_.m_122240_(degrees));
        ms.m_85841_(ITEM_SCALE, ITEM_SCALE, ITEM_SCALE);

        // Full-bright light
        this.itemRenderer.m_174269_(
                wager.getItem(),
                ItemTransforms.TransformType.GROUND,
                15728880,
                OverlayTexture.f_118083_,
                ms, buf, 0);
        ms.m_85849_();
    }

    // Light red used for every cost line.
    private static final int COST_TEXT_COLOR = 0xFF8A7A;

    /**
     * The first matching case wins. A performance wager shows its reward line, a bet shows the
     * fixed no-crates warning, a TIME cost shows the formatted time with a leading minus, and any
     * other cost falls through to the bar cost text.
     */
    private static Component createCostLine(GreedWager wager) {
        if (wager.isPerformance()) {
            return wager.getPerformanceRewardLine();
        }
        if (wager.isBet()) {
            return coloredText("No crates if you fail!", COST_TEXT_COLOR);
        }
        if (wager.getCost() == GreedWager.Cost.TIME) {
            String timeText = GreedRushObjective.formatTimeReward(wager.getCostAmount());
            return coloredText("-" + timeText, COST_TEXT_COLOR);
        }
        return coloredText(GreedWager.getBarCostText(wager.getCostAmount()), COST_TEXT_COLOR);
    }

    private static MutableComponent coloredText(String text, int rgb) {
        // Builds a literal component whose style is the empty style with only the RGB color set.
        return new TextComponent(text).m_130948_(Style.f_131099_.m_178520_(rgb));
    }

}
