/*
 * Builds the tooltip lines for one stat card: its value, an optional tier range, whether it grows
 * with level, and its link rule. addStatCard is the entry point. It gets the card's worth from
 * DeckRows, then adds a rule line depending on whether DeckLinks calls the card rainbow or finds a
 * link scaler. When the card sits in a deck, it also adds a progress line. Rainbow and ordinary
 * links never both appear, and rainbow is checked first. All percentages go through percent, which
 * reads a fraction as a percent with up to two decimals.
 */
package selnenor.vault.core.card.deck;

import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.CardNeighborType;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.card.CardScaler;
import selnenor.vault.init.ModConfigs;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;

/**
 * The tooltip lines a deck card adds.
 */
public final class DeckCardText {

    private static final DecimalFormat SHARE = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

    private DeckCardText() {
    }

    /** Where one card has to sit to add to another's. */
    public static String linkWords(CardNeighborType type) {
        // The switch covers every neighbour type with no default, so a new CardNeighborType
        // constant needs a phrase here or this switch no longer compiles.
        return switch (type) {
            case ROW -> "in its row";
            case COLUMN -> "in its column";
            case ADJACENT -> "next to it";
            case SURROUNDING -> "around it";
            case DIAGONAL -> "on its diagonals";
            case ABOVE -> "above it";
            case BELOW -> "below it";
            case LEFT -> "left of it";
            case RIGHT -> "right of it";
            case RAINBOW -> "different colour next to it";
        };
    }

    public static String percent(double share) {
        // Takes a fraction: 0.125 reads "12.5%" and 0.1 reads "10%"; Locale.ROOT keeps a dot as
        // the decimal mark.
        return SHARE.format(share * 100) + "%";
    }

