/*
 * Decides whether a card at a deck position sees enough matching cards. count gathers candidates
 * either from the whole deck or from the union of the configured neighbour kinds, filters them
 * through matches, and test compares the result with min. describe turns the same settings into a
 * tooltip line, and addDeckText appends the live count. All four settings round-trip through NBT
 * and JSON, with enum values stored by constant name and groups written only when some are set.
 */
package selnenor.vault.core.card;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.SerializableAdapter;
import selnenor.vault.core.data.serializable.ISerializable;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A card entry works only while the deck holds at least min matching cards: cards with one of the
 * colours (colors) and, when groups are given, one of the groups, counted among the card's
 * neighbours of the given kinds (neighbors), or in the whole deck when no kind is given. The card
 * itself never counts.
 */
public class CardCondition implements ISerializable<CompoundTag, JsonObject> {
    public static final SerializableAdapter<CardCondition, CompoundTag, JsonObject> ADAPTER = Adapters.of(CardCondition::new, true);

    /**
     * The insertion-ordered sets keep duplicates out and fix the order in which names appear in
     * tooltips and saved data.
     */
    private final Set<CardNeighborType> neighbors = new LinkedHashSet<>();
    private final Set<CardEntry.Color> colors = new LinkedHashSet<>();
    private final Set<String> groups = new LinkedHashSet<>();
    /**
     * Defaults to 1, and falls back to 1 when read data lacks the key. Because count is never
     * negative, a value of 0 or below makes test always pass.
     */
    private int min = 1;

    public CardCondition() {
    }

    private boolean matches(Card card) {
        if (card == null) {
            // A position that has no card arrives here as null and never counts.
            return false;
        }

        // An empty colour set or group set matches anything, so a condition with neither counts
        // every card. The colour check passes when any entry has any listed colour, and the group
        // check passes when any of the card's groups is listed; both checks must pass.
        boolean colour = this.colors.isEmpty() || card.getEntries().stream().anyMatch(entry -> entry.getColors().stream().anyMatch(this.colors::contains));
        boolean group = this.groups.isEmpty() || card.hasAnyGroup(this.groups);
        return colour && group;
    }

    /**
     * How many matching cards the card at pos sees.
     */
    public int count(CardPos pos, CardDeck deck) {
        // With no neighbour kinds, every card in the deck is checked, and the card at pos is
        // skipped by comparing keys.
        if (this.neighbors.isEmpty()) {
            int count = 0;

            for (Map.Entry<CardPos, Card> entry : deck.getCards().entrySet()) {
                if (!entry.getKey().equals(pos) && this.matches(entry.getValue())) {
                    count++;
                }
            }

            return count;
        }

        Set<CardPos> seen = new LinkedHashSet<>();
        // Collecting into one set means a position returned by two neighbour kinds is counted
        // once, not twice.
        this.neighbors.forEach(type -> seen.addAll(type.get(pos, deck)));
        return (int) seen.stream().filter(other -> this.matches(deck.getCard(other).orElse(null))).count();
    }

    public boolean test(int tier, CardPos pos, CardDeck deck) {
        // The tier argument does not affect the result, only count and min do.
        return this.count(pos, deck) >= this.min;
    }

