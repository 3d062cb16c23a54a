/*
 * Draws the report area of the skill altar screen. When the player's own build is selected, it
 * shows a summary panel of spent skill and Greed points. Otherwise it shows two side-by-side
 * halves, skills and greed, and each half has up to four check lines, a load button and a cost
 * badge. Lines fade and slide in one after another, timed from the later of the selection time and
 * the report-shown time. drawHalf records where each cost badge sits, and onLoaded and showRefusal
 * read those positions to place their floating text, so they depend on an earlier draw. A refused
 * click pulses a per-half failFlash key, and drawLines reads that key to flash the failing lines.
 */
package selnenor.vault.client.gui.screen.block.skillaltar;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.network.message.ServerboundSkillAltarMessage;
import selnenor.vault.skill.builds.SkillBuildPlanner;
import selnenor.vault.skill.builds.SkillBuildReport;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

final class SkillAltarChecklist {
   private static final String SKILLS = "skills";
   private static final String GREED = "greed";
   private static final int LINE_TEXT_RGB = 14737632;
   private static final int FAILING_TEXT_RGB = 16747136;
   private static final int BUTTON_HEIGHT = 16;
   private static final int BUTTON_PADDING = 14;
   private static final int BUTTON_BOTTOM_GAP = 19;
   private static final int GLYPH_WIDTH = 10;
   private static final int[] GREED_BURST_RGB = new int[]{16777215, 15311660, 16770442};
   private static final int CURRENT_PANEL_HINT_LINES = 2;
   private final SkillAltarScreen screen;
   private final ItemStack vaultGold = new ItemStack(ModBlocks.VAULT_GOLD);
   private final ItemStack greedCoin = new ItemStack(ModItems.GREED_COIN);
   /**
    * Last drawn position of each half's cost badge. drawHalf writes these on every draw, and
    * onLoaded and showRefusal read them. They stay 0 until the first draw of a saved build.
    */
   private float skillsCostX;
   private float skillsCostY;
   private float greedCostX;
   private float greedCostY;

   SkillAltarChecklist(SkillAltarScreen screen) {
      this.screen = screen;
   }

   void draw(Rectangle report, long now) {
      // The halves are filled only once the report's build id equals the selected key. Until then
      // each half gets null and shows Checking..., so a report for an earlier selection is never
      // drawn as the answer.
      if (!this.screen.isShowingSavedBuild()) {
         this.drawCurrentBuildPanel(report, now);
      } else {
         SkillBuildReport shown = this.screen.report();
         boolean answered = shown.buildId().equals(this.screen.selectedKey());
         // The skills half takes 55% of the width left after a 4 px gap, rounded down. For
         // example, width 204 gives floor(200 × 0.55) = 110 for skills and 204 − 110 − 4 = 90 for
         // greed.
         int skillsWidth = (int)Math.floor((double)((float)(report.width - 4) * 0.55F));
         this.drawHalf("skills", (float)report.x, (float)report.y, skillsWidth, report.height, answered ? shown.skills() : null, now);
         this.drawHalf("greed", (float)(report.x + skillsWidth + 4), (float)report.y, report.width - skillsWidth - 4, report.height, answered ? shown.greed() : null, now);
      }
   }

   /**
    * Returns eased progress for the line at index. Each line starts 55 ms after the one before and
    * takes 180 ms, and the ratio is passed to the Mth call with bounds 0 and 1. The clock counts
    * from the later of the selection and report-shown times, so either one restarts the animation.
    * For example, index 2 at 200 ms gives (200 − 110) / 180 = 0.5 before easing.
    */
   private float reveal(int index, long now) {
      long start = Math.max(this.screen.selectedAtMs(), this.screen.reportShownAtMs());
      return Easing.EASE_OUT_CUBIC.calc(Mth.m_14036_((float)(now - start - (long)index * 55L) / 180.0F, 0.0F, 1.0F));
   }

