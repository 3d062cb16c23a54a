/*
 * Client-side HUD module that shows a feed of recent pickups. Item pickups from the shared pickup
 * event, server-sent labelled lines and scrapped-gear lines all go into one static queue of
 * PickupEntry objects, and each one merges into a live entry with the same item or key when it
 * can. Each client tick counts entries down and drops expired ones. Each frame, renderModule takes
 * up to three category counter rows, fills the rest of a five-row budget with chosen entries, and
 * stacks them upward from the module's bottom edge. Entry rows take their scale, fade, pop, band,
 * glint and crumble animation from their tier look and the shared PICKUP_NOTIFIER options.
 */
package selnenor.vault.client.render.hud.module;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.client.gui.button.GlintSweep;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.PixelCrumble;
import selnenor.vault.client.gui.overlay.pickupnotifier.PickupCategories;
import selnenor.vault.client.gui.overlay.pickupnotifier.PickupTierLook;
import selnenor.vault.client.gui.overlay.pickupnotifier.PickupTiers;
import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.hud.InventoryHudHelper;
import selnenor.vault.client.render.hud.module.context.ModuleRenderContext;
import selnenor.vault.client.render.hud.module.settings.ModuleSetting;
import selnenor.vault.client.render.hud.module.settings.SliderSetting;
import selnenor.vault.client.render.hud.module.settings.ToggleButtonSetting;
import selnenor.vault.config.PickupTiersConfig;
import selnenor.vault.core.event.ClientEvents;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModOptions;
import selnenor.vault.init.ModSounds;
import selnenor.vault.item.ItemColours;
import selnenor.vault.network.message.ClientboundPickupLineMessage;
import selnenor.vault.options.types.PickupNotifierDisplayMode;
import selnenor.vault.options.types.PickupNotifierOptions;
import selnenor.vault.util.Alignment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The single INSTANCE receives pickup events and ticks. The static adders and the render path all
 * share the static queue below.
 */
public class PickupNotifierModule extends AbstractHudModule<ModuleRenderContext> {
   /**
    * Adders and event handlers insert while tick and render iterate. The concurrent queue gives
    * weakly consistent iteration, so these never throw ConcurrentModificationException. Queue
    * order is insertion order only; display order always comes from sorting.
    */
   private static final Queue<PickupNotifierModule.PickupEntry> pickupEntries = new ConcurrentLinkedQueue<>();
   /**
    * The static adders and both event listeners check this for null before using it.
    */
   public static PickupNotifierModule INSTANCE = new PickupNotifierModule();
   /**
    * Total rows in the feed, counter rows included; renderModule gives entries 5 minus the number
    * of counter rows.
    */
   private static final int MAX_ROWS = 5;
   private static final int MAX_COUNTER_ROWS = 3;
   private static final int EDITOR_PREVIEW_ROWS = 3;
   private static final int ROW_GAP = 2;
   private static final int ICON_WIDTH = 20;
   private static final int ICON_OFFSET_RIGHT = 4;
   private static final int ICON_SIZE = 16;
   private static final int TEXT_Y = 4;
   private static final int GLINT_MARGIN = 2;
   private static final float GLINT_Z = 200.0F;
   private static final long MERGE_POP_MS = 180L;
   private static final float MERGE_POP_SCALE = 0.25F;
   private static final float STARRED_SCALE = 1.25F;
   private static final long STAR_POP_MS = 420L;
   private static final float STAR_POP_SCALE = 0.5F;
   private static final int COUNTER_BACKGROUND_ALPHA = 20;
   /**
    * Colour of the amount text on counter rows; drawCounterRow uses the same literal.
    */
   private static final int COUNTER_AMOUNT_RGB = 16777045;
   private static final int TICKS_PER_SECOND = 20;
   /**
    * Together with DISPLAY_TICKS_RANGE, this maps the duration slider's 0..1 onto 20..180 ticks.
    */
   private static final int MIN_DISPLAY_TICKS = 20;
   private static final int DISPLAY_TICKS_RANGE = 160;
   private static final int MIN_TEXT_ALPHA = 4;
   private static final String SCRAPPED_LABEL = "Scrapped ";
   private static final String SCRAPPED_MERGE_PREFIX = "scrapped:";
   private static final long CRUMBLE_MS = 400L;
   /**
    * Share of the crumble animation after which the scrap icon starts fading in.
    */
   private static final float SCRAP_ARRIVES_FROM = 0.55F;
   private static final float SCRAP_ARRIVAL_START_SCALE = 0.85F;
   private static final float JACKPOT_DING_PITCH = 1.12F;
   private static final float JACKPOT_DING_VOLUME = 0.85F;
   private static final float BAND_ALPHA = 0.45F;
   private static final int BAND_HEIGHT = 12;
   private static final int BAND_REACH = 6;
   private static final int BAND_ICON_MARGIN = 2;
   private static final long BAND_SLIDE_MS = 260L;
   private static final float BAND_EDGE_SHARE = 0.6F;
   /**
    * Starts at Long.MIN_VALUE so the first jackpot always dings. After that it limits the ding to
    * one per distinct game-time value.
    */
   private long lastJackpotDingTick = Long.MIN_VALUE;

   /**
    * The id, title and description passed to the base HUD module.
    */
   public PickupNotifierModule() {
      super("pickup_notifier", "Pickup Notifier", "Shows the latest items picked up by the player.");
   }

   /**
    * Scraps with the same rarity and piece item share the key "scrapped:<rarity>:<item id>", so
    * they merge into one live line. For example, scrapping 2 and then 3 of the same piece gives
    * one line with amount 5. Calls with a count of zero or less, or with no INSTANCE, are ignored.
    */
   public static void addScrappedLine(VaultGearRarity rarity, int pieceCount, ItemStack pieceSample) {
      if (INSTANCE != null && pieceCount > 0) {
         String key = "scrapped:" + rarity.name() + ":" + pieceSample.m_41720_().getRegistryName();

         for (PickupNotifierModule.PickupEntry existing : pickupEntries) {
            // canMergeKeyed also rejects expired entries, so a faded line is never revived; a new
            // line is queued instead.
            if (existing.canMergeKeyed(key)) {
               existing.mergeKeyed(pieceCount, pieceSample);
               return;
            }
         }

         // Rarity and piece names are captured as strings once. Later merges replace only the icon
         // stack and the amount, so these names never change.
         PickupNotifierModule.ScrappedText scrapped = new PickupNotifierModule.ScrappedText(
            rarity.getDisplayName().getString(), rarity.getColor().m_131265_(), pieceSample.m_41720_().m_41466_().getString()
         );
         pickupEntries.offer(PickupNotifierModule.PickupEntry.scrapped(key, pieceSample, scrapped, pieceCount));
      }
   }

