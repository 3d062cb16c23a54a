/*
 * Draws a scrollable list of stat groups, one immediate-mode pass per frame. draw() takes a
 * caller-built Content and lays the groups out into Blocks through blocks(), then sets the scroll
 * range from the total height. After that it draws the optional top section, each header with its
 * rows clipped to the group body, the deferred popping rows and the zero toggle, and finally the
 * scrollbar. Fold, expand and zero-visibility state is kept in ModOptions under keys prefixed by
 * listId, so it outlives the instance. The playing changes, shares, warnings and hovered key are
 * reset at the start of draw() and read by the header and row helpers, so those helpers only make
 * sense during draw(). While a StatListChanges is playing, shares and warnings are switched off
 * and rows go through drawDisplayRow, which fades in fresh rows and plays each change as a glow, a
 * pop and then a rolled value, a scrambled reveal or a shatter.
 */
package selnenor.vault.client.gui.screen.stats;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsScroll;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.gui.style.GuiStyleColours;
import selnenor.vault.client.gui.style.InsetInk;
import selnenor.vault.client.gui.tooltip.TooltipHideKey;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.init.ModOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;

/**
 * A scrollable list of stat groups with foldable headers, starring, picking, value shares and animated
 * changes, drawn inside an inset card with a slim scrollbar on its right.
 */
public final class StatList {
    /**
     * Shared by the toggle row and the first tooltip line, so the two always read the same.
     */
    private static final String SHOW_ZEROS_LABEL = "Show stats at 0";
    private static final int TEXT_WHITE = 0xFFFFFF;
    private static final int TEXT_BLACK = 0x000000;
    /** A spring rate high enough to land on its target in one frame. */
    private static final float SNAP_RATE = 1_000_000f;
    /** How close to 1 a pop scale must be to be drawn unscaled. */
    private static final float POP_DONE_EPSILON = 0.001f;
    /** Half a text line's height; scaled text is drawn about this vertical centre. */
    private static final int TEXT_MIDDLE = 4;
    /** The gap kept between a label and whatever sits to its right. */
    private static final int LABEL_ONLY_GAP = 4;

    private final OptionsCanvas canvas;
    private final OptionsInput input;
    private final OptionsWidgets widgets;
    /**
     * Owned by this list; the scroll offset carries over between frames while its maximum is
     * recomputed on every draw.
     */
    private final OptionsScroll scroll = new OptionsScroll();
    private final String listId;
    /** Star toggles still flashing, key to the time the toggle happened. */
    private final Map<String, Long> starFlashes = new HashMap<>();
    /** The key of the row under the cursor this frame. */
    @Nullable private String hoveredKey;
    /**
     * Optional particle sink; spark and shatter return at once when it is null.
     */
    @Nullable private GreedScreenEffects effects;

    /** The changes being played this frame, or {@code null}. */
    @Nullable private StatListChanges playing;
    /** The value shares shown this frame, or {@code null}; off while changes play. */
    @Nullable private Map<String, String> frameShares;
    /** The warned keys this frame; empty while changes play. */
    private Set<String> frameWarnings = Set.of();

    /** A highlight painted over a row or a group header. */
    public record Spotlight(int rgb, float alpha, boolean edges) {}

    /** A section drawn above the groups, scrolling with them. */
    public interface Top {
        /**
         * The first group starts exactly height() below the card's inner top, and this height also
         * counts toward the scroll range.
         */
        float height();

        /**
         * y arrives already offset by the scroll and rounded; width is the inner card width.
         */
        void draw(float x, float y, float width);
    }

    /** One frame's list content: the groups plus everything that decorates or drives them. */
    public static final class Content {
        /**
         * Kept as passed. The builder methods below change this object and return it so calls can
         * be chained.
         */
        private final List<StatListGroup> groups;
        @Nullable private StatStars stars;
        @Nullable private StatPick pick;
        @Nullable private Map<String, String> shares;
        private Set<String> warnings = Set.of();
        private Map<String, Spotlight> spotlights = Map.of();
        private boolean pulsingLight;
        @Nullable private StatListChanges changes;
        /**
         * When set, zero rows in groups that don't keep zeros are hidden unless the option is on,
         * and a toggle row is added under the groups.
         */
        private boolean zeroToggle;
        /**
         * Only affects the tooltip of keyed, non-pickable, non-expandable rows, which gets a hint
         * added through TooltipHideKey.
         */
        private boolean lightsOnHover;
        /**
         * Enables the sliding ">" mark before pickable rows; it has no effect without a pick.
         */
        private boolean pickMarks;
        /** Shown centred when there are no groups and no {@link #top} section. */
        @Nullable private String emptyMessage;
        @Nullable private Top top;
        /**
         * Both tooltip settings reach only the row hits made in drawRow; headers and changing rows
         * don't get them.
         */
        @Nullable private Float tooltipLeftOfCursorMinScreenY;
        @Nullable private Float tooltipLeftOfCursorMaxBottomScreenY;

        /**
         * Private, so of() is the only way to get a Content.
         */
        private Content(List<StatListGroup> groups) {
            this.groups = groups;
        }

        public static Content of(List<StatListGroup> groups) {
            return new Content(groups);
        }

        public Content stars(@Nullable StatStars stars) {
            this.stars = stars;
            return this;
        }

        public Content pick(@Nullable StatPick pick) {
            this.pick = pick;
            return this;
        }

        public Content shares(@Nullable Map<String, String> shares) {
            this.shares = shares;
            return this;
        }

        public Content warnings(@Nullable Set<String> warnings) {
            // Null becomes an empty set, so later lookups need no null check.
            this.warnings = warnings == null ? Set.of() : warnings;
            return this;
        }

        /** Highlights keyed by row key, or by {@link #groupSpotlightKey} for group headers. */
        public Content spotlights(@Nullable Map<String, Spotlight> spotlights) {
            // Null becomes an empty map for the same reason.
            this.spotlights = spotlights == null ? Map.of() : spotlights;
            return this;
        }

        public Content tooltipLeftOfCursor(float minScreenY) {
            tooltipLeftOfCursorMinScreenY = minScreenY;
            return this;
        }

        public Content tooltipLeftOfCursorAbove(float maxBottomScreenY) {
            tooltipLeftOfCursorMaxBottomScreenY = maxBottomScreenY;
            return this;
        }

        public Content pulsingLight(boolean pulsingLight) {
            this.pulsingLight = pulsingLight;
            return this;
        }

        /**
         * draw() ignores changes once isDone(now) is true, so a finished set behaves exactly like
         * no changes.
         */
        public Content changes(@Nullable StatListChanges changes) {
            this.changes = changes;
            return this;
        }

        public Content zeroToggle(boolean zeroToggle) {
            this.zeroToggle = zeroToggle;
            return this;
        }

        public Content lightsOnHover(boolean lightsOnHover) {
            this.lightsOnHover = lightsOnHover;
            return this;
        }

        public Content pickMarks(boolean pickMarks) {
            this.pickMarks = pickMarks;
            return this;
        }

        public Content emptyMessage(@Nullable String emptyMessage) {
            this.emptyMessage = emptyMessage;
            return this;
        }

        public Content top(@Nullable Top top) {
            this.top = top;
            return this;
        }
    }

