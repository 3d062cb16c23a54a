/*
 * Runs a board's seal: a plaque listing requirements while the board is locked, then a timed
 * unlock animation that reports its steps to an UnlockShow. The owner calls update repeatedly with
 * whether the requirements hold and whether the unlock was already seen. That call moves the
 * private phase and, while unlocking, fires any callbacks that are due against
 * BoardAnimations.now(). getReveal, isPlaqueShown and drawPlaque read the same phase and start
 * time, so they reflect whatever the latest update decided.
 */
package selnenor.vault.client.gui.screen.player.board;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.FontHelper;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.util.color.ColorUtil;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;

public final class BoardSeal {
   public static final int UNLOCK_DELAY_MS = 420;
   public static final int GROUP_STAGGER_MS = 170;
   public static final int GROUP_FADE_MS = 420;
   private static final int BREAK_MS = 480;
   private static final int BUMP_MS = 300;
   private static final int UNLOCK_SETTLE_MS = 60;
   private static final int PLAQUE_ROW_HEIGHT = 11;
   private static final int PLAQUE_PADDING = 9;
   private static final int CHECK_MARK_WIDTH = 11;
   private static final int TITLE_TEXT_RGB = 4144959;
   private static final int UNMET_TEXT_RGB = 4144959;
   private static final int MET_TEXT_RGB = 5592405;
   private static final int DETAIL_TEXT_RGB = 5592405;
   private static final int MET_MARK_RGB = 43520;
   private static final int UNMET_MARK_RGB = 13378082;
   private static final int[][] TICK_PIXELS = new int[][]{{0, 2}, {1, 3}, {2, 4}, {3, 3}, {4, 2}, {5, 1}, {6, 0}};
   private static final int[][] CROSS_PIXELS = new int[][]{{0, 0}, {1, 1}, {2, 2}, {3, 3}, {4, 4}, {4, 0}, {3, 1}, {1, 3}, {0, 4}};
   private final BoardSeal.Style style;
   private final int groupCount;
   private final BoardSeal.UnlockShow show;
   /**
    * Starts UNDECIDED so the first update can choose between an instant open and a played unlock.
    * isSealed treats it like SEALED until then.
    */
   private BoardSeal.Phase phase = BoardSeal.Phase.UNDECIDED;
   private long unlockStartMs;
   private int nextGroupToWake;
   private boolean finalePlayed;
   private long bumpMs = Long.MIN_VALUE;

   public BoardSeal(BoardSeal.Style style, int groupCount, BoardSeal.UnlockShow show) {
      this.style = style;
      this.groupCount = groupCount;
      this.show = show;
   }

   /**
    * Failing requirements always re-seal, even from OPEN or mid-unlock. A met board opens
    * instantly if the unlock was already seen. Otherwise it starts the animation and runs
    * markSeen, so the animation plays once and a later reseal then reopen goes straight to OPEN.
    * Events are checked in the same call that starts the unlock, so anything due at time zero is
    * not delayed a call.
    */
   public void update(boolean requirementsMet, boolean unlockSeen, Runnable markSeen) {
      if (!requirementsMet) {
         this.phase = BoardSeal.Phase.SEALED;
      } else {
         if (this.phase == BoardSeal.Phase.UNDECIDED || this.phase == BoardSeal.Phase.SEALED) {
            if (unlockSeen) {
               this.phase = BoardSeal.Phase.OPEN;
            } else {
               this.startUnlock();
               markSeen.run();
            }
         }

         if (this.phase == BoardSeal.Phase.UNLOCKING) {
            this.playDueEvents();
         }
      }
   }

   private void startUnlock() {
      this.phase = BoardSeal.Phase.UNLOCKING;
      this.unlockStartMs = BoardAnimations.now();
      this.nextGroupToWake = 0;
      this.finalePlayed = false;
      this.show.onSealBreak();
   }

   private void playDueEvents() {
      long elapsed = BoardAnimations.now() - this.unlockStartMs;

      // A loop rather than an if, so one late call wakes every group whose time has passed, in
      // order, and none is skipped.
      while (this.nextGroupToWake < this.groupCount && elapsed >= wakeAtMs(this.nextGroupToWake)) {
         this.show.onGroupWake(this.nextGroupToWake++);
      }

      // The finale is timed as if it were one more group after the last. With 3 groups it falls at
      // the scaled value of 420 + 3*170 = 930 ms. The flag keeps it from firing twice.
      long finaleAt = wakeAtMs(this.groupCount);
      if (!this.finalePlayed && elapsed >= finaleAt) {
         this.finalePlayed = true;
         this.show.onFinale();
      }

      // The phase stays UNLOCKING for a scaled 480 ms after the finale, then becomes OPEN and no
      // more events are checked.
      if (elapsed >= finaleAt + GuiMotion.scaledMs(480L)) {
         this.phase = BoardSeal.Phase.OPEN;
      }
   }

   private static long wakeAtMs(int group) {
      // Group g wakes at 420 + 170*g ms before GuiMotion scaling, so group 0 starts at 420 and
      // group 2 at 760.
      return GuiMotion.scaledMs(420L + group * 170L);
   }

   public boolean isSealed() {
      return this.phase == BoardSeal.Phase.SEALED || this.phase == BoardSeal.Phase.UNDECIDED;
   }

   public boolean isUnlocking() {
      return this.phase == BoardSeal.Phase.UNLOCKING;
   }

