/*
 * Draws a magnet's tooltip as a row of stat icons, each followed by its number, plus a second line
 * with the perk's icon and coloured name when the perk is not NONE. The perk's advanced text is
 * built once in the constructor from the magnet config and is shown only while shift is held. The
 * width method and the drawing method each check InputEvents.isShiftDown separately, so the
 * reported width and the drawn text match only while the shift state is the same for both calls.
 */
package selnenor.vault.client.gui.tooltip;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.screen.MagnetTableScreen;
import selnenor.vault.event.InputEvents;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.LegacyMagnetItem;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;

public class MagnetTooltipComponent implements ClientTooltipComponent {

    private static final ResourceLocation TEXTURE = MagnetTableScreen.TEXTURE;
    private final LegacyMagnetItem.MagnetTooltip tooltip;
    private final TextComponent advanced;

    public MagnetTooltipComponent(LegacyMagnetItem.MagnetTooltip tooltip) {
        this.tooltip = tooltip;
        // A leading space and dark grey formatting set this text apart when it is appended to the
        // perk name.
        this.advanced = new TextComponent(" " + ChatFormatting.DARK_GRAY + ModConfigs.MAGNET_CONFIG.getPerkUpgrade(tooltip.perk).getAdvancedTooltip(tooltip.perkPower));
    }

    @Override
    public int m_142103_() {
        // 16 for the stat row alone, 32 when a perk row follows.
        return 16 * (tooltip.perk != LegacyMagnetItem.Perk.NONE ? 2 : 1);
    }

    @Override
    public int m_142069_(Font font) {
        // 44 plus the widths of the first three stat numbers, plus the advanced text only with a
        // perk and shift down; this reads stats[0] to stats[2], so stats must hold at least three
        // entries.
        return 44 + font.m_92895_("" + tooltip.stats[0]) + font.m_92895_("" + tooltip.stats[1])
                + font.m_92895_("" + tooltip.stats[2]) + (tooltip.perk != LegacyMagnetItem.Perk.NONE ? InputEvents.isShiftDown() ? font.m_92852_(advanced) : 0 : 0);
    }

    @Override
    public void m_183452_(Font font, int x, int y, PoseStack poseStack, ItemRenderer itemRenderer, int i) {
        // The push is balanced by the pop at the end, which keeps the translation along z by i
        // local to this tooltip.
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.0, i);

        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);

        RenderSystem.m_157456_(0, TEXTURE);
        int ud = 180;
        int vd = 112;
        int h = 10;

        // yl is passed as the drawn icon size and h as the sampled texture region; h is also the
        // step from an icon to its number.
        int yl = 9 - 1;
        // ny keeps the starting x for the perk row, because x advances across the stats.
        int ny = x;
        for (int stat : tooltip.stats) {
            // The texture is bound again before each icon because text is drawn between the icons.
            RenderSystem.m_157456_(0, TEXTURE);

            GuiComponent.m_93160_(poseStack, x, y, yl, yl, ud, vd, h, h, 256, 256);
            // Each stat's icon lies 18 texture pixels below the last: 112, 130, 148.
            vd += 18;

            Component text = new TextComponent("" + stat);
            x += h;
            font.m_92889_(poseStack, text, x, y, -1);
            // The next icon starts 2 pixels after this number.
            x += font.m_92852_(text) + 2;
        }

        if (tooltip.perk != LegacyMagnetItem.Perk.NONE) {
            y += 12;
            RenderSystem.m_157456_(0, TEXTURE);
            // The perk icon's v comes from its ordinal: ordinal 2 gives 77 + 18*2 = 113.
            GuiComponent.m_93160_(poseStack, ny, y, yl, yl, 198.0F, 77 + 18 * tooltip.perk.ordinal(), h, h, 256, 256);
            ny += h;

            MutableComponent perkText = new TextComponent(tooltip.perk.m_7912_()).m_130948_(Style.f_131099_
                    .m_178520_(ModConfigs.MAGNET_CONFIG.getPerkUpgrade(tooltip.perk).getColor()));
            // Uses the same shift check as the width method, so the perk name is widened only when
            // that method counted the advanced text.
            if (InputEvents.isShiftDown()) {
                perkText.m_7220_(advanced);
            }

            font.m_92889_(poseStack, perkText, ny, y, -1);
        }

        poseStack.m_85849_();
    }

}