    /** One group as laid out this frame. */
    public record Block(StatListGroup group, List<StatListRow> rows, List<StatListChanges.DisplayRow> display,
            boolean open, float bodyHeight, float top) {}

    /** One row laid out for drawing. */
    public record RowText(StatListRow row, float iconX, Component label, float labelX, int labelColor, String value,
            int valueColor, List<StatListText> valueParts, float valueWidth, float valueRight, boolean shadow) {
        /**
         * Centre of the right-aligned value. Example: valueRight 200 and valueWidth 30 give 185;
         * pops and sparks centre on it.
         */
        float valueCentre() {
            return valueRight - valueWidth / 2f;
        }
    }

    /** {@code listId} namespaces every control id and fold key the list uses. */
    public StatList(OptionsCanvas canvas, OptionsInput input, String listId) {
        this.canvas = canvas;
        this.input = input;
        // The widgets share this list's canvas and input, so the scrollbar's hits live in the same
        // input frame as the rows.
        this.widgets = new OptionsWidgets(canvas, input);
        this.listId = listId;
    }

    @Nullable
    public String hoveredKey() {
        // Holds the result of the most recent draw(); null when no keyed row was hovered.
        return hoveredKey;
    }

    public StatList effects(@Nullable GreedScreenEffects effects) {
        this.effects = effects;
        return this;
    }

    public boolean isPlayingChanges() {
        // Rechecks the clock on every call, so it can turn false between frames without a new
        // draw().
        return playing != null && !playing.isDone(input.now());
    }

    /** Draws the list card at {@code x,y} sized {@code width,height}, scrollbar included. */
    public void draw(float x, float y, float width, float height, Content content) {
        InsetInk ink = InsetInk.current();
        long now = input.now();
        // Finished changes count as absent, so layout, shares and warnings go back to normal as
        // soon as playback ends.
        StatListChanges drivers = content.changes == null || content.changes.isDone(now) ? null : content.changes;
        this.playing = drivers;
        // Shares and warnings are suppressed while changes play; the helpers read only these frame
        // fields.
        this.frameShares = drivers == null ? content.shares : null;
        this.frameWarnings = drivers == null ? content.warnings : Set.of();

        // Leaves room on the right for the scrollbar track.
        float cardWidth = width - 8f - 1f;
        canvas.nineSlice(ink.inset(), x, y, cardWidth, height);
        // The content sits 3 px in from each side and 2 px from the top and bottom of the card.
        float cx = x + 3f;
        float cw = cardWidth - 6f;
        float boxTop = y + 2f;
        float boxHeight = height - 4f;

        // Zeros are shown when the list has no toggle at all, or when the stored option is on.
        boolean zeros = !content.zeroToggle || ModOptions.STAT_SHOW_ZEROS.getValue();
        float headerHeight = content.top == null ? 0f : content.top.height();
        List<Block> blocks = blocks(content, zeros, headerHeight, drivers, now);
        // The last block's trailing 2 px gap is not counted. Example: no top and two open groups
        // of 3 rows give tops 0 and 44, so the total is 44 + 12 + 30 = 86.
        float totalHeight = blocks.isEmpty() ? headerHeight
                : blocks.get(blocks.size() - 1).top() + 12f + blocks.get(blocks.size() - 1).bodyHeight();
        // The toggle sits 5 px below the groups and adds 11 px. Example: 86 gives a toggle at 91
        // and a total of 102.
        float zeroToggleY = totalHeight + 5f;
        if (content.zeroToggle) {
            totalHeight = zeroToggleY + 11f;
        }
        // Zero whenever the content fits. Example: a 100 px box and a 102 px total allow 2 px of
        // scroll.
        float maxScroll = Math.max(0f, totalHeight - boxHeight);
        scroll.update(maxScroll, input.deltaSeconds());
        // Each wheel step moves the scroll by 10 px, one row height.
        input.hit(canvas, id("list"), x, y, cardWidth, height)
                .scrollsList(direction -> scroll.scrollBy(direction * 10f));
        this.hoveredKey = null;
        // Clips to 1 px inside the card border so neither rows nor the top section draw over the
        // frame.
        canvas.pushClip(x + 1f, y + 1f, cardWidth - 2f, height - 2f);
        GuiStyleColours.drawWithOwnColours(() -> {
            // The empty message is shown only when there are no blocks, a message is set and there
            // is no top section.
            if (blocks.isEmpty() && content.emptyMessage != null && content.top == null) {
                List<String> lines = canvas.wrap(content.emptyMessage, Math.round(cw) - 8);
                for (int i = 0; i < lines.size(); i++) {
                    canvas.textCentered(lines.get(i), cx + cw / 2f, boxTop + 6f + i * 10, ink.zero(), ink.shadow());
                }
            }
            if (content.top != null) {
                // The top section dims to 0.32 while shares are shown, matching unfed headers, and
                // springs back afterwards.
                canvas.pushOpacity(input.spring(id("top:alpha"), frameShares == null ? 1f : 0.32f, 18f));
                content.top.draw(cx, Math.round(boxTop - scroll.shown()), cw);
                canvas.popOpacity();
            }
            // Popping rows are drawn after every block so they are not clipped by their group.
            List<Runnable> deferred = new ArrayList<>();
            for (Block block : blocks) {
                // Rounded so text lands on whole pixels while the shown scroll value is
                // fractional.
                float top = Math.round(boxTop + block.top() - scroll.shown());
                drawHeader(block, content, ink, cx, top, cw, now);
                // The clip is 3 px wider on each side so the row washes at x - 2 survive. It is
                // exactly bodyHeight tall, so rows beyond the folding spring are cut off.
                canvas.pushClip(cx - 3f, top + 12f, cw + 6f, block.bodyHeight());
                float rowY = top + 12f;
                for (StatListChanges.DisplayRow displayRow : block.display()) {
                    // Rows are 10 px unless changes drive them, in which case a row can grow or
                    // shrink; zero-height rows are skipped without moving rowY.
                    float rh = drivers == null ? 10f
                            : drivers.rowHeight(displayRow, block.group().key(), now, 10f);
                    if (rh <= 0f) {
                        continue;
                    }
                    // Rows outside the card vertically are not drawn, but rowY still advances so
                    // the rows after them keep their place.
                    if (rowY <= y + height && rowY + rh >= y) {
                        drawDisplayRow(displayRow, block.group().key(), content, ink, cx, rowY, cw, rh, now, drivers,
                                deferred);
                    }
                    rowY += rh;
                }
                canvas.popClip();
            }
            // Runs after every body clip has been popped, so popping rows can spill past their
            // group while staying inside the card clip.
            deferred.forEach(Runnable::run);
            if (content.zeroToggle) {
                // The count covers every group's top-level rows, including ones the pick filter or
                // folding hides.
                drawZeroToggle(content, ink, zeroCount(content.groups), cx,
                        Math.round(boxTop + zeroToggleY - scroll.shown()), cw);
            }
        });
        canvas.popClip();

        float scrollbarX = x + cardWidth + 1f;
        canvas.nineSlice(ScreenTextures.INSET_GREY_BACKGROUND, scrollbarX, y, 8f, height);
        // The scrollbar shares the scroll object, so dragging it and the wheel move the same
        // offset.
        widgets.slimScrollbar(id("scrollbar"), scrollbarX + 1f, y + 1f, height - 2f, maxScroll, scroll);
    }

