/*
 * Keeps a crate's guests keyed by player id, each with a display name and a granted level, and
 * caps new entries at MAX_GUESTS. Callers change the list through set, which reports whether
 * anything changed or the list was full. It is persisted with save and load, and single grants
 * travel over the network through Guest.write and Guest.read. Players missing from the map hold
 * NONE, so NONE is never stored as an entry.
 */
package selnenor.vault.stash;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * The guest list of a shared crate: each guest's name plus the access level granted to them.
 */
public final class StashCrateGuests {
    /** Most guests one list holds. */
    public static final int MAX_GUESTS = 32;
    private static final String GUESTS = "Guests";
    private static final String ID = "Id";
    private static final String NAME = "Name";
    private static final String ACCESS = "Access";

    /** Whether a set() changed the list, left it untouched or found it full. */
    public enum Change { UNCHANGED, CHANGED, FULL }

    /** One grant. The name is kept for display. */
    public record Guest(UUID id, String name, StashCrateAccess access) {
        /**
         * Fields go out as id, then name, then access, and read must take them in that same order.
         */
        public void write(FriendlyByteBuf buffer) {
            buffer.m_130077_(this.id);
            buffer.m_130070_(this.name);
            buffer.m_130068_(this.access);
        }

        public static Guest read(FriendlyByteBuf buffer) {
            return new Guest(buffer.m_130259_(), buffer.m_130277_(), buffer.m_130066_(StashCrateAccess.class));
        }
    }

    /**
     * Insertion-ordered, so list and save keep the order in which guests were first added, and
     * replacing an existing guest keeps its place.
     */
    private final Map<UUID, Guest> guestsById = new LinkedHashMap<>();

    /** The level {@code playerId} holds here, NONE for every ungranted player. */
    public StashCrateAccess accessOf(UUID playerId) {
        Guest guest = this.guestsById.get(playerId);
        return guest == null ? StashCrateAccess.NONE : guest.access();
    }

    public List<Guest> list() {
        // Returns an unmodifiable snapshot, so callers cannot change the map through it.
        return List.copyOf(this.guestsById.values());
    }

    /**
     * Stores (or re-names) {@code playerId} at {@code access}, where NONE removes the grant.
     *
     * @throws IllegalArgumentException unless {@code access} is a selectable guest level
     */
    public Change set(UUID playerId, String playerName, StashCrateAccess access) {
        if (!access.isGuestLevel()) {
            throw new IllegalArgumentException("Not a guest access level: " + access);
        }
        if (access == StashCrateAccess.NONE) {
            return this.guestsById.remove(playerId) != null ? Change.CHANGED : Change.UNCHANGED;
        }
        Guest current = this.guestsById.get(playerId);
        // The cap applies only to new players, so an existing guest can still be changed while the
        // list is full.
        if (current == null && this.guestsById.size() >= MAX_GUESTS) {
            return Change.FULL;
        }
        Guest updated = new Guest(playerId, playerName, access);
        // Record equality compares id, name and level, so a new name alone counts as CHANGED and
        // is stored.
        if (updated.equals(current)) {
            return Change.UNCHANGED;
        }
        this.guestsById.put(playerId, updated);
        return Change.CHANGED;
    }

    /** Writes the list under {@link #GUESTS}, or nothing for an empty one. */
    public void save(CompoundTag tag) {
        // Leaves no GUESTS key at all, which load reads back as an empty list.
        if (this.guestsById.isEmpty()) {
            return;
        }
        ListTag guestsTag = new ListTag();
        for (Guest guest : this.guestsById.values()) {
            CompoundTag guestTag = new CompoundTag();
            guestTag.m_128362_(ID, guest.id());
            guestTag.m_128359_(NAME, guest.name());
            guestTag.m_128359_(ACCESS, guest.access().name());
            guestsTag.add(guestTag);
        }
        tag.m_128365_(GUESTS, guestsTag);
    }

    /**
     * Replaces the list with what {@link #save} wrote, skipping rows without an id or
     * without a known guest level.
     */
    public void load(CompoundTag tag) {
        // Clearing first makes load a full replacement rather than a merge.
        this.guestsById.clear();
        for (Tag entry : tag.m_128437_(GUESTS, 10)) {
            CompoundTag guestTag = (CompoundTag) entry;
            if (!guestTag.m_128403_(ID)) {
                continue;
            }
            StashCrateAccess access = readAccess(guestTag.m_128461_(ACCESS));
            // Rows holding NONE (which includes unknown saved names) or OWNER are dropped, since
            // only inspect and withdraw grants are kept.
            if (!access.isGuest()) {
                continue;
            }
            UUID guestId = guestTag.m_128342_(ID);
            this.guestsById.put(guestId, new Guest(guestId, guestTag.m_128461_(NAME), access));
        }
    }

    /**
     * Matches by enum name and falls back to NONE instead of throwing, so an unrecognised value
     * just drops the row.
     */
    private static StashCrateAccess readAccess(String savedName) {
        for (StashCrateAccess access : StashCrateAccess.values()) {
            if (access.name().equals(savedName)) {
                return access;
            }
        }
        return StashCrateAccess.NONE;
    }
}
