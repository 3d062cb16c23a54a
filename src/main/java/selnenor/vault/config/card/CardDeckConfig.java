package selnenor.vault.config.card;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.config.entry.IntRangeEntry;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.deck.DeckShape;
import selnenor.vault.core.random.RandomSource;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The deck templates a card deck item can be made from, by id (the id is also the deck's look):
 * a display name, the shape of card/deck_rules it is laid on and the range its modifier sockets
 * are rolled from. Also the player level decks unlock at.
 */
public class CardDeckConfig extends Config {

    @Expose
    private int minimumDeckLevel;
    @Expose
    private Map<String, Entry> decks;

    @Override
    public String getName() {
        return "card/card_deck";
    }

    @Override
    protected void reset() {
        // The level deck recipes open at as well (see DeckForgeRecipe.canCraft).
        this.minimumDeckLevel = 50;
        this.decks = new LinkedHashMap<>();
        this.add("starter", "Box Deck", "standard");
        this.add("expanded", "Long Deck", "wide");
        this.add("bishop", "Bishop Deck", "bishop");
        this.add("pillager", "Pillager Deck", "stair");
        this.add("villager", "Villager Deck", "tall");
        this.add("skull", "Skull Deck", "skull");
        this.add("mutant", "Mutant Deck", "twin_peaks");
        this.add("anvil", "Anvil Deck", "anvil");
        this.add("runic", "Runic Deck", "twin_spires");
        this.add("arcane", "Arcanic Deck", "bridge");
        this.add("cactus", "Cactus Deck", "cactus");
        this.add("puzzle", "Puzzle Deck", "puzzle");
        this.add("ornate", "Ornate Deck", "ornate");
        this.add("gilded", "Gilded Deck", "gilded");
        this.add("living", "Living Deck", "living");
        this.add("treasure", "Treasure Deck", "treasure");
        this.add("merchant", "Merchant Deck", "merchant");
        this.add("shadow", "Soul Deck", "soul");
        this.add("large", "Large Deck", "large");
        this.add("belt", "Coin Deck", "coin");
        this.add("idona", "Idona Deck", "idona");
        this.add("velara", "Velara Deck", "velara");
    }

    private void add(String id, String name, String shape) {
        this.decks.put(id, new Entry(name, shape, new IntRangeEntry(1, 3)));
    }

    public int getMinimumDeckLevel() {
        return this.minimumDeckLevel;
    }

    public boolean has(String id) {
        return id != null && this.decks.containsKey(id);
    }

    public Set<String> getIds() {
        return this.decks.keySet();
    }

    /** The first template of the file, or null when it has none. */
    public String getFirst() {
        return this.decks.keySet().stream().findFirst().orElse(null);
    }

    public Optional<String> getName(String id) {
        return Optional.ofNullable(id == null ? null : this.decks.get(id)).map(entry -> entry.name);
    }

    public Optional<String> getShape(String id) {
        return Optional.ofNullable(id == null ? null : this.decks.get(id)).map(entry -> entry.shape);
    }

    public Optional<IntRangeEntry> getSocketRange(String id) {
        return Optional.ofNullable(id == null ? null : this.decks.get(id)).map(entry -> entry.sockets);
    }

    /**
     * An empty deck of the template's shape with a rolled socket count; empty when the id or its
     * shape is unknown.
     */
    public Optional<CardDeck> generate(String id, RandomSource random) {
        Entry entry = id == null ? null : this.decks.get(id);
        if (entry == null) {
            return Optional.empty();
        }
        return DeckShape.of(entry.shape).map(shape -> {
            CardDeck deck = CardDeck.empty(shape);
            deck.setSocketCount(entry.sockets.getRandom(random));
            return deck;
        });
    }

    public static class Entry {
        @Expose
        private String name;
        @Expose
        private String shape;
        @Expose
        private IntRangeEntry sockets;

        public Entry(String name, String shape, IntRangeEntry sockets) {
            this.name = name;
            this.shape = shape;
            this.sockets = sockets;
        }
    }
}
