/*
 * Defines a card's neighbour link and counts it: for a card at a slot, it gathers the deck slots
 * of each configured neighbour kind and keeps those whose card passes the colour and group
 * filters. The number of kept slots is the frequency that card entries multiply by. The tier
 * parameters are accepted but ignored, so the link never varies by tier. The scaler also writes
 * its tooltip line and round-trips through NBT and JSON by enum constant name. The populated flag
 * is never saved, so a scaler rebuilt from NBT or JSON reports its first populate again.
 */
package selnenor.vault.core.card;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.SerializableAdapter;
import selnenor.vault.core.data.serializable.ISerializable;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Makes a card count once per linked neighbour: the neighbours of its kinds (neighbors) whose card
 * has one of the colours (colors) and, when groups are given, one of the groups. A scaler without
 * colours counts every filled neighbour. The same link holds at every tier.
 */
public class CardScaler implements ISerializable<CompoundTag, JsonObject> {
    public static final SerializableAdapter<CardScaler, CompoundTag, JsonObject> ADAPTER = Adapters.of(CardScaler::new, true);

    private final Set<CardNeighborType> neighbors = new LinkedHashSet<>();
    private final Set<CardEntry.Color> colors = new LinkedHashSet<>();
    private final Set<String> groups = new LinkedHashSet<>();
    private boolean populated;

    public CardScaler() {
    }

    public Set<CardNeighborType> getNeighborTypes(int tier) {
        // The live set is returned, not a copy, so callers that change it change the scaler.
        return this.neighbors;
    }

    public Set<CardEntry.Color> getLinkColors(int tier) {
        return this.colors;
    }

    /**
     * Counts the link once; the link has nothing to roll, so it only remembers that it was.
     */
    public boolean onPopulate() {
        // Returns true only on the first call; every later call returns false.
        boolean first = !this.populated;
        this.populated = true;
        return first;
    }

    /**
     * Turns one kind of neighbour into another; true when the scaler counted that kind.
     */
    public boolean replaceNeighborType(CardNeighborType from, CardNeighborType to) {
        // When from is not counted, nothing changes. When to was already counted, the set keeps
        // one copy, so {ROW, COLUMN} with ROW to COLUMN becomes just {COLUMN}.
        if (!this.neighbors.remove(from)) {
            return false;
        }

        this.neighbors.add(to);
        return true;
    }

    private boolean links(Card card) {
        if (card == null) {
            return false;
        }

        // A card passes the colour filter if any colour of any of its entries is listed. An empty
        // filter lets any filled card pass, while an empty slot (null) never passes.
        boolean colour = this.colors.isEmpty() || card.getEntries().stream().anyMatch(entry -> entry.getColors().stream().anyMatch(this.colors::contains));
        boolean group = this.groups.isEmpty() || card.hasAnyGroup(this.groups);
        return colour && group;
    }

    /**
     * The neighbour slots of the card at pos whose cards it links with.
     */
    public Set<CardPos> getLinkedPositions(int tier, CardPos pos, CardDeck deck) {
        // A set, so a slot reached by two kinds, such as ADJACENT and SURROUNDING, is counted only
        // once.
        Set<CardPos> linked = new LinkedHashSet<>();

        for (CardNeighborType type : this.getNeighborTypes(tier)) {
            for (CardPos neighbor : type.get(pos, deck)) {
                if (this.links(deck.getCard(neighbor).orElse(null))) {
                    linked.add(neighbor);
                }
            }
        }

        return linked;
    }

    public int getFrequency(int tier, CardPos pos, CardDeck deck) {
        // For example, ADJACENT with colour Red, four side slots, three of them filled and two
        // holding red cards, gives 2.
        return this.getLinkedPositions(tier, pos, deck).size();
    }

    /**
     * The one kind of card the scaler counts ("Red" or "Arcane"), when it counts just one.
     */
    public Optional<MutableComponent> describeSingleTarget(int tier) {
        // A target is given only for exactly one colour and no groups, or exactly one group and no
        // colours; mixed or empty filters give none.
        if (this.colors.size() == 1 && this.groups.isEmpty()) {
            return Optional.of(this.colors.iterator().next().getColoredText().m_6881_());
        }

        if (this.groups.size() == 1 && this.colors.isEmpty()) {
            return Optional.of(new TextComponent(this.groups.iterator().next()).m_130940_(ChatFormatting.WHITE));
        }

        return Optional.empty();
    }

    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int tier) {
        String kinds = this.neighbors.stream().map(type -> type.getText().getString().toLowerCase()).collect(Collectors.joining("/"));
        String colours = this.colors.stream().map(colour -> colour.getColoredText().getString()).collect(Collectors.joining("/"));
        String groups = String.join("/", this.groups);
        // trim drops the stray space when colours or groups are empty. Red with no groups and
        // kinds adjacent/row reads "Counts once per Red card in adjacent/row". With no filters it
        // reads "Counts once per card in adjacent", and with no kinds it ends "nearby".
        String target = (colours + " " + groups).trim();
        tooltip.add(new TextComponent("Counts once per " + (target.isEmpty() ? "" : target + " ") + "card " + (kinds.isEmpty() ? "nearby" : "in " + kinds))
                .m_130940_(ChatFormatting.GRAY));
    }

    public void onInventoryTick(Level world, Entity entity, int slotIndex, boolean selected, int tier) {
    }

    private static ListTag names(Set<?> values) {
        ListTag list = new ListTag();
        // Enums are written by constant name, so readNbt can rebuild them with valueOf.
        values.forEach(value -> list.add(StringTag.m_129297_(value instanceof Enum<?> constant ? constant.name() : value.toString())));
        return list;
    }

    private static JsonArray jsonNames(Set<?> values) {
        JsonArray array = new JsonArray();
        // Written as constant names; readJson uppercases them, so lowercase names in JSON data
        // read the same way.
        values.forEach(value -> array.add(value instanceof Enum<?> constant ? constant.name() : value.toString()));
        return array;
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128365_("neighbors", names(this.neighbors));
        nbt.m_128365_("colors", names(this.colors));

        // Groups are written only when present; a missing list reads back as empty.
        if (!this.groups.isEmpty()) {
            nbt.m_128365_("groups", names(this.groups));
        }

        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // Clearing first makes a read replace the old contents instead of merging with them.
        this.neighbors.clear();
        this.colors.clear();
        this.groups.clear();
        ListTag neighbors = nbt.m_128437_("neighbors", 8);
        ListTag colors = nbt.m_128437_("colors", 8);
        ListTag groups = nbt.m_128437_("groups", 8);

        for (int i = 0; i < neighbors.size(); i++) {
            // valueOf throws on a name that is not a constant, so an unknown stored name stops the
            // read.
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

        // A missing or non-array entry leaves that set empty.
        if (json.get("neighbors") instanceof JsonArray neighbors) {
            neighbors.forEach(element -> this.neighbors.add(CardNeighborType.valueOf(element.getAsString().toUpperCase())));
        }

        if (json.get("colors") instanceof JsonArray colors) {
            colors.forEach(element -> this.colors.add(CardEntry.Color.valueOf(element.getAsString().toUpperCase())));
        }

        if (json.get("groups") instanceof JsonArray groups) {
            groups.forEach(element -> this.groups.add(element.getAsString()));
        }
    }
}