    /** The spotlight key for a whole group header. */
    public static String groupSpotlightKey(String groupKey) {
        // Group spotlights share the map with row keys; the "group:" prefix keeps a group header
        // from matching a row with the same key.
        return "group:" + groupKey;
    }

    private void drawSpotlight(@Nullable Spotlight spotlight, float x, float y, float width, float height) {
        // A missing spotlight or one with zero alpha draws nothing, including its edges.
        if (spotlight == null || spotlight.alpha() <= 0f) {
            return;
        }
        canvas.fill(x, y, width, height, spotlight.rgb(), spotlight.alpha());
        if (!spotlight.edges()) {
            return;
        }
        // With edges, 1 px bars go on the left and right through the fill call that takes no
        // alpha.
        canvas.fill(x, y, 1f, height, spotlight.rgb());
        canvas.fill(x + width - 1f, y, 1f, height, spotlight.rgb());
    }

    private String id(String part) {
        // Example: listId "vault" and part "fold:combat" give "statList:vault:fold:combat", so two
        // lists with different ids never share springs, hits or fold keys.
        return "statList:" + listId + ":" + part;
    }

    /** Lays the groups out below the top section, dropping groups with nothing to show. */
    private List<Block> blocks(Content content, boolean showZeros, float headerHeight,
                               @Nullable StatListChanges drivers, long now) {
        List<Block> out = new ArrayList<>();
        float top = headerHeight;
        for (StatListGroup group : content.groups) {
            // While picking, keyless rows are dropped because they cannot be picked. Zero rows are
            // dropped unless zeros are shown or the group keeps them. Children of expanded rows
            // are appended after this filtering, so they are not filtered.
            List<StatListRow> shown = withOpenChildren(group.rows().stream()
                    .filter(row -> content.pick == null || row.getKey() != null)
                    .filter(row -> showZeros || group.keepsZeros() || !row.isZero()).toList());
            // A group with no rows left is still kept when it has a total, so its header stays
            // visible.
            if (shown.isEmpty() && group.total() == null) {
                continue;
            }
            boolean open = !isFolded(group);
            List<StatListChanges.DisplayRow> rows = drivers == null ? plainRows(shown)
                    : drivers.displayRows(group, shown);
            float bodyHeight;
            String foldId = id("fold:" + group.key());
            if (drivers != null && open) {
                // While changes play the body takes the measured row heights directly; the fold spring
                // is snapped along so it does not animate afterwards.
                float measured = 0f;
                for (StatListChanges.DisplayRow displayRow : rows) {
                    measured += drivers.rowHeight(displayRow, group.key(), now, 10f);
                }
                input.spring(foldId, measured, SNAP_RATE);
                bodyHeight = measured;
            } else {
                // The target is 10 px per shown row, children included, or 0 when folded. Example:
                // 4 rows open spring toward 40.
                bodyHeight = input.spring(foldId, open ? shown.size() * 10 : 0f, 16f);
            }
            out.add(new Block(group, shown, rows, open, bodyHeight, top));
            // The next block starts after the 12 px header, the body and a 2 px gap. Example: top
            // 0 and body 40 put the next block at 54.
            top += 12f + bodyHeight + 2f;
        }
        return out;
    }

    private static List<StatListChanges.DisplayRow> plainRows(List<StatListRow> rows) {
        // Each row gets no change and both flags false, so drawDisplayRow draws it through the
        // plain path.
        List<StatListChanges.DisplayRow> out = new ArrayList<>(rows.size());
        for (StatListRow row : rows) {
            out.add(new StatListChanges.DisplayRow(row, null, false, false));
        }
        return out;
    }

    /** The number of zero-valued rows the zero toggle hides. */
    private static int zeroCount(List<StatListGroup> groups) {
        // Counts only top-level rows in groups that don't keep zeros; expanded children are not
        // counted.
        int zeros = 0;
        for (StatListGroup group : groups) {
            if (group.keepsZeros()) {
                continue;
            }
            for (StatListRow row : group.rows()) {
                if (row.isZero()) {
                    zeros++;
                }
            }
        }
        return zeros;
    }

    private List<StatListRow> withOpenChildren(List<StatListRow> rows) {
        // Only one level deep: children follow their parent directly, and the children's own
        // children are never added.
        List<StatListRow> out = new ArrayList<>(rows.size());
        for (StatListRow row : rows) {
            out.add(row);
            if (isExpandable(row) && isExpanded(row.getKey())) {
                out.addAll(row.getChildren());
            }
        }
        return out;
    }

    private static boolean isExpandable(StatListRow row) {
        // A key is required because the expanded state is stored by key.
        return row.getKey() != null && !row.getChildren().isEmpty();
    }

    private boolean isExpanded(String rowKey) {
        // Expanded rows share the fold list, under a ":row:" segment. A stored entry means
        // expanded; there is no per-row default to flip.
        return ModOptions.STAT_FOLDED_GROUPS.getValue().contains(listId + ":row:" + rowKey);
    }

    private void toggleExpanded(String rowKey) {
        // The stored list is copied, the key is removed if present or appended if not, and the
        // copy is written back, so each call flips the state.
        List<String> keys = new ArrayList<>(ModOptions.STAT_FOLDED_GROUPS.getValue());
        String key = listId + ":row:" + rowKey;
        if (!keys.remove(key)) {
            keys.add(key);
        }
        ModOptions.STAT_FOLDED_GROUPS.setValue(keys);
    }

    /** A stored entry flips the group's default fold state. */
    private boolean isFolded(StatListGroup group) {
        // The stored entry inverts the default. Example: a group folded by default with a stored
        // entry shows open; without the entry it shows folded.
        return group.foldedByDefault()
                != ModOptions.STAT_FOLDED_GROUPS.getValue().contains(listId + ":" + group.key());
    }

    private void toggleFolded(String groupKey) {
        List<String> keys = new ArrayList<>(ModOptions.STAT_FOLDED_GROUPS.getValue());
        String key = listId + ":" + groupKey;
        if (!keys.remove(key)) {
            keys.add(key);
        }
        ModOptions.STAT_FOLDED_GROUPS.setValue(keys);
    }

    private boolean isLitByShare(@Nullable String key) {
        // False whenever no shares are shown, so callers check frameShares separately.
        return frameShares != null && key != null && frameShares.containsKey(key);
    }

