/*
 * Drives an item-icon feed into a HUD bar through three lists. push adds entries to a queue.
 * update moves the head into flight once it has waited and the launch gap has passed, moves
 * finished flights into the landed list with a shard burst and a running label, and drops expired
 * landings and the label. draw renders each stage from the same timestamps, so update must run
 * with the frame's time before draw. Callers read pendingAmount for what is still on its way and
 * hasArrivedWithin to react to recent landings.
 */
package selnenor.vault.client.render.hud;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.LightmapHelper;
import selnenor.vault.client.util.color.ColorUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Animated feed of item icons into an HUD bar: entries wait in a queued row, fly one at a time in
 * an arc to the bar's tip, rest there briefly and shatter, while a running {@code +N} label beside
 * the tip sums what has arrived.
 *
 * <p>Frame-driven: launches and landings are measured against the caller's clock on each update.
 */
@OnlyIn(Dist.CLIENT)
public final class HudBarFeed {

   /** How long an entry waits in the queue before it may launch */
   private static final double QUEUE_HOLD_MS = 350.0;
   /** The minimum gap between launches */
   private static final double LAUNCH_GAP_MS = 170.0;
   /** Duration of the flight from the queue row to the tip */
   private static final double FLIGHT_MS = 380.0;
   /** How long a landed icon rests at the tip before it shatters */
   private static final double REST_AT_TIP_MS = 260.0;
   /**
    * Length of the shard burst that follows the rest; a landed entry is dropped after
    * REST_AT_TIP_MS plus this, 780 ms before motion scaling.
    */
   private static final double SHATTER_MS = 520.0;
   /** How long the combined line outlives its last hit */
   private static final double LABEL_MS = 1200.0;
   /** Arrivals within this of the previous one add to the running line instead of starting a new one */
   private static final double LABEL_MERGE_MS = 700.0;
   private static final double LABEL_POP_MS = 220.0;
   private static final double ARRIVE_POP_MS = 240.0;

   /** How many waiting icons are drawn before a {@code +N} carries the rest */
   private static final int MAX_QUEUE_SHOWN = 10;
   private static final float QUEUE_ICON_SCALE = 0.75f;
   private static final float QUEUE_ICON_PITCH = 13f;
   private static final float FLIGHT_END_SCALE = 0.9f;
   /** Peak px the arc lifts between launch point and tip, independent of how far the icon travels */
   private static final float FLIGHT_ARC_PIXELS = 10f;
   private static final float TIP_ICON_SCALE = 0.9f;
   private static final float ARRIVE_POP_SCALE = 0.7f;
   private static final float LABEL_SCALE = 0.6f;
   private static final float LABEL_POP_SCALE = 0.3f;
   /** Px the combined line has risen by the time it expires */
   private static final float LABEL_RISE_PIXELS = 7f;
   private static final float LABEL_GAP = 7f;
   /** Text height used to centre a line vertically */
   private static final float FONT_CAP_HEIGHT = 7f;
   private static final int SHARD_COUNT = 16;
   private static final int WHITE_RGB = 0xFFFFFF;
   /** Below this alpha the text is not drawn */
   private static final float MIN_TEXT_ALPHA = 0.05f;
   private static final int OVERFLOW_RGB = 0xFFE08A;

   /**
    * Entries only move forward, from queued to flying to landed to gone, and all of it happens
    * inside update.
    */
   private final Deque<Entry> queued = new ArrayDeque<>();
   private final List<Entry> flying = new ArrayList<>();
   private final List<Entry> landed = new ArrayList<>();
   private final Random random = new Random();

   /**
    * Set far in the past so the very first launch is held only by QUEUE_HOLD_MS, not by the launch
    * gap.
    */
   private double lastLaunchMs = -1e9;
   /**
    * Null when no running line is showing.
    */
   private Label label;

   public static final class Entry {
      private final ItemStack icon;
      private int amount;
      private final int rgb;
      private final Component text;
      private final double queuedAtMs;
      private final int shardCount;
      /** Scales the arrival and label pops */
      private final float emphasis;
      /**
       * Set on launch together with fromX and fromY, which fix where the flight starts.
       */
      private double launchedAtMs;
      /**
       * Set on landing, when the shatter burst is also rolled.
       */
      private double landedAtMs;
      private float fromX;
      private float fromY;
      private HudPixelBurst shatter;

