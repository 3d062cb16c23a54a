/*
 * Draws the deck's stat summary as grouped rows in a StatList, with a title line showing how many
 * slots hold cards. On each draw, a settled view is first compared with the totals from the last
 * settled deck version, and per-row gains or losses are recorded so they flash and pop for a short
 * time. The row lines are then rebuilt only when the deck, its version, the greed tier or the drag
 * preview changes. A preview shows before-and-after differences, and hovering a card shows its
 * share of each row. The set returned by highlightedCards is recomputed at the end of each draw,
 * from the row the list reports as hovered.
 */
package selnenor.vault.client.gui.screen.card;

import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.stats.GearStatGroup;
import selnenor.vault.client.gui.screen.stats.StatList;
import selnenor.vault.client.gui.screen.stats.StatListGroup;
import selnenor.vault.client.gui.screen.stats.StatListRow;
import selnenor.vault.client.gui.screen.stats.StatListText;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardPos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;

/** The summary of everything the deck gives. Uses {@link StatList}. */
public final class DeckStatsPanel {
    public static final int WIDTH = 176;
    private static final int PAD = 7;
    private static final int TITLE_HEIGHT = 11;

    private static final int LABEL_INK = 0x404040;
    private static final int QUIET_INK = 0x555555;
    private static final int GAIN_INK = 0x55ff55;
    private static final int LOSS_INK = 0xff5555;
    private static final int SOCKET_FILLED_INK = 0xffff55;
    private static final int SOCKET_EMPTY_INK = 0xaaaaaa;

    /**
     * Passed to the list as its empty message, so it shows when no group has any rows.
     */
    private static final String EMPTY_MESSAGE = "Put cards in the deck to see what it gives.";

    /**
     * Tolerance for treating a difference as zero, so rounding noise in totals neither flashes nor
     * counts as a preview change.
     */
    private static final double SAME = 1e-6;

    /** Inputs for one frame. */
    public record View(CardDeck deck, int deckVersion, @Nullable CardPos hoveredCard,
                       @Nullable DeckStatsPreview preview, boolean settled) {}

    /**
     * Compared with record equality, so the lines are rebuilt as soon as any one of the four parts
     * differs from the last frame's.
     */
    private record CacheKey(CardDeck deck, int deckVersion, int greedTier, @Nullable DeckStatsPreview preview) {}
    /**
     * The amount is the settled difference for one row key, and startMs is the input clock time
     * when it was recorded.
     */
    private record Change(double amount, long startMs) {}

    private final OptionsCanvas canvas;
    private final OptionsInput input;
    private final StatList list;

    /** Last gain or loss on each row, flashed briefly. */
    private final Map<String, Change> changes = new HashMap<>();
    /**
     * Null when nothing should glow, including while a drag preview is active.
     */
    @Nullable private Set<CardPos> highlighted;

    /**
     * Starts null, so the first refreshLines call always builds the lines.
     */
    @Nullable private CacheKey cacheKey;
    private List<DeckStatLine> lines = List.of();

    /**
     * Deck instance, version and totals from the last settled frame, which form the baseline that
     * settle diffs against.
     */
    @Nullable private CardDeck settledDeck;
    private int settledVersion;
    @Nullable private Map<String, Double> settledTotals;

    public DeckStatsPanel(OptionsCanvas canvas, OptionsInput input) {
        this.canvas = canvas;
        this.input = input;
        this.list = new StatList(canvas, input, "deck");
    }

    public @Nullable Set<CardPos> highlightedCards() {
        return this.highlighted;
    }

    public void draw(float x, float y, float width, float height, View view) {
        // One timestamp serves the whole frame, so pop, fade and expiry all agree.
        long now = input.now();
        int greedTier = ClientGreedTreeData.getGreedTier();
        // Settling runs before the rows are built, so a change recorded this frame already flashes
        // in this draw.
        if (view.settled()) this.settle(view, greedTier, now);
        this.refreshLines(view, greedTier);

        canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, x, y, width, height);

        // Counts only slots that hold a card, because empty slots map to null.
        long cards = view.deck().getCards().values().stream().filter(Objects::nonNull).count();
        canvas.text("Stats", x + PAD, y + 6, LABEL_INK, false);
        canvas.textRight(cards + " / " + view.deck().getSlots().size() + " cards", x + width - PAD, y + 6, LABEL_INK, false);