   private void drawHalf(
      String half, float x, float y, int width, int height, @javax.annotation.Nullable SkillBuildReport.Half answer, long now
   ) {
      OptionsCanvas canvas = this.screen.canvas();
      canvas.nineSlice(ScreenTextures.INSET_DARK_GREY_BACKGROUND, x, y, (float)width, (float)height);
      // Any half other than "skills" takes the greed paths for the label, the action and the
      // stored badge position.
      boolean skills = half.equals("skills");
      if (answer == null) {
         canvas.text("Checking...", x + 4.0F, y + 4.0F, 11184810, true);
      } else {
         this.drawLines(half, x + 4.0F, y + 4.0F, width - 8, shownLines(answer.lines()), now);
      }

      String label = skills ? "Load Skills" : "Load Greed";
      String buttonId = "load:" + half;
      float buttonWidth = (float)((double)canvas.textWidth(label) + 14.0);
      float buttonX = x + 4.0F;
      // The button sits 19 px above the bottom edge, which leaves 3 px below its 16 px height.
      float buttonY = (float)((double)(y + (float)height) - 19.0);
      boolean loadable = answer != null && answer.isLoadable();
      this.screen
         .widgets()
         .button(buttonId, label, buttonX + this.screen.effects().shakeOffset(buttonId, now), buttonY, buttonWidth, 16.0F)
         .green()
         .disabled(!loadable)
         .onClick(
            () -> this.screen.send(skills ? ServerboundSkillAltarMessage.Action.LOAD_SKILLS : ServerboundSkillAltarMessage.Action.LOAD_GREED, this.screen.selectedKey(), "", buttonId)
         )
         .tooltip(() -> this.loadTooltip(skills, answer))
         .draw();
      // When the button is disabled, a separate hit area over the same rectangle handles clicks.
      // It shakes the button and pulses the failFlash key, which drawLines turns into a flash of
      // this half's failing lines.
      if (!loadable) {
         this.screen
            .input()
            .hit(canvas, buttonId + ":refused", buttonX, buttonY, buttonWidth, 16.0F)
            .onClick(() -> {
               this.screen.effects().shake(buttonId, this.screen.input().now());
               this.screen.input().pulse("failFlash:" + half);
            })
            .tooltip(() -> this.loadTooltip(skills, answer));
      }

      // The badge position is stored even when no badge is drawn, so load and refusal effects can
      // still appear beside the button.
      float costX = buttonX + buttonWidth + 4.0F;
      if (skills) {
         this.skillsCostX = costX;
         this.skillsCostY = buttonY;
      } else {
         this.greedCostX = costX;
         this.greedCostY = buttonY;
      }

      // No badge is drawn for a SAME verdict. The greed half also skips it when the shown build
      // has no greed nodes.
      if (answer != null && answer.verdict() != SkillBuildReport.Verdict.SAME && (skills || !this.screen.shownBuild().greedNodeIds().isEmpty())) {
         this.drawCost(skills, costX, buttonY, answer);
      }
   }

   private static List<SkillBuildReport.Line> shownLines(List<SkillBuildReport.Line> lines) {
      if (lines.size() <= 4) {
         return lines;
      } else {
         List<SkillBuildReport.Line> byPriority = new ArrayList<>(lines);
         byPriority.sort(Comparator.comparingInt(line -> line.isFailing() ? 0 : 1));
         List<SkillBuildReport.Line> kept = byPriority.subList(0, 4);
         return lines.stream().filter(kept::contains).toList();
      }
   }

   private void drawLines(String half, float x, float y, int width, List<SkillBuildReport.Line> lines, long now) {
      OptionsCanvas canvas = this.screen.canvas();
      OptionsInput input = this.screen.input();
      // Read once per draw. The code treats a negative value as no active flash, so failing lines
      // animate only while the value is 0 or more.
      float flash = input.pulseProgress("failFlash:" + half, 650L);

      for (int index = 0; index < lines.size(); index++) {
         SkillBuildReport.Line line = lines.get(index);
         float reveal = this.reveal(index, now);
         float lineY = y + (float)(index * 10);
         // The line slides in from 4 px to the right as reveal goes from 0 to 1, rounded to whole
         // pixels.
         float lineX = x + (float)Math.round((1.0F - reveal) * 4.0F);
         boolean failing = line.isFailing();
         boolean info = line.kind() == SkillBuildReport.LineKind.INFO;
         int glyphRgb = info ? 16777045 : (failing ? 16733525 : 5635925);
         String glyph = info ? "+" : (failing ? "❌" : "✔");
         // While flashing, a failing glyph is scaled by 1 + 0.6 × BUMP(flash).
         float glyphScale = failing && flash >= 0.0F ? 1.0F + 0.6F * Easing.BUMP.calc(flash) : 1.0F;
         int textRgb = failing ? (flash >= 0.0F ? ColorUtil.mixRgb(16777215, 16747136, flash) : 16747136) : (info ? 16777045 : 14737632);
         canvas.pushOpacity(reveal);
         PoseStack pose = canvas.pose();
         pose.m_85836_();
         pose.m_85837_((double)(lineX + 3.0F), (double)(lineY + 3.0F), 0.0);
         pose.m_85841_(glyphScale, glyphScale, 1.0F);
         canvas.text(glyph, -3.0F, -3.0F, glyphRgb, true);
         pose.m_85849_();
         // The text starts after the 10 px glyph column and is fitted to the width minus 12.
         canvas.text(canvas.fitText(line.shortText(), width - 10 - 2), lineX + 10.0F, lineY, textRgb, true);
         canvas.popOpacity();
         int titleRgb = info ? 16777045 : (failing ? 16733525 : 5635925);
         // The hit area covers the whole row, and its tooltip shows the full text plus the
         // capitalised detail when there is one.
         input.hit(canvas, "check:" + half + ":" + index, x, lineY - 1.0F, width, 10.0F).tooltip(() -> {
            if (line.detail().isEmpty()) {
               return List.of(SkillAltarScreen.colored(line.text(), titleRgb));
            } else {
               return List.of(SkillAltarScreen.colored(line.text(), titleRgb), SkillAltarScreen.colored(capitalise(line.detail()), 11184810));
            }
         });
      }
   }

