/*
 * Draws the Greed tier achievement area: a pair of tabs that switch between the tier view and the
 * achievement list, the list itself with a header, and a strip of pips on a tier square. Row data
 * comes per tier from ClientTierChallenges. shownState overlays claims made from this panel, so
 * rows, pips, counts and tooltips all agree before the server sends fresh state. layout measures
 * and optionally draws in the same pass, so a caller can get the content height with draw false
 * before drawing. Clicking a ready row sends a claim message and plays coin effects, and clicking
 * a locked row shakes it.
 */
package selnenor.vault.client.gui.screen.greed;

import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.client.data.ClientTierChallenges;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.gui.screen.options.ui.RankStrip;
import selnenor.vault.client.gui.screen.player.board.BoardAnimations;
import selnenor.vault.init.ModItems;
import selnenor.vault.network.message.greed.ClientboundTierChallengesMessage;
import selnenor.vault.network.message.greed.ServerboundTierChallengeClaimMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;

final class GreedTierChallengesPanel {
    static final int TAB_HEIGHT = 14;
    enum View { TIER, CHALLENGES }

    private static final int TAB_PADDING = 6;
    private static final int TAB_GAP = 3;
    private static final int ROW_GAP = 2;
    /**
     * Height of a row whose text fits on one line; each extra wrapped line adds ROW_LINE_HEIGHT,
     * so three lines give 30 + 2 * 10 = 50.
     */
    private static final int ROW_ONE_LINE_HEIGHT = 30;
    private static final int ROW_TEXT_X = 7;
    /**
     * Space kept at the right of each row for the coin price; it is taken out of both the wrap
     * width and the progress bar width.
     */
    private static final int ROW_PRICE_WIDTH = 46;
    private static final int ROW_LINE_HEIGHT = 10;
    /**
     * Taken off the panel width so rows leave room for a scrollbar.
     */
    private static final int ROW_WIDTH_FOR_SCROLLBAR = 4;
    private static final int BAR_WIDTH = 80;
    private static final int BAR_HEIGHT = 5;
    private static final int HEADER_HEIGHT = 13;
    private static final int COIN_SIZE = 16;
    private static final int PIP_WIDTH = 3;
    private static final int PIP_HEIGHT = 2;
    private static final int PIP_GAP = 1;

    private static final int PIP_OPEN_RGB = 0x2B241B;
    private static final int PIP_READY_RGB = 0x55FF55;
    /**
     * The first entry also serves as the claimed colour for pips, the header count once the tier
     * crate is claimed, and the claim pop text.
     */
    private static final int[] CLAIM_BURST_RGB = {0xFFD34D, 0xFFF8E0, 0xFFFFFF};
    private static final int READY_DOT_RGB = 0x1D3A10;
    private static final int WHITE = 0xFFFFFF;
    private static final int FLAVOR_TEXT = 0xE6DCC8;
    private static final int PLAIN_TEXT = 0xBDB6A8;
    private static final int TEXT_ON_LOCKED = 0xB3A68A;
    private static final int RULE_RGB = 0xFFFFFF;
    private static final float RULE_ALPHA = 0.45f;
    private static final float DIMMED = 0.45f;

    /**
     * Static, so the chosen tab is shared by every panel instance and is kept when a new panel is
     * built.
     */
    private static View lastView = View.TIER;

    private static final ItemStack GREED_COIN = new ItemStack(ModItems.GREED_COIN);
    private static final ItemStack GREED_CRATE = new ItemStack(VaultCrateBlock.getCrateBlock(VaultCrateBlock.Type.GREED));

    private final OptionsCanvas canvas;
    private final OptionsInput input;
    private final RankStrip rankStrip;
    private final GreedScreenEffects effects;
    /**
     * Ids of rows claimed from this panel instance; entries are only added here, and shownState
     * reads them.
     */
    private final Set<String> claimedHere = new HashSet<>();

    GreedTierChallengesPanel(OptionsCanvas canvas, OptionsInput input, RankStrip rankStrip, GreedScreenEffects effects) {
        this.canvas = canvas;
        this.input = input;
        this.rankStrip = rankStrip;
        this.effects = effects;
    }

    View view() {
        return lastView;
    }