    /** A group's header: title, rule, total and badge or hidden row count; click folds or picks. */
    private void drawHeader(Block block, Content content, InsetInk ink, float x, float y, float width, long now) {
        StatListGroup group = block.group();
        String groupId = id("group:" + group.key());
        String starId = groupId + ":star";
        StatListRow total = group.total();
        String key = total == null ? null : total.getKey();
        boolean picking = content.pick != null;
        // A header stays at full opacity when no shares are shown, or when its total or any shown
        // row has a share; otherwise it fades to 0.32.
        boolean fed = frameShares == null || isLitByShare(key)
                || block.rows().stream().anyMatch(row -> isLitByShare(row.getKey()));
        float opacity = input.spring(groupId + ":alpha", fed ? 1f : 0.32f, 18f);
        // Hovering the star counts as hovering the header, so the shift and star stay out while
        // the cursor moves onto the star.
        boolean hovered = input.isHovered(groupId) || input.isHovered(starId);
        // Only a header whose total has a key can be starred, and never while picking.
        boolean starrable = content.stars != null && key != null && !picking;
        boolean starred = starrable && content.stars.isStarred(key);
        // The title slides right to make room for the star.
        float leadX = starrable
                ? input.spring(groupId + ":shift", hovered || starred ? 11f : 0f, 18f) : 0f;
        boolean pickable = picking && key != null && content.pick.canPick(key);
        boolean current = pickable && content.pick.isCurrent(key);
        if (pickable && hovered) {
            // Only pickable headers get the hover wash; other headers show hover through the title
            // colour.
            canvas.fill(x - 2f, y, width + 4f, 11f, ink.hoverRgb(), ink.rowHoverAlpha());
        }
        if (key != null) {
            drawStarFlash(key, ink, x - 2f, y, width + 4f, 11f, now);
        }
        drawSpotlight(content.spotlights.get(groupSpotlightKey(group.key())), x - 2f, y, width + 4f, 11f);
        canvas.pushOpacity(opacity);
        String title = group.title();
        // Colour precedence: the current pick first, then hover on a header that is not pickable,
        // then the plain header colour.
        int titleColor = current ? ink.picked() : hovered && !pickable ? ink.headerHover() : ink.header();
        float titleX = x + Math.round(leadX);
        canvas.text(title, titleX, y + 2f, titleColor, ink.shadow());
        // The rule starts 4 px after the title.
        float rightEdge = titleX + canvas.textWidth(title) + 4f;
        float ruleEnd = x + width;
        // The total goes flush right, and the rule's end moves left past it plus the gap.
        if (total != null && !total.getValueText().isEmpty()) {
            canvas.textRight(total.getValueText(), ruleEnd, y + 2f, current ? ink.picked() : ink.header(), ink.shadow());
            ruleEnd -= canvas.textWidth(total.getValueText()) + LABEL_ONLY_GAP;
        }
        // A folded group shows its row count instead of the badge; the badge is drawn only while
        // the group is open.
        if (!block.open()) {
            String summary = rowsText(block.rows().size());
            canvas.textRight(summary, ruleEnd, y + 2f, ink.name(), ink.shadow());
            ruleEnd -= canvas.textWidth(summary) + LABEL_ONLY_GAP;
        } else if (!group.badge().isEmpty()) {
            float badgeWidth = widthOf(group.badge());
            drawParts(group.badge(), ruleEnd - badgeWidth, y + 2f, ink.shadow());
            ruleEnd -= badgeWidth + LABEL_ONLY_GAP;
        }
        // The rule is drawn only when there is room between the title and the right-hand texts.
        if (ruleEnd > rightEdge) {
            canvas.fadedRule(rightEdge, y + 5f, ruleEnd - rightEdge, ink.rule(), ink.ruleAlpha());
        }
        if (starrable && leadX > 0.5f) {
            // The star's opacity follows the shift scaled by leadX / 11, so it fades in as the
            // title slides.
            canvas.pushOpacity(Mth.m_14036_(leadX / 11f, 0f, 1f));
            canvas.sprite(starred ? ScreenTextures.TAB_ICON_FAVORITES : ScreenTextures.TAB_ICON_FAVORITES_GRAY, x, y + 1f, 9f, 9f);
            canvas.popOpacity();
        }
        canvas.popOpacity();
        // The hit is 12 px tall and 3 px wider on each side than the content.
        OptionsInput.Hit hit = input.hit(canvas, groupId, x - 3f, y, width + 6f, 12f);
        if (pickable) {
            hit.onClick(() -> content.pick.pick(key))
                    .tooltip(() -> content.pick.tooltip(total));
        } else {
            // The tooltip checks isFolded when it is shown, so it reflects the state after a
            // click.
            hit.onClick(() -> toggleFolded(group.key()))
                    .tooltip(() -> List.of(new TextComponent(title),
                    new TextComponent(isFolded(group) ? "Click to open (" + rowsText(block.rows().size()) + ")" : "Click to fold").m_130940_(ChatFormatting.DARK_GRAY)));
        }
        if (starrable && (hovered || starred)) {
            // The star hit is registered only while the star is visible, after the header hit,
            // over the left 12 px.
            input.hit(canvas, starId, x - 2f, y, 12f, 12f).onClick(() -> toggleStar(content.stars, key, now))
                    .tooltip(() -> content.stars.tooltip(key, content.stars.isStarred(key)));
        }
    }

    private static String rowsText(int count) {
        // Example: 1 gives "1 row", 3 gives "3 rows".
        return count + (count == 1 ? " row" : " rows");
    }