   /**
    * Server-driven line with a caller-chosen merge key. Lines are always created at tier NOTABLE,
    * and the call is ignored when amount is not positive.
    */
   public static void addLabelledLine(
      String mergeKey, ItemStack icon, String label, int textRgb, int amount, ClientboundPickupLineMessage.AmountStyle amountStyle
   ) {
      if (INSTANCE != null && amount > 0) {
         for (PickupNotifierModule.PickupEntry existing : pickupEntries) {
            if (existing.canMergeKeyed(mergeKey)) {
               existing.mergeKeyed(amount, icon);
               // On a merge the amounts add up, but the label, colour and amount style are
               // replaced, so the newest message's text wins.
               existing.line = new PickupNotifierModule.Line(label, textRgb, amountStyle);
               return;
            }
         }

         pickupEntries.offer(PickupNotifierModule.PickupEntry.labelled(mergeKey, icon, new PickupNotifierModule.Line(label, textRgb, amountStyle), amount));
      }
   }

   @Override
   protected void renderModule(ModuleRenderContext context) {
      Minecraft mc = Minecraft.m_91087_();
      // Nothing is drawn while mc.f_91074_ is null. editorPreviewEntries also reads from it.
      if (mc.f_91074_ != null) {
         PickupNotifierOptions options = ModOptions.PICKUP_NOTIFIER.getValue();
         List<PickupNotifierModule.CounterRow> counters = counterRows();
         // Counters claim their rows first, so entries get what is left. For example, two counters
         // leave room for 3 entries.
         List<PickupNotifierModule.PickupEntry> entries = shownEntries(context, 5 - counters.size(), options);
         if (!counters.isEmpty() || !entries.isEmpty()) {
            long now = Util.m_137550_();
            List<PickupNotifierModule.FeedRow> rows = new ArrayList<>();
            // Counter rows are always 22 pixels high: a 20-pixel row plus the 2-pixel gap.
            counters.forEach(counter -> rows.add(new PickupNotifierModule.FeedRow(counter, null, 22)));

            for (PickupNotifierModule.PickupEntry entry : entries) {
               // Rows that have faded to zero alpha take no space, so the feed closes up while
               // they wait for expiry.
               if (!(entry.alpha(options) <= 0.0F)) {
                  rows.add(
                     new PickupNotifierModule.FeedRow(null, entry, Math.round(20.0F * entry.settledScale(options)) + 2)
                  );
               }
            }

            // The trailing 2 removes the gap below the last row.
            int totalHeight = rows.stream().mapToInt(PickupNotifierModule.FeedRow::height).sum() - 2;
            // The stack's bottom lines up with the 108-pixel module height, so new rows push older
            // ones upward. For example, two 22-pixel rows give a total of 42 and a first row top
            // of 66.
            int feedTop = this.baseHeight(context) - totalHeight;
            PoseStack pose = context.getPoseStack();

            for (PickupNotifierModule.FeedRow rowx : rows) {
               // Each row is drawn in its own saved pose. The per-row translation and the scaling
               // in drawEntryRow are undone before the next row.
               pose.m_85836_();
               pose.m_85837_(0.0, feedTop, 0.0);
               if (rowx.counter() != null) {
                  this.drawCounterRow(context, rowx.counter(), options);
               } else if (rowx.entry() != null) {
                  this.drawEntryRow(context, rowx.entry(), options, now);
               }

               pose.m_85849_();
               feedTop += rowx.height();
            }

         }
      }
   }

   /**
    * Walks the category counters in map iteration order. It skips ids with no registered item and
    * counts of zero or less, and stops at three rows.
    */
   private static List<PickupNotifierModule.CounterRow> counterRows() {
      List<PickupNotifierModule.CounterRow> rows = new ArrayList<>();

      for (Map.Entry<ResourceLocation, Long> counter : PickupCategories.get().counters().entrySet()) {
         Item item = ForgeRegistries.ITEMS.getValue(counter.getKey());
         if (item != null && counter.getValue() > 0L) {
            rows.add(new PickupNotifierModule.CounterRow(new ItemStack(item), counter.getValue()));
            if (rows.size() >= 3) {
               break;
            }
         }
      }

      return rows;
   }

   /**
    * Picks the entries first (by rarity or age), then orders them for display. Because merges
    * reset creationTime, a merged entry moves to the newest end.
    */
   private List<PickupNotifierModule.PickupEntry> shownEntries(ModuleRenderContext context, int room, PickupNotifierOptions options) {
      List<PickupNotifierModule.PickupEntry> chosen = context.isEditing()
         ? editorPreviewEntries(room)
         : chosenEntries(room, options);
      Comparator<PickupNotifierModule.PickupEntry> byAge = Comparator.comparingLong(PickupNotifierModule.PickupEntry::getCreationTime);
      return chosen.stream().sorted(options.isNewestOnBottom() ? byAge : byAge.reversed()).toList();
   }

   /**
    * With rarity respected, higher tiers (later enum constants) come first and ties go to the
    * newest; otherwise the order is newest first. Expired entries are filtered here because
    * removal only happens once per tick. Math.max keeps limit from receiving a negative room.
    */
   private static List<PickupNotifierModule.PickupEntry> chosenEntries(int room, PickupNotifierOptions options) {
      Comparator<PickupNotifierModule.PickupEntry> byAgeNewestFirst = Comparator.<PickupNotifierModule.PickupEntry>comparingLong(
            PickupNotifierModule.PickupEntry::getCreationTime
         )
         .reversed();
      Comparator<PickupNotifierModule.PickupEntry> order = options.shouldRespectRarity()
         ? Comparator.<PickupNotifierModule.PickupEntry, PickupTiersConfig.Tier>comparing(PickupNotifierModule.PickupEntry::getTier).reversed().thenComparing(byAgeNewestFirst)
         : byAgeNewestFirst;
      return pickupEntries.stream().filter(entry -> !entry.isExpired()).sorted(order).limit(Math.max(0, room)).toList();
   }

