/*
 * Draws a top-right HUD popup for a pending party invite, and draws nothing while
 * ClientPartyInviteState reports no invite. On each frame it reads the inviter name and the
 * remaining progress from that state. It then paints a bordered panel, a title, an invite line, a
 * countdown bar and a centred pair of key hints. The bar's fill colour is blended between two
 * fixed colours by lerpColor, using the same progress value.
 */
package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.data.ClientPartyInviteState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.ForgeIngameGui;
import net.minecraftforge.client.gui.IIngameOverlay;

@OnlyIn(Dist.CLIENT)
public class PartyInvitePopupOverlay implements IIngameOverlay {
   private static final int PANEL_WIDTH = 160;
   private static final int PANEL_PADDING = 6;
   private static final int BAR_HEIGHT = 4;
   private static final int LINE_HEIGHT = 12;
   private static final int MARGIN_TOP = 4;
   private static final int MARGIN_RIGHT = 4;
   private static final int BACKGROUND_COLOR = -870704594;
   private static final int BORDER_COLOR = -12961188;
   private static final int TEXT_COLOR = -1;
   private static final int BAR_BG_COLOR = -14013910;
   private static final int BAR_GREEN = -12268476;
   private static final int BAR_RED = -3390396;

   /**
    * The layout is fixed. With a screenWidth of 427 the panel spans x 263 to 423 and y 4 to 60.
    * The title sits at y 10, the invite line at 22, the bar at 36 to 40 and the hints at 44.
    */
   @Override
   public void render(ForgeIngameGui gui, PoseStack poseStack, float partialTicks, int screenWidth, int screenHeight) {
      if (ClientPartyInviteState.hasPendingInvite()) {
         Minecraft mc = Minecraft.m_91087_();
         Font font = mc.f_91062_;
         String inviterName = ClientPartyInviteState.getInviterName();
         String titleText = "Party Invite";
         String inviteText = inviterName + " invited you!";
         String acceptText = "[F1] Accept";
         String declineText = "[F2] Decline";
         String hintGap = "  ";
         // 148 is the 160-pixel panel width minus 6 pixels of padding on each side, so the bar and
         // the hint row line up with the inset text.
         int contentWidth = 148;
         int panelHeight = 56;
         int panelX = screenWidth - 160 - 4;
         int panelY = 4;
         // This fill is one pixel larger on every side, so the panel fill drawn over it next
         // leaves a one-pixel frame.
         GuiComponent.m_93172_(poseStack, panelX - 1, panelY - 1, panelX + 160 + 1, panelY + panelHeight + 1, -12961188);
         GuiComponent.m_93172_(poseStack, panelX, panelY, panelX + 160, panelY + panelHeight, -870704594);
         int textX = panelX + 6;
         int textY = panelY + 6;
         font.m_92750_(poseStack, titleText, (float)textX, (float)textY, -11141291);
         textY += 12;
         font.m_92750_(poseStack, inviteText, (float)textX, (float)textY, -1);
         textY += 14;
         float remaining = ClientPartyInviteState.getRemainingProgress();
         int barX = textX;
         int barWidth = contentWidth;
         GuiComponent.m_93172_(poseStack, barX, textY, barX + barWidth, textY + 4, -14013910);
         // The cast truncates toward zero, so a remaining value of 0.5 gives 74 pixels. The check
         // below skips the fill once the width rounds to 0.
         int filledWidth = (int)(barWidth * remaining);
         int barColor = lerpColor(-3390396, -12268476, remaining);
         if (filledWidth > 0) {
            GuiComponent.m_93172_(poseStack, barX, textY, barX + filledWidth, textY + 4, barColor);
         }

         textY += 8;
         int totalHintWidth = font.m_92895_(acceptText) + font.m_92895_(hintGap) + font.m_92895_(declineText);
         // Centres the hint row in the content width. If the hints are wider than 148 pixels, the
         // offset is negative and they start left of the text inset.
         float hintX = textX + (contentWidth - totalHintWidth) / 2.0F;
         font.m_92750_(poseStack, acceptText, hintX, (float)textY, -11141291);
         hintX += font.m_92895_(acceptText) + font.m_92895_(hintGap);
         font.m_92750_(poseStack, declineText, hintX, (float)textY, -43691);
      }
   }

   /**
    * Blends two ARGB colours channel by channel as a + (b - a) * t, truncated. A t of 0 gives
    * colorA and a t of 1 gives colorB, so a full bar uses the second argument. Masking each
    * shifted channel with 255 removes the sign bits that the arithmetic shift copies in from
    * negative colours.
    */
   private static int lerpColor(int colorA, int colorB, float t) {
      int aA = colorA >> 24 & 255;
      int rA = colorA >> 16 & 255;
      int gA = colorA >> 8 & 255;
      int bA = colorA & 255;
      int aB = colorB >> 24 & 255;
      int rB = colorB >> 16 & 255;
      int gB = colorB >> 8 & 255;
      int bB = colorB & 255;
      int a = (int)(aA + (aB - aA) * t);
      int r = (int)(rA + (rB - rA) * t);
      int g = (int)(gA + (gB - gA) * t);
      int b = (int)(bA + (bB - bA) * t);
      return a << 24 | r << 16 | g << 8 | b;
   }
}