      private Entry(ItemStack icon, int amount, int rgb, Component text, double queuedAtMs, int shardCount, float emphasis) {
         this.icon = icon.m_41777_();
         this.icon.m_41764_(1); // Drawn as a single item; the amount is shown by the label
         this.amount = amount;
         this.rgb = rgb;
         this.text = text;
         this.queuedAtMs = queuedAtMs;
         this.shardCount = shardCount;
         this.emphasis = emphasis;
      }
   }

   /**
    * The running line beside the tip: sums arrivals that land close together.
    */
   private static final class Label {
      private ItemStack icon;
      private int amount;
      private int rgb;
      private Component text;
      private float emphasis;
      private double shownAtMs;
      /** Time of the last arrival; drives the number's pop on its own clock */
      private double bumpedAtMs;
   }

   /** Queues one entry with the default shard count. */
   public void push(ItemStack icon, int amount, int rgb, Component text, double nowMs) {
      push(icon, amount, rgb, text, nowMs, SHARD_COUNT);
   }

   /** Queues one entry at full emphasis. */
   public void push(ItemStack icon, int amount, int rgb, Component text, double nowMs, int shardCount) {
      this.queued.addLast(new Entry(icon, amount, rgb, text, nowMs, shardCount, 1f));
   }

   /**
    * If the back of the queue shows the same item and tags, adds {@code amount} onto it; otherwise
    * queues a new entry.
    */
   public void pushMergingQueued(ItemStack icon, int amount, int rgb, Component text, double nowMs, int shardCount, float emphasis) {
      // Only the tail is checked: queuing A, B, then A again adds a third entry. A merged amount
      // rides on the tail's original queue time, colour, text and emphasis.
      Entry tail = this.queued.peekLast();
      if (tail != null && ItemStack.m_150942_(tail.icon, icon)) {
         tail.amount += amount;
         return;
      }
      this.queued.addLast(new Entry(icon, amount, rgb, text, nowMs, shardCount, emphasis));
   }

   /** Drops all queued, flying and landed entries and the label. */
   public void clear() {
      // lastLaunchMs is kept, so a push just after clearing still waits out the launch gap from
      // the last launch.
      this.queued.clear();
      this.flying.clear();
      this.landed.clear();
      this.label = null;
   }

   /** Amount not yet landed: queued and flying entries. */
   public int pendingAmount() {
      // Landed entries are excluded because update has already reported their amount.
      int total = 0;
      for (Entry entry : this.queued) total += entry.amount;
      for (Entry entry : this.flying) total += entry.amount;
      return total;
   }

   /**
    * Launches the next queued entry when due, lands finished flights and expires old landings and
    * the label. Returns the amount landed this frame.
    */
   public int update(double nowMs, float queueCentreX, float queueY) {
      Entry head = this.queued.peekFirst();
      // At most one entry launches per call. Two entries pushed at 0 launch at 350 and 520 ms
      // before motion scaling, since the second must also wait out the 170 ms gap.
      if (head != null && nowMs - head.queuedAtMs >= GuiMotion.scaledMs(QUEUE_HOLD_MS) && nowMs - this.lastLaunchMs >= GuiMotion.scaledMs(LAUNCH_GAP_MS)) {
         this.queued.removeFirst();
         head.launchedAtMs = nowMs;
         // Launch from the front of the row as it was laid out with this entry still in it
         head.fromX = queueCentreX - queueRowWidth(Math.min(MAX_QUEUE_SHOWN, this.queued.size() + 1)) / 2f;
         head.fromY = queueY;
         this.flying.add(head);
         this.lastLaunchMs = nowMs;
      }

      int landedAmount = 0;
      Iterator<Entry> flyingIt = this.flying.iterator();
      while (flyingIt.hasNext()) {
         Entry entry = flyingIt.next();
         if (nowMs - entry.launchedAtMs >= GuiMotion.scaledMs(FLIGHT_MS)) {
            flyingIt.remove();
            // The landing time comes from this frame rather than from launch plus flight time, so
            // a slow frame lands late.
            entry.landedAtMs = nowMs;
            // Shards are rolled once on landing and start after the rest at the tip
            entry.shatter = HudPixelBurst.roll(this.random, entry.shardCount, 30f, entry.rgb, nowMs + GuiMotion.scaledMs(REST_AT_TIP_MS), SHATTER_MS);
            this.landed.add(entry);
            addToLabel(entry, nowMs);
            // Only amounts landed in this call are summed, so callers can add each frame's result
            // once.
            landedAmount += entry.amount;
         }
      }
      // An entry is removed once its rest and shatter have both run, which also ends its effect on
      // hasArrivedWithin.
      this.landed.removeIf(e -> nowMs - e.landedAtMs >= GuiMotion.scaledMs(REST_AT_TIP_MS + SHATTER_MS));

      // shownAtMs is reset by every arrival, so the line lives LABEL_MS after its last landing.
      if (this.label != null && nowMs - this.label.shownAtMs >= LABEL_MS) {
         this.label = null;
      }
      return landedAmount;
   }