   /**
    * Editor preview made from the item in mc.f_91074_.m_21205_(). Its counts are 1, 2 and 3, so
    * amount prefixes show. Its creation times are 0, 1 and 2, so age sorting keeps the index
    * order. These entries are never queued or ticked, so they stay fully opaque.
    */
   private static List<PickupNotifierModule.PickupEntry> editorPreviewEntries(int room) {
      List<PickupNotifierModule.PickupEntry> preview = new ArrayList<>();
      ItemStack sample = Minecraft.m_91087_().f_91074_.m_21205_();

      for (int i = 0; i < Math.min(3, room); i++) {
         preview.add(PickupNotifierModule.PickupEntry.preview(new ItemStack(sample.m_41720_(), i + 1), i));
      }

      return preview;
   }

   /**
    * Counter rows use no scaling, fading or pop; drawText gets alpha 1 and pop -1.
    */
   private void drawCounterRow(ModuleRenderContext context, PickupNotifierModule.CounterRow counter, PickupNotifierOptions options) {
      // Masking with 16777215 keeps only the 24 RGB bits of the configured colour, so its alpha
      // byte is ignored.
      int colour = options.getColour() & 16777215;
      String name = options.shouldShowItemName() ? counter.stack().m_41786_().getString() : "";
      List<PickupNotifierModule.ColouredText> parts = List.of(
         new PickupNotifierModule.ColouredText(amountPrefix(counter.count(), name, options), 16777045),
         new PickupNotifierModule.ColouredText(name, itemNameRgb(counter.stack(), null, options, colour))
      );
      int textWidth = textWidth(parts);
      int iconWidth = options.shouldShowItemIcon() ? 20 : 0;
      int rowWidth = this.baseWidth(context);
      boolean rightSide = options.isRightAligned();
      // The faint background reaches 3 pixels past the icon and text on both sides. When
      // right-aligned it is mirrored so its right edge sits 3 pixels past the row width.
      int backgroundLeft = rightSide ? rowWidth - iconWidth - textWidth - 3 : -3;
      int backgroundRight = rightSide ? rowWidth + 3 : iconWidth + textWidth + 3;
      // The ARGB value puts alpha 20 in the top byte over a white RGB.
      GuiComponent.m_93172_(context.getPoseStack(), backgroundLeft, 0, backgroundRight, 18, 20 << 24 | 16777215);
      if (options.shouldShowItemIcon()) {
         InventoryHudHelper.renderScaledGuiItem(context.getPoseStack(), iconOf(counter.stack()), this.iconX(context, options), 0, false, 1.0F);
      }

      this.drawText(context.getPoseStack(), parts, this.textLeft(context, options, textWidth), 1.0F, -1.0F);
   }

   /**
    * Order matters: the band is drawn first so the icon and text lie over it, and the glint comes
    * last at z 200.
    */
   private void drawEntryRow(ModuleRenderContext context, PickupNotifierModule.PickupEntry entry, PickupNotifierOptions options, long now) {
      PoseStack pose = context.getPoseStack();
      float scale = entry.rowScale(options, now);
      // Scaling around the aligned edge keeps that edge fixed. On the right side a larger row
      // grows leftward instead of past the row width.
      float pivot = options.isRightAligned() ? this.baseWidth(context) : 0.0F;
      pose.m_85837_(pivot, 0.0, 0.0);
      pose.m_85841_(scale, scale, 1.0F);
      pose.m_85837_(-pivot, 0.0, 0.0);
      float alpha = entry.alpha(options);
      List<PickupNotifierModule.ColouredText> parts = this.textOf(entry, options);
      int textWidth = textWidth(parts);
      int textLeft = this.textLeft(context, options, textWidth);
      // The band needs rarity mode, its own option, and a plain item entry of tier RARE or above
      // (see showsBand).
      if (options.shouldRespectRarity() && options.showsRowBand() && entry.showsBand()) {
         this.drawBand(context, entry, options, textLeft, textWidth, alpha, now);
      }

      if (options.shouldShowItemIcon()) {
         this.drawEntryIcon(context, entry, options, alpha, now);
      }

      this.drawText(pose, parts, textLeft, alpha, entry.mergePopProgress(options, now));
      if (options.shouldRespectRarity()) {
         // The glint covers text and icon plus a 2-pixel margin. Its progress is measured from
         // firstShownMs, so merges do not restart it.
         float sweep = entry.look().glintProgress(entry.getFirstShownMs(), now);
         int iconWidth = options.shouldShowItemIcon() ? 20 : 0;
         int glintLeft = options.isRightAligned() ? textLeft - 2 : -2;
         int glintWidth = textWidth + iconWidth + 2;
         GlintSweep.draw(pose, glintLeft, 0.0F, 200.0F, glintWidth, 16, sweep, alpha, null);
      }
   }

   /**
    * Tinted bar behind a rare row. It slides open over 260 ms from the aligned side and fades from
    * left to right.
    */
   private void drawBand(
      ModuleRenderContext context, PickupNotifierModule.PickupEntry entry, PickupNotifierOptions options, int textLeft, int textWidth, float alpha, long now
   ) {
      int colour = options.getColour() & 16777215;
      Integer beamColour = ItemColours.beamRgbOf(entry.getItemStack().m_41720_());
      // An item's beam colour takes precedence. Otherwise the band uses the colour the name would
      // get.
      int rgb = beamColour != null ? beamColour : itemNameRgb(entry.getItemStack(), entry.look(), options, colour);
      boolean hasIcon = options.shouldShowItemIcon();
      int iconX = this.iconX(context, options);
      boolean rightSide = options.isRightAligned();
      // The extents cover text and icon. They reach 6 pixels past the content on the side away
      // from the aligned edge and 2 pixels on the other side.
      float leftExtent = (hasIcon ? Math.min(textLeft, iconX) : textLeft) - (rightSide ? 6 : 2);
      float rightExtent = (hasIcon ? Math.max(textLeft + textWidth, iconX + 16) : textLeft + textWidth) + (rightSide ? 2 : 6);
      // grow goes 0→1 over the first 260 ms after first show, eased with ease-out cubic.
      float grow = Easing.EASE_OUT_CUBIC.calc(GuiMotion.progress(now - entry.getFirstShownMs(), 260L));
      float width = (rightExtent - leftExtent) * grow;
      if (!(width <= 0.0F)) {
         // Right-aligned bands grow leftward from the right extent; left-aligned bands grow
         // rightward from the left extent.
         float left = rightSide ? rightExtent - width : leftExtent;
         float right = rightSide ? rightExtent : leftExtent + width;
         // With alpha 1, the body uses 0.45 and the 1-pixel edge lines use 0.27.
         float strongAlpha = 0.45F * alpha;
         float weakAlpha = strongAlpha * 0.6F;
         float top = 2.0F;
         PoseStack pose = context.getPoseStack();
         // The gradient always spans the full extents, not the current width. A growing band
         // reveals a fixed fade instead of stretching it.
         fillSidewaysGradient(pose, left, top, right, top + 12.0F, rgb, strongAlpha, 0.0F, leftExtent, rightExtent);
         fillSidewaysGradient(pose, left, top - 1.0F, right, top, rgb, weakAlpha, 0.0F, leftExtent, rightExtent);
         fillSidewaysGradient(pose, left, top + 12.0F, right, top + 12.0F + 1.0F, rgb, weakAlpha, 0.0F, leftExtent, rightExtent);
      }
   }

