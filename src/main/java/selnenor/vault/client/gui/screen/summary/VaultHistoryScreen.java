/*
 * Shows the local player's finished vault runs as a scrollable table that can be filtered to
 * pinned vaults and sorted by level, XP or a chosen stat, with career totals on a line beneath it.
 * The constructor turns each snapshot that holds stats for this player into a Run, newest first.
 * Each frame takes the display lines from a cache, builds missing per-run stats within a time
 * budget, then draws the filter chips, the list and the career line. All clicks go through hit
 * regions registered on OptionsInput: a header cycles the sort, the star sends the vault id to the
 * server in a favorite message, and a row opens the end screen. Right-clicking a stat header opens
 * the column picker, whose pick rewrites the column option and clears the line cache.
 */
package selnenor.vault.client.gui.screen.summary;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.data.ClientHistoricFavoritesData;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementScreen;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.PixelGlyph;
import selnenor.vault.client.gui.screen.greed.GreedHoverTooltips;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsScroll;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.gui.screen.stats.StatListRow;
import selnenor.vault.client.gui.screen.stats.StatPick;
import selnenor.vault.client.gui.style.GuiStyleColours;
import selnenor.vault.client.gui.style.InsetInk;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.greed.GreedVaults;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.stat.VaultSnapshot;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModOptions;
import selnenor.vault.network.message.ServerboundAddHistoricFavoriteMessage;
import selnenor.vault.network.message.ServerboundSendSnapshotLinkMessage;
import selnenor.vault.network.message.VaultPlayerHistoricDataMessage;
import selnenor.vault.util.TextUtil;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

