/*
 * A slot position in a deck, with its optional group restriction, plus an adapter that moves it
 * through bits, NBT and JSON. Positions act as keys in the deck's slot set and card map, and
 * neighbour lookups build new positions by offset to test against those slots. Equality and
 * hashing use only the coordinates, so a bare position made by add still finds a stored slot that
 * carries allowedGroups. All four formats carry x, y and the group set. NBT and JSON leave the
 * groups out when the set is empty, and reading treats a missing list as no groups.
 */
package selnenor.vault.core.card;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.ISimpleAdapter;
import selnenor.vault.core.net.BitBuffer;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * A slot of a deck: its column x and row y. A slot may take only cards of some groups
 * (allowedGroups, for example the Arcane slots); two slots are the same slot when they have the
 * same coordinates.
 */
public class CardPos {
    public static final Adapter ADAPTER = new Adapter();

    public final int x;
    public final int y;
    public final Set<String> allowedGroups;

    public CardPos(int x, int y) {
        this(x, y, Set.of());
    }

    public CardPos(int x, int y, Set<String> allowedGroups) {
        this.x = x;
        this.y = y;
        this.allowedGroups = allowedGroups;
    }

    /**
     * The slot dx columns and dy rows away.
     */
    public CardPos add(int dx, int dy) {
        // The new position has no allowedGroups; it is meant for lookups, where equality ignores
        // the groups.
        return new CardPos(this.x + dx, this.y + dy);
    }

    @Override
    public boolean equals(Object other) {
        // allowedGroups is left out on purpose, so (2, 1) with any group set equals a plain (2,
        // 1).
        return other instanceof CardPos pos && pos.x == this.x && pos.y == this.y;
    }

    @Override
    public int hashCode() {
        // Must agree with equals, so it uses only x and y; for example (1, 0) hashes to 31.
        return 31 * this.x + this.y;
    }

    @Override
    public String toString() {
        return "(" + this.x + ", " + this.y + ")";
    }

    public static class Adapter implements ISimpleAdapter<CardPos, Tag, JsonElement> {
        @Override
        public void writeBits(@Nullable CardPos value, BitBuffer buffer) {
            // A leading presence flag lets a null position round-trip; readBits checks it before
            // reading anything else.
            buffer.writeBoolean(value != null);

            if (value != null) {
                // The field order here (x, y, group count, groups) must match readBits exactly, or
                // every later bit is misread.
                Adapters.INT.writeBits(value.x, buffer);
                Adapters.INT.writeBits(value.y, buffer);
                Adapters.INT_SEGMENTED_3.writeBits(value.allowedGroups.size(), buffer);
                value.allowedGroups.forEach(group -> Adapters.UTF_8.writeBits(group, buffer));
            }
        }

        @Override
        public Optional<CardPos> readBits(BitBuffer buffer) {
            if (!buffer.readBoolean()) {
                return Optional.empty();
            }

            int x = Adapters.INT.readBits(buffer).orElseThrow();
            int y = Adapters.INT.readBits(buffer).orElseThrow();
            // A count that can't be read falls back to 0, giving a position with no groups.
            int size = Adapters.INT_SEGMENTED_3.readBits(buffer).orElse(0);
            Set<String> groups = new LinkedHashSet<>();

            for (int i = 0; i < size; i++) {
                Adapters.UTF_8.readBits(buffer).ifPresent(groups::add);
            }

            return Optional.of(new CardPos(x, y, groups));
        }

        @Override
        public Optional<Tag> writeNbt(@Nullable CardPos value) {
            if (value == null) {
                return Optional.empty();
            }

            CompoundTag nbt = new CompoundTag();
            nbt.m_128405_("x", value.x);
            nbt.m_128405_("y", value.y);

            // Empty group sets are left out to keep the tag small; readNbt then gets an empty list
            // and rebuilds an empty set.
            if (!value.allowedGroups.isEmpty()) {
                ListTag groups = new ListTag();
                value.allowedGroups.forEach(group -> groups.add(StringTag.m_129297_(group)));
                nbt.m_128365_("allowedGroups", groups);
            }

            return Optional.of(nbt);
        }

        @Override
        public Optional<CardPos> readNbt(@Nullable Tag nbt) {
            if (!(nbt instanceof CompoundTag compound)) {
                return Optional.empty();
            }

            Set<String> groups = new LinkedHashSet<>();
            // Type 8 asks for a list of string tags; a missing key gives an empty list.
            ListTag list = compound.m_128437_("allowedGroups", 8);

            for (int i = 0; i < list.size(); i++) {
                groups.add(list.m_128778_(i));
            }

            return Optional.of(new CardPos(compound.m_128451_("x"), compound.m_128451_("y"), groups));
        }

        @Override
        public Optional<JsonElement> writeJson(@Nullable CardPos value) {
            if (value == null) {
                return Optional.empty();
            }

            JsonObject json = new JsonObject();
            json.addProperty("x", value.x);
            json.addProperty("y", value.y);

            if (!value.allowedGroups.isEmpty()) {
                JsonArray groups = new JsonArray();
                value.allowedGroups.forEach(groups::add);
                json.add("allowedGroups", groups);
            }

            return Optional.of(json);
        }

        @Override
        public Optional<CardPos> readJson(@Nullable JsonElement json) {
            if (!(json instanceof JsonObject object)) {
                return Optional.empty();
            }

            Set<String> groups = new LinkedHashSet<>();

            if (object.get("allowedGroups") instanceof JsonArray array) {
                array.forEach(element -> groups.add(element.getAsString()));
            }

            // x and y are expected to be present; allowedGroups is optional and is skipped unless
            // it is an array.
            return Optional.of(new CardPos(object.get("x").getAsInt(), object.get("y").getAsInt(), groups));
        }
    }
}