   /**
    * Fills one axis-aligned quad whose alpha varies only along x. Each edge's alpha comes from its
    * position between gradientFrom and gradientTo.
    */
   private static void fillSidewaysGradient(
      PoseStack pose, float left, float top, float right, float bottom, int rgb, float alphaAtLeft, float alphaAtRight, float gradientFrom, float gradientTo
   ) {
      // The span is at least 1, so equal extents cannot divide by zero.
      float span = Math.max(1.0F, gradientTo - gradientFrom);
      // For example, with the span 0..100, a left edge at 0 and a right edge at 50 get alphaAtLeft
      // and the halfway value.
      float leftAlpha = Mth.m_14179_((left - gradientFrom) / span, alphaAtLeft, alphaAtRight);
      float rightAlpha = Mth.m_14179_((right - gradientFrom) / span, alphaAtLeft, alphaAtRight);
      // Splits packed RGB into 0..1 channels for the vertex colours.
      float red = (rgb >> 16 & 0xFF) / 255.0F;
      float green = (rgb >> 8 & 0xFF) / 255.0F;
      float blue = (rgb & 0xFF) / 255.0F;
      Matrix4f matrix = pose.m_85850_().m_85861_();
      RenderSystem.m_69472_();
      RenderSystem.m_69478_();
      RenderSystem.m_69453_();
      RenderSystem.m_157427_(GameRenderer::m_172811_);
      Tesselator tesselator = Tesselator.m_85913_();
      BufferBuilder buffer = tesselator.m_85915_();
      buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
      // Both right vertices carry rightAlpha and both left vertices carry leftAlpha, so colour
      // never changes vertically.
      buffer.m_85982_(matrix, right, top, 0.0F).m_85950_(red, green, blue, rightAlpha).m_5752_();
      buffer.m_85982_(matrix, left, top, 0.0F).m_85950_(red, green, blue, leftAlpha).m_5752_();
      buffer.m_85982_(matrix, left, bottom, 0.0F).m_85950_(red, green, blue, leftAlpha).m_5752_();
      buffer.m_85982_(matrix, right, bottom, 0.0F).m_85950_(red, green, blue, rightAlpha).m_5752_();
      tesselator.m_85914_();
      RenderSystem.m_69461_();
      RenderSystem.m_69493_();
   }

   /**
    * Plain entries draw the item with gear overlays. Scrapped entries animate from the piece to
    * the scrap item over 400 ms, measured from first show.
    */
   private void drawEntryIcon(ModuleRenderContext context, PickupNotifierModule.PickupEntry entry, PickupNotifierOptions options, float alpha, long now) {
      PoseStack pose = context.getPoseStack();
      int x = this.iconX(context, options);
      ItemStack icon = iconOf(entry.getItemStack());
      if (!entry.isScrapped()) {
         InventoryHudHelper.renderScaledGuiItem(pose, icon, x, 0, false, alpha);
         InventoryHudHelper.renderGearOverlays(pose, icon, x, 0, alpha);
      } else {
         ItemStack scrapIcon = new ItemStack(ModItems.VAULT_SCRAP);
         long age = now - entry.getFirstShownMs();
         float arrive = GuiMotion.progress(age, 400L);
         if (arrive < 1.0F) {
            // The seed comes from the merge key and first-show time. The same entry crumbles
            // identically every frame, and different lines differ.
            PixelCrumble.drawItem(pose, icon, x, 0, arrive, alpha, PixelCrumble.seedOf(entry.crumbleKey() + ":arrive" + entry.getFirstShownMs()));
            // The scrap icon arrives over the last 45% of the crumble. For example, arrive 0.775
            // gives through 0.5.
            float through = Mth.m_14036_((arrive - 0.55F) / 0.45F, 0.0F, 1.0F);
            if (through > 0.0F) {
               // 0.14999998 is 1 − 0.85 in float, so the scrap icon scales from 0.85 up to exactly
               // 1 as through reaches 1.
               float grow = 0.85F + 0.14999998F * Easing.EASE_OUT_CUBIC.calc(through);
               float centreX = x + 8.0F;
               float centreY = 8.0F;
               pose.m_85836_();
               // Scaling around the icon centre (x + 8, 8) keeps the 16-pixel icon from drifting
               // toward the origin.
               pose.m_85837_(centreX, centreY, 0.0);
               pose.m_85841_(grow, grow, 1.0F);
               pose.m_85837_(-centreX, -centreY, 0.0);
               InventoryHudHelper.renderScaledGuiItem(pose, scrapIcon, x, 0, false, alpha * through);
               pose.m_85849_();
            }
         } else {
            InventoryHudHelper.renderScaledGuiItem(pose, scrapIcon, x, 0, false, alpha);
         }
      }
   }