    private String describe() {
        String colours = this.colors.stream().map(colour -> colour.getColoredText().getString()).collect(Collectors.joining("/"));
        String target = (colours + " " + String.join("/", this.groups)).trim();
        String where = this.neighbors.isEmpty() ? "in the deck"
                : "among " + this.neighbors.stream().map(type -> type.getText().getString().toLowerCase()).collect(Collectors.joining("/")) + " cards";
        // For example, one colour whose text is Red, group Stat, min 2 and no neighbour kinds give
        // "Needs 2 Red Stat cards in the deck". With no colours and no groups the target is empty,
        // giving "Needs 1 card in the deck" at min 1. The trim drops the stray space when only one
        // of the two is set.
        return "Needs " + this.min + " " + (target.isEmpty() ? "" : target + " ") + (this.min == 1 ? "card " : "cards ") + where;
    }

    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int tier) {
        // Without a deck there is nothing to count, so this line shows only the requirement, in
        // gray.
        tooltip.add(new TextComponent(this.describe()).m_130940_(ChatFormatting.GRAY));
    }

    /**
     * The requirement with how far the viewed deck meets it.
     */
    public void addDeckText(List<Component> tooltip, int tier, CardPos pos, CardDeck deck) {
        int count = this.count(pos, deck);
        // The line turns green once count reaches min and stays red below it; for example, 1 of 2
        // shows "(1/2)" in red.
        tooltip.add(new TextComponent(this.describe() + " (" + count + "/" + this.min + ")")
                .m_130940_(count >= this.min ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    public void onInventoryTick(Level world, Entity entity, int slotIndex, boolean selected, int tier) {
    }

    private static ListTag names(Set<?> values) {
        ListTag list = new ListTag();
        // Enum values are stored by constant name and every other value by toString, so group
        // strings are saved as they are.
        values.forEach(value -> list.add(StringTag.m_129297_(value instanceof Enum<?> constant ? constant.name() : value.toString())));
        return list;
    }

    private static JsonArray jsonNames(Set<?> values) {
        JsonArray array = new JsonArray();
        values.forEach(value -> array.add(value instanceof Enum<?> constant ? constant.name() : value.toString()));
        return array;
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128365_("neighbors", names(this.neighbors));
        nbt.m_128365_("colors", names(this.colors));
        nbt.m_128405_("min", this.min);

        if (!this.groups.isEmpty()) {
            nbt.m_128365_("groups", names(this.groups));
        }

        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.neighbors.clear();
        this.colors.clear();
        this.groups.clear();
        // Type 8 selects lists of strings. Groups may be absent, since writeNbt leaves them out
        // when empty, and the groups set then stays empty.
        ListTag neighbors = nbt.m_128437_("neighbors", 8);
        ListTag colors = nbt.m_128437_("colors", 8);
        ListTag groups = nbt.m_128437_("groups", 8);
        this.min = nbt.m_128441_("min") ? nbt.m_128451_("min") : 1;

        for (int i = 0; i < neighbors.size(); i++) {
            // valueOf needs the exact constant name, as writeNbt stores it; an unknown name throws
            // IllegalArgumentException.
            this.neighbors.add(CardNeighborType.valueOf(neighbors.m_128778_(i)));
        }

        for (int i = 0; i < colors.size(); i++) {
            this.colors.add(CardEntry.Color.valueOf(colors.m_128778_(i)));
        }

        for (int i = 0; i < groups.size(); i++) {
            this.groups.add(groups.m_128778_(i));
        }
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();
        json.add("neighbors", jsonNames(this.neighbors));
        json.add("colors", jsonNames(this.colors));
        json.addProperty("min", this.min);

        if (!this.groups.isEmpty()) {
            json.add("groups", jsonNames(this.groups));
        }

        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        this.neighbors.clear();
        this.colors.clear();
        this.groups.clear();
        // min falls back to 1 when the key is missing, the same as in readNbt.
        this.min = json.has("min") ? json.get("min").getAsInt() : 1;

        if (json.get("neighbors") instanceof JsonArray neighbors) {
            // JSON names are upper-cased before lookup, so lower-case names in data files are
            // accepted; readNbt does no such conversion.
            neighbors.forEach(element -> this.neighbors.add(CardNeighborType.valueOf(element.getAsString().toUpperCase())));
        }

        if (json.get("colors") instanceof JsonArray colors) {
            colors.forEach(element -> this.colors.add(CardEntry.Color.valueOf(element.getAsString().toUpperCase())));
        }

        if (json.get("groups") instanceof JsonArray groups) {
            // Group names are kept exactly as written, with no case change, unlike neighbours and
            // colours.
            groups.forEach(element -> this.groups.add(element.getAsString()));
        }
    }
}