        // Per-card shares appear only when no card is being dragged.
        CardPos hovered = view.preview() == null ? view.hoveredCard() : null;
        StatList.Content content = StatList.Content.of(this.groups(view.deck(), now))
                .shares(hovered == null ? null : this.sharesAt(hovered))
                .lightsOnHover(view.preview() == null)
                .emptyMessage(EMPTY_MESSAGE);
        // The list sits below the title with PAD on each side, so a 200-high panel gives a
        // 175-high list.
        list.draw(x + PAD, y + 7 + TITLE_HEIGHT, width - PAD * 2, height - 14 - TITLE_HEIGHT, content);

        // This is read after list.draw, so the hovered row key belongs to this frame.
        this.highlighted = view.preview() != null ? null : this.positionsOfHovered();
    }

    /** The cards behind the row being hovered, so they glow too. */
    private @Nullable Set<CardPos> positionsOfHovered() {
        String key = list.hoveredKey();
        if (key == null) return null;
        // The first line whose key matches the hovered row wins, and its parts give the card
        // positions to glow.
        for (DeckStatLine line : this.lines) {
            if (line.row().key().equals(key)) {
                Set<CardPos> positions = new HashSet<>();
                line.row().parts().forEach(part -> positions.add(part.position()));
                return positions;
            }
        }
        return null;
    }

    /** What the hovered card adds, for the row shares. */
    private Map<String, String> sharesAt(CardPos hovered) {
        Map<String, String> shares = new HashMap<>();
        for (DeckStatLine line : this.lines) {
            DeckStatRow row = line.row();
            Optional<DeckStatRow.Part> share = row.partAt(hovered);
            if (share.isEmpty()) continue;
            // A row built from a single card gets an empty share, since the hovered card is the
            // whole value, while a shared row shows that card's part formatted, e.g. 5 of a 12
            // total.
            shares.put(row.key(), row.parts().size() > 1 ? row.valueText().apply(share.get().value()) : "");
        }
        return shares;
    }

    private List<StatListGroup> groups(CardDeck deck, long now) {
        List<StatListGroup> groups = new ArrayList<>();
        // Groups appear in GearStatGroup declaration order, and groups with no lines are dropped.
        for (GearStatGroup group : GearStatGroup.values()) {
            List<StatListRow> rows = new ArrayList<>();
            for (DeckStatLine line : this.lines) {
                if (line.row().group() == group) rows.add(this.rowOf(line, now));
            }
            if (rows.isEmpty()) continue;
            StatListGroup listGroup = StatListGroup.of(group.getKey(), group.getTitle(), rows);
            // Only the cores group carries the socket badge, and only when the deck has sockets.
            if (group == GearStatGroup.CORES && deck.getSocketCount() > 0) {
                listGroup = listGroup.withBadge(socketBadge(deck));
            }
            groups.add(listGroup);
        }
        return groups;
    }

    /** Used and free sockets written as filled and empty hexagons. */
    private static List<StatListText> socketBadge(CardDeck deck) {
        // With 3 sockets and 1 modifier, this gives one filled and two empty hexagons, and the
        // empty count never goes below zero.
        int used = deck.getModifiers().size();
        return List.of(
                new StatListText("⬢".repeat(used), SOCKET_FILLED_INK),
                new StatListText("⬡".repeat(Math.max(0, deck.getSocketCount() - used)), SOCKET_EMPTY_INK));
    }

    private StatListRow rowOf(DeckStatLine line, long now) {
        DeckStatRow row = line.row();
        // A line marked gone shows 0 in quiet ink at reduced alpha instead of its after value.
        String valueText = row.valueText().apply(line.gone() ? 0.0 : line.after());
        StatListRow listRow = StatListRow.stat(row.key(), row.label())
                .icon(row.icon()).quiet(row.quiet()).tooltip(row.tooltip())
                .alpha(line.gone() ? 0.55f : 1.0f)
                .valuePop(this.popScale(row.key(), now));

        if (line.gone()) {
            listRow.value(valueText, QUIET_INK);
        } else if (row.colouredStat()) {
            listRow.statValue(valueText, row.valueColor());
        } else {
            listRow.value(valueText, row.valueColor());
        }

        StatListText change = this.changeOf(line, row, now);
        if (change != null) {
            // A live preview difference stays fully opaque, while a settled flash fades out over
            // its 1600 ms.
            listRow.change(change, Math.abs(line.change()) > SAME ? 1.0f : this.changeFade(row.key(), now));
        }
        return listRow;
    }

    /** Works out what the last settled change did to each row, so it can flash after. */
    private void settle(View view, int greedTier, long now) {
        // The same deck instance at the same version means nothing changed, so repeated settled
        // frames don't diff again.
        if (view.deck() == this.settledDeck && view.deckVersion() == this.settledVersion) return;

        Map<String, Double> totals = DeckStatRows.totals(DeckStatRows.of(view.deck(), greedTier));
        // Flashes are only recorded against the same deck instance, so switching decks just sets a
        // new baseline.
        if (this.settledTotals != null && view.deck() == this.settledDeck) {
            Set<String> keys = new HashSet<>(totals.keySet());
            keys.addAll(this.settledTotals.keySet());
            // Keys from both sides are checked, and a missing key counts as 0, so added or removed
            // rows flash too, e.g. a total going from 10 to 12 gives +2.
            for (String key : keys) {
                double change = totals.getOrDefault(key, 0.0) - this.settledTotals.getOrDefault(key, 0.0);
                // Replaces any earlier change for the row, which restarts its timer.
                if (Math.abs(change) > SAME) this.changes.put(key, new Change(change, now));
            }
        }

        this.settledDeck = view.deck();
        this.settledVersion = view.deckVersion();
        this.settledTotals = totals;
    }

    private void refreshLines(View view, int greedTier) {
        CacheKey key = new CacheKey(view.deck(), view.deckVersion(), greedTier, view.preview());
        if (key.equals(this.cacheKey)) return;
        this.cacheKey = key;

        DeckStatsPreview preview = view.preview();
        CardDeck after = preview == null ? null : preview.after(view.deck());
        // A null after deck means the drag neither came from nor lands on the deck, so the plain
        // totals are shown.
        if (after == null) {
            this.lines = DeckStatRows.settled(DeckStatRows.of(view.deck(), greedTier));
        } else {
            this.lines = DeckStatRows.compare(
                    DeckStatRows.of(preview.before(view.deck()), greedTier),
                    DeckStatRows.of(after, greedTier));
        }
    }

    /** What to put next to a row, or nothing. Core rows never do. */
    private @Nullable StatListText changeOf(DeckStatLine line, DeckStatRow row, long now) {
        if (row.group() == GearStatGroup.CORES) return null;

        double amount;
        // A live preview difference takes priority over any stored settled flash.
        if (Math.abs(line.change()) > SAME) {
            amount = line.change();
        } else {
            Change change = this.changes.get(row.key());
            if (change == null) return null;
            // Expired entries are removed here, lazily, once 1600 ms have passed since they
            // started.
            if (now - change.startMs() >= 1600L) {
                this.changes.remove(row.key());
                return null;
            }
            amount = change.amount();
        }

        String text = row.valueText().apply(amount);
        // Gains are drawn in green and losses in red, and a value formatter returning empty text
        // hides the change.
        return text.isEmpty() ? null : new StatListText("(" + text + ")", amount > 0 ? GAIN_INK : LOSS_INK);
    }

    private float changeFade(String key, long now) {
        Change change = this.changes.get(key);
        if (change == null) return 0;

        // Progress is the elapsed share of 1600 ms, so 800 ms gives 0.5 and an opacity of 1 minus
        // the eased 0.5.
        float progress = Mth.m_14036_((now - change.startMs()) / 1600.0f, 0, 1);
        return 1.0f - Easing.EASE_OUT_CUBIC.calc(progress);
    }

    private float popScale(String key, long now) {
        Change change = this.changes.get(key);
        if (change == null) return 1.0f;

        long elapsed = now - change.startMs();
        // The value pop lasts 280 ms and starts larger, settling to normal scale once that time is
        // up.
        if (elapsed >= 280L) return 1.0f;

        return Mth.m_14179_(Easing.EASE_OUT_BACK.calc(elapsed / 280.0f), 1.3f, 1.0f);
    }
}