   /**
    * Builds the row text as coloured parts for three kinds of entry: scrapped, labelled, and plain
    * item. Parts are drawn back to back.
    */
   private List<PickupNotifierModule.ColouredText> textOf(PickupNotifierModule.PickupEntry entry, PickupNotifierOptions options) {
      int colour = options.getColour() & 16777215;
      boolean showName = options.shouldShowItemName();
      if (entry.scrapped != null) {
         PickupNotifierModule.ScrappedText s = entry.scrapped;
         // This prefix always ends in a space, because "Scrapped " always follows it.
         String prefixShown = options.shouldShowItemAmount() && entry.getAmount() > 1 ? entry.getAmount() + "× " : "";
         // With names hidden, a scrapped row shows only the amount prefix, which is empty for an
         // amount of 1.
         return !showName
            ? List.of(new PickupNotifierModule.ColouredText(amountPrefix(entry.getAmount(), "", options), colour))
            : List.of(
               new PickupNotifierModule.ColouredText(prefixShown + "Scrapped ", colour),
               new PickupNotifierModule.ColouredText(s.rarityName() + " ", s.rarityRgb()),
               new PickupNotifierModule.ColouredText(s.pieceName(), colour)
            );
      } else if (entry.line != null) {
         PickupNotifierModule.Line line = entry.line;
         String label = showName ? line.label() : "";
         // PLUS always shows "+amount", even for 1 and even with the amount option off. TIMES
         // follows amountPrefix, and NONE shows nothing.
         String amount = switch (line.amountStyle()) {
            case TIMES -> amountPrefix(entry.getAmount(), label, options);
            case PLUS -> "+" + entry.getAmount() + (label.isEmpty() ? "" : " ");
            case NONE -> "";
         };
         return List.of(new PickupNotifierModule.ColouredText(amount, line.rgb()), new PickupNotifierModule.ColouredText(label, line.rgb()));
      } else {
         String name = showName ? entry.getItemStack().m_41786_().getString() : "";
         // The tier look is passed on only in rarity mode, so the grey-name rule applies only
         // there.
         PickupTierLook look = options.shouldRespectRarity() ? entry.look() : null;
         return List.of(
            new PickupNotifierModule.ColouredText(amountPrefix(entry.getAmount(), name, options), colour),
            new PickupNotifierModule.ColouredText(name, itemNameRgb(entry.getItemStack(), look, options, colour))
         );
      }
   }

   /**
    * Precedence: a tier look that greys names gives a fixed colour, then a category colour, then
    * the name's own style colour (if the rarity option is on), and otherwise the configured
    * colour.
    */
   private int itemNameRgb(ItemStack stack, @Nullable PickupTierLook look, PickupNotifierOptions options, int colour) {
      if (look != null && look.greysName()) {
         return 11184810;
      } else {
         Integer categoryColour = PickupCategories.get().nameColourOf(stack);
         if (categoryColour != null) {
            return categoryColour;
         } else {
            TextColor rarity = stack.m_41786_().m_7383_().m_131135_();
            return options.shouldShowItemRarity() && rarity != null ? rarity.m_131265_() : colour;
         }
      }
   }

   /**
    * alpha is 0..1. pop is a 0..1 merge-pop progress, or negative to draw unscaled.
    */
   private void drawText(PoseStack pose, List<PickupNotifierModule.ColouredText> parts, int left, float alpha, float pop) {
      int argbAlpha = Math.round(alpha * 255.0F);
      // The font draws colours whose top alpha bits are zero as opaque. Rounded alpha below 4 is
      // therefore skipped instead of flashing at full strength.
      if (argbAlpha >= 4) {
         Font font = Minecraft.m_91087_().f_91062_;
         pose.m_85836_();
         if (pop >= 0.0F) {
            // The text bumps up by at most 25% around its horizontal centre and y 8, so it swells
            // in place.
            float scale = 1.0F + 0.25F * Easing.BUMP.calc(pop);
            float centreX = (float)left + textWidth(parts) / 2.0F;
            pose.m_85837_(centreX, 8.0, 0.0);
            pose.m_85841_(scale, scale, 1.0F);
            pose.m_85837_(-centreX, -8.0, 0.0);
         }

         float x = (float)left;

         for (PickupNotifierModule.ColouredText part : parts) {
            // Empty parts are skipped; x advances by each drawn part's width, so colours join with
            // no gap.
            if (!part.text().isEmpty()) {
               font.m_92750_(pose, part.text(), x, 4.0F, argbAlpha << 24 | part.rgb() & 16777215);
               x += font.m_92895_(part.text());
            }
         }

         pose.m_85849_();
      }
   }

   /**
    * Sum of the part widths. Empty parts add 0, so this matches the spacing drawText uses.
    */
   private static int textWidth(List<PickupNotifierModule.ColouredText> parts) {
      Font font = Minecraft.m_91087_().f_91062_;
      int width = 0;

      for (PickupNotifierModule.ColouredText part : parts) {
         width += font.m_92895_(part.text());
      }

      return width;
   }

   /**
    * Left-aligned text starts after the 20-pixel icon column. Right-aligned text ends where that
    * column begins, at baseWidth − 20.
    */
   private int textLeft(ModuleRenderContext context, PickupNotifierOptions options, int textWidth) {
      int iconWidth = options.shouldShowItemIcon() ? 20 : 0;
      return options.isRightAligned() ? this.baseWidth(context) - iconWidth - textWidth : iconWidth;
   }

   /**
    * When right-aligned, the 16-pixel icon starts at baseWidth − 16 and ends flush with the row
    * width. For example, baseWidth 120 puts it at 104..120.
    */
   private int iconX(ModuleRenderContext context, PickupNotifierOptions options) {
      return options.isRightAligned() ? this.baseWidth(context) - 20 + 4 : 0;
   }

   /**
    * Returns a count-1 copy, so the rendered icon never takes the stack's count and the caller's
    * stack is not changed.
    */
   private static ItemStack iconOf(ItemStack stack) {
      ItemStack single = stack.m_41777_();
      single.m_41764_(1);
      return single;
   }

   /**
    * For example, 3 and "Iron" give "3× "; 3 with no name gives "3×"; amount 1 gives "".
    */
   private static String amountPrefix(long amount, String name, PickupNotifierOptions options) {
      return options.shouldShowItemAmount() && amount > 1L ? amount + "×" + (name.isEmpty() ? "" : " ") : "";
   }

