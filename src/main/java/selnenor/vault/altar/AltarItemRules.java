/*
 * Holds and persists a player's altar feeding rules and applies them to a demand's accepted items.
 * The compact constructor normalizes both item lists, so every instance, including ones read back
 * by fromNbt, holds distinct items capped at the slot counts. applyTo reorders and filters an
 * accepted list. toNbt and fromNbt store the rules in a CompoundTag under fixed keys, keeping the
 * preference by its string id.
 */
package selnenor.vault.altar;

import selnenor.vault.core.data.adapter.Adapters;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * The player's rules for feeding an altar: a priority order, a blacklist and the exotic side
 * preference.
 *
 * <p>A blacklist match takes precedence over even an explicit priority entry.
 */
public record AltarItemRules(List<Item> priorityOrder, List<Item> blacklist, AltarExoticPreference exoticPreference) {

    public static final int PRIORITY_SLOTS = 9;
    public static final int BLACKLIST_SLOTS = 27;
    public static final AltarItemRules NONE = new AltarItemRules(List.of(), List.of(), AltarExoticPreference.DEFAULT);

    private static final String PRIORITY_KEY = "Priority";
    private static final String BLACKLIST_KEY = "Blacklist";
    private static final String EXOTIC_PREFERENCE_KEY = "Exotic";

    public AltarItemRules {
        // Runs on every construction, so withExoticPreference and fromNbt cannot produce oversized
        // or repeated lists.
        priorityOrder = distinctItems(priorityOrder, PRIORITY_SLOTS);
        blacklist = distinctItems(blacklist, BLACKLIST_SLOTS);
        // A null preference throws NullPointerException naming the field.
        Objects.requireNonNull(exoticPreference, "exoticPreference");
    }

    /**
     * True only for no priority items, no blacklist and the BOTH preference, the same content as
     * NONE.
     */
    public boolean isDefault() {
        return this.priorityOrder.isEmpty()
                && this.blacklist.isEmpty()
                && this.exoticPreference == AltarExoticPreference.DEFAULT;
    }

    public AltarItemRules withExoticPreference(AltarExoticPreference exoticPreference) {
        return new AltarItemRules(this.priorityOrder, this.blacklist, exoticPreference);
    }

    public boolean isBlacklisted(Item item) {
        return this.blacklist.contains(item);
    }

    /**
     * Priority items first, in priority order, then the rest in their given order; blacklisted
     * items are left out.
     */
    public List<AltarDemand.AcceptedItem> applyTo(List<AltarDemand.AcceptedItem> accepted) {
        var ordered = new ArrayList<AltarDemand.AcceptedItem>(accepted.size());
        // Walks the priority list in the outer loop, so the result follows priority order rather
        // than accepted order; a prioritized item that is also blacklisted is dropped.
        for (var prioritized : this.priorityOrder) {
            for (var candidate : accepted) {
                if (candidate.item() == prioritized && !isBlacklisted(prioritized)) {
                    ordered.add(candidate);
                }
            }
        }

        // Example: accepted A, B, C with priority C and blacklist B gives C, A.
        for (var candidate : accepted) {
            if (!this.priorityOrder.contains(candidate.item()) && !isBlacklisted(candidate.item())) {
                ordered.add(candidate);
            }
        }

        return ordered;
    }

    public CompoundTag toNbt() {
        var tag = new CompoundTag();
        tag.m_128365_(PRIORITY_KEY, writeItems(this.priorityOrder));
        tag.m_128365_(BLACKLIST_KEY, writeItems(this.blacklist));
        tag.m_128359_(EXOTIC_PREFERENCE_KEY, this.exoticPreference.getId());
        return tag;
    }

    /**
     * An unrecognized preference id falls back to AltarExoticPreference.DEFAULT through fromId.
     */
    public static AltarItemRules fromNbt(CompoundTag tag) {
        // 8 is the string tag type.
        return new AltarItemRules(
                readItems(tag.m_128437_(PRIORITY_KEY, 8)),
                readItems(tag.m_128437_(BLACKLIST_KEY, 8)),
                AltarExoticPreference.fromId(tag.m_128461_(EXOTIC_PREFERENCE_KEY))
        );
    }

    /** Drops null, air and repeated items, keeping the first {@code slots} in order. */
    private static List<Item> distinctItems(List<Item> items, int slots) {
        var distinct = new LinkedHashSet<Item>();
        for (var item : items) {
            // The size check caps the set: with 9 slots, a tenth distinct item and every item
            // after it are ignored, while a repeat never grows the set.
            if (item != null && item != Items.f_41852_ && distinct.size() < slots) {
                distinct.add(item);
            }
        }
        return List.copyOf(distinct);
    }

    private static ListTag writeItems(List<Item> items) {
        var list = new ListTag();
        for (var item : items) {
            // Items the adapter cannot write are skipped, so a saved list can be shorter than the
            // record's list.
            Adapters.ITEM.writeNbt(item).ifPresent(list::add);
        }
        return list;
    }

    private static List<Item> readItems(ListTag list) {
        var items = new ArrayList<Item>();
        for (var entry : list) {
            // Entries the adapter cannot read are dropped; the constructor then caps the rest and
            // removes repeats.
            Adapters.ITEM.readNbt(entry).ifPresent(items::add);
        }
        return items;
    }
}