    /**
     * Without a position the card is valued on its own; link progress lines need both a
     * position and a deck.
     */
    public static void addStatCard(List<Component> tooltip, Card card, String attribute, @Nullable CardDeck deck,
            @Nullable CardPos pos, boolean shift) {
        // The viewer's level drives both the card's worth and the shift range, so the same card
        // can read differently for players at different levels.
        int level = DeckCardValues.viewerLevel();
        // Without a position the card is valued at (0,0) with no deck, so no neighbour can add to
        // it. A deck passed without a position is ignored too.
        DeckRows.CardWorth worth = DeckRows.worth(card, pos == null ? new CardPos(0, 0) : pos,
                pos == null ? null : deck, attribute, level);
        MutableComponent value = DeckCardValues.cardDisplayOf(card, worth.value());
        if (shift) {
            // Holding shift adds the range from a tier 1 card to a top-tier card at this level,
            // both shown in grey with the card's own number formatting.
            double lowest = DeckCardValues.cardBase(attribute, 1, level);
            double highest = DeckCardValues.cardBase(attribute, ModConfigs.DECK_RULES.getTopTier(), level);
            value.m_7220_(new TextComponent(" (").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(DeckCardValues.cardValueOnly(card, lowest).m_130940_(ChatFormatting.GRAY))
                    .m_7220_(new TextComponent(" - ").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(DeckCardValues.cardValueOnly(card, highest).m_130940_(ChatFormatting.GRAY))
                    .m_7220_(new TextComponent(")").m_130940_(ChatFormatting.GRAY));
        }
        tooltip.add(value);
        // At the level cap the stat no longer grows.
        if (DeckCardValues.growsWithLevel(attribute) && level < DeckCardValues.levelCap()) {
            tooltip.add(new TextComponent("Grows with your level").m_130940_(ChatFormatting.DARK_GRAY));
        }
        // A rainbow card returns here, so it never also gets the ordinary link lines, even if
        // linkOf would find a scaler.
        if (DeckLinks.isRainbow(card)) {
            tooltip.add(rainbowLine(card));
            if (pos != null && deck != null) {
                tooltip.add(rainbowSeenLine(card, pos, deck, worth.link()));
            }
            return;
        }
        DeckLinks.linkOf(card).ifPresent(link -> {
            tooltip.add(linkLine(card, link));
            if (pos != null && deck != null) {
                // The count is every neighbour DeckLinks counts for this card, while the bonus is
                // the link part of the worth computed above.
                tooltip.add(linkCountLine(card, link, DeckLinks.counted(card, pos, deck).size(), worth.link()));
            }
        });
    }

    /**
     * A rainbow card names no colours.
     */
    private static MutableComponent rainbowLine(Card card) {
        return new TextComponent("Linked: this card is worth ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("+" + percent(DeckLinks.step(card))).m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" more for each " + linkWords(CardNeighborType.RAINBOW))
                        .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * How many linked cards are counted, with the link colours, and the bonus they give.
     */
    private static MutableComponent linkCountLine(Card card, CardScaler link, int count, double bonus) {
        // Link colours are joined with slashes in the set's iteration order.
        String colours = link.getLinkColors(card.getTier()).stream()
                .map(colour -> colour.getColoredText().getString())
                .collect(Collectors.joining("/"));
        String cards = count == 1 ? "card" : "cards";
        // With no link colours the text reads just "1 card" or "2 cards". A zero bonus turns the
        // line dark grey instead of green.
        String counted = colours.isEmpty() ? count + " " + cards : count + " " + colours + " " + cards;
        return new TextComponent(counted + ": +" + percent(bonus))
                .m_130940_(bonus > 0 ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY);
    }

    /**
     * How many colours a rainbow card sees, naming the ones still missing.
     */
    private static MutableComponent rainbowSeenLine(Card card, CardPos pos, CardDeck deck, double link) {
        // seen is the number of counted neighbours, while the missing colours are found from the
        // position and deck alone.
        int seen = DeckLinks.counted(card, pos, deck).size();
        List<CardEntry.Color> missing = DeckLinks.rainbowMissing(pos, deck);
        if (missing.isEmpty()) {
            return new TextComponent("Sees all " + seen + " colours: +" + percent(link))
                    .m_130940_(ChatFormatting.GREEN);
        }
        // The total is the number of CardEntry.Color constants, so the line reads like "Sees 2 of
        // N colours: +x%, missing" followed by the missing colours separated by commas.
        MutableComponent line = new TextComponent("Sees " + seen + " of " + CardEntry.Color.values().length
                        + " colours: +" + percent(link))
                .m_130940_(link > 0 ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY)
                .m_7220_(new TextComponent(", missing ").m_130940_(ChatFormatting.GRAY));
        for (int i = 0; i < missing.size(); i++) {
            if (i > 0) {
                line.m_7220_(new TextComponent(", ").m_130940_(ChatFormatting.GRAY));
            }
            line.m_7220_(missing.get(i).getColoredText());
        }
        return line;
    }

    private static MutableComponent linkLine(Card card, CardScaler link) {
        Set<CardEntry.Color> colours = link.getLinkColors(card.getTier());
        Set<CardNeighborType> types = link.getNeighborTypes(card.getTier());
        MutableComponent line = new TextComponent("Linked: this card is worth ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("+" + percent(DeckLinks.step(card))).m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" more for each ").m_130940_(ChatFormatting.GRAY));
        // The first flag keeps a slash from appearing before the first colour.
        boolean first = true;
        for (CardEntry.Color colour : colours) {
            if (!first) {
                line.m_7220_(new TextComponent("/").m_130940_(ChatFormatting.GRAY));
            }
            line.m_7220_(colour.getColoredText());
            first = false;
        }
        String where = types.stream().map(DeckCardText::linkWords).collect(Collectors.joining(" or "));
        // With no colours nothing comes before the word card, so its leading space is dropped.
        // Neighbour phrases are joined with "or": ROW and COLUMN give "card in its row or in its
        // column".
        line.m_7220_(new TextComponent((colours.isEmpty() ? "card " : " card ") + where)
                .m_130940_(ChatFormatting.GRAY));
        return line;
    }
}
