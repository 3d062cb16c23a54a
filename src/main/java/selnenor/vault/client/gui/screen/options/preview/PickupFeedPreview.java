/*
 * Draws a live, simulated pickup feed in the options menu so the current pickup-notifier settings
 * can be seen as they would look. Each draw call may spawn a random sample pickup, drops expired
 * rows, then stacks up to three counter rows above the chosen feed rows, five rows in all,
 * anchored to the bottom of the box. Sampled counted items add to a preview tally that is summed
 * with the category counters; other shown items become FeedRow entries or merge into a live row of
 * the same item. Row lifetime, scale, pop and glint come from the tier look when rarity is
 * respected, otherwise from the starred flag.
 */
package selnenor.vault.client.gui.screen.options.preview;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.button.GlintSweep;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.overlay.pickupnotifier.PickupCategories;
import selnenor.vault.client.gui.overlay.pickupnotifier.PickupTierLook;
import selnenor.vault.client.gui.overlay.pickupnotifier.PickupTiers;
import selnenor.vault.client.gui.screen.options.OptionsMenu;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.style.InsetInk;
import selnenor.vault.config.PickupTiersConfig;
import selnenor.vault.init.ModOptions;
import selnenor.vault.options.types.PickupNotifierDisplayMode;
import selnenor.vault.options.types.PickupNotifierOptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class PickupFeedPreview {
   /**
    * draw and its helpers use literal values such as 5, 3, 13 and 600 rather than these names, so
    * a change here must also be made at those literals.
    */
   private static final int MAX_ROWS = 5;
   private static final int MAX_COUNTER_ROWS = 3;
   private static final int ROW_STEP = 13;
   private static final int ICON_SIZE = 10;
   private static final int ICON_SPACE = 13;
   private static final int SLIDE_PIXELS = 14;
   private static final long FADE_OUT_MS = 600L;
   private static final float STARRED_SCALE = 1.25F;
   private static final long STAR_POP_MS = 420L;
   private static final float STAR_POP_SCALE = 0.5F;
   private static final float MERGE_POP_SCALE = 0.25F;
   private static final int COUNTER_AMOUNT_RGB = 16777045;
   private static final int MIN_DISPLAY_TICKS = 20;
   private static final long MS_PER_TICK = 50L;
   private static final float GLINT_Z = 200.0F;
   private static final int GLINT_HEIGHT = 12;
   private static final float BOTTOM_GAP = 4.0F;
   private static final float VAULT_ONLY_LINE_SPACE = 10.0F;
   /**
    * Always part of the spawn pool, so the preview has items to show even when no categories or
    * counters are set up.
    */
   private static final List<ResourceLocation> EVERYTHING_ELSE_SAMPLES = List.of(
      ResourceLocation.parse("minecraft:rotten_flesh"),
      ResourceLocation.parse("minecraft:string"),
      ResourceLocation.parse("minecraft:iron_ingot"),
      ResourceLocation.parse("minecraft:bone"),
      ResourceLocation.parse("minecraft:arrow")
   );
   private final Random random = new Random();
   /**
    * Kept in insertion order; a merged row is moved to the end, and shownRows does the ordering
    * for display.
    */
   private final List<PickupFeedPreview.FeedRow> rows = new ArrayList<>();
   /**
    * Amounts added by sampled pickups of counted items, summed onto the category counter values
    * when drawn.
    */
   private final Map<ResourceLocation, Long> previewCounts = new HashMap<>();
   /**
    * Last time each counter was bumped by a sample pickup; drives the counter's pop via popOf.
    */
   private final Map<ResourceLocation, Long> counterPoppedAt = new HashMap<>();
   /**
    * Starts at zero, so spawning depends only on the gap between this and the menu clock's now.
    */
   private long lastSpawnMs;

   public void draw(OptionsMenu menu, float x, float y, float width, float height) {
      OptionsCanvas canvas = menu.canvas();
      long now = menu.input().now();
      InsetInk.drawAlwaysBlack(canvas, x, y, width, height);
      // Clip is inset one pixel so rows and text never cover the inset border.
      canvas.pushClip(x + 1.0F, y + 1.0F, width - 2.0F, height - 2.0F);
      canvas.text("Preview", x + 4.0F, y + 3.0F, 5592405, false);
      PickupNotifierOptions options = ModOptions.PICKUP_NOTIFIER.getValue();
      if (options.getDisplayMode() == PickupNotifierDisplayMode.OFF) {
         canvas.textCentered("The pickup feed is off", x + width / 2.0F, y + height / 2.0F - 4.0F, 11184810, true);
         canvas.popClip();
      } else {
         if (now - this.lastSpawnMs > 950L) {
            this.spawn(now, options);
         }

         // Expired rows are removed before layout, so no row at zero opacity takes space.
         this.rows.removeIf(row -> now - row.startMs >= row.lifeMs(options));
         List<Entry<ResourceLocation, Long>> counters = new ArrayList<>();

         for (Entry<ResourceLocation, Long> counter : PickupCategories.get().counters().entrySet()) {
            long shownCount = counter.getValue() + this.previewCounts.getOrDefault(counter.getKey(), 0L);
            // Only counters with a positive total count, and only the first three in the map's
            // iteration order.
            if (shownCount > 0L && counters.size() < 3) {
               counters.add(Map.entry(counter.getKey(), shownCount));
            }
         }

         // Counters use up the five-row budget first; for example two counters leave three feed
         // rows.
         List<PickupFeedPreview.FeedRow> recent = this.shownRows(5 - counters.size(), options);
         // Height in unscaled units: counters take 13 each, feed rows 13 times their settled
         // scale, so one counter plus a starred row gives 13 + 16.25 = 29.25.
         float feedHeight = counters.size() * 13;

         for (PickupFeedPreview.FeedRow row : recent) {
            feedHeight += 13.0F * row.settledScale(options);
         }

         PoseStack pose = canvas.pose();
         pose.m_85836_();
         boolean right = options.isRightAligned();
         boolean vaultOnly = options.getDisplayMode() == PickupNotifierDisplayMode.VAULT_ONLY;
         // The feed ends 4 px above the box bottom, and 10 px more in vault-only mode to make room
         // for the footer line.
         float feedBottom = y + height - 4.0F - (vaultOnly ? 10.0F : 0.0F);
         pose.m_85837_(right ? x + width - 6.0F : x + 6.0F, feedBottom, 0.0);
         pose.m_85841_(options.getRenderScale(), options.getRenderScale(), 1.0F);
         // Rows are laid out downward from minus the total height, so the last row ends exactly at
         // the anchor.
         float rowTop = -feedHeight;

         for (Entry<ResourceLocation, Long> counter : counters) {
            Item item = ForgeRegistries.ITEMS.getValue(counter.getKey());
            if (item != null) {
               float pop = this.popOf(this.counterPoppedAt.get(counter.getKey()), now);
               this.drawRow(canvas, options, new ItemStack(item), counter.getValue(), true, rowTop, pop, null);
               rowTop += 13.0F;
            }
         }

         for (PickupFeedPreview.FeedRow row : recent) {
            long ageMs = now - row.startMs;
            // enter eases from 0 to 1 over the first 200 ms; fade falls from 1 to 0 over the last
            // 600 ms of life, so with a 3000 ms life at age 2700 fade is 0.5.
            float enter = Easing.EASE_OUT_CUBIC.calc(Mth.m_14036_(ageMs / 200.0F, 0.0F, 1.0F));
            float fade = Mth.m_14036_((row.lifeMs(options) - ageMs) / 600.0F, 0.0F, 1.0F);
            float factor = row.rowScale(options, now);
            canvas.pushOpacity(fade * enter);
            pose.m_85836_();
            // A new row slides in from 14 px away, from the right when right-aligned and from the
            // left otherwise.
            pose.m_85837_((1.0F - enter) * 14.0F * (right ? 1 : -1), rowTop, 0.0);
            pose.m_85841_(factor, factor, 1.0F);
            // A null look turns off both the greyed name in drawRow and the glint sweep.
            PickupTierLook look = options.shouldRespectRarity() ? row.look() : null;
            this.drawRow(
               canvas,
               options,
               row.stack,
               row.amount,
               false,
               0.0F,
               row.isPopping(options, now) ? -1.0F : this.popOf(row.mergedAtMs, now),
               look
            );
            if (look != null) {
               this.drawGlint(canvas, options, row, look, now, fade * enter);
            }

            pose.m_85849_();
            canvas.popOpacity();
            // Advancing by the settled scale rather than the current rowScale keeps a popping row
            // from pushing the rows below it.
            rowTop += 13.0F * row.settledScale(options);
         }

         pose.m_85849_();
         if (vaultOnly) {
            canvas.text("Shows in vaults only", x + 4.0F, y + height - 11.0F, 5592405, false);
         }

         canvas.popClip();
      }
   }

   /**
    * Picks which rows survive the limit (highest tier then newest when rarity is respected,
    * otherwise newest), then re-sorts the survivors for display by the newest-on-bottom option.
    */
   private List<PickupFeedPreview.FeedRow> shownRows(int limit, PickupNotifierOptions options) {
      Comparator<PickupFeedPreview.FeedRow> newestFirst = Comparator.comparingLong((PickupFeedPreview.FeedRow row) -> row.startMs).reversed();
      Comparator<PickupFeedPreview.FeedRow> keptFirst = options.shouldRespectRarity()
         ? Comparator.comparing((PickupFeedPreview.FeedRow row) -> row.tier).reversed().thenComparing(newestFirst)
         : newestFirst;
      Comparator<PickupFeedPreview.FeedRow> oldestFirst = Comparator.comparingLong(row -> row.startMs);
      return this.rows.stream().sorted(keptFirst).limit(Math.max(0, limit)).sorted(options.isNewestOnBottom() ? oldestFirst : newestFirst).toList();
   }

   private void drawGlint(
      OptionsCanvas canvas, PickupNotifierOptions options, PickupFeedPreview.FeedRow row, PickupTierLook look, long now, float opacity
   ) {
      // A negative progress means no sweep is running for this row at this moment.
      float progress = look.glintProgress(row.firstShownMs, now);
      if (!(progress < 0.0F)) {
         String name = options.shouldShowItemName() ? row.stack.m_41786_().getString() : "";
         // Mirrors drawRow's label measurement, so the sweep covers the same amount text, name and
         // icon space.
         int labelWidth = canvas.textWidth(amountTextOf(options, row.amount, name) + name);
         int iconSpace = options.shouldShowItemIcon() ? 13 : 0;
         int glintWidth = labelWidth + iconSpace + 2;
         float glintLeft = options.isRightAligned() ? -glintWidth : -2.0F;
         GlintSweep.draw(canvas.pose(), glintLeft, -2.0F, 200.0F, glintWidth, 12, progress, opacity, null);
      }
   }

   /**
    * Returns the pop progress in [0, 1) during the 180 ms after poppedAtMs and -1 otherwise; for
    * example 90 ms after gives 0.5, and null gives -1.
    */
   private float popOf(Long poppedAtMs, long now) {
      if (poppedAtMs == null) {
         return -1.0F;
      } else {
         float progress = (now - poppedAtMs) / 180.0F;
         return progress >= 0.0F && progress < 1.0F ? progress : -1.0F;
      }
   }

   private void spawn(long now, PickupNotifierOptions options) {
      this.lastSpawnMs = now;
      PickupCategories categories = PickupCategories.get();
      // Ids listed in more than one source appear more than once, so they are picked more often.
      List<ResourceLocation> pool = new ArrayList<>(EVERYTHING_ELSE_SAMPLES);
      categories.categories().forEach(category -> pool.addAll(category.items()));
      pool.addAll(categories.counters().keySet());
      Item item = ForgeRegistries.ITEMS.getValue(pool.get(this.random.nextInt(pool.size())));
      if (item != null) {
         ItemStack stack = new ItemStack(item);
         ResourceLocation id = item.getRegistryName();
         int amount = 1 + this.random.nextInt(3);
         // Counted items never create rows; they only raise the preview tally and restart the
         // counter pop.
         if (id != null && categories.isCounted(id)) {
            this.previewCounts.merge(id, (long) amount, Long::sum);
            this.counterPoppedAt.put(id, now);
         } else if (categories.isShown(stack)) {
            // A live row of the same item absorbs the new pickup and moves to the end
            for (PickupFeedPreview.FeedRow row : this.rows) {
               // A merge restarts the row's life through startMs but keeps firstShownMs, so tier
               // pop and glint do not replay.
               if (row.stack.m_41720_() == item && now - row.startMs < row.lifeMs(options)) {
                  row.amount += amount;
                  row.startMs = now;
                  row.mergedAtMs = now;
                  this.rows.remove(row);
                  this.rows.add(row);
                  // Returning right after removing from the list being iterated ends the loop
                  // before the iterator can see the change.
                  return;
               }
            }

            this.rows.add(new PickupFeedPreview.FeedRow(stack, amount, categories.isStarred(stack), PickupTiers.tierOf(stack), now));
         }
      }
   }

   private static String amountTextOf(PickupNotifierOptions options, long amount, String name) {
      // Produces text such as "3× " with the trailing space only when a name follows; empty when
      // the amount is 1 or amounts are hidden.
      return options.shouldShowItemAmount() && amount > 1L ? amount + "×" + (name.isEmpty() ? "" : " ") : "";
   }

   private void drawRow(
      OptionsCanvas canvas,
      PickupNotifierOptions options,
      ItemStack stack,
      long amount,
      boolean counter,
      float rowY,
      float popProgress,
      @Nullable PickupTierLook look
   ) {
      boolean right = options.isRightAligned();
      String name = options.shouldShowItemName() ? stack.m_41786_().getString() : "";
      String amountText = amountTextOf(options, amount, name);
      int nameColor = 16777215;
      Integer categoryColour = PickupCategories.get().nameColourOf(stack);
      TextColor rarity = stack.m_41786_().m_7383_().m_131135_();
      // Name colour priority: greyed tier look, then category colour, then item rarity colour when
      // enabled, else white.
      if (look != null && look.greysName()) {
         nameColor = 11184810;
      } else if (categoryColour != null) {
         nameColor = categoryColour;
      } else if (options.shouldShowItemRarity() && rarity != null) {
         nameColor = rarity.m_131265_();
      }

      int labelWidth = canvas.textWidth(amountText + name);
      int iconSpace = options.shouldShowItemIcon() ? 13 : 0;
      // Right-aligned rows extend leftward from the origin, so the icon sits at the edge and the
      // text to its left.
      float rowLeft = right ? -labelWidth - iconSpace - 4 : -3.0F;
      float rowWidth = labelWidth + iconSpace + 6;
      if (counter) {
         // Counter rows get a faint white backing to set them apart from feed rows.
         canvas.fill(rowLeft, rowY - 2.0F, rowWidth, 12.0F, 16777215, 0.08F);
      }

      if (options.shouldShowItemIcon()) {
         canvas.item(stack, right ? -10.0F : 0.0F, rowY - 1.0F, 10.0F);
      }

      float textLeft = right ? -iconSpace - labelWidth : iconSpace;
      PoseStack pose = canvas.pose();
      pose.m_85836_();
      // The pop scales the text about the label centre by 0.25 times the bump curve, leaving the
      // icon unscaled.
      if (popProgress >= 0.0F) {
         float pop = 1.0F + 0.25F * Easing.BUMP.calc(popProgress);
         float centerX = textLeft + labelWidth / 2.0F;
         pose.m_85837_(centerX, rowY + 4.0F, 0.0);
         pose.m_85841_(pop, pop, 1.0F);
         pose.m_85837_(-centerX, -(rowY + 4.0F), 0.0);
      }

      canvas.text(amountText, textLeft, rowY, counter ? 16777045 : 16777215, true);
      canvas.text(name, textLeft + canvas.textWidth(amountText), rowY, nameColor, true);
      pose.m_85849_();
   }

   /**
    * amount and startMs change on merge, while firstShownMs keeps the time the row first appeared.
    */
   private static final class FeedRow {
      private final ItemStack stack;
      private final boolean starred;
      private final PickupTiersConfig.Tier tier;
      private final long firstShownMs;
      private int amount;
      private long startMs;
      // Far in the past, so a fresh row never starts with a merge pop
      private long mergedAtMs = -4611686018427387904L;

      private FeedRow(ItemStack stack, int amount, boolean starred, PickupTiersConfig.Tier tier, long startMs) {
         this.stack = stack;
         this.amount = amount;
         this.starred = starred;
         this.tier = tier;
         this.startMs = startMs;
         this.firstShownMs = startMs;
      }

      private PickupTierLook look() {
         return PickupTierLook.of(this.tier);
      }

      private long lifeMs(PickupNotifierOptions options) {
         int playerStayTicks = options.getDisplayDuration();
         // Tier stay time is floored at 20 ticks, one second at 50 ms per tick; for example 60
         // ticks gives 3000 ms.
         int ticks = options.shouldRespectRarity() ? Math.max(20, this.look().stayTicks(playerStayTicks)) : playerStayTicks;
         return ticks * 50L;
      }

      private float settledScale(PickupNotifierOptions options) {
         if (options.shouldRespectRarity()) {
            return this.look().settledScale();
         } else {
            return this.starred ? 1.25F : 1.0F;
         }
      }

      private float rowScale(PickupNotifierOptions options, long now) {
         if (options.shouldRespectRarity()) {
            return this.look().rowScale(this.firstShownMs, now);
         } else if (!this.starred) {
            return 1.0F;
         } else {
            // Timed from startMs, so a merge restarts the starred bump over another 420 ms.
            float popProgress = (now - this.startMs) / 420.0F;
            return 1.25F + (popProgress < 1.0F ? 0.5F * Easing.BUMP.calc(popProgress) : 0.0F);
         }
      }

      private boolean isPopping(PickupNotifierOptions options, long now) {
         // Without rarity a starred row counts as popping for its whole life, which always
         // suppresses its merge pop.
         return options.shouldRespectRarity() ? this.look().isPopping(this.firstShownMs, now) : this.starred;
      }
   }
}
