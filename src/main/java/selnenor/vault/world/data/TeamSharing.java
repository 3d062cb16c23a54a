/*
 * Defines the kinds of progress a team can share and turns collections of them into names and
 * text. Each constant carries a display name and a description, and its lower-case constant name
 * is the serialized form that fromSerializedName maps back to the constant. copyOf turns any
 * collection into an EnumSet. listShared and describeShared go through copyOf, so their summaries
 * list settings in declaration order with no duplicates.
 */
package selnenor.vault.world.data;

import selnenor.vault.util.MiscUtils;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * The things teammates can share with each other, each with a display name and a description.
 */
public enum TeamSharing {
    VAULT_XP(
       "Vault XP",
       "All vault XP anyone earns goes to everyone, even offline. A vault you run together pays everyone the best run once."
    ),
    RESEARCH(
       "Research",
       "Every new research anyone unlocks is unlocked for everyone."
    ),
    TRANSMOGS(
       "Transmogs",
       "Every new transmog anyone discovers is discovered for everyone. Patreon and reward transmogs stay personal."
    ),
    STASH(
       "Stash",
       "Stations use teammates' Vault Stashes after your own, the biggest pile first. Locked materials are skipped. Anyone in the team can turn it on or off any time."
    );

    /** What new teams share by default. */
    public static final Set<TeamSharing> DEFAULT_FOR_NEW_TEAMS = Set.of(VAULT_XP, RESEARCH);

    private final String displayName;
    private final String description;

    TeamSharing(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getDescription() {
        return this.description;
    }

    /** Whether this setting can be switched at any time; only stash can. */
    public boolean changesAnyTime() {
        return this == STASH;
    }

    /** The stable, lower-case name of this setting. */
    public String getSerializedName() {
        // Locale.ROOT keeps the result independent of the server's default locale, so VAULT_XP
        // always becomes vault_xp.
        return this.name().toLowerCase(Locale.ROOT);
    }

    public static Optional<TeamSharing> fromSerializedName(String serializedName) {
        // Matching is exact and case-sensitive: "research" finds RESEARCH, while "RESEARCH" or
        // null matches no constant and gives an empty result.
        for (TeamSharing sharing : values()) {
            if (sharing.getSerializedName().equals(serializedName)) {
                return Optional.of(sharing);
            }
        }

        return Optional.empty();
    }

    /** An enum set that is safe to hand out to callers: never null, decoupled from the input. */
    public static EnumSet<TeamSharing> copyOf(Collection<TeamSharing> sharing) {
        // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, because it
        // cannot learn the element type, so the empty case builds the set from the class instead.
        return sharing.isEmpty() ? EnumSet.noneOf(TeamSharing.class) : EnumSet.copyOf(sharing);
    }

    /** A one-line summary starting with "Shares ". */
    public static String describeShared(Collection<TeamSharing> sharing) {
        return "Shares " + listShared(sharing);
    }

    /**
     * The display names of the shared settings joined into a list, or "nothing" when nothing is shared.
     */
    public static String listShared(Collection<TeamSharing> sharing) {
        // Going through copyOf orders the names by declaration and drops duplicates: {STASH,
        // VAULT_XP, STASH} yields ["Vault XP", "Stash"].
        List<String> sharedNames = TeamSharing.copyOf(sharing).stream().map(TeamSharing::getDisplayName).toList();

        if (sharedNames.isEmpty()) {
            return "nothing";
        } else {
            return MiscUtils.joinWithAnd(sharedNames);
        }
    }
}