   public float getReveal(int group) {
      return switch (this.phase) {
         case SEALED, UNDECIDED -> 0.0F;
         case OPEN -> 1.0F;
         // Each group fades in over 420 ms starting at its own wake time. Before that time the
         // elapsed value passed in is negative.
         case UNLOCKING -> GuiMotion.progress(BoardAnimations.now() - this.unlockStartMs - wakeAtMs(group), 420L);
      };
   }

   public void bump() {
      this.bumpMs = BoardAnimations.now();
   }

   private float getBreakProgress() {
      // Runs from 0 to 1 over the first 480 ms of the unlock and is 0 in every other phase.
      return this.phase != BoardSeal.Phase.UNLOCKING ? 0.0F : GuiMotion.progress(BoardAnimations.now() - this.unlockStartMs, 480L);
   }

   public boolean isPlaqueShown() {
      // During the unlock the plaque stays visible only until its break progress reaches 1.
      return this.isSealed() || this.phase == BoardSeal.Phase.UNLOCKING && this.getBreakProgress() < 1.0F;
   }

   public int getPlaqueHeight(List<BoardSeal.Requirement> requirements) {
      // One row of 11 for the title and one for each requirement, plus 10. Two requirements give
      // 3*11+10 = 43.
      return (requirements.size() + 1) * 11 + 10;
   }

   public void drawPlaque(PoseStack poseStack, Font font, float centerX, float bottomY, List<BoardSeal.Requirement> requirements) {
      if (this.isPlaqueShown()) {
         float breaking = this.getBreakProgress();
         float bump = Easing.BUMP.calc(GuiMotion.progress(BoardAnimations.now() - this.bumpMs, 300L));
         // The width starts from the title plus padding on both sides. Each row then needs its
         // text and detail plus the 11-wide mark and the same padding, and the widest of these
         // wins.
         int contentWidth = font.m_92895_(this.style.title()) + 18;

         for (BoardSeal.Requirement requirement : requirements) {
            contentWidth = Math.max(contentWidth, font.m_92895_(requirement.text() + requirement.detail()) + 11 + 18);
         }

         int height = this.getPlaqueHeight(requirements);
         // The plaque swells slightly on a bump and more as it breaks, while alpha falls with the
         // square of break progress. Halfway through the break with no bump, grow is 1.06 and
         // alpha is 0.75.
         float grow = 1.0F + bump * 0.06F + breaking * 0.12F;
         float alpha = 1.0F - breaking * breaking;
         poseStack.m_85836_();
         // The origin is moved to the plaque's centre, with its bottom edge on bottomY, so the
         // scale that follows grows the plaque around its middle. Everything below draws relative
         // to that centre.
         poseStack.m_85837_(Math.round(centerX), Math.round(bottomY - height / 2.0F), 0.0);
         poseStack.m_85841_(grow, grow, 1.0F);
         int x = -contentWidth / 2;
         int y = -height / 2;
         RenderSystem.m_69478_();
         RenderSystem.m_69453_();
         drawWindow(poseStack, x, y, contentWidth, height, alpha);
         // Keeps only the top byte of the faded colour, so every text colour below shares one
         // fade.
         int textAlpha = FontHelper.fadedTextColor(alpha) & -16777216;
         int titleY = y + 6;
         font.m_92883_(
            poseStack,
            this.style.title(),
            -font.m_92895_(this.style.title()) / 2.0F,
            titleY,
            textAlpha | TITLE_TEXT_RGB
         );

         for (int i = 0; i < requirements.size(); i++) {
            BoardSeal.Requirement requirement = requirements.get(i);
            int rowY = titleY + (i + 1) * 11;
            int textX = x + 9;
            drawMark(poseStack, textX, rowY + 1, requirement.met(), alpha);
            textX += 11;
            font.m_92883_(poseStack, requirement.text(), textX, rowY, textAlpha | (requirement.met() ? MET_TEXT_RGB : UNMET_TEXT_RGB));
            if (!requirement.detail().isEmpty()) {
               font.m_92883_(poseStack, requirement.detail(), textX + font.m_92895_(requirement.text()), rowY, textAlpha | DETAIL_TEXT_RGB);
            }
         }

         poseStack.m_85849_();
      }
   }

   private static void drawWindow(PoseStack poseStack, int x, int y, int width, int height, float alpha) {
      // The colour is set back to 1.0 after the blit so the fade applies only to the window
      // background.
      RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, alpha);
      ScreenTextures.DEFAULT_WINDOW_BACKGROUND.blit(poseStack, x, y, 0, width, height);
      RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
   }

   private static void drawMark(PoseStack poseStack, int x, int y, boolean met, float alpha) {
      int argb = ColorUtil.withAlpha(met ? MET_MARK_RGB : UNMET_MARK_RGB, alpha);

      // Each offset pair is one 1x1 fill at (x+dx, y+dy). The tick spans 7 columns and the cross a
      // 5x5 square.
      for (int[] px : met ? TICK_PIXELS : CROSS_PIXELS) {
         GuiComponent.m_93172_(poseStack, x + px[0], y + px[1], x + px[0] + 1, y + px[1] + 1, argb);
      }
   }

   /**
    * During an unlock the calls come in a fixed order: onSealBreak once, then onGroupWake for 0 up
    * to groupCount-1, then onFinale once.
    */
   public interface UnlockShow {
      void onSealBreak();

      void onGroupWake(int group);

      void onFinale();
   }

   private static enum Phase {
      UNDECIDED,
      SEALED,
      UNLOCKING,
      OPEN;
   }

   public record Requirement(String text, String detail, boolean met) {
   }

   public record Style(String title) {
   }
}