   /** True if any landed entry arrived less than {@code windowMs} ago. */
   public boolean hasArrivedWithin(double nowMs, double windowMs) {
      for (Entry entry : this.landed) {
         if (nowMs - entry.landedAtMs < windowMs) return true;
      }
      return false;
   }

   /**
    * Draws the queue row, the flying icons, the landed icons or their shatter, and the running line,
    * in GUI coordinates.
    */
   public void draw(PoseStack poseStack, double nowMs, float queueCentreX, float queueY, float tipX, float tipY) {
      // The queue row is drawn first and the running line last.
      drawQueue(poseStack, queueCentreX, queueY);

      for (Entry entry : this.flying) {
         float progress = Easing.EASE_IN_OUT_QUAD.calc(GuiMotion.progress(nowMs - entry.launchedAtMs, FLIGHT_MS));
         float x = Mth.m_14179_(progress, entry.fromX, tipX);
         // Every flight gets the same fixed lift, whatever the distance
         float y = Mth.m_14179_(progress, entry.fromY, tipY) - FLIGHT_ARC_PIXELS * Mth.m_14031_(progress * Mth.f_14131_);
         // Icons grow from the queue scale of 0.75 to 0.9 as they fly.
         drawIcon(poseStack, entry.icon, x, y, Mth.m_14179_(progress, QUEUE_ICON_SCALE, FLIGHT_END_SCALE), 1f);
      }

      for (Entry entry : this.landed) {
         double age = nowMs - entry.landedAtMs;
         // During the rest the icon sits at the tip; afterwards the burst rolled on landing takes
         // its place.
         if (age < GuiMotion.scaledMs(REST_AT_TIP_MS)) {
            // Pop the icon on arrival, scaled by its emphasis
            float pop = Easing.BUMP.calc(GuiMotion.progress(age, ARRIVE_POP_MS));
            // With emphasis 1 and a pop of 1, the icon draws at 0.9 * 1.7 = 1.53.
            drawIcon(poseStack, entry.icon, tipX, tipY, TIP_ICON_SCALE * (1f + ARRIVE_POP_SCALE * entry.emphasis * pop), 1f);
         } else {
            entry.shatter.draw(poseStack, tipX, tipY, nowMs);
         }
      }

      drawLabel(poseStack, nowMs, tipX, tipY);
   }

   private void addToLabel(Entry entry, double nowMs) {
      // A new line starts when none exists, when the last arrival was 700 ms or more ago, or when
      // either amount is zero or less. Arrivals at 0 and 500 ms sum into one line; at 0 and 800 ms
      // the second replaces the first.
      boolean fresh = this.label == null || nowMs - this.label.bumpedAtMs >= LABEL_MERGE_MS || entry.amount <= 0 || this.label.amount <= 0;
      if (fresh) {
         this.label = new Label();
         this.label.amount = 0;
         this.label.shownAtMs = nowMs;
      }
      Label l = this.label;
      // Only the amount accumulates; icon, colour, text and emphasis follow the latest arrival.
      l.icon = entry.icon;
      l.amount += entry.amount;
      l.rgb = entry.rgb;
      l.text = entry.text;
      l.emphasis = entry.emphasis;
      l.shownAtMs = nowMs; // each arrival restarts the line's linger
      l.bumpedAtMs = nowMs;
   }