    /** One row: hover wash or share light, star, pick mark, expand mark, icon, label and value. */
    private void drawRow(StatListRow row, String groupKey, Content content, InsetInk ink, float x, float y, float width, long now) {
        String key = row.getKey();
        String rowId = rowId(groupKey, row);
        String starId = rowId + ":star";
        boolean picking = content.pick != null;
        boolean hovered = input.isHovered(rowId) || input.isHovered(starId);
        boolean starrable = content.stars != null && key != null && !picking;
        boolean starred = starrable && content.stars.isStarred(key);
        // The star is visible while the row is hovered or already starred.
        boolean glimpsed = starrable && (hovered || starred);
        // While shares are shown, rows without a share fade.
        Map<String, String> shares = frameShares;
        // A share is looked up only when shares are shown and the row has a key.
        String share = shares == null || key == null ? null : shares.get(key);
        boolean warned = share != null && frameWarnings.contains(key);
        // A row keeps its own alpha unless shares are shown and it has none, in which case it
        // fades to 0.32.
        float targetOpacity = shares == null ? row.getAlpha() : share == null ? 0.32f : row.getAlpha();
        float opacity = input.spring(rowId + ":alpha", targetOpacity, 18f);
        float leadX = starrable
                ? input.spring(rowId + ":shift", glimpsed ? 11f : 0f, 18f) : 0f;
        boolean pickable = picking && key != null && content.pick.canPick(key);
        boolean picked = pickable && content.pick.isCurrent(key);
        if (hovered && key != null) {
            hoveredKey = key;
        }
        // While picking, only pickable rows show the hover wash.
        boolean washed = hovered && (!picking || pickable);
        // With pulsing light, a shared row gets a lit fill of strength 0.16 plus 0.06 times a wave
        // of now / 220, faded in and out by a spring. Warned rows use the warned colour, and the
        // hover wash is drawn on top.
        if (content.pulsingLight) {
            float fade = input.spring(rowId + ":lit", share != null ? 1f : 0f, 18f);
            if (fade > 0.01f) {
                float wave = GuiMotion.wave(now / 220d);
                canvas.fill(x - 2f, y - 1f, width + 4f, 10f, warned ? 0xFF5555 : 0xFFFFFF,
                        fade * (0.16f + 0.06f * wave));
            }
            if (washed) {
                canvas.fill(x - 2f, y - 1f, width + 4f, 10f, ink.hoverRgb(), ink.rowHoverAlpha());
            }
        } else if (washed || share != null) {
            // Without pulsing, hover uses the hover alpha and a share alone uses the share alpha;
            // the warned colour appears only when the row is not hovered.
            canvas.fill(x - 2f, y - 1f, width + 4f,
                    10f, warned && !hovered ? 0xFF5555 : ink.hoverRgb(),
                    hovered ? ink.rowHoverAlpha() : ink.rowShareAlpha());
        }
        if (key != null) {
            drawStarFlash(key, ink, x - 2f, y - 1f, width + 4f, 10f, now);
        }
        if (key != null) {
            drawSpotlight(content.spotlights.get(key), x - 2f, y - 1f, width + 4f, 10f);
        }
        canvas.pushOpacity(opacity);
        List<StatListText> parts = new ArrayList<>();
        // A picked row drops its value parts for one part in the picked colour. If it has parts
        // but empty value text, nothing is shown.
        if (row.getValueParts() != null && !picked) {
            parts.addAll(row.getValueParts());
        } else if (!row.getValueText().isEmpty()) {
            parts.add(new StatListText(row.getValueText(), picked ? ink.picked() : ink.valueColor(row)));
        }
        // A share replaces the value; the total is kept beside it only where it fits.
        if (share != null && !share.isEmpty()) {
            int shareColor = ink.tint(row.getValueColor(), row.isColouredStat());
            List<StatListText> both = List.of(new StatListText(share, shareColor), new StatListText(" of ", ink.zero()),
                    new StatListText(row.getValueText(), ink.totalBesideShare()));
            // Example: a 150 px row, a 60 px label, a 50 px share-and-total, the 4 px gap and an
            // 11 px star shift add up to 125, so both fit.
            boolean fits = !row.getValueText().isEmpty()
                    && widthOf(both) + labelWidth(row) + LABEL_ONLY_GAP + leadX <= width;
            parts = fits ? both : List.of(new StatListText(share, shareColor));
        }
        float valueWidth = widthOf(parts);
        // The value is flush with the row's right edge.
        float valueX = x + width - valueWidth;
        // The value pops about its own centre.
        float popScale = row.getValuePop();
        // An exact comparison, so any scale other than 1 takes the pose path.
        if (popScale != 1f) {
            canvas.pose().m_85836_();
            canvas.pose().m_85837_(valueX + valueWidth / 2f, y + 4f, 0f);
            canvas.pose().m_85841_(popScale, popScale, 1f);
            // Drawn relative to the translated centre: half the width left and 4 px up.
            drawParts(parts, -valueWidth / 2f, -4f, ink.shadow());
            canvas.pose().m_85849_();
        } else {
            drawParts(parts, valueX, y, ink.shadow());
        }
        float valueLeft = valueX;
        StatListText change = row.getChange();
        if (change != null && !change.text().isEmpty()) {
            // The change text sits 4 px left of the unscaled value, and valueLeft moves with it so
            // the label room shrinks.
            valueLeft -= canvas.textWidth(change.text()) + 4f;
            canvas.pushOpacity(row.getChangeAlpha());
            canvas.text(change.text(), valueLeft, y, change.color(), ink.shadow());
            canvas.popOpacity();
        }
        // Springs between 0 and 8 px; the same lead shifts the expand mark, icon and label right.
        float lead = input.spring(rowId + ":mark", content.pickMarks && pickable ? 8f : 0f, 18f);
        if (lead > 0.5f) {
            // The mark nudges only while the row is not the current pick.
            drawPickMark(x + Math.round(leadX), y, lead, picked ? ink.picked() : 0x55FFFF, !picked, ink, now);
        }
        boolean expandable = isExpandable(row);
        // Nested rows are indented 8 px.
        float nestX = row.isNested() ? 8f : 0f;
        if (expandable) {
            drawExpandMark(x + Math.round(leadX) + Math.round(lead) + nestX, y, isExpanded(key), ink.header());
        }
        // Example: leadX 11, lead 8, nested 8 and expandable 7 put the icon at x + 34.
        float iconX = x + Math.round(leadX)
                + Math.round(lead) + nestX + (expandable ? 7f : 0f);
        // The item icon takes precedence over the sprite; either one moves the label 10 px right.
        if (!row.getItemIcon().m_41619_()) {
            canvas.item(row.getItemIcon(), iconX, y, 8f);
            iconX += 10f;
        } else if (row.getSpriteIcon() != null) {
            TextureAtlasRegion sprite = row.getSpriteIcon();
            canvas.sprite(sprite, iconX, y, 8f, 8f);
            iconX += 10f;
        }
        int labelColor = picked ? ink.picked() : ink.labelColor(row);
        // The label is truncated to the room left of the value and change.
        int labelRoom = Math.max(0, Math.round(valueLeft - iconX - LABEL_ONLY_GAP));
        // Rich labels go through fittedLabel so they can be recoloured for the ink.
        if (row.getRichLabel() != null) {
            canvas.text(fittedLabel(row, null, ink, labelRoom), iconX, y, labelColor, ink.shadow());
        } else {
            canvas.text(canvas.fitText(row.getLabel(), labelRoom), iconX, y, labelColor, ink.shadow());
        }
        if (glimpsed) {
            canvas.pushOpacity(Mth.m_14036_(leadX / 11f, 0f, 1f));
            canvas.sprite(starred ? ScreenTextures.TAB_ICON_FAVORITES : ScreenTextures.TAB_ICON_FAVORITES_GRAY, x, y - 1f, 9f, 9f);
            canvas.popOpacity();
        }
        canvas.popOpacity();
        // The row hit is registered before the star hit, which covers its left 12 px.
        OptionsInput.Hit hit = input.hit(canvas, rowId, x - 2f, y - 1f, width + 4f, 10f);
        if (content.tooltipLeftOfCursorMinScreenY != null) {
            hit.tooltipLeftOfCursor(content.tooltipLeftOfCursorMinScreenY);
        }
        if (content.tooltipLeftOfCursorMaxBottomScreenY != null) {
            hit.tooltipLeftOfCursorAbove(content.tooltipLeftOfCursorMaxBottomScreenY);
        }
        // Click priority: picking first, then expanding; otherwise the row only carries its
        // tooltip.
        if (pickable) {
            hit.onClick(() -> content.pick.pick(key)).tooltip(() -> content.pick.tooltip(row));
        } else if (expandable) {
            hit.onClick(() -> toggleExpanded(key)).tooltip(() -> expandTooltip(row, key));
        } else if (row.getTooltip() != null) {
            // The hint is added only when lightsOnHover is set and the row has a key.
            hit.tooltip(content.lightsOnHover && key != null
                    ? TooltipHideKey.withHint(row.getTooltip()) : row.getTooltip());
        }
        if (glimpsed) {
            input.hit(canvas, starId, x - 2f, y - 1f, 12f, 10f)
                    .onClick(() -> toggleStar(content.stars, key, now))
                    .tooltip(() -> content.stars.tooltip(key, content.stars.isStarred(key)));
        }
    }