    /**
     * Lays the tabs out left to right, each one as wide as its label plus TAB_PADDING on both
     * sides, with TAB_GAP between tabs.
     */
    void drawTabs(int nodeTier, float x, float y, Runnable onSwitch) {
        Counts counts = countsAt(nodeTier);
        float cursor = x;
        for (View view : View.values()) {
            String id = "challenge_tab:" + view;
            boolean active = view == lastView;
            // With 2 of 5 rows claimed, the second label reads "Achievements 2/5"; the count
            // includes rows claimed locally.
            String label = view == View.TIER ? "Tier" : "Achievements " + counts.claimed() + "/" + counts.total();
            int width = canvas.textWidth(label) + TAB_PADDING * 2;
            boolean hovered = input.isHovered(id);
            canvas.nineSlice(active ? ScreenTextures.RAISE_ENCHANTING_TABLE_INSET_BUTTON
                            : (hovered ? ScreenTextures.RAISE_ENCHANTING_TABLE_HOVER_BUTTON : ScreenTextures.RAISE_ENCHANTING_TABLE_BUTTON),
                    cursor, y, width, TAB_HEIGHT);
            canvas.text(label, cursor + TAB_PADDING, y + 3, active ? WHITE : 0x3B3326, active);

            // The ready dot appears only while the achievements tab is not selected, and its
            // opacity pulses with BoardAnimations.breathe.
            if (view == View.CHALLENGES && counts.ready() > 0 && !active) {
                canvas.pushOpacity(0.6f + 0.4f * BoardAnimations.breathe(1100, 0.0));
                canvas.fill(cursor + width - 5, y + 2, 3, 3, READY_DOT_RGB);
                canvas.fill(cursor + width - 4, y + 3, 1, 1, PIP_READY_RGB);
                canvas.popOpacity();
            }
            OptionsInput.Hit hit = input.hit(canvas, id, cursor, y, width, TAB_HEIGHT).onClick(() -> {
                // Clicking the tab that is already active does nothing, so onSwitch runs only on a
                // real change.
                if (lastView != view) {
                    OptionsWidgets.playClick();
                    lastView = view;
                    onSwitch.run();
                }
            });
            // The ready tooltip is attached whether or not the tab is active.
            if (view == View.CHALLENGES && counts.ready() > 0) {
                hit.tooltip(() -> List.of(new TextComponent(counts.ready() + " ready to claim").m_130940_(ChatFormatting.GREEN)));
            }
            cursor += width + TAB_GAP;
        }
    }

    float layout(long now, int nodeTier, float x, float y, int panelWidth, boolean draw, LineEnter lineEnter) {
        int width = panelWidth - ROW_WIDTH_FOR_SCROLLBAR;
        float cursor = y;
        if (draw) {
            drawHeader(nodeTier, x, cursor, width, lineEnter.at(1));
        }
        cursor += HEADER_HEIGHT;
        List<ClientboundTierChallengesMessage.Row> rows = ClientTierChallenges.rowsAtTier(nodeTier);
        for (int i = 0; i < rows.size(); i++) {
            ClientboundTierChallengesMessage.Row row = rows.get(i);
            int rowHeight = rowHeight(row, width);
            if (draw) {
                drawRow(now, row, x, cursor, width, rowHeight, lineEnter.at(2 + i));
            }
            cursor += rowHeight + ROW_GAP;
        }
        // An empty tier still reserves one 11-pixel text line, so the returned height is never
        // just the header.
        if (rows.isEmpty()) {
            if (draw) {
                canvas.text("No achievements at this tier yet.", x, cursor, PLAIN_TEXT, true);
            }
            cursor += 11;
        }
        return cursor - y;
    }