   /**
    * Uppercases only the first char. Empty input is returned unchanged.
    */
   private static String capitalise(String text) {
      return !text.isEmpty() ? Character.toUpperCase(text.charAt(0)) + text.substring(1) : text;
   }

   /**
    * Draws the currency item, the amount and a tooltip hit area that is 18 px plus the amount's
    * width. Only the greed half shows Free for a cost of 0; a skills cost of 0 is printed as 0.
    */
   private void drawCost(boolean skills, float x, float y, SkillBuildReport.Half answer) {
      OptionsCanvas canvas = this.screen.canvas();
      SkillBuildPlanner.PlayerFacts facts = this.screen.facts();
      canvas.item(skills ? this.vaultGold : this.greedCoin, x, y, 16.0F);
      boolean free = !skills && answer.cost() == 0;
      String amount = free ? "Free" : String.valueOf(answer.cost());
      canvas.text(amount, x + 17.0F, y + 4.0F, free ? 5635925 : (answer.affordable() ? 16777215 : 16733525), true);
      List<Component> tooltip = skills
         ? List.of(
            SkillAltarScreen.colored("Costs " + answer.cost() + " Vault Gold", 16755200),
            SkillAltarScreen.colored("Taken from your inventory and coin pouches", 11184810),
            SkillAltarScreen.colored("You have " + facts.vaultGold(), answer.affordable() ? 11184810 : 16733525),
            SkillAltarScreen.colored("Nothing is taken when the load is refused", 5592405)
         )
         : List.of(
            free ? SkillAltarScreen.colored("Respec is free", 5635925) : SkillAltarScreen.colored("Respec costs " + answer.cost() + " Greed Coins", 16755200),
            SkillAltarScreen.colored("First respec per greed tier is free, then 50, 100, 150...", 11184810),
            SkillAltarScreen.colored("You have " + facts.greedCoins() + " Greed Coins", answer.affordable() ? 11184810 : 16733525),
            SkillAltarScreen.colored("No respec when the nodes are the same", 5592405)
         );
      this.screen.input().hit(canvas, "cost:" + (skills ? "skills" : "greed"), x, y, (float)(18 + canvas.textWidth(amount)), 16.0F).tooltip(() -> tooltip);
   }

   /**
    * While the report is pending, the tooltip has only the title. A SAME verdict adds one line.
    * Any other verdict lists what loading does, each failing check with its detail in parentheses,
    * and the shortfall when the load is unaffordable.
    */
   private List<Component> loadTooltip(boolean skills, @javax.annotation.Nullable SkillBuildReport.Half answer) {
      List<Component> lines = new ArrayList<>();
      lines.add(SkillAltarScreen.colored(skills ? "Load Skills" : "Load Greed", 16777215));
      if (answer == null) {
         return lines;
      } else if (answer.verdict() == SkillBuildReport.Verdict.SAME) {
         lines.add(SkillAltarScreen.colored(skills ? "Same abilities and talents as yours" : "Same Greed tree as yours", 16777045));
         return lines;
      } else {
         if (skills) {
            lines.add(SkillAltarScreen.colored("Replaces your abilities and talents with this build's", 11184810));
            lines.add(SkillAltarScreen.colored("All or nothing", 5592405));
         } else {
            lines.add(SkillAltarScreen.colored("Respecs your Greed tree and learns this build's nodes", 11184810));
            lines.add(SkillAltarScreen.colored("Your abilities and talents stay as they are", 5592405));
         }

         for (SkillBuildReport.Line line : answer.lines()) {
            if (line.isFailing()) {
               lines.add(SkillAltarScreen.colored(line.text() + (line.detail().isEmpty() ? "" : " (" + line.detail() + ")"), 16733525));
            }
         }

         // The shortfall is floored at 0. For example, a cost of 120 against 150 on hand would
         // read Missing 0.
         if (!answer.affordable()) {
            lines.add(
               SkillAltarScreen.colored(
                  skills
                     ? "Missing " + Math.max(0, answer.cost() - this.screen.facts().vaultGold()) + " Vault Gold"
                     : "Missing " + Math.max(0, answer.cost() - this.screen.facts().greedCoins()) + " Greed Coins",
                  16733525
               )
            );
         }

         return lines;
      }
   }