    /** The row's own tooltip lines followed by the expand or collapse hint. */
    private List<Component> expandTooltip(StatListRow row, String key) {
        // The row's tooltip lines are copied into a new list, so adding the hint leaves the row's
        // own list alone.
        List<Component> lines = new ArrayList<>(
                row.getTooltip() == null ? List.of() : row.getTooltip().get());
        // Example: 5 children give "Click to show all 5".
        String invitation = isExpanded(key)
                ? "Click to hide them" : "Click to show all " + row.getChildren().size();
        lines.add(new TextComponent(invitation).m_130940_(ChatFormatting.DARK_GRAY));
        return lines;
    }

    /** A small triangle: pointing down while expanded, right while collapsed. */
    private void drawExpandMark(float x, float y, boolean expanded, int rgb) {
        // Three bars of length 5, 3 and 1, each shifted one pixel in: horizontal bars stacked
        // downward while expanded, vertical bars side by side while collapsed.
        for (int i = 0; i < 3; i++) {
            float length = 5f - i * 2f;
            if (expanded) {
                canvas.fill(x + i, y + 2f + i, length, 1f, rgb);
            } else {
                canvas.fill(x + i, y + 1f + i, 1f, length, rgb);
            }
        }
    }

    /** The {@code >} mark sliding in before a pickable row, nudging back and forth when asked. */
    private void drawPickMark(float x, float y, float lead, int rgb, boolean nudging, InsetInk ink, long now) {
        // Adds 1 px times (0.5 + 0.5 times a wave of now / 180), and nothing when not nudging.
        float nudge = nudging ? (float) (1.0 * (0.5 + 0.5 * GuiMotion.wave(now / 180.0))) : 0f;
        canvas.pushOpacity(Mth.m_14036_(lead / 8f, 0f, 1f));
        // At x - 8 + lead, so as lead goes from 0 to 8 the mark slides in from 8 px left, with
        // opacity scaled by lead / 8.
        canvas.text(">", x - 8f + lead + nudge, y, rgb, ink.shadow());
        canvas.popOpacity();
    }

    /** A row's control id, from its key or, without one, its label. */
    private String rowId(String groupKey, StatListRow row) {
        String rowKey = row.getKey();
        // Example: group "combat" and key "kills" give id("row:combat:kills"); a keyless row uses
        // its label in place of the key.
        return id("row:" + groupKey + ":" + (rowKey == null ? row.getLabel() : rowKey));
    }

    private float labelWidth(StatListRow row) {
        Component rich = row.getRichLabel();
        // Plain labels are measured through the canvas and rich labels through the font.
        return rich == null ? canvas.textWidth(row.getLabel()) : canvas.font().m_92852_(rich);
    }

    /** The row's label, or {@code plain} if given, recoloured for the ink and fitted to {@code width}. */
    private Component fittedLabel(StatListRow row, @Nullable Component plain, InsetInk ink, int width) {
        Component rich = row.getRichLabel();
        // A given plain label overrides the row's label, but recolouring still happens only when
        // the row has a rich label.
        Component label = plain != null ? plain : rich != null ? rich : new TextComponent(row.getLabel());
        if (ink.recolours() && rich != null) {
            label = StatListRichText.recoloured(label, rgb -> ink.tint(rgb, false), ink.labelColor(row));
        }
        return StatListRichText.fit(canvas.font(), label, width);
    }

    /** Draws one displayed row: plain, fading in while fresh, or animating its change. */
    private void drawDisplayRow(StatListChanges.DisplayRow displayRow, String groupKey, Content content, InsetInk ink,
                                float x, float y, float width, float rowHeight, long now,
                                @Nullable StatListChanges drivers, List<Runnable> overlays) {
        // Three paths: a plain row when no changes play or the row has neither a change nor
        // freshness, a faded row when only fresh, otherwise the change animation.
        if (drivers == null || displayRow.change() == null && !displayRow.fresh()) {
            drawRow(displayRow.row(), groupKey, content, ink, x, y, width, now);
        } else if (displayRow.change() == null) {
            // A fresh row is clipped to its driven height and faded by its group's fresh progress.
            canvas.pushClip(x - 2f, y - 1f, width + 4f, rowHeight);
            canvas.pushOpacity(drivers.freshProgress(groupKey, now));
            drawRow(displayRow.row(), groupKey, content, ink, x, y, width, now);
            canvas.popOpacity();
            canvas.popClip();
        } else {
            drawChangedRow(displayRow, displayRow.change(), groupKey, ink, x, y, width, rowHeight, now,
                    drivers, overlays);
        }
    }

    /**
     * Draws one changing row: a select glow over the old row for the first 300 ms, then the new row
     * popping in (or, for a removal, popping and shattering).
     */
    private void drawChangedRow(StatListChanges.DisplayRow displayRow, StatListChanges.RowChange change,
                                String groupKey, InsetInk ink, float x, float y, float width, float rowHeight,
                                long now, StatListChanges drivers, List<Runnable> overlays) {
        StatListRow row = displayRow.row();
        canvas.pushClip(x - 2f, y - 1f, width + 4f, rowHeight);
        // With the animation off, the row is drawn plain under a white flash at half the driver's
        // off-flash strength.
        if (drivers.isOff()) {
            drawPlainRow(row, null, ink, x, y, width, 1f);
            canvas.fill(x - 2f, y - 1f, width + 4f, 10f, 0xFFFFFF, 0.5f * drivers.offFlash(now));
        } else {
            // rowClock is the time in ms into this row's animation; settle is the time since the
            // 300 ms glow ended.
            float rowClock = drivers.rowClock(change, now);
            float settle = rowClock - 300f;
            drawSelectGlow(rowClock, x, y, width);
            if (rowClock < 300f) {
                // Ghost rows show themselves before the pop, and other rows show their old
                // version; a change with no old row shows nothing under the glow.
                StatListRow old = displayRow.ghost() ? row : change.oldRow();
                if (old != null) {
                    drawPlainRow(old, null, ink, x, y, width, 1f);
                }
            } else if (change.kind() == StatListChanges.Kind.REMOVE) {
                // A removed row pops for 140 ms as a deferred overlay, then shatters once, since
                // takeShatter is consulted on each later frame.
                if (settle < 140f) {
                    float popScale = StatListChanges.popScale(settle);
                    overlays.add(() -> drawPlainRow(row, null, ink, x, y, width, popScale));
                } else if (change.takeShatter()) {
                    shatter(rowText(row, null, ink, x, width), y);
                }
            } else {
                // The value rolls, the label may scramble, and the row pops about its centre.
                StatListRow shown = rolledRow(change, row, settle);
                Component reveal = revealedLabel(change, shown, settle, now);
                float popScale = StatListChanges.popScale(settle);
                RowText text = rowText(shown, reveal, ink, x, width);
                // takeSpark gates the burst, so it fires at most when the change allows it rather
                // than on every frame.
                if (change.takeSpark()) {
                    spark(text, y);
                }
                // A pop this close to 1 is drawn in place; larger pops are deferred so their
                // group's clip does not cut them.
                if (Math.abs(popScale - 1f) < POP_DONE_EPSILON) {
                    drawRowText(text, y, 1f);
                } else {
                    overlays.add(() -> drawRowText(text, y, popScale));
                }
            }
        }
        canvas.popClip();
        // Ghost rows get no hit at all; other changing rows get only their tooltip, with no click
        // or star.
        if (!displayRow.ghost()) {
            OptionsInput.Hit hit = input.hit(canvas, rowId(groupKey, row), x - 2f, y - 1f, width + 4f, 10f);
            if (row.getTooltip() != null) {
                hit.tooltip(row.getTooltip());
            }
        }
    }

