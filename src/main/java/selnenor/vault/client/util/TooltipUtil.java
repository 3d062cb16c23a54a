package selnenor.vault.client.util;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.util.FormattedCharSequence;

/**
 * Draws a plain tooltip box of pre-wrapped lines next to the mouse, in the vanilla look: a dark
 * background with a purple border, the first line set apart from the rest. The box is kept inside
 * the given bounds (and inside the window), flipping to the left of the mouse when it would run
 * off the right edge.
 */
public final class TooltipUtil {
    private static final int BACKGROUND = 0xF0100010;
    private static final int BORDER_TOP = 0x505000FF;
    private static final int BORDER_BOTTOM = 0x5028007F;
    private static final int LINE_HEIGHT = 10;
    private static final float Z = 400.0F;

    private TooltipUtil() {
    }

    public static void renderTooltip(PoseStack poseStack, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY, int maxWidth, int maxHeight) {
        if (lines.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        int boundsWidth = Math.min(maxWidth, mc.m_91268_().m_85445_());
        int boundsHeight = Math.min(maxHeight, mc.m_91268_().m_85446_());

        int width = 0;
        for (FormattedCharSequence line : lines) {
            width = Math.max(width, font.m_92724_(line));
        }
        int height = 8;
        if (lines.size() > 1) {
            height += 2 + (lines.size() - 1) * LINE_HEIGHT;
        }

        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + width > boundsWidth) {
            x -= 28 + width;
        }
        if (y + height + 6 > boundsHeight) {
            y = boundsHeight - height - 6;
        }
        x = Math.max(4, x);
        y = Math.max(4, y);

        poseStack.m_85836_();
        poseStack.m_85837_(0.0D, 0.0D, Z);
        GuiComponent.m_93172_(poseStack, x - 3, y - 4, x + width + 3, y - 3, BACKGROUND);
        GuiComponent.m_93172_(poseStack, x - 3, y + height + 3, x + width + 3, y + height + 4, BACKGROUND);
        GuiComponent.m_93172_(poseStack, x - 3, y - 3, x + width + 3, y + height + 3, BACKGROUND);
        GuiComponent.m_93172_(poseStack, x - 4, y - 3, x - 3, y + height + 3, BACKGROUND);
        GuiComponent.m_93172_(poseStack, x + width + 3, y - 3, x + width + 4, y + height + 3, BACKGROUND);
        GuiComponent.m_93172_(poseStack, x - 3, y - 3, x + width + 3, y - 2, BORDER_TOP);
        GuiComponent.m_93172_(poseStack, x - 3, y + height + 2, x + width + 3, y + height + 3, BORDER_BOTTOM);
        GuiComponent.m_93172_(poseStack, x - 3, y - 2, x - 2, y + height + 2, BORDER_TOP);
        GuiComponent.m_93172_(poseStack, x + width + 2, y - 2, x + width + 3, y + height + 2, BORDER_TOP);

        int lineY = y;
        for (int i = 0; i < lines.size(); i++) {
            font.m_92744_(poseStack, lines.get(i), x, lineY, 0xFFFFFFFF);
            // The first line (the title) gets two extra pixels below it.
            lineY += i == 0 ? LINE_HEIGHT + 2 : LINE_HEIGHT;
        }
        poseStack.m_85849_();
    }
}
