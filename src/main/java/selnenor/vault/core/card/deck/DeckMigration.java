/*
 * Rebuilds legacy card decks onto deck shapes and repairs decks that already have one. reworkCard
 * rewrites each card's entries first. migrateDeck then groups the reworked cards by DeckRowKey and
 * fills the default shape row by row, while convertCore turns each legacy core into a core item.
 * settleRows, fitsShape and reseatToShape/reseatInto act on shaped decks: they strip cards that
 * break the one-key-per-row rule, or move cards onto a shape's slots. Any card or core that finds
 * no slot is returned to the caller instead of being dropped.
 */
package selnenor.vault.core.card.deck;

import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.CardNeighborType;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.card.modifier.deck.BountyDeckModifier;
import selnenor.vault.core.card.modifier.deck.DeckModifier;
import selnenor.vault.core.card.modifier.deck.ResourceDoubleDeckModifier;
import selnenor.vault.core.card.modifier.deck.ResourceRequirementDeckModifier;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.CardItem;
import selnenor.vault.item.DeckSocketItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Converts legacy card decks, cards and cores to the current deck layout, and moves
 * cards of existing decks back onto their shape's rows.
 */
public final class DeckMigration {

    /** A rebuilt deck plus the items (converted cores and unplaced cards) to hand over. */
    public record Migrated(CardDeck deck, List<ItemStack> waiting) {}

    /** {@link net.minecraft.nbt.CompoundTag} key an entry stores its card key under. */
    private static final String KEY = "key";

    private DeckMigration() {}

    /** The migration order of two legacy cards — the better card takes the earlier slot. */
    static final Comparator<Card> BEST_FIRST = Comparator
        .comparingInt(Card::getTier).reversed()
        .thenComparing(card -> !DeckCardValues.isFoil(card))
        .thenComparing(card -> !DeckLinks.isLinked(card));

    // ---- Card surgery -----------------------------------------------------