    /** The row shown {@code settle} ms after the pop: a changed value rolls towards the new one over 420 ms. */
    private static StatListRow rolledRow(StatListChanges.RowChange change, StatListRow row, float settle) {
        // Example: settle 210 gives a ramp of 0.5, which the ease-out turns into a point past
        // halfway between the old and new values.
        float ramp = Mth.m_14036_(settle / 420f, 0f, 1f);
        StatListChanges.Rolling rolling = change.rolling();
        if (ramp >= 1f || change.kind() != StatListChanges.Kind.CHANGE || rolling == null) {
            return row;
        }
        // Only CHANGE rows with a rolling value interpolate; every other kind shows the final row
        // at once.
        return rolling.at(Easing.EASE_OUT_CUBIC.calc(ramp));
    }

    /** The scrambled label of a rerolled or added row, or {@code null} for other changes. */
    @Nullable
    private Component revealedLabel(StatListChanges.RowChange change, StatListRow shown, float settle, long now) {
        // Only rerolls and additions scramble; every other kind returns null, so the row keeps its
        // fitted label.
        if (change.kind() != StatListChanges.Kind.REROLL && change.kind() != StatListChanges.Kind.ADD) {
            return null;
        }
        Component rich = shown.getRichLabel() != null ? shown.getRichLabel() : new TextComponent(shown.getLabel());
        // Progress runs as settle / 420, and the row identity's hash seeds the scramble so a row
        // scrambles the same way on each frame.
        return StatListRichText.scrambled(rich, settle / 420f, now, shown.identity().hashCode());
    }

    /** A wobbling white glow before the pop, then a white flash fading over 320 ms after it. */
    private void drawSelectGlow(float rowClock, float x, float y, float width) {
        if (rowClock >= 0f && rowClock < 300f) {
            // A sine of rowClock / 45 gives an alpha of 0.24 plus or minus 0.08, repeating about
            // every 283 ms.
            float pulse = (float) Math.sin(rowClock / 45f);
            canvas.fill(x - 2f, y - 1f, width + 4f, 10f, 0xFFFFFF, 0.24f + 0.08f * pulse);
        }
        float settle = rowClock - 300f;
        if (settle >= 0f && settle < 320f) {
            // Falls linearly from 0.5. Example: settle 160 gives 0.25.
            canvas.fill(x - 2f, y - 1f, width + 4f, 10f, 0xFFFFFF, 0.5f * (1f - settle / 320f));
        }
    }

    private void drawPlainRow(StatListRow row, @Nullable Component opaqueLabel, InsetInk ink, float x, float y, float width, float scale) {
        drawRowText(rowText(row, opaqueLabel, ink, x, width), y, scale);
    }

    private RowText rowText(StatListRow row, @Nullable Component opaqueLabel, InsetInk ink, float x, float width) {
        // Lays the row out with no star, pick mark, nesting or expand mark: the icon at x and the
        // label 10 px right of it when there is one.
        String valueText = row.getValueText();
        float valueWidth = valueText.isEmpty() ? 0f : canvas.textWidth(valueText);
        float iconX = x;
        float labelX = iconX;
        if (row.hasIcon()) {
            labelX += 10f;
        }
        float labelRight = x + width - valueWidth;
        labelRight -= valueText.isEmpty() ? LABEL_ONLY_GAP : LABEL_ONLY_GAP;
        Component label = fittedLabel(row, opaqueLabel, ink,
                Math.max(0, Math.round(labelRight - labelX)));
        // A row without value parts shows its value text as a single part.
        List<StatListText> parts = row.getValueParts() != null ? row.getValueParts()
                : List.of(new StatListText(valueText, ink.valueColor(row)));
        // Holds value parts even when the value text is empty; drawRowText checks the text, not
        // the parts, to decide what scales.
        return new RowText(row, iconX, label, labelX, ink.labelColor(row), valueText,
                ink.valueColor(row), parts, valueWidth, x + width, ink.shadow());
    }

    private void drawRowIcon(StatListRow row, float x, float y) {
        if (!row.getItemIcon().m_41619_()) {
            canvas.item(row.getItemIcon(), x, y, 8f);
        } else if (row.getSpriteIcon() != null) {
            canvas.sprite(row.getSpriteIcon(), x, y, 8f, 8f);
        }
    }

    /** Draws a laid-out row, scaling the value (or, without one, the label) about its centre. */
    private void drawRowText(RowText text, float y, float scale) {
        boolean shadow = text.shadow();
        // The icon is never scaled; only the value, or the label when there is no value, pops.
        if (text.row().hasIcon()) {
            drawRowIcon(text.row(), text.iconX(), y);
        }
        if (!text.value().isEmpty()) {
            canvas.text(text.label(), text.labelX(), y, text.labelColor(), shadow);
            // With a value, the label stays unscaled and only the value parts scale about their
            // centre.
            drawScaled(scale, text.valueCentre(), y + TEXT_MIDDLE,
                    () -> drawParts(text.valueParts(), -text.valueWidth() / 2f, -TEXT_MIDDLE, shadow));
        } else {
            // With no value, the whole label scales about its own centre.
            float labelWidthPx = canvas.font().m_92852_(text.label());
            drawScaled(scale, text.labelX() + labelWidthPx / 2f, y + TEXT_MIDDLE,
                    () -> canvas.text(text.label(), -labelWidthPx / 2f, -TEXT_MIDDLE, text.labelColor(), shadow));
        }
    }

    /** Runs {@code drawing} translated to {@code centreX,centreY} and scaled by {@code scale}. */
    private void drawScaled(float scale, float centreX, float centreY, Runnable drawing) {
        canvas.pose().m_85836_();
        canvas.pose().m_85837_(centreX, centreY, 0f);
        // The translate always happens, so callers can pass offsets relative to the centre even at
        // scale 1.
        if (scale != 1f) {
            canvas.pose().m_85841_(scale, scale, 1f);
        }
        drawing.run();
        canvas.pose().m_85849_();
    }

    /** A particle burst over the value, or over the label when there is no value. */
    private void spark(RowText text, float y) {
        if (effects == null) {
            return;
        }
        boolean numeric = !text.value().isEmpty();
        // The burst is centred on the value, or on the label's midpoint when there is no value.
        float burstX = numeric ? text.valueCentre()
                : text.labelX() + canvas.font().m_92852_(text.label()) / 2f;
        // Without a value, the burst takes the colour of the label's last run.
        int rgb = numeric ? text.valueColor() : lastColour(text.label(), text.labelColor());
        // Three colours: the base colour, the base mixed halfway toward white, and white.
        int[] colours = {rgb, ColorUtil.mixRgb(rgb, 0xFFFFFF, 0.5f), 0xFFFFFF};
        effects.burst(burstX, y + 4f, 6, colours, 30f, 520L, 120f, false);
    }