public class VaultHistoryScreen extends AbstractElementScreen {
   /**
    * Layout in GUI pixels: a 420 by 214 window with an 8 pixel pad, and the list starting 20 below
    * the top and 172 tall. The career line therefore sits at 20 + 172 + 7 = 199, and the list
    * width is 404 - 8 - 1 = 395, which leaves room for the scrollbar track and its one pixel gap.
    */
   private static final int WIDTH = 420;
   private static final int HEIGHT = 214;
   private static final int PAD = 8;
   private static final int TITLE_Y = 8;
   private static final int CHIP_Y = 4;
   private static final int CHIP_HEIGHT = 13;
   private static final int CHIP_GAP = 3;
   private static final int CHIP_TEXT_PAD = 12;
   private static final int LIST_TOP = 20;
   private static final int LIST_HEIGHT = 172;
   private static final int TRACK_WIDTH = 8;
   private static final int TRACK_GAP = 1;
   private static final int INNER_PAD = 3;
   private static final int HEADER_HEIGHT = 13;
   private static final int ROW_HEIGHT = 14;
   private static final int DAY_HEIGHT = 12;
   private static final int TEXT_TOP = 3;
   private static final int CAREER_GAP = 7;
   private static final int CAREER_SEGMENT_GAP = 12;
   private static final int STAR_X = 0;
   private static final int STAR_SIZE = 9;
   private static final int STRIP_X = 12;
   private static final int STRIP_WIDTH = 2;
   private static final int LEVEL_RIGHT = 36;
   private static final int OBJECTIVE_X = 41;
   private static final int XP_RIGHT = 190;
   private static final int XP_WIDTH = 44;
   private static final int STAT_WIDTH = 44;
   private static final int STAT_COLUMNS = 4;
   private static final int STAT_ICON = 9;
   private static final int ROW_WIDTH = 389;
   private static final int BUTTON_SIZE = 12;
   private static final int SHARE_X = 377;
   private static final int ARROW_GAP = 2;
   private static final int DARK_TEXT = 4210752;
   private static final int SOFT_TEXT = 5592405;
   private static final int WHITE = 16777215;
   private static final int GREED_GOLD = 16755200;
   private static final String MISSING_STAT = "-";
   private static final float HEADER_RULE_ALPHA_SHARE = 0.5F;
   private static final float HOVER_RATE = 18.0F;
   private static final float WHEEL_STEP = 14.0F;
   private static final float STAR_IDLE_ALPHA = 0.3F;
   private static final float STAR_ROW_HOVER_ALPHA = 0.7F;
   private static final float STAR_POP = 0.5F;
   private static final long STAR_POP_MS = 260L;
   private static final long ROW_APPEAR_MS = 140L;
   private static final long ROW_STAGGER_MS = 18L;
   private static final float ROW_APPEAR_SLIDE = 6.0F;
   /**
    * 3,000,000 nanoseconds is 3 ms, the time each frame may spend building run stats before it
    * stops.
    */
   private static final long STAT_BUILD_BUDGET_NANOS = 3000000L;
   /**
    * These patterns use an English locale, so day and month names do not follow the system
    * language, while the zone used with them is the system default.
    */
   private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH);
   private static final DateTimeFormatter DAY_WITH_YEAR = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.ENGLISH);
   private static final DateTimeFormatter DAY_AND_TIME = DateTimeFormatter.ofPattern("EEE d MMM yyyy, HH:mm", Locale.ENGLISH);
   private static final Component BEFORE_GREED_XP_BONUS = new TextComponent("Before your Greed XP bonus").m_130940_(ChatFormatting.DARK_GRAY);
   /**
    * Captured once from the local player at construction; it picks each snapshot's stat collector
    * and is passed to every stats build.
    */
   private final UUID asPlayer;
   private final VaultPlayerHistoricDataMessage.Career career;
   /**
    * Kept newest first after construction and never re-sorted; the DATE order relies on this,
    * because lines() applies no sort for that column.
    */
   private final List<VaultHistoryScreen.Run> runs = new ArrayList<>();
   private final OptionsCanvas canvas;
   private final OptionsInput input;
   private final OptionsWidgets widgets;
   private final OptionsScroll scroll;
   private final GreedHoverTooltips hoverTooltips;
   private final EndScreenStatPicker picker;
   /**
    * sortStatSlot is -1 unless sortColumn is STAT, and pickerSlot is -1 while the stat picker is
    * closed.
    */
   private VaultHistoryScreen.Filter filter;
   private VaultHistoryScreen.SortColumn sortColumn;
   private int sortStatSlot;
   private boolean ascending;
   private int pickerSlot;
   /**
    * -1 until the first frame sets it; restartList also resets it, and the staggered row entry
    * animation counts from it.
    */
   private long listShownAt;
   /**
    * Counts stats built by buildStatsWithinBudget; it joins the cache key only under STAT sorting,
    * so building stats reorders the list only then.
    */
   private int builtStatsCount;
   @Nullable
   private VaultHistoryScreen.LinesKey cachedLinesKey;
   private List<VaultHistoryScreen.Line> cachedLines;

   public VaultHistoryScreen(List<VaultSnapshot> snapshots, VaultPlayerHistoricDataMessage.Career career, Component title) {
      super(title, ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);
      this.canvas = new OptionsCanvas();
      this.input = new OptionsInput();
      this.widgets = new OptionsWidgets(this.canvas, this.input);
      this.scroll = new OptionsScroll();
      this.hoverTooltips = new GreedHoverTooltips();
      this.picker = new EndScreenStatPicker(this.canvas, this.input, "history");
      this.filter = VaultHistoryScreen.Filter.ALL;
      this.sortColumn = VaultHistoryScreen.SortColumn.DATE;
      this.sortStatSlot = -1;
      this.pickerSlot = -1;
      this.listShownAt = -1L;
      this.cachedLines = List.of();
      // Throws a NullPointerException with this message when there is no local player, so the
      // screen can only be built in game.
      this.asPlayer = Objects.requireNonNull(Minecraft.m_91087_().f_91074_, "Vault History opened without a player").m_142081_();
      this.career = career;

      // Snapshots whose end state has no collector for this player are left out, so they never
      // count towards the list, pins or the header stats.
      for (VaultSnapshot snapshot : snapshots) {
         StatCollector collector = snapshot.getEnd().get(Vault.STATS).get(this.asPlayer);
         if (collector != null) {
            this.runs.add(new VaultHistoryScreen.Run(snapshot, collector));
         }
      }

      // Descending by timestamp; the sort is stable, so runs with equal timestamps keep the order
      // they came in.
      this.runs.sort(Comparator.<VaultHistoryScreen.Run>comparingLong(run -> run.timestamp).reversed());
      if (!this.runs.isEmpty()) {
         // The picker lists its stats from the first run's stats, and columnStat searches built
         // stats, so this builds the newest run's stats up front.
         this.runs.get(0).stats(this.asPlayer);
      }
   }

   public boolean m_7043_() {
      return false;
   }

   /**
    * Draws one frame. Input and canvas frames begin before anything registers hits, and the list
    * is drawn before the picker so the picker covers it. Tooltips come last, after every frame has
    * ended.
    */
   @Override
   public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
      this.m_7333_(poseStack);
      this.hoverTooltips.beginFrame();
      this.elementRenderer.beginFrame();
      this.canvas.beginFrame(this.elementRenderer, poseStack);
      this.input.beginFrame(mouseX, mouseY);
      // Only the first frame lands here, so the row entry animation starts when the screen is
      // first drawn, not when it is built.
      if (this.listShownAt < 0L) {
         this.listShownAt = this.input.now();
      }

      List<VaultHistoryScreen.Line> lines = this.currentLines();
      // Runs before any drawing, so stats built here show in cells this same frame, although a
      // STAT sort picks up the new order only on the next frame's key.
      this.buildStatsWithinBudget(lines);
      // Centres the window and rounds it to whole pixels; for a width of 854 the left edge is (854
      // - 420) / 2 = 217.
      float x = Math.round((this.f_96543_ - 420) / 2.0F);
      float y = Math.round((this.f_96544_ - 214) / 2.0F);
      this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, x, y, 420.0F, 214.0F);
      this.canvas.text(this.f_96539_.getString(), x + 8.0F + 1.0F, y + 8.0F, 4210752, false);
      this.drawChips(x + 420.0F - 8.0F, y + 4.0F);
      this.drawList(x + 8.0F, y + 20.0F, lines);
      this.drawCareer(x + 8.0F + 1.0F, y + 20.0F + 172.0F + 7.0F);
      // The picker draws inside the window, 6 below its top and 202 tall; its close callback and
      // ColumnPick.pick both set pickerSlot back to -1.
      if (this.pickerSlot >= 0 && !this.runs.isEmpty()) {
         this.picker
            .draw(
               x + 8.0F,
               y + 6.0F,
               404.0F,
               202.0F,
               this.f_96543_,
               this.f_96544_,
               "Column " + (this.pickerSlot + 1) + " stat",
               this.runs.get(0).stats(this.asPlayer),
               new VaultHistoryScreen.ColumnPick(this.pickerSlot),
               () -> this.pickerSlot = -1
            );
      }

      this.canvas.endFrame();
      this.elementRenderer.endFrame();
      this.input.endFrame();
      // Tooltips gathered during the frame are drawn after the canvas has ended, so they sit above
      // every panel, the picker included.
      this.hoverTooltips.render(this, this.input, poseStack, mouseX, mouseY);
   }

   /** Once per change to anything these lines are built from, and not once per frame. */
   private List<VaultHistoryScreen.Line> currentLines() {
      // Today's date is part of the key so that when the day changes, labels such as Today and
      // Yesterday are rebuilt.
      LocalDate today = LocalDate.now(ZoneId.systemDefault());
      // For any sort other than STAT the built count is fixed at 0, so stats built in the
      // background do not rebuild the list every frame.
      VaultHistoryScreen.LinesKey key = new VaultHistoryScreen.LinesKey(
         this.filter, this.sortColumn, this.sortStatSlot, this.ascending, ClientHistoricFavoritesData.getRevision(),
         this.sortColumn == VaultHistoryScreen.SortColumn.STAT ? this.builtStatsCount : 0, today
      );
      // A null cached key never equals a new key, so the first call and any call after
      // ColumnPick.pick always rebuild.
      if (!key.equals(this.cachedLinesKey)) {
         this.cachedLines = this.lines(today);
         this.cachedLinesKey = key;
      }

      return this.cachedLines;
   }

   /** The shown runs sorted, with a date line leading each day when sorting by date. */
   private List<VaultHistoryScreen.Line> lines(LocalDate today) {
      List<VaultHistoryScreen.Run> shown = new ArrayList<>();
      // Any filter other than ALL keeps only favorites, which with two filters means PINNED.
      boolean pinnedOnly = this.filter != VaultHistoryScreen.Filter.ALL;

      for (VaultHistoryScreen.Run run : this.runs) {
         if (pinnedOnly && !ClientHistoricFavoritesData.isFavorite(run.vaultId)) {
            continue;
         }

         shown.add(run);
      }

      // Runs without built stats are checked before statValue, so sorting never builds stats
      // itself; they sort at -1, as runs lacking the stat do, until the budget builds them.
      if (this.sortColumn == VaultHistoryScreen.SortColumn.STAT) {
         String key = this.columnKey(this.sortStatSlot);
         shown.sort(this.ordered(Comparator.<VaultHistoryScreen.Run>comparingDouble(run -> run.stats == null ? -1.0 : run.statValue(this.asPlayer, key))));
      } else if (this.sortColumn == VaultHistoryScreen.SortColumn.LEVEL) {
         shown.sort(this.ordered(Comparator.<VaultHistoryScreen.Run>comparingInt(run -> run.level)));
      } else if (this.sortColumn == VaultHistoryScreen.SortColumn.XP) {
         shown.sort(this.ordered(Comparator.<VaultHistoryScreen.Run>comparingInt(run -> run.xp)));
      }

      List<VaultHistoryScreen.Line> lines = new ArrayList<>();
      String lastDay = null;

      // index is the row's place in the sorted, filtered list, so the entry stagger follows what
      // is shown and not the stored order.
      for (int index = 0; index < shown.size(); index++) {
         VaultHistoryScreen.Run run = shown.get(index);
         String day;
         // Only under DATE sorting is a day line added, and only when the label differs from the
         // previous row's. Runs from today, today and yesterday give Today, run, run, Yesterday,
         // run.
         if (this.sortColumn == VaultHistoryScreen.SortColumn.DATE && !(day = dayLabel(run.timestamp, today)).equals(lastDay)) {
            lines.add(new VaultHistoryScreen.DayLine(day));
            lastDay = day;
         }

         lines.add(new VaultHistoryScreen.RunLine(run, index));
      }

      return lines;
   }

   /** A tie keeps the newest first whichever way the column flips. */
   private Comparator<VaultHistoryScreen.Run> ordered(Comparator<VaultHistoryScreen.Run> ascendingOrder) {
      // Only the column comparator is reversed; the newest-first tiebreak is appended afterwards
      // and so keeps its own direction.
      Comparator<VaultHistoryScreen.Run> newestFirst = Comparator.<VaultHistoryScreen.Run>comparingLong(run -> run.timestamp).reversed();
      return (this.ascending ? ascendingOrder : ascendingOrder.reversed()).thenComparing(newestFirst);
   }

   /** Builds the stats of shown runs that have none yet, stopping once a small per-frame time budget is spent. */
   private void buildStatsWithinBudget(List<VaultHistoryScreen.Line> lines) {
      // The deadline is checked only after a build, so every frame with a missing stat builds at
      // least one, and a slow build can run past the budget.
      long deadline = System.nanoTime() + 3000000L;

      for (VaultHistoryScreen.Line line : lines) {
         // Only lines already shown are visited, so runs hidden by the pinned filter are not built
         // until they appear.
         if (line instanceof VaultHistoryScreen.RunLine runLine && runLine.run().stats == null) {
            runLine.run().stats(this.asPlayer);
            // Under STAT sorting this changes the cache key, so the next frame re-sorts with the
            // new value.
            this.builtStatsCount++;
            if (System.nanoTime() >= deadline) {
               return;
            }
         }
      }
   }

   /**
    * Everything the lines from {@link #lines} depend on. The built count is part of it when sorting by a
    * stat, because a run whose stats are not built yet sorts as -1, so building them can reorder the list.
    */
   private record LinesKey(
      VaultHistoryScreen.Filter filter, VaultHistoryScreen.SortColumn sortColumn, int sortStatSlot, boolean ascending, int favoritesRevision,
      int builtStatsCount, LocalDate today
   ) {
   }

   /**
    * A non-positive timestamp is treated as unknown and grouped under Earlier. Other days compare
    * in the system zone: Today, Yesterday, a weekday, day and short month for the current year,
    * and the year appended otherwise.
    */
   private static String dayLabel(long epochSeconds, LocalDate today) {
      if (epochSeconds <= 0L) {
         return "Earlier";
      } else {
         LocalDate day = Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()).toLocalDate();
         if (day.equals(today)) {
            return "Today";
         } else if (day.equals(today.minusDays(1L))) {
            return "Yesterday";
         } else {
            return (day.getYear() == today.getYear() ? DAY : DAY_WITH_YEAR).format(day);
         }
      }
   }

   /**
    * Slots beyond the stored list fall back to the default list, which must then hold that slot or
    * List.get throws.
    */
   private String columnKey(int slot) {
      List<String> columns = ModOptions.VAULT_HISTORY_COLUMNS.getValue();
      return slot < columns.size() ? columns.get(slot) : ModOptions.VAULT_HISTORY_COLUMNS.getDefaultValue().get(slot);
   }

   /**
    * Returns the stat for this slot from the first run in list order whose stats are built, or
    * null while none has it, in which case the header shows a question mark.
    */
   @Nullable
   private EndScreenStat columnStat(int slot) {
      String key = this.columnKey(slot);

      for (VaultHistoryScreen.Run run : this.runs) {
         EndScreenStat stat = run.stats == null ? null : run.stats.stat(key);
         if (stat != null) {
            return stat;
         }
      }

      return null;
   }

   /**
    * Counts over all runs whatever the filter, so the Pinned chip shows the full number; it is
    * recomputed every frame.
    */
   private int pinnedCount() {
      int pinned = 0;

      for (VaultHistoryScreen.Run run : this.runs) {
         if (ClientHistoricFavoritesData.isFavorite(run.vaultId)) {
            pinned++;
         }
      }

      return pinned;
   }

   /**
    * Laid out from the right edge inward: Pinned ends at the edge, and All sits 3 to its left,
    * each chip being its text width plus 12.
    */
   private void drawChips(float right, float y) {
      String pinned = "Pinned (" + this.pinnedCount() + ")";
      float pinnedWidth = this.canvas.textWidth(pinned) + 12.0F;
      float allWidth = this.canvas.textWidth("All") + 12.0F;
      this.drawChip("chip:pinned", pinned, right - pinnedWidth, y, pinnedWidth, VaultHistoryScreen.Filter.PINNED);
      this.drawChip("chip:all", "All", right - pinnedWidth - 3.0F - allWidth, y, allWidth, VaultHistoryScreen.Filter.ALL);
   }

   private void drawChip(String id, String label, float x, float y, float width, VaultHistoryScreen.Filter chipFilter) {
      this.widgets
         .button(id, label, x, y, width, 13.0F)
         .selected(this.filter == chipFilter)
         .onClick(() -> this.showFilter(chipFilter))
         .tooltip(
            () -> List.of(
               new TextComponent(
                  chipFilter == VaultHistoryScreen.Filter.ALL ? "Your newest 50 vaults and every pinned one" : "Only your pinned vaults"
               )
            )
         )
         .draw();
   }

   /**
    * Clicking the chip already selected does nothing. A change resets the scroll and replays the
    * entry animation, and the new filter in the key rebuilds the lines.
    */
   private void showFilter(VaultHistoryScreen.Filter chosen) {
      if (this.filter != chosen) {
         this.filter = chosen;
         this.restartList();
      }
   }

   /**
    * Resets scroll and animation only; the lines themselves are rebuilt through the cache key.
    */
   private void restartList() {
      this.scroll.reset();
      this.listShownAt = this.input.now();
   }

   private void drawList(float listX, float listY, List<VaultHistoryScreen.Line> lines) {
      InsetInk ink = InsetInk.current();
      float listWidth = 395.0F;
      float innerX = listX + 3.0F;
      float headerY = listY + 2.0F;
      // The body starts below the 2 pixel inset, the 13 pixel header and a 1 pixel rule, at listY
      // + 16, so its height is 172 - 2 - 16 = 154.
      float bodyTop = headerY + 13.0F + 1.0F;
      float bodyHeight = listY + 172.0F - 2.0F - bodyTop;
      this.canvas.nineSlice(ink.inset(), listX, listY, listWidth, 172.0F);
      // With 20 runs under a level sort the content is 20 * 14 = 280, so the list can scroll 280 -
      // 154 = 126; under DATE sorting the day lines add 12 each.
      int contentHeight = lines.stream().mapToInt(VaultHistoryScreen.Line::height).sum();
      float maxScroll = Math.max(0.0F, contentHeight - bodyHeight);
      // The scroll range is updated before the wheel hit is registered and before rows read
      // scroll.shown(), so they use this frame's limit.
      this.scroll.update(maxScroll, this.input.deltaSeconds());
      this.input
         .hit(this.canvas, "list", listX, listY, listWidth, 172.0F)
         .scrollsList(direction -> this.scroll.scrollBy(direction * 14.0F));
      GuiStyleColours.drawWithOwnColours(() -> this.drawHeader(ink, innerX, headerY));
      this.canvas.fill(listX + 1.0F, bodyTop - 1.0F, listWidth - 2.0F, 1.0F, ink.rule(), ink.ruleAlpha() * 0.5F);
      // Rows and share buttons are clipped to the body, so a partly scrolled row is cut at the
      // header rule and at the bottom edge.
      this.canvas.pushClip(listX + 1.0F, bodyTop, listWidth - 2.0F, bodyHeight);
      List<VaultHistoryScreen.RunPlacement> placements = new ArrayList<>();
      GuiStyleColours.drawWithOwnColours(() -> {
         if (lines.isEmpty()) {
            this.drawEmpty(ink, innerX, bodyTop);
         }

         // The scroll offset is rounded so rows land on whole pixels while the scroll animates.
         float lineY = Math.round(bodyTop - this.scroll.shown());

         for (VaultHistoryScreen.Line line : lines) {
            // Lines wholly above or below the body are skipped, yet lineY still advances by their
            // height so later rows stay in place.
            if (!(lineY + line.height() < bodyTop) && !(lineY > bodyTop + bodyHeight)) {
               if (line instanceof VaultHistoryScreen.DayLine day) {
                  this.drawDay(ink, day, innerX, lineY);
               } else if (line instanceof VaultHistoryScreen.RunLine runLine) {
                  placements.add(this.drawRun(ink, runLine, innerX, lineY));
               }
            }

            lineY += (float)line.height();
         }
      });
      // Share buttons are drawn after every row, outside the own-colours block but still inside
      // the clip, using the placements gathered during the row pass.
      placements.forEach(this::drawShareButton);
      this.canvas.popClip();
      // The track sits 1 right of the list, at listX + 396, and is 8 wide; the slim bar inside it
      // is inset by 1 on each side, hence 170 tall.
      float trackX = listX + listWidth + 1.0F;
      this.canvas.nineSlice(ScreenTextures.INSET_GREY_BACKGROUND, trackX, listY, 8.0F, 172.0F);
      this.widgets.slimScrollbar("scrollbar", trackX + 1.0F, listY + 1.0F, 170.0F, maxScroll, this.scroll);
   }

   private void drawEmpty(InsetInk ink, float innerX, float bodyTop) {
      String message = this.filter == VaultHistoryScreen.Filter.PINNED
         ? "No pinned vaults yet. Click the star on a vault to pin it."
         : "No finished vaults yet.";
      // Centred on the 389 pixel row width rather than the full list width.
      float centre = innerX + 389.0F / 2.0F;
      this.canvas.textCentered(message, centre, bodyTop + 8.0F, ink.zero(), ink.shadow());
   }

   private void drawHeader(InsetInk ink, float innerX, float headerY) {
      float textY = headerY + 3.0F;
      // A label colour of -1 makes the header use the ink's own header colours.
      this.drawSortableHeader("head:level", ink, innerX + 36.0F, textY, "Lvl", -1, VaultHistoryScreen.SortColumn.LEVEL, -1, () -> List.of(new TextComponent("Vault Level"), sortHint()));
      this.canvas.text("Objective", innerX + 41.0F, textY, ink.header(), ink.shadow());
      int xpColor = ink.tint(16770615, false);
      this.drawSortableHeader("head:xp", ink, innerX + 190.0F, textY, "Vault XP", xpColor, VaultHistoryScreen.SortColumn.XP, -1, () -> List.of(new TextComponent("Vault XP").m_130948_(Style.f_131099_.m_178520_(16770615)), BEFORE_GREED_XP_BONUS, sortHint()));

      // Stat column right edges are at 190 plus 44 per column: 234, 278, 322 and 366 from innerX.
      for (int slot = 0; slot < 4; slot++) {
         float right = innerX + 190.0F + (slot + 1) * 44.0F;
         this.drawStatHeader(ink, slot, right, headerY);
      }
   }

   private static Component sortHint() {
      return new TextComponent("Click to sort, click again to flip, a third time for newest first").m_130940_(ChatFormatting.GRAY);
   }

   private void drawSortableHeader(
      String id,
      InsetInk ink,
      float right,
      float textY,
      String label,
      int labelColor,
      VaultHistoryScreen.SortColumn column,
      int slot,
      Supplier<List<Component>> tooltip
   ) {
      boolean hovered = this.input.isHovered(id);
      // A non-negative label colour applies only when not hovered; hovering always switches to the
      // header hover colour.
      int color = labelColor >= 0 && !hovered ? labelColor : (hovered ? ink.headerHover() : ink.header());
      int width = this.canvas.textWidth(label);
      this.canvas.textRight(label, right, textY, color, ink.shadow());
      // The arrow sits 2 pixels left of the right-aligned label, and only the active column draws
      // one.
      this.drawSortArrow(ink, right - width - 2.0F - PixelGlyph.SORT_DOWN.width(), textY + 2.0F, column, slot);
      // The hit area starts 8 left of the label so it covers the arrow too, and it is the label
      // width plus 9 wide.
      this.input.hit(this.canvas, id, right - width - 8.0F, textY - 3.0F, width + 9, 13.0F).onClick(() -> this.sortBy(column, slot)).tooltip(tooltip);
   }

   private void drawStatHeader(InsetInk ink, int slot, float right, float headerY) {
      String id = "head:stat:" + slot;
      // Looked up each frame, so a header shows a question mark until some run's stats are built.
      EndScreenStat stat = this.columnStat(slot);
      boolean hovered = this.input.isHovered(id);
      if (hovered) {
         // The hover fill and the hit area both cover 40 of the column's 44 pixels, leaving a 4
         // pixel gap on the left.
         this.canvas.fill(right - 44.0F + 4.0F, headerY, 40.0F, 12.0F, ink.hoverRgb(), ink.rowHoverAlpha());
      }

      float iconX = right - 9.0F;
      float iconY = headerY + 2.0F;
      if (stat != null && stat.hasIcon()) {
         stat.drawIcon(this.canvas, iconX, iconY, 9.0F);
      } else {
         // Without an icon the stat's name is cut to 32 pixels, and the arrow is then placed left
         // of that text instead of left of the icon.
         String shortName = stat == null ? "?" : this.canvas.fitText(stat.name(), 32);
         this.canvas.textRight(shortName, right, headerY + 3.0F, hovered ? ink.headerHover() : ink.header(), ink.shadow());
         iconX = right - this.canvas.textWidth(shortName);
      }

      this.drawSortArrow(ink, iconX - 2.0F - PixelGlyph.SORT_DOWN.width(), headerY + 3.0F + 2.0F, VaultHistoryScreen.SortColumn.STAT, slot);
      // Left click sorts by this slot, and right click opens the picker for it; the tooltip
      // captures the stat looked up in this frame.
      this.input
         .hit(this.canvas, id, right - 44.0F + 4.0F, headerY, 40.0F, 13.0F)
         .onClick(() -> this.sortBy(VaultHistoryScreen.SortColumn.STAT, slot))
         .onRightClick(() -> {
            OptionsWidgets.playClick();
            this.pickerSlot = slot;
         })
         .tooltip(
            () -> List.of(
               new TextComponent(stat == null ? "Stat" : stat.fullName()),
               sortHint(),
               new TextComponent("Right-click to show another stat here").m_130940_(ChatFormatting.GRAY)
            )
         );
   }

   private void drawSortArrow(InsetInk ink, float x, float y, VaultHistoryScreen.SortColumn column, int slot) {
      // A STAT arrow shows only on the slot being sorted, since all four stat columns share one
      // SortColumn.
      if (this.sortColumn == column && (column != VaultHistoryScreen.SortColumn.STAT || this.sortStatSlot == slot)) {
         PixelGlyph arrow = this.ascending ? PixelGlyph.SORT_UP : PixelGlyph.SORT_DOWN;
         arrow.draw(this.canvas.pixelPainter(), x, y, ink.headerHover(), -1);
      }
   }

   /** Descending, then ascending, then back to the default order. */
   private void sortBy(VaultHistoryScreen.SortColumn column, int slot) {
      // Clicking XP three times gives XP descending, then XP ascending, then the default date
      // order. Moving to another stat slot counts as a new column and starts again at descending.
      OptionsWidgets.playClick();
      boolean sameColumn = this.sortColumn == column && (column != VaultHistoryScreen.SortColumn.STAT || this.sortStatSlot == slot);
      if (!sameColumn) {
         this.sortColumn = column;
         this.sortStatSlot = slot;
         this.ascending = false;
      } else if (!this.ascending) {
         this.ascending = true;
      } else {
         this.sortColumn = VaultHistoryScreen.SortColumn.DATE;
         this.sortStatSlot = -1;
         this.ascending = false;
      }

      // Every click restarts the list, so the scroll goes back to the top even when only the
      // direction flipped.
      this.restartList();
   }

   private void drawDay(InsetInk ink, VaultHistoryScreen.DayLine day, float innerX, float lineY) {
      this.canvas.text(day.label(), innerX + 1.0F, lineY + 3.0F, ink.header(), ink.shadow());
      // The rule starts 4 after the label and runs to the row's right edge at 389; if the label
      // reaches past that, no rule is drawn.
      float ruleLeft = innerX + 1.0F + this.canvas.textWidth(day.label()) + 4.0F;
      float right = innerX + 389.0F;
      if (right > ruleLeft) {
         this.canvas.fadedRule(ruleLeft, lineY + 6.0F, right - ruleLeft, ink.rule(), ink.ruleAlpha());
      }
   }

   private VaultHistoryScreen.RunPlacement drawRun(InsetInk ink, VaultHistoryScreen.RunLine line, float innerX, float rowY) {
      VaultHistoryScreen.Run run = line.run();
      String rowId = "row:" + run.vaultId;
      // Hovering the star, XP or a stat cell of this row also counts, so the row highlight stays
      // on over its parts.
      boolean hovered = this.isRowHovered(rowId);
      float appear = this.appearProgress(line.order());
      // Content slides in from 6 pixels left as the row appears, rounded to whole pixels; the
      // hover fill and hit area do not slide.
      float slide = Math.round(Mth.m_14179_(Easing.EASE_OUT_CUBIC.calc(appear), -6.0F, 0.0F));
      float hover = this.input.spring(rowId + ":hover", hovered ? 1.0F : 0.0F, 18.0F);
      this.canvas.fill(innerX - 2.0F, rowY, 393.0F, 14.0F, ink.hoverRgb(), ink.rowHoverAlpha() * hover);
      // The whole-row hit is registered before the star, XP and stat hits, whose ids all begin
      // with the row id.
      this.input.hit(this.canvas, rowId, innerX - 2.0F, rowY, 393.0F, 14.0F).onClick(() -> this.open(run)).tooltip(() -> this.runTooltip(run));
      this.canvas.pushOpacity(appear);
      float textY = rowY + 3.0F;
      this.drawStar(run, rowId, innerX + 0.0F + slide, rowY + 2.5F, hovered);
      this.canvas.fill(innerX + 12.0F + slide, rowY + 2.0F, 2.0F, 10.0F, VaultEndScreen.resultColor(run.completion));
      this.canvas.textRight(String.valueOf(run.level), innerX + 36.0F + slide, textY, ink.tint(16777215, false), ink.shadow());
      // Cut to 101 pixels so it ends at 142, before the XP cell's hit area starts at 146.
      String objective = this.canvas.fitText(run.objective, 101);
      this.canvas.text(objective, innerX + 41.0F + slide, textY, ink.name(), ink.shadow());
      this.canvas.textRight(this.xpText(run.xp), innerX + 190.0F + slide, textY, ink.tint(16770615, false), ink.shadow());
      // Hovering the XP cell builds this run's stats on demand if the budget has not reached it
      // yet.
      this.input
         .hit(this.canvas, rowId + ":xp", innerX + 190.0F - 44.0F, rowY, 44.0F, 14.0F)
         .onClick(() -> this.open(run))
         .tooltip(() -> run.stats(this.asPlayer).xpTooltip());

      for (int slot = 0; slot < 4; slot++) {
         float right = innerX + 190.0F + (slot + 1) * 44.0F;
         this.drawStatCell(ink, run, rowId, slot, right + slide, rowY);
      }

      this.canvas.popOpacity();
      // Returns what the share button needs, since that button is drawn only after every row is
      // done.
      return new VaultHistoryScreen.RunPlacement(run, rowId, innerX, rowY, hovered, appear);
   }

   private boolean isRowHovered(String rowId) {
      String hoverId = this.input.hoverId();
      return hoverId != null && (hoverId.equals(rowId) || hoverId.startsWith(rowId + ":"));
   }

   private float appearProgress(int order) {
      // Each row waits one more scaled 18 ms step than the row above, so the row of order 10
      // starts ten steps after the list was shown, then takes 140 ms to appear.
      long elapsed = this.input.now() - this.listShownAt - GuiMotion.scaledMs(18L) * order;
      return GuiMotion.progress(elapsed, 140L);
   }

   private void drawStar(VaultHistoryScreen.Run run, String rowId, float x, float y, boolean rowHovered) {
      String starId = rowId + ":star";
      // The star's look follows ClientHistoricFavoritesData, so it flips only when that data
      // changes, not on the click itself; the tooltip reads the state again when shown.
      boolean pinned = ClientHistoricFavoritesData.isFavorite(run.vaultId);
      boolean hovered = this.input.isHovered(starId);
      // The pop scale applies only while pulseProgress is non-negative; otherwise the star draws
      // at its normal size.
      float pop = this.input.pulseProgress(starId, 260L);
      float scale = pop >= 0.0F ? 1.0F + 0.5F * Mth.m_14031_(pop * 3.1415927F) : 1.0F;
      // dimmed unless pinned or hovered, and less so while its row is hovered
      float alpha = pinned || hovered ? 1.0F : (rowHovered ? 0.7F : 0.3F);
      this.canvas.pushOpacity(alpha);
      this.canvas.pose().m_85836_();
      this.canvas.pose().m_85837_(x + 4.5F, y + 4.5F, 0.0);
      this.canvas.pose().m_85841_(scale, scale, 1.0F);
      this.canvas
         .sprite(!pinned && !hovered ? ScreenTextures.TAB_ICON_FAVORITES_GRAY : ScreenTextures.TAB_ICON_FAVORITES, -4.5F, -4.5F, 9.0F, 9.0F);
      this.canvas.pose().m_85849_();
      this.canvas.popOpacity();
      // The hit area is 11 by 14, slightly larger than the 9 pixel sprite, to be easier to click.
      this.input
         .hit(this.canvas, starId, x - 1.0F, y - 2.0F, 11.0F, 14.0F)
         .onClick(() -> {
            OptionsWidgets.playClick(pinned ? 0.8F : 1.2F);
            this.input.pulse(starId);
            ModNetwork.sendToServer(new ServerboundAddHistoricFavoriteMessage(run.vaultId));
         })
         .tooltip(
            () -> List.of(
               new TextComponent(ClientHistoricFavoritesData.isFavorite(run.vaultId) ? "Unpin" : "Pin").m_130940_(ChatFormatting.YELLOW),
               new TextComponent("Pinned vaults stay in your history for good").m_130940_(ChatFormatting.GRAY)
            )
         );
   }

   private void drawStatCell(InsetInk ink, VaultHistoryScreen.Run run, String rowId, int slot, float right, float rowY) {
      // No value is drawn until this run's stats are built, so cells stay blank while the budget
      // works through the list.
      if (run.stats != null) {
         EndScreenStat stat = run.stats.stat(this.columnKey(slot));
         if (stat == null) {
            this.canvas.textRight("-", right, rowY + 3.0F, ink.zero(), ink.shadow());
         } else {
            // Zero or negative values use the zero colour so empty stats look faded.
            int color = stat.value() <= 0.0 ? ink.zero() : ink.tint(16777215, false);
            this.canvas.textRight(stat.valueText(true), right, rowY + 3.0F, color, ink.shadow());
            EndScreenStats stats = run.stats;
            // The tooltip captures the stats object and stat of this frame, and a click opens the
            // run as the row does.
            this.input
               .hit(this.canvas, rowId + ":stat:" + slot, right - 44.0F + 4.0F, rowY, 40.0F, 14.0F)
               .onClick(() -> this.open(run))
               .tooltip(() -> stats.tooltip(stat));
         }
      }
   }

   private void drawShareButton(VaultHistoryScreen.RunPlacement placement) {
      // Only the hovered row gets a share button. It is 12 wide at 377, so it ends at the row's
      // 389 edge, and it fades in with the row.
      if (placement.hovered()) {
         VaultHistoryScreen.Run run = placement.run();
         this.canvas.pushOpacity(placement.appear());
         float buttonY = placement.rowY() + 1.0F;
         this.widgets
            .glyphButton(placement.rowId() + ":share", PixelGlyph.SHARE, placement.innerX() + 377.0F, buttonY, 12.0F)
            .onClick(() -> this.share(run))
            .tooltip(
               () -> List.of(
                  new TextComponent("Share in chat"),
                  new TextComponent("Posts a link anyone can click to see this vault").m_130940_(ChatFormatting.GRAY)
               )
            )
            .draw();
         this.canvas.popOpacity();
      }
   }

   private void share(VaultHistoryScreen.Run run) {
      String playerName = Objects.<LocalPlayer>requireNonNull(
            Minecraft.m_91087_().f_91074_, "Shared a vault without a player"
         )
         .m_36316_()
         .getName();
      // Sends the run's timestamp and the player's name, not the vault id.
      ModNetwork.sendToServer(new ServerboundSendSnapshotLinkMessage(run.timestamp, playerName));
   }

   private void open(VaultHistoryScreen.Run run) {
      OptionsWidgets.playClick();
      // The end screen is given this screen through returnTo and opened for this player.
      Minecraft.m_91087_()
         .m_91152_(
            new VaultEndScreen(run.snapshot, new TranslatableComponent("screen.the_vault.vault_exit"), this.asPlayer, true).returnTo(this)
         );
   }

   private String xpText(int xp) {
      String full = "+" + TextUtil.fullNumber(xp);
      // Shows the full number with a plus sign when it fits the 44 pixel cell, and the short form
      // otherwise.
      return this.canvas.textWidth(full) <= 44 ? full : "+" + TextUtil.shortNumber(xp);
   }

   private List<Component> runTooltip(VaultHistoryScreen.Run run) {
      Vault vault = run.snapshot.getEnd();
      EndScreenStats.Theme theme = EndScreenStats.themeOf(vault);
      List<Component> lines = new ArrayList<>();
      lines.add(
         new TextComponent(run.objective + "  ")
            .m_7220_(
               new TextComponent(VaultEndScreen.resultWord(run.completion))
                  .m_130948_(Style.f_131099_.m_178520_(VaultEndScreen.resultColor(run.completion)))
            )
      );
      // The theme's series follows its name after a comma only when it is not empty.
      lines.add(new TextComponent(theme.series().isEmpty() ? theme.name() : theme.name() + ", " + theme.series()).m_130940_(ChatFormatting.GRAY));
      // The finish time line is left out for runs with an unknown, non-positive timestamp.
      if (run.timestamp > 0L) {
         ZonedDateTime finished = Instant.ofEpochSecond(run.timestamp).atZone(ZoneId.systemDefault());
         lines.add(new TextComponent(DAY_AND_TIME.format(finished)).m_130940_(ChatFormatting.GRAY));
      }

      lines.add(
         new TextComponent(
               "Level " + run.level + ", " + EndScreenStats.timeText(EndScreenStats.timeSpentTicks(run.snapshot)) + " spent"
            )
            .m_130940_(ChatFormatting.GRAY)
      );
      // Added only for runs where a Greed tier was played.
      if (run.greedTier != null) {
         lines.add(new TextComponent("Greed Tier " + run.greedTier).m_130948_(Style.f_131099_.m_178520_(16755200)));
      }

      int modifiers = EndScreenStats.modifierCount(vault);
      // Uses the singular only for exactly one modifier; zero reads as 0 Modifiers.
      lines.add(new TextComponent(modifiers == 1 ? "1 Modifier" : modifiers + " Modifiers").m_130940_(ChatFormatting.GRAY));
      lines.add(new TextComponent("Click to open").m_130940_(ChatFormatting.DARK_GRAY));
      return lines;
   }

   private void drawCareer(float x, float y) {
      // While the server is still counting, only a percentage is shown and the totals are not
      // drawn.
      if (this.career.counting()) {
         this.canvas.text("Counting your vault history, " + this.career.countedPercent() + "%", x, y, 5592405, false);
      } else {
         // saturates at Integer.MAX_VALUE for display
         int careerXp = (int)Math.min(2147483647L, this.career.experience());
         // Each segment returns where the next one starts, so the four segments chain from left to
         // right.
         float cursor = x;
         cursor = this.careerSegment(
            "career:vaults", cursor, y, this.career.vaults(), this.career.vaults() == 1 ? "Vault" : "Vaults", this::careerVaultsTooltip
         );
         cursor = this.careerSegment(
            "career:xp",
            cursor,
            y,
            careerXp,
            "XP",
            () -> List.of(
               new TextComponent(TextUtil.fullNumber(careerXp) + " Vault XP").m_130948_(Style.f_131099_.m_178520_(16770615)),
               BEFORE_GREED_XP_BONUS
            )
         );
         cursor = this.careerSegment("career:mobs", cursor, y, this.career.mobsKilled(), "Mobs", () -> List.of(new TextComponent(TextUtil.fullNumber(this.career.mobsKilled()) + " mobs killed")));
         this.careerSegment(
            "career:chests", cursor, y, this.career.chestsLooted(), "Chests", () -> List.of(new TextComponent(TextUtil.fullNumber(this.career.chestsLooted()) + " chests looted"))
         );
      }
   }

   /** Returns where the next segment starts. */
   private float careerSegment(String id, float x, float y, long value, String label, Supplier<List<Component>> tooltip) {
      // If the number and its trailing space are 20 wide and the label 30, the hit area spans x -
      // 2 to x + 52, and the next segment starts at x + 62.
      String number = TextUtil.shortNumber(value) + " ";
      this.canvas.text(number, x, y, 4210752, false);
      float labelX = x + this.canvas.textWidth(number);
      this.canvas.text(label, labelX, y, 5592405, false);
      float end = labelX + this.canvas.textWidth(label);
      this.input.hit(this.canvas, id, x - 2.0F, y - 2.0F, end - x + 4.0F, 12.0F).tooltip(tooltip);
      return end + 12.0F;
   }

   private List<Component> careerVaultsTooltip() {
      // Full numbers for the vault count and the completed, survived and defeated splits.
      return List.of(
         new TextComponent(TextUtil.fullNumber(this.career.vaults()) + " vaults"),
         new TextComponent("Completed " + TextUtil.fullNumber(this.career.completed())).m_130948_(Style.f_131099_.m_178520_(16767050)),
         new TextComponent("Survived " + TextUtil.fullNumber(this.career.survived())).m_130948_(Style.f_131099_.m_178520_(16777215)),
         new TextComponent("Defeated " + TextUtil.fullNumber(this.career.defeated())).m_130948_(Style.f_131099_.m_178520_(16733525))
      );
   }

   @Override
   public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
      // escape closes the stat picker before the screen
      if (keyCode == 256 && this.pickerSlot >= 0) {
         // Consuming the key here stops the superclass from acting on it while the picker is open.
         this.pickerSlot = -1;
         return true;
      }

      return super.m_7933_(keyCode, scanCode, modifiers);
   }

   @Override
   public boolean m_6375_(double mouseX, double mouseY, int button) {
      // Presses and releases go only to OptionsInput, which fires the click and right-click
      // callbacks registered during the last drawn frame.
      return this.input.mousePressed(mouseX, mouseY, button);
   }

   @Override
   public boolean m_6348_(double mouseX, double mouseY, int button) {
      return this.input.mouseReleased(mouseX, mouseY, button);
   }

   @Override
   public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
      // A drag is handled as a plain move so hover follows the pointer, and it is always reported
      // as handled.
      this.input.mouseMoved(mouseX, mouseY);
      return true;
   }

   @Override
   public void m_94757_(double mouseX, double mouseY) {
      this.input.mouseMoved(mouseX, mouseY);
   }

   @Override
   public boolean m_6050_(double mouseX, double mouseY, double delta) {
      // Only the sign of the delta is passed on; any non-positive delta, zero included, counts as
      // -1.
      return this.input.mouseScrolled(mouseX, mouseY, delta > 0.0 ? 1 : -1);
   }

   /**
    * ALL shows every run, while PINNED keeps only runs that are favorites.
    */
   private static enum Filter {
      ALL,
      PINNED;
   }

   /**
    * DATE is the default order; it is the only one that adds day lines and the only one with no
    * sort applied.
    */
   private static enum SortColumn {
      DATE,
      LEVEL,
      XP,
      STAT;
   }

   private sealed interface Line permits VaultHistoryScreen.DayLine, VaultHistoryScreen.RunLine {
      /**
       * Heights drive both the scroll range and which lines are skipped as off-screen.
       */
      int height();
   }

   private record DayLine(String label) implements VaultHistoryScreen.Line {
      public int height() {
         return 12;
      }
   }

   /**
    * order is the row's index in the sorted list and sets its entry delay.
    */
   private record RunLine(VaultHistoryScreen.Run run, int order) implements VaultHistoryScreen.Line {
      public int height() {
         return 14;
      }
   }

   /**
    * Summary fields are read once from the snapshot's end state and this player's collector, while
    * the full stats are built lazily.
    */
   private static final class Run {
      private final VaultSnapshot snapshot;
      private final UUID vaultId;
      private final int level;
      private final Completion completion;
      private final int xp;
      private final String objective;
      @Nullable
      private final Integer greedTier;
      private final long timestamp;
      /**
       * Null until built; code that must not build it, such as sorting and cell drawing, checks
       * this field instead of calling stats().
       */
      @Nullable
      private EndScreenStats stats;

      private Run(VaultSnapshot snapshot, StatCollector collector) {
         Vault vault = snapshot.getEnd();
         this.snapshot = snapshot;
         this.vaultId = vault.get(Vault.ID);
         this.level = vault.get(Vault.LEVEL).get();
         this.completion = collector.getCompletion();
         this.xp = collector.getExperience(vault);
         this.objective = EndScreenStats.objectiveName(vault);
         this.greedTier = GreedVaults.playedGreedTier(vault).orElse(null);
         this.timestamp = snapshot.getTimestamp();
      }

      /**
       * Builds on first use and then returns the same object, so each run is built at most once.
       */
      private EndScreenStats stats(UUID asPlayer) {
         if (this.stats == null) {
            this.stats = new EndScreenStats(this.snapshot, asPlayer);
         }

         return this.stats;
      }

      /**
       * Builds stats if needed and gives -1 when the stat is missing, the same value unbuilt runs
       * get in the STAT sort.
       */
      private double statValue(UUID asPlayer, String key) {
         EndScreenStat stat = this.stats(asPlayer).stat(key);
         return stat == null ? -1.0 : stat.value();
      }
   }

   /**
    * Captured during the clipped row pass so share buttons can be drawn in a second pass.
    */
   private record RunPlacement(VaultHistoryScreen.Run run, String rowId, float innerX, float rowY, boolean hovered, float appear) {
   }

   /**
    * Tells the picker which key fills its slot and stores the choice into the four-column option.
    */
   private final class ColumnPick implements StatPick {
      private final int slot;

      private ColumnPick(int slot) {
         this.slot = slot;
      }

      @Override
      public boolean isCurrent(String key) {
         return key.equals(VaultHistoryScreen.this.columnKey(this.slot));
      }

      @Override
      public void pick(String key) {
         OptionsWidgets.playClick();
         // Reads all four current keys, defaults included, so the saved list always has four
         // entries.
         List<String> columns = new ArrayList<>();

         for (int index = 0; index < 4; index++) {
            columns.add(VaultHistoryScreen.this.columnKey(index));
         }

         // A key already shown elsewhere swaps places: with columns a, b, c, d, picking c for slot
         // 0 gives c, b, a, d. Picking the key this slot already holds leaves the list unchanged.
         int shownElsewhere = columns.indexOf(key);
         if (shownElsewhere >= 0) {
            columns.set(shownElsewhere, columns.get(this.slot));
         }

         columns.set(this.slot, key);
         ModOptions.VAULT_HISTORY_COLUMNS.setValue(columns);
         // The STAT sort may now use a different key, so the cached lines are dropped and rebuilt
         // next frame.
         VaultHistoryScreen.this.cachedLinesKey = null;
         VaultHistoryScreen.this.pickerSlot = -1;
      }

      @Override
      public List<Component> tooltip(StatListRow row) {
         String key = row.getKey();
         int shownIn = -1;

         // A row without a key gets an empty hint; otherwise the last column holding the key
         // decides between here, a swap or a plain show.
         for (int index = 0; key != null && index < 4; index++) {
            if (key.equals(VaultHistoryScreen.this.columnKey(index))) {
               shownIn = index;
            }
         }

         String hint = key == null
            ? ""
            : (
               shownIn == this.slot
                  ? "Shown here now"
                  : (shownIn >= 0 ? "Swaps with column " + (shownIn + 1) : "Show this stat here")
            );
         return List.of(new TextComponent(row.getLabel()), new TextComponent(hint).m_130940_(ChatFormatting.GRAY));
      }
   }
}
