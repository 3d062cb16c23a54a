/*
 * Draws a turning player figure as a full-width tooltip row, dressed in a TransmogFigureTooltip's
 * armour and hand items. One PlayerGearFigure is created lazily and shared by every instance.
 * Because of that, each drawAcross first rebinds all six equipment suppliers to its own tooltip
 * and only then renders. The figure is centred across the tooltip's width, and its facing comes
 * from turnDegrees applied to Util.m_137550_.
 */
package selnenor.vault.client.gui.tooltip;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.render.PlayerGearFigure;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class TransmogFigureTooltipComponent implements ClientTooltipComponent, TooltipFullWidthComponent {

    private static final int WIDTH = 48;
    private static final int HEIGHT = 70;
    private static final int SPACE_BELOW = 2;

    private static final float SCALE = 1.0F;
    private static final float PIXELS_PER_BLOCK = 30.0F;
    private static final float HEAD_ABOVE_ORIGIN_BLOCKS = 0.5F;
    private static final float FIGURE_HEIGHT_BLOCKS = 2.0F;
    private static final long TURN_PERIOD_MS = 3600L;
    private static final long FLIP_MS = 340L;
    private static final float FRONT_DEGREES = 0.0F;

    // Depth offset so the figure is drawn above the tooltip.
    private static final int Z_ABOVE_TOOLTIP = 50;

    private static final EquipmentSlot[] ARMOR_SLOTS = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    private static PlayerGearFigure figure;

    private final TransmogFigureTooltip tooltip;

    public TransmogFigureTooltipComponent(TransmogFigureTooltip tooltip) {
        this.tooltip = tooltip;
    }

    @Override
    public int m_142103_() {
        // Returns 72: HEIGHT for the figure area plus SPACE_BELOW of spacing under it.
        return HEIGHT + SPACE_BELOW;
    }

    @Override
    public int m_142069_(Font font) {
        return WIDTH;
    }

    @Override
    public void drawAcross(PoseStack poseStack, int tooltipX, int rowY, int tooltipWidth, float z) {
        PlayerGearFigure shown = figure();
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            // The suppliers read this tooltip at render time. Rebinding them on each draw keeps
            // the shared figure from showing the gear of whichever tooltip drew before.
            shown.setEquipment(slot, () -> this.tooltip.wornIn(slot));
        }
        shown.setMainHand(() -> this.tooltip.wornIn(EquipmentSlot.MAINHAND));
        shown.setOffHand(() -> this.tooltip.wornIn(EquipmentSlot.OFFHAND));

        float figureHeight = FIGURE_HEIGHT_BLOCKS * PIXELS_PER_BLOCK;
        float top = (float) rowY + (HEIGHT - figureHeight) / 2.0F;
        // With these constants, figureHeight is 60, top = rowY + (70 - 60) / 2 = rowY + 5, and
        // originY = rowY + 20.
        float originY = top + HEAD_ABOVE_ORIGIN_BLOCKS * PIXELS_PER_BLOCK;

        shown.renderAtGuiDepth(
                poseStack,
                (float) tooltipX + (float) tooltipWidth / 2.0F,
                originY,
                z + Z_ABOVE_TOOLTIP,
                SCALE,
                turnDegrees(Util.m_137550_())
        );
    }

    // Holds front or back for half a period each, with a short eased flip at the start of each half.
    private static float turnDegrees(long now) {
        long halfPeriod = TURN_PERIOD_MS / 2L;
        long phase = now % TURN_PERIOD_MS;
        float base = phase < halfPeriod ? FRONT_DEGREES : FRONT_DEGREES + 180.0F;

        // Example with halfPeriod 1800: phase 1970 gives base 180 and intoHalf 170, so flip is
        // 0.5, eased is 0.5 and the angle is 90. From intoHalf 340 on, the angle rests at base.
        // Each half starts at the previous half's resting angle, so the turn never jumps.
        long intoHalf = phase % halfPeriod;
        float flip = intoHalf < FLIP_MS ? 1.0F - (float) intoHalf / (float) FLIP_MS : 0.0F;
        float eased = flip * flip * (3.0F - 2.0F * flip);

        return Mth.m_14177_(base - eased * 180.0F);
    }

    private static PlayerGearFigure figure() {
        if (figure == null) {
            figure = new PlayerGearFigure();
            // The player name is read only here, when the shared figure is first created.
            figure.setPlayerName(Minecraft.m_91087_().m_91094_().m_92546_());
        }
        return figure;
    }

}