    /** Breaks a removed row's label and value into particles. */
    private void shatter(RowText text, float y) {
        if (effects == null) {
            return;
        }
        // A label-only row shatters at 1.5 scale; with a value, the label shatters at 1 and the
        // value at 1.5.
        if (text.value().isEmpty()) {
            float labelWidthPx = canvas.font().m_92852_(text.label());
            shatterRuns(text.label(), text.labelColor(), text.labelX() + labelWidthPx / 2f, y, 1.5f);
            return;
        }
        float labelWidthPx = canvas.font().m_92852_(text.label());
        shatterRuns(text.label(), text.labelColor(), text.labelX() + labelWidthPx / 2f, y, 1f);
        shatterRuns(new TextComponent(text.value()), text.valueColor(), text.valueCentre(), y, 1.5f);
    }

    /** Small bursts every 3 px along the text, each in its run's colour. */
    private void shatterRuns(Component text, int fallbackRgb, float centreX, float y, float scale) {
        float width = canvas.font().m_92852_(text);
        // The left edge is scaled about the centre. Example: a 40 px label at scale 1.5 starts 30
        // px left of centreX.
        float left = centreX - width * scale / 2f;
        float cursor = 0f;
        for (StatListRichText.Run run : StatListRichText.runs(text)) {
            int rgb = run.color(fallbackRgb);
            int[] colours = {rgb, ColorUtil.mixRgb(rgb, 0xFFFFFF, 0.45f), ColorUtil.mixRgb(rgb, 0, 0.3f)};
            float runWidth = canvas.font().m_92852_(FormattedText.m_130762_(run.text(), run.style()));
            // A burst every 3 px. Example: a 10 px run bursts at 0, 3, 6 and 9; cursor stays
            // unscaled and is multiplied by scale.
            for (float dx = 0f; dx < runWidth; dx += 3f) {
                effects.burst(left + (cursor + dx) * scale, y + 4f, 2, colours,
                        26f, 520L, 120f, false);
            }
            cursor += runWidth;
        }
    }

    /** The colour of the text's last run. */
    private int lastColour(Component text, int fallbackRgb) {
        // Returns the fallback when the text has no runs.
        List<StatListRichText.Run> runs = StatListRichText.runs(text);
        return runs.isEmpty() ? fallbackRgb : runs.get(runs.size() - 1).color(fallbackRgb);
    }

    private void toggleStar(StatStars stars, String key, long now) {
        OptionsWidgets.playClick();
        stars.toggle(key);
        // The flash is keyed by stat key, so a header and a row sharing that key both flash.
        starFlashes.put(key, now);
    }

    /** A 900 ms fading flash after a star toggle; finished flashes are forgotten. */
    private void drawStarFlash(String key, InsetInk ink, float x, float y, float width, float height, long now) {
        Long start = starFlashes.get(key);
        if (start == null) {
            return;
        }
        // A negative progress marks the flash as finished, and the entry is dropped.
        float progress = GuiMotion.playingProgress(now - start, 900L);
        if (progress < 0f) {
            starFlashes.remove(key);
            return;
        }
        // Eased from full flash alpha at the toggle down to 0 at 900 ms.
        canvas.fill(x, y, width, height, ink.starFlash(), ink.starFlashAlpha() * Easing.EASE_OUT_CUBIC.calc(1f - progress));
    }

    /** The "Show stats at 0" toggle row under the groups, with the count of zero rows. */
    private void drawZeroToggle(Content content, InsetInk ink, int zeroCount, float x, float y, float width) {
        String id = id("zeroToggle");
        boolean showZeros = ModOptions.STAT_SHOW_ZEROS.getValue();
        boolean hovered = input.isHovered(id);
        canvas.fadedRule(x, y - 3f, width, ink.rule(), ink.ruleAlpha());
        // Dimmed at once while shares show, without a spring, unlike the top section.
        canvas.pushOpacity(frameShares == null ? 1f : 0.32f);
        // Cross-fades from the old toggle state after a click.
        float toggle = input.pulseProgress(id, 160L);
        // During the pulse the old state is drawn underneath and the new one fades in over it.
        if (toggle >= 0f) {
            canvas.sprite(toggleTexture(!showZeros, hovered), x, y);
            canvas.pushOpacity(Easing.EASE_OUT_CUBIC.calc(toggle));
            canvas.sprite(toggleTexture(showZeros, hovered), x, y);
            canvas.popOpacity();
        } else {
            canvas.sprite(toggleTexture(showZeros, hovered), x, y);
        }
        // The label starts 22 px right: 18 for the toggle sprite and a 4 px gap.
        canvas.text(SHOW_ZEROS_LABEL, x + 18f + 4f, y + 1f,
                hovered ? ink.header() : ink.name(), ink.shadow());
        canvas.textRight(String.valueOf(zeroCount), x + width, y + 1f, ink.zero(), ink.shadow());
        canvas.popOpacity();
        input.hit(canvas, id, x - 2f, y - 1f, width + 4f, 11f)
                .onClick(() -> {
                    OptionsWidgets.playClick();
                    // Flips the stored option; the next draw() filters with the new value.
                    ModOptions.STAT_SHOW_ZEROS.setValue(!ModOptions.STAT_SHOW_ZEROS.getValue());
                    input.pulse(id);
                })
                .tooltip(() -> zeroToggleTooltip(zeroCount));
    }

    private static TextureAtlasRegion toggleTexture(boolean on, boolean hovered) {
        if (on) {
            return hovered ? ScreenTextures.LANDSCAPE_BUTTON_TOGGLE_ON_HOVER
                    : ScreenTextures.LANDSCAPE_BUTTON_TOGGLE_ON;
        }
        return hovered ? ScreenTextures.LANDSCAPE_BUTTON_TOGGLE_OFF_HOVER
                : ScreenTextures.LANDSCAPE_BUTTON_TOGGLE_OFF;
    }

    /**
     * The wording follows the current option, and the count line uses the singular at exactly 1.
     */
    private static List<Component> zeroToggleTooltip(int zeroCount) {
        boolean showZeros = ModOptions.STAT_SHOW_ZEROS.getValue();
        return List.of(new TextComponent(SHOW_ZEROS_LABEL),
                new TextComponent(showZeros
                        ? "On: every stat shows, the ones at 0 in grey at the end of their group."
                        : "Off: only stats you have show.").m_130940_(ChatFormatting.GRAY),
                new TextComponent(zeroCount + (zeroCount == 1 ? " stat is" : " stats are")
                        + " at 0 right now.").m_130940_(ChatFormatting.DARK_GRAY));
    }

    private float widthOf(List<StatListText> parts) {
        // A plain sum of part widths, with no spacing, matching how drawParts lays them out.
        float width = 0f;
        for (StatListText part : parts) {
            width += canvas.textWidth(part.text());
        }
        return width;
    }

    private void drawParts(List<StatListText> parts, float x, float y, boolean shadow) {
        // Parts are drawn back to back from x, each starting where the previous one's width ends.
        float cursor = x;
        for (StatListText part : parts) {
            canvas.text(part.text(), cursor, y, part.color(), shadow);
            cursor += canvas.textWidth(part.text());
        }
    }

}