    /**
     * Centres one pip per row along the bottom of the tier square. For example, 4 rows give a
     * strip 4 * 3 + 3 * 1 = 15 wide; on a 30-pixel square that starts round(7.5) = 8 pixels in, 5
     * pixels above the bottom edge.
     */
    void drawPips(int nodeTier, float squareX, float squareY, int squareSize) {
        List<ClientboundTierChallengesMessage.Row> rows = ClientTierChallenges.rowsAtTier(nodeTier);
        // Without this return, zero rows would give a strip width of -1.
        if (rows.isEmpty()) return;
        int stripWidth = rows.size() * PIP_WIDTH + (rows.size() - 1) * PIP_GAP;
        float px = squareX + Math.round((squareSize - stripWidth) / 2.0f);
        float py = squareY + squareSize - 5;
        for (ClientboundTierChallengesMessage.Row row : rows) {
            ClientboundTierChallengesMessage.State state = shownState(row);
            int color = state == ClientboundTierChallengesMessage.State.CLAIMED ? CLAIM_BURST_RGB[0]
                    : state == ClientboundTierChallengesMessage.State.READY ? PIP_READY_RGB : PIP_OPEN_RGB;
            // Only ready pips pulse; claimed and open pips are drawn at full opacity.
            canvas.pushOpacity(state == ClientboundTierChallengesMessage.State.READY ? 0.55f + 0.45f * BoardAnimations.breathe(1100, 0.0) : 1.0f);
            canvas.fill(px, py, PIP_WIDTH, PIP_HEIGHT, color);
            canvas.popOpacity();
            px += PIP_WIDTH + PIP_GAP;
        }
    }

    /**
     * The count shows claimed core rows capped at the required number. The crate is highlighted
     * when hasClaimedTierCrate reports it, not from the count. Only the count and crate take the
     * line opacity.
     */
    private void drawHeader(int nodeTier, float x, float y, int width, float opacity) {
        Counts counts = countsAt(nodeTier);
        int required = ClientTierChallenges.coreRowsRequired();
        // Only core rows count toward the crate, and claims made from this panel count
        // immediately.
        long claimedCore = ClientTierChallenges.rowsAtTier(nodeTier).stream().filter(ClientboundTierChallengesMessage.Row::isCore).filter(row -> shownState(row) == ClientboundTierChallengesMessage.State.CLAIMED).count();
        boolean done = ClientTierChallenges.hasClaimedTierCrate(nodeTier);

        canvas.text("Greed Achievements", x, y, FLAVOR_TEXT, true);
        String count = Math.min(claimedCore, required) + " / " + required;
        int countWidth = canvas.textWidth(count);
        // Leaves 13 pixels at the right for the 10-pixel crate icon drawn at width - 10. The faded
        // rule spans from 5 pixels after the title to 5 pixels before the count.
        float countStart = x + width - countWidth - 13;
        float ruleStart = x + canvas.textWidth("Greed Achievements") + 5;
        canvas.fadedRule(ruleStart, y + 4, countStart - 5 - ruleStart, RULE_RGB, RULE_ALPHA);

        canvas.pushOpacity(opacity);
        canvas.text(count, countStart, y, done ? CLAIM_BURST_RGB[0] : FLAVOR_TEXT, true);
        // The crate is dimmed to 0.6 until the tier crate is claimed; the two pushes are popped in
        // reverse order.
        canvas.pushOpacity(done ? 1.0f : 0.6f);
        canvas.item(GREED_CRATE, x + width - 10, y - 1, 10);
        canvas.popOpacity();
        canvas.popOpacity();

        input.hit(canvas, "challenges_header", countStart, y - 1, countWidth + 13, 10).tooltip(() -> List.of(
                new TextComponent("Greed Tier " + nodeTier + " Achievements").m_130938_(style -> style.m_178520_(0xFFE58A)),
                GreedTierFacts.gray(counts.claimed() + " of " + counts.total() + " claimed."),
                GreedTierFacts.gray("Claim any " + required + " core achievements for a Tier " + nodeTier + " Greed Crate."),
                GreedTierFacts.darkGray("They count in vaults at Greed Tier " + nodeTier + " or higher.")));
    }

    private int rowHeight(ClientboundTierChallengesMessage.Row row, int width) {
        return ROW_ONE_LINE_HEIGHT + Math.max(0, lines(row, width).size() - 1) * ROW_LINE_HEIGHT;
    }

    /**
     * The wrap width excludes the left text inset and the price area. rowHeight and drawRow both
     * call this with the same width, so measured height matches the drawn lines.
     */
    private List<String> lines(ClientboundTierChallengesMessage.Row row, int width) {
        return canvas.wrap(row.text(), width - ROW_TEXT_X - ROW_PRICE_WIDTH);
    }