   /**
    * Shown when the player's own build is selected. The heading and amounts reveal as index 0 and
    * the hint as index 1, so the hint fades in 55 ms later.
    */
   private void drawCurrentBuildPanel(Rectangle report, long now) {
      OptionsCanvas canvas = this.screen.canvas();
      canvas.nineSlice(ScreenTextures.INSET_DARK_GREY_BACKGROUND, (float)report.x, (float)report.y, (float)report.width, (float)report.height);
      SkillBuildPlanner.PlayerFacts facts = this.screen.facts();
      canvas.pushOpacity(this.reveal(0, now));
      canvas.text("This is your build", (float)(report.x + 6), (float)(report.y + 5), 16777215, true);
      this.drawAmountLine((float)(report.x + 6), (float)(report.y + 17), facts.spentSkillPoints() + " of " + facts.ownedSkillPoints(), " skill points spent");
      this.drawAmountLine((float)(report.x + 6), (float)(report.y + 27), facts.greedSpent() + " of " + facts.greedBudget(), " Greed Points spent");
      canvas.popOpacity();
      canvas.pushOpacity(this.reveal(1, now));
      List<String> hint = canvas.wrap("Save it with the + row or the Save button. Share or copy it on the right.", report.width - 12);
      // Draws at most the first two wrapped hint lines and drops the rest.
      int shownLines = Math.min(hint.size(), 2);

      for (int index = 0; index < shownLines; index++) {
         canvas.text(hint.get(index), (float)(report.x + 6), (float)(report.y + 40 + index * 10), 5592405, false);
      }

      canvas.popOpacity();
   }

   /**
    * The label starts exactly where the amount's measured width ends, so the two colours read as
    * one line.
    */
   private void drawAmountLine(float x, float y, String amount, String label) {
      OptionsCanvas canvas = this.screen.canvas();
      canvas.text(amount, x, y, 16777215, true);
      canvas.text(label, x + (float)canvas.textWidth(amount), y, 11184810, true);
   }

   /**
    * Plays success effects at the stored badge position of the loaded half: rising text showing
    * what was paid, then a burst. A greed load that paid 0 reads Free respec, while a skills load
    * always shows -paid.
    */
   void onLoaded(boolean skills, int paid, long now) {
      float x = skills ? this.skillsCostX : this.greedCostX;
      float y = skills ? this.skillsCostY : this.greedCostY;
      String text = skills ? "-" + paid + " Vault Gold" : (paid > 0 ? "-" + paid + " Greed Coins" : "Free respec");
      this.screen.effects().pop(text, x + 12.0F, y - 6.0F, 16770442, 1.3F, 1.0F, 14.0F, 1100L, now);
      this.screen.effects().burst(x - 30.0F, y + 8.0F, 14, skills ? SkillAltarScreen.LOAD_BURST_RGB : GREED_BURST_RGB, 60.0F, 520L, 60.0F, true);
   }

   void showRefusal(String hitId, String reason, long now) {
      // Any hitId other than "load:greed" is treated as the skills half.
      boolean greed = hitId.equals("load:greed");
      float x = greed ? this.greedCostX : this.skillsCostX;
      float y = greed ? this.greedCostY : this.skillsCostY;
      this.screen.input().pulse("failFlash:" + (greed ? "greed" : "skills"));
      this.screen.effects().pop(reason, x + 20.0F, y - 8.0F, 16733525, 1.0F, 1.0F, 12.0F, 1100L, now);
   }
}
