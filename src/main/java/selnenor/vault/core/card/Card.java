/*
 * Holds a card's tier, an ordered list of entries and an optional greed growth percent. Colour,
 * name and group questions are answered by scanning the entries in order. Tooltip and
 * inventory-tick calls pass on to each entry together with the card's tier. All three fields
 * round-trip through NBT and JSON; the readers replace the entries and fall back to tier 1 and no
 * greed percent when keys are missing.
 */
package selnenor.vault.core.card;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.serializable.ISerializable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A card: its tier and its entries (each a modifier with its colours and groups, and maybe a
 * scaler and a condition). The first entry stands for the card where one colour or name is
 * needed. A card in a greed house may carry its own greed growth percent.
 */
public class Card implements ISerializable<CompoundTag, JsonObject> {
    /** The type groups a card can belong to, in the order the binder sorts them. */
    public static final List<String> TYPES = List.of("Stat", "Evolution", "Arcane", "Resource", "Temporal", "Wild", "Greed");

    /**
     * Starts at 1 in the no-argument constructor and when read data lacks the key.
     */
    private int tier;
    /**
     * Order matters: the first coloured entry and the first named entry stand for the whole card.
     */
    private final List<CardEntry> entries = new ArrayList<>();
    /**
     * Null means the card has no percent of its own. getGreedGrowthPercent then returns an empty
     * Optional, and both writers leave the key out.
     */
    @Nullable
    private Float greedGrowthPercent;

    public Card() {
        this.tier = 1;
    }

    public Card(int tier, List<CardEntry> entries) {
        this.tier = tier;
        // The given entries are copied into this card's own list, so later changes to the caller's
        // list do not show here.
        this.entries.addAll(entries);
    }

    public int getTier() {
        return this.tier;
    }

    public List<CardEntry> getEntries() {
        // The live list is returned, so changes made through it alter the card.
        return this.entries;
    }

    /** The card's colour: that of its first coloured entry. */
    @Nullable
    public CardEntry.Color getColor() {
        return this.getFirstColor();
    }

    /** Every colour of the card's entries. */
    public java.util.Set<CardEntry.Color> getColors() {
        // An EnumSet yields colours in enum declaration order, whatever order the entries list
        // them in.
        java.util.Set<CardEntry.Color> colors = java.util.EnumSet.noneOf(CardEntry.Color.class);
        for (CardEntry entry : this.entries) {
            colors.addAll(entry.getColors());
        }
        return colors;
    }

    @Nullable
    public CardEntry.Color getFirstColor() {
        for (CardEntry entry : this.entries) {
            if (!entry.getColors().isEmpty()) {
                // Only the first entry that has any colour is looked at, and among its colours the
                // lowest in enum order wins. A card whose entries all lack colours gets null.
                return entry.getColors().stream().sorted().findFirst().orElse(null);
            }
        }

        return null;
    }

    /**
     * The name of the first entry that has one, or "Card".
     */
    public Component getFirstName() {
        for (CardEntry entry : this.entries) {
            if (entry.getName() != null) {
                return entry.getName();
            }
        }

        return new TextComponent("Card");
    }

    public Set<String> getGroups() {
        // A LinkedHashSet drops duplicate groups across entries while keeping the order they were
        // first seen.
        Set<String> groups = new LinkedHashSet<>();
        this.entries.forEach(entry -> groups.addAll(entry.getGroups()));
        return groups;
    }

    public boolean hasGroup(String group) {
        return this.getGroups().contains(group);
    }

    public boolean hasAllGroups(Collection<String> groups) {
        // An empty collection is trivially contained, so it yields true.
        return this.getGroups().containsAll(groups);
    }

    public boolean hasAnyGroup(Collection<String> groups) {
        Set<String> own = this.getGroups();
        // An empty collection yields false. The group set is rebuilt from the entries on every
        // call.
        return groups.stream().anyMatch(own::contains);
    }

    public Optional<Float> getGreedGrowthPercent() {
        return Optional.ofNullable(this.greedGrowthPercent);
    }

    public void setGreedGrowthPercent(float greedGrowthPercent) {
        this.greedGrowthPercent = greedGrowthPercent;
    }

    /**
     * Whether juice can take the card a tier up.
     */
    public boolean canUpgrade() {
        // The card counts as upgradable only when CardUpgrades.check returns the NONE refusal.
        return CardUpgrades.check(this) == CardUpgrades.Refusal.NONE;
    }

    /**
     * The entries' effect lines.
     */
    public void addEffectText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time) {
        for (CardEntry entry : this.entries) {
            // The card's tier is passed along for each entry to use when building its lines.
            entry.addText(tooltip, minIndex, flag, time, this.tier);
        }
    }

    public void onInventoryTick(Level world, Entity entity, int slotIndex, boolean selected) {
        for (CardEntry entry : this.entries) {
            entry.onInventoryTick(world, entity, slotIndex, selected, this.tier);
        }
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("tier", this.tier);
        ListTag entries = new ListTag();
        // Entries whose writeNbt returns empty are left out, so the saved list can be shorter than
        // entries.
        this.entries.forEach(entry -> entry.writeNbt().ifPresent(entries::add));
        nbt.m_128365_("entries", entries);

        if (this.greedGrowthPercent != null) {
            nbt.m_128350_("greedGrowthPercent", this.greedGrowthPercent);
        }

        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // A missing tier reads as 1, matching the no-argument constructor.
        this.tier = nbt.m_128441_("tier") ? nbt.m_128451_("tier") : 1;
        this.entries.clear();

        // Only list elements of tag type 10 are read, and each one becomes a fresh CardEntry.
        for (Tag tag : nbt.m_128437_("entries", 10)) {
            CardEntry entry = new CardEntry();
            entry.readNbt((CompoundTag) tag);
            this.entries.add(entry);
        }

        // Setting null when the key is absent stops a percent from earlier data from surviving a
        // read.
        this.greedGrowthPercent = nbt.m_128441_("greedGrowthPercent") ? nbt.m_128457_("greedGrowthPercent") : null;
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();
        json.addProperty("tier", this.tier);
        JsonArray entries = new JsonArray();
        this.entries.forEach(entry -> entry.writeJson().ifPresent(entries::add));
        json.add("entries", entries);

        if (this.greedGrowthPercent != null) {
            json.addProperty("greedGrowthPercent", this.greedGrowthPercent);
        }

        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        this.tier = json.has("tier") ? json.get("tier").getAsInt() : 1;
        this.entries.clear();

        // A missing or non-array entries value leaves the card with no entries. Each element must
        // be a JSON object, or getAsJsonObject throws.
        if (json.get("entries") instanceof JsonArray entries) {
            for (JsonElement element : entries) {
                CardEntry entry = new CardEntry();
                entry.readJson(element.getAsJsonObject());
                this.entries.add(entry);
            }
        }

        this.greedGrowthPercent = json.has("greedGrowthPercent") ? json.get("greedGrowthPercent").getAsFloat() : null;
    }
}