    private void drawRow(long now, ClientboundTierChallengesMessage.Row row, float x, float y, int width, int height, float opacity) {
        String id = "challenge:" + row.id();
        ClientboundTierChallengesMessage.State state = shownState(row);
        boolean ready = state == ClientboundTierChallengesMessage.State.READY;
        boolean claimed = state == ClientboundTierChallengesMessage.State.CLAIMED;
        boolean locked = state == ClientboundTierChallengesMessage.State.LOCKED;
        // Locked and claimed rows never show the hover texture.
        boolean hovered = !locked && !claimed && input.isHovered(id);

        // Adds the shake offset and a slide-in of up to 5 pixels that shrinks as the eased line
        // opacity rises.
        float drawX = x + effects.shakeOffset(id, now) + Math.round((1.0f - Easing.EASE_OUT_CUBIC.calc(opacity)) * 5);
        // A ready row sinks 1 pixel while pressed.
        float drawY = y + (ready && input.isPressed(id) ? 1 : 0);
        List<String> lines = lines(row, width);

        canvas.pushOpacity(opacity);
        canvas.nineSlice(claimed ? ScreenTextures.RAISE_ENCHANTING_TABLE_INSET_BUTTON
                        : (locked ? ScreenTextures.RAISE_ENCHANTING_TABLE_DISABLED_BUTTON
                        : (hovered ? ScreenTextures.RAISE_ENCHANTING_TABLE_HOVER_BUTTON : ScreenTextures.RAISE_ENCHANTING_TABLE_BUTTON)),
                drawX, drawY, width, height);
        if (ready) {
            rankStrip.drawReadyPulse(drawX, drawY, width, height);
        }

        int description = locked ? TEXT_ON_LOCKED : (claimed ? 0x7C705A : WHITE);
        for (int i = 0; i < lines.size(); i++) {
            canvas.text(lines.get(i), drawX + ROW_TEXT_X, drawY + 5 + i * ROW_LINE_HEIGHT, description, !locked && !claimed);
        }

        float infoX = drawX + ROW_TEXT_X;
        // The status line sits just below the last wrapped text line.
        float infoY = drawY + 6 + lines.size() * ROW_LINE_HEIGHT;
        if (locked) {
            canvas.text("Opens at Greed Tier " + row.tier(), infoX, infoY, TEXT_ON_LOCKED, false);
        } else if (claimed) {
            canvas.text("Claimed", infoX, infoY, 0x7C705A, false);
        } else if (ready) {
            canvas.text("Click to claim", infoX, infoY, 0x6B2E00, false);
        } else if (row.target() <= 1) {
            canvas.text("Not done yet", infoX, infoY, 0x7C705A, false);
        } else {
            String progress = GreedTierFacts.formatWhole(row.current()) + " / " + GreedTierFacts.formatWhole(row.target());
            // Bar width is clamped to between 16 and BAR_WIDTH. For example, with width 200 and a
            // 30-pixel progress label, 200 - 7 - 46 - 30 - 8 = 109, which clamps to 80.
            int barWidth = Math.min(BAR_WIDTH, Math.max(16, width - ROW_TEXT_X - ROW_PRICE_WIDTH - canvas.textWidth(progress) - 8));
            rankStrip.drawBar(now, infoX, infoX + barWidth, infoY + 1, (float) row.current() / row.target(), 0, BAR_HEIGHT);
            canvas.text(progress, infoX + barWidth + 4, infoY, 0x3B3326, false);
        }

        float priceRight = drawX + width - ROW_TEXT_X;
        // Centres the 16-pixel coin vertically in the row; the price text sits 4 pixels below the
        // coin's top.
        float priceY = drawY + Math.round(height / 2.0f) - COIN_SIZE / 2.0f;
        canvas.pushOpacity(!locked && !claimed ? 1.0f : DIMMED);
        canvas.textRight(GreedBuyList.formatCoins(row.coins()), priceRight - COIN_SIZE - 1, priceY + 4, locked ? TEXT_ON_LOCKED : WHITE, !locked);
        canvas.item(GREED_COIN, priceRight - COIN_SIZE, priceY, COIN_SIZE);
        canvas.popOpacity();
        canvas.popOpacity();

        // The hit area uses the undisplaced x and y, so shake, slide-in and press do not move it.
        // The click handler gets the state seen at draw time, while the tooltip recomputes the
        // state when it is shown.
        input.hit(canvas, id, x, y, width, height)
                .onClick(() -> click(row, state, id, x + width - 40, y + 2, now))
                .tooltip(() -> tooltip(row, shownState(row)));
    }