   private void drawQueue(PoseStack poseStack, float centreX, float y) {
      // Thirteen queued entries draw ten icons and a +3 in OVERFLOW_RGB.
      int shown = Math.min(MAX_QUEUE_SHOWN, this.queued.size());
      if (shown == 0) return;

      // The row starts half its width left of centreX, so the icons sit centred with
      // QUEUE_ICON_PITCH between their centres.
      float left = centreX - queueRowWidth(shown) / 2f;
      int index = 0;
      for (Entry entry : this.queued) {
         if (index >= shown) break;
         drawIcon(poseStack, entry.icon, left + index * QUEUE_ICON_PITCH, y, QUEUE_ICON_SCALE, 1f);
         index++;
      }
      int hidden = this.queued.size() - shown;
      if (hidden > 0) {
         drawText(poseStack, new TextComponent("+" + hidden).m_130948_(Style.f_131099_.m_178520_(OVERFLOW_RGB)),
            left + shown * QUEUE_ICON_PITCH + 2f, y, LABEL_SCALE, 1f, false);
      }
   }

   private void drawLabel(PoseStack poseStack, double nowMs, float tipX, float tipY) {
      if (this.label == null) return;
      Label l = this.label;
      double age = nowMs - l.shownAtMs;
      // The label stays fully opaque for the first 60% of LABEL_MS, then fades linearly to zero:
      // at an age of 960 ms, 1 - (960 - 720) / 480 gives 0.5. With motion off the line stays
      // opaque and never rises.
      float fade = GuiMotion.isOff() ? 1f : (float) Mth.m_14008_(1 - (age - LABEL_MS * 0.6) / (LABEL_MS * 0.4), 0, 1);
      float pop = Easing.BUMP.calc(GuiMotion.progress(nowMs - l.bumpedAtMs, LABEL_POP_MS));
      float rise = GuiMotion.isOff() ? 0f : LABEL_RISE_PIXELS * (float) Mth.m_14008_(age / LABEL_MS, 0, 1);

      // A positive amount is prefixed as +N, tinted from the entry colour toward white by the pop;
      // otherwise only the entry text is shown.
      MutableComponent composed = l.amount > 0
         ? new TextComponent("+" + l.amount + " ").m_130948_(Style.f_131099_.m_178520_(ColorUtil.mixRgb(l.rgb, WHITE_RGB, pop))).m_7220_(l.text.m_6881_())
         : l.text.m_6881_();
      // The text also grows by LABEL_POP_SCALE times emphasis times the pop.
      drawText(poseStack, composed, tipX + LABEL_GAP, tipY - rise, LABEL_SCALE * (1f + LABEL_POP_SCALE * l.emphasis * pop), fade, false);
   }

   private static float queueRowWidth(int count) {
      // Spans the gaps between icon centres, so 0 or 1 icons give 0 and 10 give 117 px.
      return Math.max(0, count - 1) * QUEUE_ICON_PITCH;
   }

   private static void drawIcon(PoseStack poseStack, ItemStack icon, float centreX, float centreY, float scale, float alpha) {
      poseStack.m_85836_();
      poseStack.m_85837_(centreX, centreY, 0d);
      poseStack.m_85841_(scale, scale, 1f);
      // Offset by -8 so a 16 px item centres on the translated point after scaling.
      InventoryHudHelper.renderScaledGuiItem(poseStack, icon, -8, -8, false, alpha);
      poseStack.m_85849_();
   }

   private static void drawText(PoseStack poseStack, Component text, float x, float centreY, float scale, float alpha, boolean centred) {
      if (alpha < MIN_TEXT_ALPHA) return;
      Font font = Minecraft.m_91087_().f_91062_;
      // Each call fills and flushes its own buffer source, so the text is drawn before this method
      // returns.
      MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());
      FormattedCharSequence seq = text.m_7532_();

      poseStack.m_85836_();
      poseStack.m_85837_(x, centreY, 0d);
      poseStack.m_85841_(scale, scale, 1f);
      float textX = centred ? -font.m_92724_(seq) / 2f : 0f;
      // Shifting up by half of FONT_CAP_HEIGHT centres the line on centreY; the white base takes
      // the alpha, while styled parts keep their own colours.
      font.m_92733_(seq, textX, -FONT_CAP_HEIGHT / 2f, ColorUtil.withAlpha(WHITE_RGB, alpha), true, poseStack.m_85850_().m_85861_(), buffers, false, 0, LightmapHelper.getPackedFullbrightCoords());
      buffers.m_109911_();
      poseStack.m_85849_();
   }
}
