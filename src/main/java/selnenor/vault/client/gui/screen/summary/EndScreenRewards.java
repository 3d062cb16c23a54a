/*
 * Lays out and animates the reward pile on the run summary screen. The constructor splits the
 * reward stacks into crates and at most one unidentified artifact. draw places up to five crates
 * in a stacked pile with the artifact to its right and centres the whole group in the given width.
 * It times each crate's drop, its landing sparks and the artifact's reveal from an
 * EndScreenTimeline. Every drawn reward also registers a hit area on OptionsInput and a tooltip
 * under the same id.
 */
package selnenor.vault.client.gui.screen.summary;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.greed.GreedHoverTooltips;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.player.board.BoardDrawing;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class EndScreenRewards {
   /**
    * Edge length in pixels of each drawn crate and of the artifact.
    */
   public static final int CRATE_SIZE = 32;
   private static final int PILE_STEP_X = 26;
   private static final int PILE_STEP_Y = 15;
   private static final int PILE_MAX_SHOWN = 5;
   private static final int ARTIFACT_GAP = 10;
   /**
    * Crates per row from the bottom, indexed by crate count up to 5; a count of 4 gives three
    * crates on the ground row and one above.
    */
   private static final int[][] PILE_ROWS = new int[][]{{}, {1}, {2}, {2, 1}, {3, 1}, {3, 2}};
   private static final float DROP_FROM = -30.0F;
   private static final float BOB_PIXELS = 1.5F;
   private static final int CRATE_GLOW_RGB = 16766554;
   private static final float CRATE_GLOW_ALPHA = 0.28F;
   private static final float CRATE_GLOW_BREATHE = 0.07F;
   private static final float CRATE_GLOW_BREATHE_MS = 520.0F;
   private static final float SHADOW_ALPHA = 0.22F;
   private static final int SPARK_RGB = 16774336;
   private static final int SPARK_COUNT = 6;
   private static final float SPARK_MS = 600.0F;
   private static final int ARTIFACT_RGB = 16754688;
   private static final int ARTIFACT_SPARK_LIGHT_RGB = 16770992;
   private static final int ARTIFACT_SPARKS = 10;
   private static final float ARTIFACT_RING_MS = 320.0F;
   private static final float ARTIFACT_RING_GROWTH = 22.0F;
   private static final int ARTIFACT_RING_POINTS = 40;
   private static final float ARTIFACT_GLOW_ALPHA = 0.32F;
   private static final float ARTIFACT_GLOW_BREATHE = 0.1F;
   private static final float ARTIFACT_GLOW_BREATHE_MS = 430.0F;
   private static final float ARTIFACT_REVEAL_GLOW = 0.6F;
   private static final float ARTIFACT_BOB_PHASE_MS = 700.0F;
   private static final float ARTIFACT_HOP = 6.0F;
   private static final float ARTIFACT_GROW_SHARE = 0.55F;
   private static final float ARTIFACT_SPINS = 4.0F;
   private static final float ARTIFACT_MIN_SPIN = 0.08F;
   private final OptionsCanvas canvas;
   private final OptionsInput input;
   private final GreedHoverTooltips hoverTooltips;
   private final BoardDrawing glows;
   private final List<ItemStack> crates = new ArrayList<>();
   @Nullable
   private final ItemStack artifact;

   public EndScreenRewards(
      OptionsCanvas canvas, OptionsInput input, GreedHoverTooltips hoverTooltips, BoardDrawing glows, List<ItemStack> rewards
   ) {
      this.canvas = canvas;
      this.input = input;
      this.hoverTooltips = hoverTooltips;
      this.glows = glows;
      ItemStack foundArtifact = null;

      for (ItemStack reward : rewards) {
         // Stacks for which m_41619_ holds are dropped; only the first artifact match is kept
         // apart, and any later ones join the crates in order.
         if (!reward.m_41619_()) {
            if (foundArtifact == null && reward.m_150930_(ModItems.UNIDENTIFIED_ARTIFACT)) {
               foundArtifact = reward;
            } else {
               this.crates.add(reward);
            }
         }
      }

      this.artifact = foundArtifact;
   }

   public int crateCount() {
      return this.crates.size();
   }

   public boolean hasArtifact() {
      return this.artifact != null;
   }

   private static List<EndScreenRewards.Slot> pileSlots(int count) {
      // Counts above 5 reuse the five-crate layout, so crates past the fifth get no slot.
      int[] rows = PILE_ROWS[Math.min(count, 5)];
      List<EndScreenRewards.Slot> slots = new ArrayList<>();

      for (int row = 0; row < rows.length; row++) {
         for (int index = 0; index < rows[row]; index++) {
            // dx centres each row on 0 in steps of 26, and dy lifts each row by 15; a row of 3
            // gives dx -26, 0 and 26, and the row above sits at dy -15.
            slots.add(new EndScreenRewards.Slot((index - (rows[row] - 1) / 2.0F) * 26.0F, -row * 15));
         }
      }

      return slots;
   }

   public void draw(float left, float width, float groundY, EndScreenTimeline timeline, long now) {
      List<EndScreenRewards.Slot> slots = pileSlots(this.crates.size());
      // Nothing is drawn when there are no crates and no artifact.
      if (!slots.isEmpty() || this.artifact != null) {
         float pileLeft = 0.0F;
         float pileRight = 0.0F;

         // Extents start at 0, so the pile span always includes the centre line.
         for (EndScreenRewards.Slot slot : slots) {
            pileLeft = Math.min(pileLeft, slot.dx());
            pileRight = Math.max(pileRight, slot.dx());
         }

         // Width is the slot span plus one crate; three across gives 52 + 32 = 84.
         float pileWidth = slots.isEmpty() ? 0.0F : pileRight - pileLeft + 32.0F;
         // The 10-pixel gap appears only when both a pile and an artifact are drawn.
         float gap = slots.isEmpty() || this.artifact == null ? 0.0F : 10.0F;
         float groupWidth = pileWidth + gap + (this.artifact != null ? 32 : 0);
         float stageLeft = left + Math.round((width - groupWidth) / 2.0F);
         // Shifts the slot origin so the midpoint of the slots sits in the middle of the pile
         // area, even when the extent is lopsided.
         float pileCentreX = stageLeft + pileWidth / 2.0F - (pileLeft + pileRight) / 2.0F;
         boolean finished = timeline.finished(now);
         // The idle bob starts only after the timeline has finished: a 2400 ms sine of 1.5 pixels
         // shared by all crates.
         float bob = finished ? (float)Math.sin(now % 2400L / 2400.0 * 2.0 * Math.PI) * 1.5F : 0.0F;
         // The ground glow and shadow follow the first crate's 480 ms drop.
         float landed = slots.isEmpty() ? 0.0F : timeline.progress(now, timeline.crateAt[0], 480.0);
         if (landed > 0.0F) {
            this.drawPileGround(stageLeft, pileWidth, groundY, slots.size(), bob, landed, now);
         }

         double elapsed = timeline.elapsed(now);

         for (int index = 0; index < slots.size(); index++) {
            // Slot i holds crate i, and a crate stays hidden until its own drop progress is above
            // 0.
            float drop = timeline.progress(now, timeline.crateAt[index], 480.0);
            if (!(drop <= 0.0F)) {
               EndScreenRewards.Slot slot = slots.get(index);
               float centreX = Math.round(pileCentreX + slot.dx());
               // The eased drop is passed to Mth.m_14179_ with DROP_FROM (-30) and 0, and the
               // result is added to the resting top along with bob.
               float top = Math.round(
                  groundY - 32.0F + slot.dy() + Mth.m_14179_(Easing.EASE_OUT_BACK.calc(drop), -30.0F, 0.0F) + bob
               );
               // drop * 3 is passed to Mth.m_14036_ with bounds 0 and 1 as the opacity, and the
               // push and pop keep it to this crate.
               this.canvas.pushOpacity(Mth.m_14036_(drop * 3.0F, 0.0F, 1.0F));
               this.canvas.item(this.crates.get(index), centreX - 16.0F, top, 32.0F);
               this.canvas.popOpacity();
               // Sparks start 264 ms after the crate's start time, which is 0.55 of its 480 ms
               // drop, at a point 6 pixels above the crate's bottom edge.
               this.drawLandingSparks(elapsed - (timeline.crateAt[index] + 264.0), centreX, top + 32.0F - 6.0F);
               String id = "reward:" + index;
               // This id must match the tooltip id on the next line; the 24 by 28 hit box is inset
               // 4 pixels on each side and 2 from the top.
               this.input.hit(this.canvas, id, centreX - 16.0F + 4.0F, top + 2.0F, 24.0F, 28.0F);
               this.hoverTooltips.showItem(id, this.crates.get(index));
            }
         }

         // With 8 crates, 5 are shown and the label reads +3; it sits by the top slot's right edge
         // once the last shown crate's drop progress reaches 1.
         int hidden = this.crates.size() - slots.size();
         if (hidden > 0 && timeline.progress(now, timeline.crateAt[slots.size() - 1], 480.0) >= 1.0F) {
            EndScreenRewards.Slot top = slots.get(slots.size() - 1);
            this.canvas.text("+" + hidden, Math.round(pileCentreX + top.dx() + 16.0F - 6.0F), Math.round(groundY - 32.0F + top.dy() + bob + 2.0F), 16777215, true);
         }

         if (this.artifact != null) {
            // The artifact centre lies half a crate to the right of the pile plus the gap.
            this.drawArtifact(stageLeft + pileWidth + gap + 16.0F, groundY, timeline, now);
         }
      }
   }

   private void drawPileGround(float stageLeft, float pileWidth, float groundY, int shown, float bob, float landed, long now) {
      float centreX = stageLeft + pileWidth / 2.0F;
      // The glow rises 7.5 pixels, half a row step, when more than two crates are shown.
      float glowY = groundY - 16.0F - (shown > 2 ? 7.5F : 0.0F);
      // The radius is 62 percent of the pile width but never under 24.
      float radius = Math.max(24.0F, pileWidth * 0.62F);
      // Strength breathes around 0.28 by 0.07, scaled by landed * 2 passed through Mth.m_14036_
      // with bounds 0 and 1.
      float strength = (0.28F + 0.07F * (float)Math.sin(now / 520.0)) * Mth.m_14036_(landed * 2.0F, 0.0F, 1.0F);
      this.glows
         .drawGlows(
            this.canvas.pose(),
            List.of(new BoardDrawing.Glow(centreX, glowY, radius, 16766554, strength * this.canvas.opacity(), "crate_pile"))
         );
      // Two one-pixel shadow rows narrow by twice the bob, and the lower row is 3 pixels shorter
      // at each end.
      float shadowWidth = Math.round(pileWidth - 12.0F - bob * 2.0F);
      float shadowAlpha = 0.22F * Mth.m_14036_(landed * 2.0F, 0.0F, 1.0F);
      this.canvas.fill(Math.round(centreX - shadowWidth / 2.0F), groundY + 1.0F, shadowWidth, 1.0F, 0, shadowAlpha);
      this.canvas.fill(Math.round(centreX - shadowWidth / 2.0F + 3.0F), groundY + 2.0F, shadowWidth - 6.0F, 1.0F, 0, shadowAlpha);
   }

   private void drawLandingSparks(double since, float centreX, float centreY) {
      // Sparks live for 600 ms after the offset start; earlier or later times draw nothing.
      if (since > 0.0 && since < 600.0) {
         float progress = (float)(since / 600.0);

         for (int spark = 0; spark < 6; spark++) {
            // Six angles run from π to 2π in fifths of π; with screen y growing downward they fan
            // over the upper half, from left through up to right.
            double angle = Math.PI + spark / 5.0 * Math.PI;
            // Sparks move outward from 4 to 18 pixels, squashed vertically to 0.6, and fade
            // linearly.
            float distance = 4.0F + Easing.EASE_OUT_CUBIC.calc(progress) * 14.0F;
            this.canvas
               .fill(
                  Math.round(centreX + Math.cos(angle) * distance),
                  Math.round(centreY + Math.sin(angle) * distance * 0.6F),
                  1.0F,
                  1.0F,
                  16774336,
                  1.0F - progress
               );
         }
      }
   }

   private void drawArtifact(float centreX, float groundY, EndScreenTimeline timeline, long now) {
      // Nothing shows before the timeline's artifact time.
      double since = timeline.elapsed(now) - timeline.artifactAt;
      if (since >= 0.0) {
         // The reveal runs over 900 ms; once it reaches 1 the artifact is settled and only bobs
         // and breathes.
         float reveal = (float)Mth.m_14008_(since / 900.0, 0.0, 1.0);
         boolean settled = reveal >= 1.0F;
         // The 2000 ms bob is shifted by 700 ms so it does not move in step with the crates' 2400
         // ms bob.
         float bob = settled ? (float)Math.sin((now + 700L) % 2000L / 2000.0 * 2.0 * Math.PI) * 1.5F : 0.0F;
         // The centre rests 20 pixels above the ground; during the reveal it hops up by sin(reveal
         // π) times 6, peaking at 6 pixels halfway.
         float centreY = groundY - 16.0F - 4.0F + bob - (settled ? 0.0F : (float)Math.sin(reveal * Math.PI) * 6.0F);
         // The glow climbs to 0.6 during the reveal, then breathes at 0.32 plus or minus 0.1.
         float glow = settled ? 0.32F + 0.1F * (float)Math.sin(now / 430.0) : 0.6F * reveal;
         this.glows.drawGlows(this.canvas.pose(), List.of(new BoardDrawing.Glow(centreX, centreY, 25.6F, 16754688, glow * this.canvas.opacity(), "artifact")));
         if (!settled) {
            // In the first 320 ms a ring of 40 dots expands from radius 3 to 25, with a centre
            // flash that grows from radius 3 to 11 while fading.
            float ring = (float)Mth.m_14008_(since / 320.0, 0.0, 1.0);
            if (ring < 1.0F) {
               float radius = 3.0F + Easing.EASE_OUT_CUBIC.calc(ring) * 22.0F;

               for (int point = 0; point < 40; point++) {
                  double angle = point / 40.0 * Math.PI * 2.0;
                  this.canvas
                     .fill(Math.round(centreX + Math.cos(angle) * radius), Math.round(centreY + Math.sin(angle) * radius), 1.0F, 1.0F, 16754688, 1.0F - ring);
               }

               this.glows
                  .drawGlows(
                     this.canvas.pose(),
                     List.of(new BoardDrawing.Glow(centreX, centreY, 3.0F + ring * 8.0F, 16777215, 0.6F * (1.0F - ring), "artifact_flash"))
                  );
            }

            for (int spark = 0; spark < 10; spark++) {
               // Ten sparks, offset by 0.4 radians, alternate two colours, travel from 4 to 26
               // pixels and fade as the reveal completes.
               double angle = spark / 10.0 * Math.PI * 2.0 + 0.4;
               float distance = 4.0F + Easing.EASE_OUT_CUBIC.calc(reveal) * 22.0F;
               this.canvas
                  .fill(
                     Math.round(centreX + Math.cos(angle) * distance),
                     Math.round(centreY + Math.sin(angle) * distance),
                     1.0F,
                     1.0F,
                     spark % 2 == 1 ? 16754688 : 16770992,
                     1.0F - reveal
                  );
            }
         }

         // Growth uses only the first 55 percent of the reveal.
         float grow = settled ? 1.0F : Easing.EASE_OUT_BACK.calc(Mth.m_14036_(reveal / 0.55F, 0.0F, 1.0F));
         // The spin is the cosine of the eased reveal times 4π, so the horizontal scale swings
         // through two full cycles; abs with a floor of 0.08 keeps the width from collapsing to
         // zero.
         float spin = settled ? 1.0F : (float)Math.cos(Easing.EASE_OUT_CUBIC.calc(reveal) * Math.PI * 4.0);
         if (grow > 0.0F) {
            this.canvas.pose().m_85836_();
            this.canvas.pose().m_85837_(centreX, centreY, 0.0);
            this.canvas.pose().m_85841_(Math.max(0.08F, Math.abs(spin)) * grow, grow, 1.0F);
            // The item is drawn at -16, -16 so the translate and scale set just above act about
            // its centre; the pose calls before and after confine them to this draw.
            this.canvas.item(this.artifact, -16.0F, -16.0F, 32.0F);
            this.canvas.pose().m_85849_();
         }

         // The hit area and tooltip are registered from the first frame of the reveal, even before
         // the item has grown.
         this.input.hit(this.canvas, "reward:artifact", centreX - 16.0F + 4.0F, centreY - 16.0F + 2.0F, 24.0F, 28.0F);
         this.hoverTooltips.showItem("reward:artifact", this.artifact);
      }
   }

   private record Slot(float dx, float dy) {
   }
}