   /**
    * Routes one item pickup. Counted ids add to the category counter and never reach the feed.
    * Shown items merge into a live matching entry or start a new one. Empty stacks are ignored.
    */
   private void addPickupEntry(ItemStack itemStack) {
      if (!itemStack.m_41619_()) {
         PickupCategories categories = PickupCategories.get();
         ResourceLocation id = itemStack.m_41720_().getRegistryName();
         // A null registry id cannot be counted, so such stacks go to the feed path.
         if (id == null || !categories.isCounted(id)) {
            if (categories.isShown(itemStack)) {
               PickupTiersConfig.Tier tier = PickupTiers.tierOf(itemStack);
               // The ding plays before the merge check, so a jackpot that merges into an existing
               // line still dings.
               if (tier == PickupTiersConfig.Tier.JACKPOT) {
                  this.playJackpotDing();
               }

               for (PickupNotifierModule.PickupEntry entry : pickupEntries) {
                  if (entry.canMerge(itemStack)) {
                     entry.merge(itemStack);
                     return;
                  }
               }

               pickupEntries.offer(PickupNotifierModule.PickupEntry.item(itemStack, tier, categories.isStarred(itemStack)));
            }
         } else {
            categories.count(id, itemStack.m_41613_());
         }
      }
   }

   /**
    * Needs the option on and mc.f_91073_ non-null. The stored tick value means several jackpots
    * within one game tick give only one ding.
    */
   private void playJackpotDing() {
      Minecraft mc = Minecraft.m_91087_();
      if (ModOptions.PICKUP_NOTIFIER.getValue().shouldDingOnJackpot()) {
         if (mc.f_91073_ != null) {
            long tick = mc.f_91073_.m_46467_();
            if (tick != this.lastJackpotDingTick) {
               this.lastJackpotDingTick = tick;
               mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.IDENTIFY_OMEGA, 1.12F, 0.85F));
            }
         }
      }
   }

   /**
    * Expired entries are removed before the decrement. An entry that hits 0 this tick stays queued
    * until the next tick, but chosenEntries already hides it.
    */
   private void tick() {
      pickupEntries.removeIf(PickupNotifierModule.PickupEntry::isExpired);
      pickupEntries.forEach(PickupNotifierModule.PickupEntry::tick);
   }

   @Override
   public HudPosition getPosition() {
      return ModOptions.PICKUP_NOTIFIER.getValue().getHudPosition();
   }

   @Override
   protected Alignment getAnchorPoint() {
      PickupNotifierOptions options = ModOptions.PICKUP_NOTIFIER.getValue();
      // The anchor is the top corner on the chosen side, which matches the edge rows scale around.
      Alignment.Horizontal side = options.isRightAligned() ? Alignment.Horizontal.RIGHT : Alignment.Horizontal.LEFT;
      return new Alignment(side, Alignment.Vertical.TOP);
   }

   @Override
   public void setPosition(HudPosition pos) {
      changeOptions(o -> o.setHudPosition(pos));
   }

   @Override
   public float getScale() {
      return ModOptions.PICKUP_NOTIFIER.getValue().getRenderScale();
   }

   @Override
   public void resetToDefaultPosition() {
      PickupNotifierOptions defaults = ModOptions.PICKUP_NOTIFIER.getDefaultValue();
      // Reset restores both the screen side and the position. Restoring only the position would
      // leave the anchor on the other side.
      changeOptions(o -> o.setScreenSide(defaults.isRightAligned()).setHudPosition(defaults.getHudPosition()));
   }

   @Override
   protected int baseWidth(ModuleRenderContext context) {
      PickupNotifierOptions options = ModOptions.PICKUP_NOTIFIER.getValue();
      Font font = Minecraft.m_91087_().f_91062_;
      int iconWidth = options.shouldShowItemIcon() ? 20 : 0;
      int nameWidth = options.shouldShowItemName() ? font.m_92895_("Sample Item Name x99") : 0;
      return iconWidth + nameWidth;
   }

   @Override
   protected int baseHeight(ModuleRenderContext context) {
      // Five 20-pixel rows plus four 2-pixel gaps: 5 × 20 + 4 × 2 = 108.
      return 108;
   }

   @Override
   public boolean isHidden(ModuleRenderContext context) {
      // OFF always hides. VAULT_ONLY also hides while mc.f_91074_ is null or its level is not a
      // vault level.
      PickupNotifierDisplayMode display = ModOptions.PICKUP_NOTIFIER.getValue().getDisplayMode();
      if (display == PickupNotifierDisplayMode.OFF) {
         return true;
      } else {
         if (display == PickupNotifierDisplayMode.VAULT_ONLY) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null) {
               return true;
            }

            if (!VaultUtils.isVaultLevel(mc.f_91074_.f_19853_)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Edits the current options object in place, then hands it back through setValue.
    */
   private static void changeOptions(Consumer<PickupNotifierOptions> change) {
      PickupNotifierOptions options = ModOptions.PICKUP_NOTIFIER.getValue();
      change.accept(options);
      ModOptions.PICKUP_NOTIFIER.setValue(options);
   }

   private static String onOff(boolean on) {
      return on ? "On" : "Off";
   }

   @Override
   public List<ModuleSetting> getSettings() {
      return List.of(
         new ToggleButtonSetting(
            "display_mode",
            new TextComponent("Show the Feed"),
            new TextComponent("Where the pickup feed shows"),
            () -> ModOptions.PICKUP_NOTIFIER.getValue().getDisplayMode().displayName(),
            () -> changeOptions(o -> o.setDisplayMode(o.getDisplayMode().cycle()))
         ),
         new ToggleButtonSetting(
            "respect_rarity",
            new TextComponent("Respect Rarity"),
            new TextComponent("Rarer pickups show bigger, pop in and stay longer"),
            () -> onOff(ModOptions.PICKUP_NOTIFIER.getValue().shouldRespectRarity()),
            () -> changeOptions(o -> o.setRespectRarity(!o.shouldRespectRarity()))
         ),
         new ToggleButtonSetting(
            "jackpot_ding",
            new TextComponent("Jackpot Ding"),
            new TextComponent("Play a ding when you pick up Jackpot loot"),
            () -> onOff(ModOptions.PICKUP_NOTIFIER.getValue().shouldDingOnJackpot()),
            () -> changeOptions(o -> o.setDingOnJackpot(!o.shouldDingOnJackpot()))
         ),
         new ToggleButtonSetting(
            "screen_side",
            new TextComponent("Screen Side"),
            new TextComponent("Which screen edge the feed hugs; text lines up with it"),
            () -> ModOptions.PICKUP_NOTIFIER.getValue().isRightAligned() ? "Right" : "Left",
            () -> changeOptions(o -> o.setScreenSide(!o.isRightAligned()))
         ),
         new ToggleButtonSetting(
            "show_item_icon",
            new TextComponent("Item Icon"),
            new TextComponent("Draw the item next to its name"),
            () -> onOff(ModOptions.PICKUP_NOTIFIER.getValue().shouldShowItemIcon()),
            () -> changeOptions(o -> o.setShowItemIcon(!o.shouldShowItemIcon()))
         ),
         new ToggleButtonSetting(
            "show_item_name",
            new TextComponent("Item Name"),
            new TextComponent("Write the item name"),
            () -> onOff(ModOptions.PICKUP_NOTIFIER.getValue().shouldShowItemName()),
            () -> changeOptions(o -> o.setShowItemName(!o.shouldShowItemName()))
         ),
         new ToggleButtonSetting(
            "show_item_amount",
            new TextComponent("Amount"),
            new TextComponent("Write how many you picked up"),
            () -> onOff(ModOptions.PICKUP_NOTIFIER.getValue().shouldShowItemAmount()),
            () -> changeOptions(o -> o.setShowItemAmount(!o.shouldShowItemAmount()))
         ),
         new ToggleButtonSetting(
            "show_item_rarity",
            new TextComponent("Rarity Colours"),
            new TextComponent("Names keep the colour of the item"),
            () -> onOff(ModOptions.PICKUP_NOTIFIER.getValue().shouldShowItemRarity()),
            () -> changeOptions(o -> o.setShowItemRarity(!o.shouldShowItemRarity()))
         ),
         new ToggleButtonSetting(
            "new_item_position",
            new TextComponent("Newest Pickup"),
            new TextComponent("Where a new pickup appears in the list"),
            () -> ModOptions.PICKUP_NOTIFIER.getValue().isNewestOnBottom() ? "At the Bottom" : "At the Top",
            () -> changeOptions(o -> o.setNewestOnBottom(!o.isNewestOnBottom()))
         ),
         new SliderSetting(
            "display_duration",
            new TextComponent("Stay on Screen"),
            new TextComponent("How long a pickup stays before it fades"),
            () -> new TextComponent(
               "Stay on Screen: "
                  + String.format(
                     Locale.ROOT,
                     "%.1fs",
                     ModOptions.PICKUP_NOTIFIER.getValue().getDisplayDuration() / 20.0F
                  )
            ),
            () -> (ModOptions.PICKUP_NOTIFIER.getValue().getDisplayDuration() - 20) / 160.0F,
            value -> changeOptions(o -> o.setDisplayDuration(Math.round(20.0F + value * 160.0F)))
         ),
         new SliderSetting(
            "scale",
            new TextComponent("Size"),
            new TextComponent("How big the feed is"),
            () -> new TextComponent("Size: " + Math.round(ModOptions.PICKUP_NOTIFIER.getValue().getScale() * 100.0F) + "%"),
            () -> ModOptions.PICKUP_NOTIFIER.getValue().getScale() - 0.5F,
            val -> changeOptions(o -> o.setScale(0.5F + val))
         )
      );
   }

   static {
      // Reacts only when the event's player is the same object as mc.f_91074_.
      CommonEvents.NEW_PICKUP_EVENT.register(PickupNotifierModule.class, event -> {
         if (event.getPlayer() == Minecraft.m_91087_().f_91074_) {
            if (INSTANCE != null) {
               INSTANCE.addPickupEntry(event.getItemStack());
            }
         }
      });
      // Runs at the end of each client tick and skips while m_91104_() is true, so lifetimes do
      // not run down then.
      ClientEvents.CLIENT_TICK.at(TickEvent.Phase.END).register(PickupNotifierModule.class, event -> {
         if (!Minecraft.m_91087_().m_91104_()) {
            if (INSTANCE != null) {
               INSTANCE.tick();
            }
         }
      });
   }

   /**
    * One run of text drawn in one RGB colour.
    */
   public record ColouredText(String text, int rgb) {
   }

   /**
    * One feed line. ticksLeft sets its lifetime and fade. creationTime is moved by merges and
    * drives ordering and the starred pop. firstShownMs never changes and drives the band, glint,
    * crumble and tier animations.
    */
   public static class PickupEntry {
      public static final int HEIGHT = 20;
      private ItemStack itemStack;
      private final PickupTiersConfig.Tier tier;
      private final boolean starred;
      @Nullable
      private final String mergeKey;
      @Nullable
      private PickupNotifierModule.Line line;
      @Nullable
      private final PickupNotifierModule.ScrappedText scrapped;
      private int amount;
      private int ticksLeft;
      private long creationTime;
      private final long firstShownMs;
      private long mergedAtMs;

      private PickupEntry(
         ItemStack itemStack,
         PickupTiersConfig.Tier tier,
         boolean starred,
         @Nullable String mergeKey,
         @Nullable PickupNotifierModule.Line line,
         @Nullable PickupNotifierModule.ScrappedText scrapped,
         int amount,
         long shownAtMs
      ) {
         // Keeps its own copy, so later changes to the caller's stack do not alter the icon or
         // merge checks.
         this.itemStack = itemStack.m_41777_();
         this.tier = tier;
         this.starred = starred;
         this.mergeKey = mergeKey;
         this.line = line;
         this.scrapped = scrapped;
         this.amount = amount;
         this.creationTime = shownAtMs;
         this.firstShownMs = shownAtMs;
         // Set last because displayTicks reads the tier through look().
         this.ticksLeft = this.displayTicks();
      }

      static PickupNotifierModule.PickupEntry item(ItemStack itemStack, PickupTiersConfig.Tier tier, boolean starred) {
         // The amount starts at the picked-up stack's count.
         return new PickupNotifierModule.PickupEntry(itemStack, tier, starred, null, null, null, itemStack.m_41613_(), Util.m_137550_());
      }

      static PickupNotifierModule.PickupEntry labelled(
         String mergeKey, ItemStack icon, PickupNotifierModule.Line line, int amount
      ) {
         return new PickupNotifierModule.PickupEntry(
            icon, PickupTiersConfig.Tier.NOTABLE, false, mergeKey, line, null, amount, Util.m_137550_()
         );
      }

      static PickupNotifierModule.PickupEntry scrapped(
         String mergeKey, ItemStack pieceSample, PickupNotifierModule.ScrappedText scrapped, int pieceCount
      ) {
         return new PickupNotifierModule.PickupEntry(
            pieceSample, PickupTiers.scrappedTier(), false, mergeKey, null, scrapped, pieceCount, Util.m_137550_()
         );
      }

      static PickupNotifierModule.PickupEntry preview(ItemStack itemStack, int index) {
         // The index replaces the show time so previews sort in index order.
         return new PickupNotifierModule.PickupEntry(
            itemStack, PickupTiers.tierOf(itemStack), false, null, null, null, itemStack.m_41613_(), index
         );
      }

      /**
       * Stops at 0, so ticksLeft never goes negative and isExpired stays true.
       */
      public void tick() {
         if (this.ticksLeft > 0) {
            this.ticksLeft--;
         }
      }

      public boolean isExpired() {
         return this.ticksLeft <= 0;
      }

      boolean isScrapped() {
         return this.scrapped != null;
      }

      boolean showsBand() {
         // Only plain item entries of RARE tier or above get a band; scrapped and labelled lines
         // never do.
         return this.scrapped == null && this.line == null && this.tier.ordinal() >= PickupTiersConfig.Tier.RARE.ordinal();
      }

      PickupTiersConfig.Tier getTier() {
         return this.tier;
      }

      PickupTierLook look() {
         return PickupTierLook.of(this.tier);
      }

      String crumbleKey() {
         // Unkeyed entries get an empty key; scrapped entries always have one.
         return this.mergeKey != null ? this.mergeKey : "";
      }

      long getFirstShownMs() {
         return this.firstShownMs;
      }

      /**
       * Used for row height: it is the size a row settles at, without pop animation.
       */
      float settledScale(PickupNotifierOptions options) {
         if (options.shouldRespectRarity()) {
            return this.look().settledScale();
         } else {
            return this.starred ? 1.25F : 1.0F;
         }
      }

      float rowScale(PickupNotifierOptions options, long now) {
         if (options.shouldRespectRarity()) {
            return this.look().rowScale(this.firstShownMs, now);
         } else if (!this.starred) {
            return 1.0F;
         } else {
            // age comes from creationTime, so each merge replays the star pop: 1.25 plus 0.5 ×
            // BUMP over 420 ms.
            long age = now - this.creationTime;
            return 1.25F + 0.5F * Easing.BUMP.calc(GuiMotion.progress(age, 420L));
         }
      }

      float mergePopProgress(PickupNotifierOptions options, long now) {
         // A merge pop is suppressed while the row itself pops. Outside rarity mode that covers
         // every starred row, so starred rows never merge-pop.
         boolean rowIsPopping = options.shouldRespectRarity() ? this.look().isPopping(this.firstShownMs, now) : this.starred;
         // mergedAtMs stays 0 until the first merge. -1 tells drawText not to scale.
         return this.mergedAtMs > 0L && !rowIsPopping ? GuiMotion.playingProgress(now - this.mergedAtMs, 180L) : -1.0F;
      }

      float alpha(PickupNotifierOptions options) {
         if (!options.shouldFade()) {
            return 1.0F;
         } else {
            // The fade starts once ticksLeft drops below the removal time. For example, removal
            // time 40 and 10 ticks left give 0.25; Math.max guards a removal time of 0.
            float left = (float)this.ticksLeft / Math.max(1, options.getRemovalTime());
            return Mth.m_14036_(left, 0.0F, 1.0F);
         }
      }

      private int displayTicks() {
         PickupNotifierOptions options = ModOptions.PICKUP_NOTIFIER.getValue();
         int base = options.getDisplayDuration();
         if (!options.shouldRespectRarity()) {
            return base;
         } else {
            PickupTierLook look = this.look();
            // In rarity mode the tier look may change the stay, but never below 20 ticks.
            return Math.max(20, look.stayTicks(base));
         }
      }

      boolean canMergeKeyed(String key) {
         // Keys are compared by equals on the given key, so an entry with a null mergeKey never
         // matches.
         return key.equals(this.mergeKey) && !this.isExpired();
      }

      void mergeKeyed(int addedAmount, ItemStack sample) {
         // The newest sample becomes the icon; the amount is added in markMerged.
         this.itemStack = sample.m_41777_();
         this.markMerged(addedAmount);
      }

      public boolean canMerge(ItemStack other) {
         // Only unkeyed entries merge by item, using ItemStack.m_150942_ against the stored copy.
         return this.mergeKey == null && !other.m_41619_() && ItemStack.m_150942_(this.itemStack, other) && !this.isExpired();
      }

      public void merge(ItemStack other) {
         // Re-checks canMerge, so calling merge on a non-matching stack does nothing.
         if (this.canMerge(other)) {
            this.markMerged(other.m_41613_());
         }
      }

      /**
       * Adds the amount, gives the entry a fresh lifetime and makes it sort as newest. It also
       * records when the merge pop starts.
       */
      private void markMerged(int addedAmount) {
         this.amount += addedAmount;
         this.ticksLeft = this.displayTicks();
         this.creationTime = Util.m_137550_();
         this.mergedAtMs = this.creationTime;
      }

      public ItemStack getItemStack() {
         return this.itemStack;
      }

      public int getAmount() {
         return this.amount;
      }

      public long getCreationTime() {
         return this.creationTime;
      }
   }

   /**
    * Category counter shown as its own row, at most three per frame.
    */
   public record CounterRow(ItemStack stack, long count) {
   }

   /**
    * Text and amount style of a server-sent line, replaced wholesale on merge.
    */
   public static record Line(String label, int rgb, ClientboundPickupLineMessage.AmountStyle amountStyle) {
   }

   public static record ScrappedText(String rarityName, int rarityRgb, String pieceName) {
   }

   /**
    * Exactly one of counter or entry is set. height includes the 2-pixel gap below the row.
    */
   private record FeedRow(@Nullable selnenor.vault.client.render.hud.module.PickupNotifierModule.CounterRow counter, @Nullable selnenor.vault.client.render.hud.module.PickupNotifierModule.PickupEntry entry, int height) {
   }
}