    /**
     * For a ready row, the id goes into claimedHere before the claim is sent, so the next frame
     * already shows the row as claimed. Clicking a locked row shakes it, and open or claimed rows
     * ignore the click.
     */
    private void click(ClientboundTierChallengesMessage.Row row, ClientboundTierChallengesMessage.State state, String id, float popX, float popY, long now) {
        if (state == ClientboundTierChallengesMessage.State.READY) {
            claimedHere.add(row.id());
            ServerboundTierChallengeClaimMessage.claim(row.id());
            effects.pop("+" + GreedBuyList.formatCoins(row.coins()), popX, popY, CLAIM_BURST_RGB[0], 1.4f, 14, now);
            effects.burst(popX + 10, popY + COIN_SIZE / 2.0f, 10, CLAIM_BURST_RGB, 55, 520, 0, true);
            OptionsWidgets.playClick();
        } else if (state == ClientboundTierChallengesMessage.State.LOCKED) {
            effects.shake(id, now);
        }
    }

    private List<Component> tooltip(ClientboundTierChallengesMessage.Row row, ClientboundTierChallengesMessage.State state) {
        List<Component> lines = new ArrayList<>(GreedTierFacts.wrapped(row.text(), ChatFormatting.WHITE));
        lines.addAll(GreedTierFacts.wrapped("Counts in vaults at Greed Tier " + row.tier() + " or higher.", ChatFormatting.GRAY));
        if (!row.isCore()) lines.add(GreedTierFacts.gray("Bonus achievement"));
        // Per-part progress lines are listed only while the row is open.
        if (state == ClientboundTierChallengesMessage.State.OPEN) {
            for (ClientboundTierChallengesMessage.Progress progress : row.progress()) {
                lines.add(GreedTierFacts.gray(progress.label() + ": ").m_7220_(new TextComponent(GreedTierFacts.formatWhole(progress.current()) + " / " + GreedTierFacts.formatWhole(progress.target())).m_130940_(ChatFormatting.WHITE)));
            }
        }
        lines.add(GreedTierFacts.gray("Pays ").m_7220_(new TextComponent(GreedBuyList.formatCoins(row.coins()) + " Greed Coins").m_130938_(style -> style.m_178520_(0xFFE58A))));
        switch (state) {
            case READY -> lines.add(new TextComponent("Done! Click to claim.").m_130940_(ChatFormatting.GREEN));
            case CLAIMED -> lines.add(GreedTierFacts.darkGray("Claimed."));
            // The locked message names the tier below the row's tier.
            case LOCKED -> lines.addAll(GreedTierFacts.wrapped("Beat the Greed Trial at Tier " + (row.tier() - 1) + " to open it.", ChatFormatting.RED));
            case OPEN -> lines.addAll(GreedTierFacts.wrapped("Once per player, ever. It finishes on its own.", ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    // Rows claimed from this screen show as claimed before the server sends the updated state.
    private ClientboundTierChallengesMessage.State shownState(ClientboundTierChallengesMessage.Row row) {
        return row.state() == ClientboundTierChallengesMessage.State.READY && claimedHere.contains(row.id()) ? ClientboundTierChallengesMessage.State.CLAIMED : row.state();
    }

    /**
     * Uses shownState, so local claims move rows from ready to claimed; total is every row at the
     * tier whatever its state.
     */
    private Counts countsAt(int nodeTier) {
        int claimed = 0;
        int ready = 0;
        List<ClientboundTierChallengesMessage.Row> rows = ClientTierChallenges.rowsAtTier(nodeTier);
        for (ClientboundTierChallengesMessage.Row row : rows) {
            ClientboundTierChallengesMessage.State state = shownState(row);
            if (state == ClientboundTierChallengesMessage.State.CLAIMED) claimed++;
            if (state == ClientboundTierChallengesMessage.State.READY) ready++;
        }
        return new Counts(claimed, ready, rows.size());
    }

    @FunctionalInterface
    interface LineEnter {
        float at(int line);
    }

    private record Counts(int claimed, int ready, int total) {}
}
