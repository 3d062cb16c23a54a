/*
 * Draws a popup panel in the top-right corner of the HUD for a pending invite, reading every value
 * from ClientInviteState each frame. It shows a title chosen by the invite kind, the inviter line,
 * any detail lines, a countdown bar, and centred accept and decline key hints. Nothing is drawn
 * while no invite is pending. The panel is at least 160 pixels wide and grows to fit the widest
 * detail line.
 */
package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.data.ClientInviteState;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.ForgeIngameGui;
import net.minecraftforge.client.gui.IIngameOverlay;

@OnlyIn(Dist.CLIENT)
public class InvitePopupOverlay implements IIngameOverlay {
   private static final int PANEL_WIDTH = 160;
   private static final int PANEL_PADDING = 6;
   private static final int BAR_HEIGHT = 4;
   private static final int LINE_HEIGHT = 12;
   private static final int MARGIN_TOP = 4;
   private static final int MARGIN_RIGHT = 4;
   private static final int COL_BG = -870704594;
   private static final int COL_BORDER = -12961188;
   private static final int COL_TITLE = -1;
   private static final int COL_BAR_BG = -14013910;
   private static final int COL_BAR_GREEN = -12268476;
   private static final int COL_BAR_RED = -3390396;

   public void render(ForgeIngameGui gui, PoseStack poseStack, float partialTicks, int screenWidth, int screenHeight) {
      if (ClientInviteState.hasPendingInvite()) {
         Minecraft mc = Minecraft.m_91087_();
         Font font = mc.f_91062_;
         String inviterName = ClientInviteState.getInviterName();
         String titleText = ClientInviteState.getKind().getPopupTitle();
         String inviteText = inviterName + " invited you!";
         String acceptText = "[F1] Accept";
         String declineText = "[F2] Decline";
         String hintGap = "  ";
         List<Component> detailLines = ClientInviteState.getDetailLines();
         // Widest detail line in pixels; an empty list gives 0, so the panel keeps its minimum
         // width.
         int widestDetailLine = detailLines.stream().mapToInt(font::m_92852_).max().orElse(0);
         // Width is the widest detail line plus 6 pixels of padding on each side, with a floor of
         // 160: a 200-pixel line gives 212, and a 100-pixel line gives 160.
         int panelWidth = Math.max(160, widestDetailLine + 12);
         int contentWidth = panelWidth - 12;
         // Sums top padding, the title and inviter rows, one 12-pixel row per detail line, room
         // for the bar, the hint row and bottom padding. With no detail lines this is 56; with two
         // it is 80.
         int panelHeight = 6 + 12 + 12 + 12 * detailLines.size() + 4 + 4 + 12 + 6;
         int panelX = screenWidth - panelWidth - 4;
         int panelY = 4;
         // The border is filled one pixel larger on every side and then covered by the background,
         // so these two fills must stay in this order.
         GuiComponent.m_93172_(poseStack, panelX - 1, panelY - 1, panelX + panelWidth + 1, panelY + panelHeight + 1, -12961188);
         GuiComponent.m_93172_(poseStack, panelX, panelY, panelX + panelWidth, panelY + panelHeight, -870704594);
         int textX = panelX + 6;
         int textY = panelY + 6;
         font.m_92750_(poseStack, titleText, textX, textY, -11141291);
         textY += 12;
         font.m_92750_(poseStack, inviteText, textX, textY, -1);
         textY += 12;

         for (Component detailLine : detailLines) {
            font.m_92763_(poseStack, detailLine, textX, textY, -1);
            textY += 12;
         }

         textY += 2;
         float remaining = ClientInviteState.getRemainingProgress();
         int barX = textX;
         int barWidth = contentWidth;
         GuiComponent.m_93172_(poseStack, barX, textY, barX + barWidth, textY + 4, -14013910);
         // Truncates toward zero: with a content width of 148 and 0.5 remaining, 74 pixels are
         // filled. A width of 0 skips the fill entirely.
         int filledWidth = (int)(barWidth * remaining);
         // The fill colour moves from the first colour at 0 remaining to the second colour at 1
         // remaining.
         int barColor = lerpColor(-3390396, -12268476, remaining);
         if (filledWidth > 0) {
            GuiComponent.m_93172_(poseStack, barX, textY, barX + filledWidth, textY + 4, barColor);
         }

         textY += 8;
         int totalHintWidth = font.m_92895_(acceptText) + font.m_92895_(hintGap) + font.m_92895_(declineText);
         // Centres the accept hint, gap and decline hint as one block inside the content width;
         // the x position may be fractional.
         float hintX = textX + (contentWidth - totalHintWidth) / 2.0F;
         font.m_92750_(poseStack, acceptText, hintX, textY, -11141291);
         hintX += font.m_92895_(acceptText) + font.m_92895_(hintGap);
         font.m_92750_(poseStack, declineText, hintX, textY, -43691);
      }
   }

   /**
    * Interpolates each ARGB channel separately after pulling it out with a shift and a 0xFF mask,
    * then packs the channels back together. t is not clamped, so callers keep it within 0 to 1.
    */
   private static int lerpColor(int colorA, int colorB, float t) {
      int aA = colorA >> 24 & 0xFF;
      int rA = colorA >> 16 & 0xFF;
      int gA = colorA >> 8 & 0xFF;
      int bA = colorA & 0xFF;
      int aB = colorB >> 24 & 0xFF;
      int rB = colorB >> 16 & 0xFF;
      int gB = colorB >> 8 & 0xFF;
      int bB = colorB & 0xFF;
      // Each channel truncates toward zero; at t = 0.5, a channel going from 0x20 to 0x40 gives
      // 0x30.
      int a = (int)(aA + (aB - aA) * t);
      int r = (int)(rA + (rB - rA) * t);
      int g = (int)(gA + (gB - gA) * t);
      int b = (int)(bA + (bB - bA) * t);
      return a << 24 | r << 16 | g << 8 | b;
   }
}
