/*
 * Draws a row of need pips, lighting the first `have` of them in the node's accent colour. The
 * outer object carries the counts, colour and reveal state. `ClientComponent` sizes the row and
 * draws it. Each pip is drawn as a 6-pixel square on a 7-pixel stride, and everything fades in
 * with the reveal's eased progress.
 */
package selnenor.vault.client.gui.screen.player.greed;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.tooltip.TooltipReveal;
import selnenor.vault.client.util.color.ColorUtil;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Tooltip row of pips: one per member a cluster centre needs, lit in the accent colour for each
 * one owned.
 */
@OnlyIn(Dist.CLIENT)
public class GreedRingPipsTooltip extends TextComponent implements TooltipComponent {
    private static final int PIP_SPACING = 7;
    private static final int ROW_HEIGHT = 10;

    private final int need;
    private final int have;
    private final int accentRgb;
    private final TooltipReveal reveal;

    GreedRingPipsTooltip(int need, int have, int accentRgb, TooltipReveal reveal) {
        // Carries no text of its own; only `ClientComponent` draws the row.
        super("");
        this.need = need;
        this.have = have;
        this.accentRgb = accentRgb;
        this.reveal = reveal;
    }

    /** Width of the pip row. */
    static int widthFor(int need) {
        // Example: need 4 gives 28 pixels, which includes the 1-pixel gap after the last pip.
        return need * PIP_SPACING;
    }

    public static class ClientComponent implements ClientTooltipComponent {
        private final GreedRingPipsTooltip pips;

        public ClientComponent(GreedRingPipsTooltip pips) {
            this.pips = pips;
        }

        @Override
        public int m_142103_() {
            // Fixed height of 10 pixels: the 6-pixel pip starts 1 pixel down, leaving space below
            // it.
            return ROW_HEIGHT;
        }

        @Override
        public int m_142069_(Font font) {
            return widthFor(pips.need);
        }

        @Override
        public void m_183452_(Font font, int x, int y, PoseStack poseStack, ItemRenderer itemRenderer, int z) {
            float e = pips.reveal.easedProgress();
            // At zero progress nothing is drawn. Otherwise every rectangle's alpha is scaled by
            // the eased progress.
            if (e <= 0.0F) return;
            poseStack.m_85836_();
            poseStack.m_85837_(0.0, pips.reveal.riseOffset(), z + 1);
            for (int i = 0; i < pips.need; i++) {
                // Lights pips by index below `have`; the caller clamps `have` to `need`, so no
                // extra pips are expected.
                boolean lit = i < pips.have;
                int pipX = x + i * PIP_SPACING;
                // Dark setting, then the pip, then a highlight when lit.
                GuiComponent.m_93172_(poseStack, pipX, y + 1, pipX + 6, y + 7,
                        ColorUtil.withAlpha(GreedTreePalette.SHADOW, e));
                GuiComponent.m_93172_(poseStack, pipX + 1, y + 2, pipX + 5, y + 6,
                        ColorUtil.withAlpha(lit ? pips.accentRgb : GreedTreePalette.PIP_DARK, e));
                if (lit) {
                    GuiComponent.m_93172_(poseStack, pipX + 1, y + 2, pipX + 3, y + 4,
                            ColorUtil.withAlpha(ColorUtil.mixRgb(pips.accentRgb, GreedTreePalette.WHITE, 0.6F), e));
                }
            }
            poseStack.m_85849_();
        }
    }
}