    /**
     * Reworks a card in place: entries with a retired key are converted to their
     * replacement, and scalers counting row neighbours now count column neighbours.
     *
     * @return whether the card was touched, so callers know when it needs to be saved
     */
    public static boolean reworkCard(Card card) {
        boolean changed = false;
        List<CardEntry> entries = card.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            CardEntry entry = entries.get(i);
            Optional<CardEntry> converted = convertedEntry(entry);
            if (converted.isPresent()) {
                entries.set(i, converted.get());
                // The loop variable is switched to the replacement so the scaler check below acts
                // on the entry that stays in the list, not on the discarded original.
                entry = converted.get();
                changed = true;
            }
            // Scalers that counted row neighbours count column neighbours now.
            if (entry.getScaler() != null
                && entry.getScaler().replaceNeighborType(CardNeighborType.ROW, CardNeighborType.COLUMN)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The replacement for an entry whose key the deck rules convert, or empty when the
     * entry is kept as it is.
     */
    private static Optional<CardEntry> convertedEntry(CardEntry entry) {
        // Keyless or unreadable entries are never converted, which keeps the orElseThrow on
        // writeNbt below from being reached for them.
        if (entry.getKey() == null || entry.isUnreadable()) return Optional.empty();
        Optional<String> newKey = ModConfigs.DECK_RULES.getConvertedCard(entry.getKey());
        if (newKey.isEmpty()) return Optional.empty();
        // A conversion target missing from the card modifiers aborts the whole rework with an
        // exception instead of producing an entry whose modifier cannot be resolved.
        if (ModConfigs.CARD_MODIFIERS.getEntry(newKey.get()) == null) {
            throw new IllegalStateException("card/deck_rules converts " + entry.getKey()
                + " to " + newKey.get() + ", which is not in card/modifiers.json");
        }

        // Rebuild through NBT without the stored modifier, so it is read again from the new key.
        CompoundTag lean = entry.writeNbt().orElseThrow();
        lean.m_128359_(KEY, newKey.get());
        lean.m_128473_("modifier");
        // Every other stored field of the entry survives, because only the key and the modifier
        // tag were changed before reading it back.
        CardEntry converted = new CardEntry();
        converted.readNbt(lean);
        return Optional.of(converted);
    }

    // ---- Legacy decks -----------------------------------------------------

    /** Rebuilds a legacy deck in the default shape plus the items it leaves over. */
    public static Migrated migrateDeck(CardDeck old, RandomSource random) {
        DeckShape shape = DeckShape.defaultShape();
        CardDeck deck = CardDeck.empty(shape);
        // The rebuilt deck keeps the old deck's UUID, so it stays the same deck.
        deck.setUuid(old.getUuid());
        List<ItemStack> waiting = new ArrayList<>();

        // One core item per legacy core.
        for (DeckModifier<?> legacyCore : old.getLegacyCores()) {
            waiting.add(DeckSocketItem.create(convertCore(legacyCore, random)));
        }

        // Group cards by row key; cards without one are handed over as items.
        Map<DeckRowKey, List<Card>> groups = new LinkedHashMap<>();
        // Empty slots are skipped. reworkCard's return value is ignored because the whole deck is
        // rebuilt anyway. The LinkedHashMap keeps groups in first-seen order.
        old.getCards().values().stream().filter(Objects::nonNull).forEach(card -> {
            reworkCard(card);
            Optional<DeckRowKey> key = DeckRowKey.of(card);
            if (key.isPresent()) groups.computeIfAbsent(key.get(), rowKey -> new ArrayList<>()).add(card);
            else waiting.add(CardItem.create(card));
        });

        // Biggest group first; each group gets one row, only resources may fill more.
        List<Map.Entry<DeckRowKey, List<Card>>> ordered = new ArrayList<>(groups.entrySet());
        // List.sort is stable, so groups of equal size keep their first-seen order after the
        // descending size sort.
        ordered.sort(Comparator.<Map.Entry<DeckRowKey, List<Card>>>comparingInt(group -> group.getValue().size()).reversed());

        // nextRow is shared across all groups. Once it reaches rowCount, every later group places
        // nothing and all of its cards go to waiting.
        int nextRow = 0;
        for (Map.Entry<DeckRowKey, List<Card>> group : ordered) {
            List<Card> cards = new ArrayList<>(group.getValue());
            cards.sort(BEST_FIRST);
            boolean firstRow = true;
            // A non-resource group stops after one row, while the resource group keeps taking the
            // following rows. Example with 4 slots per row: 10 resource cards fill three rows as
            // 4, 4, 2. A stat group of 6 places its best 4, and the other 2 become items.
            while (!cards.isEmpty() && nextRow < shape.rowCount() && (firstRow || group.getKey().isResource())) {
                for (CardPos pos : shape.rowSlots(nextRow)) {
                    if (cards.isEmpty()) break;
                    deck.setCard(pos, cards.remove(0));
                }
                nextRow++;
                firstRow = false;
            }
            // Cards of a group that ran out of rows, or that had more cards than its single row,
            // are handed over as items.
            cards.forEach(card -> waiting.add(CardItem.create(card)));
        }
        return new Migrated(deck, waiting);
    }

    /**
     * Removes every card that does not match its row's key, and every card of a second
     * row with the same non-resource key, returning the removed cards so the caller can
     * hand them over as items.
     */
    public static List<Card> settleRows(CardDeck deck) {
        // A deck whose shape id names no known shape is left untouched, and nothing is returned.
        Optional<DeckShape> shape = DeckShape.of(deck.getShape());
        if (shape.isEmpty()) return List.of();

        List<Card> unsettled = new ArrayList<>();
        Set<DeckRowKey> taken = new HashSet<>();
        for (int row = 0; row < shape.get().rowCount(); row++) {
            Optional<DeckRowKey> key = DeckRows.rowKey(deck, shape.get(), row, null);
            // A later row with an already taken non-resource key is emptied completely.
            boolean secondRow = key.isPresent() && !key.get().isResource() && !taken.add(key.get());
            for (CardPos pos : shape.get().rowSlots(row)) {
                Card card = deck.getCard(pos).orElse(null);
                // The card's key is compared with the row's key as Optionals. A keyless card in a
                // row that has no key is therefore kept. Resource rows never count as second rows,
                // so several resource rows all survive.
                if (card != null && (secondRow || !DeckRowKey.of(card).equals(key))) {
                    unsettled.add(card);
                    deck.setCard(pos, null);
                }
            }
        }
        return unsettled;
    }

    /** Whether a deck is laid out on exactly its shape's slots and nothing else. */
    public static boolean fitsShape(CardDeck deck) {
        // Comparing the sets means both an extra slot and a missing slot fail the check; an
        // unknown shape also yields false.
        return DeckShape.of(deck.getShape())
            .map(shape -> deck.getSlots().equals(new HashSet<>(shape.slots())))
            .orElse(false);
    }

    /**
     * Lays a deck back onto its shape (or the default shape), keeping each card in its
     * row index and ordered by column; cards that no longer fit a row are returned for
     * the caller to hand over as items. Cards are only moved, never duplicated or rolled.
     */
    public static List<Card> reseatToShape(CardDeck deck) {
        return reseatInto(deck, DeckShape.of(deck.getShape()).orElseGet(DeckShape::defaultShape));
    }

    /** Moves a deck onto the given shape. See {@link #reseatToShape}. */
    public static List<Card> reseatInto(CardDeck deck, DeckShape shape) {
        // The TreeMap visits rows in ascending y. Sorting by x before grouping leaves each row's
        // cards in column order.
        Map<Integer, List<Card>> cardsByRow = new TreeMap<>();
        deck.getCards().entrySet().stream()
            .filter(entry -> entry.getValue() != null)
            .sorted(Comparator.comparingInt(entry -> entry.getKey().x))
            .forEach(entry -> cardsByRow.computeIfAbsent(entry.getKey().y, row -> new ArrayList<>()).add(entry.getValue()));

        // Cards are collected before reslot, which replaces the deck's slot layout.
        deck.reslot(shape);
        List<Card> unplaced = new ArrayList<>();
        cardsByRow.forEach((row, cards) -> {
            Iterator<Card> next = cards.iterator();
            // Each row index keeps its cards: a card from y=2 goes to the shape's row 2. If that
            // row now has fewer slots, say 4 for 5 cards, the four lowest-x cards are placed and
            // the last one is returned.
            for (CardPos pos : shape.rowSlots(row)) {
                if (!next.hasNext()) break;
                deck.setCard(pos, next.next());
            }
            next.forEachRemaining(unplaced::add);
        });
        return unplaced;
    }

    // ---- Legacy cores -----------------------------------------------------

    /** The current core a legacy core becomes. */
    public static DeckCore convertCore(DeckModifier<?> legacyCore, RandomSource random) {
        // Each recognised legacy type becomes a core with a single line carrying the legacy
        // modifier value.
        if (legacyCore instanceof ResourceRequirementDeckModifier) {
            return new DeckCore(List.of(CoreLine.harvest(legacyCore.getModifierValue())), false);
        }
        if (legacyCore instanceof ResourceDoubleDeckModifier) {
            return new DeckCore(List.of(CoreLine.harvestFromLegacyFortune(legacyCore.getModifierValue())), false);
        }
        if (legacyCore instanceof BountyDeckModifier bounty) {
            // A "lesser" bounty core keeps its tier increase; any other rolls its crate tiers.
            boolean crafted = "lesser".equals(bounty.getConfig().getSelectedRollId());
            // A crafted core rounds its float tier increase and never drops below 1, so an
            // increase of 0.4 rounds to 0 and becomes 1. Other bounty cores draw their crate tiers
            // from the core income config.
            int crateTiers = crafted
                ? Math.max(1, Math.round(bounty.getTierIncrease()))
                : ModConfigs.DECK_CORES.getIncome().getBountyCrateTiers().getRandom(random);
            return new DeckCore(List.of(CoreLine.bounty(crateTiers, bounty.getResourcesNeeded())), false);
        }
        // Any other legacy core keeps none of its old value and is replaced by a freshly rolled
        // plain stat core.
        return DeckCoreRoller.rollPlainStatCore(random);
    }

}
