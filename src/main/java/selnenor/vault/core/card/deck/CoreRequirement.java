/*
 * A slot requirement is a Type plus a need count, stored in NBT as the type's lowercase key and an
 * int. Types flagged counted compare a number of cards to need. The other types are shape or
 * colour tests whose text ignores need. Progress pairs a count with the need, and canBeMetWith
 * tells whether two requirements can hold at once.
 */
package selnenor.vault.core.card.deck;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

/**
 * What a slot demands of the cards around it.
 */
public record CoreRequirement(Type type, int need) {

    /**
     * An older requirement key, read back as {@code ROW_COLOUR}.
     */
    private static final String LEGACY_EMPTY_ROW = "empty_row";

    public enum Type {
        FOIL("foil", true),
        MAX_FOIL("max foil", true),
        LINKED("linked", true),
        COLUMN("column", false),
        ROW_COLOUR("colour row", false),
        RAINBOW("colours", false);

        private final String shortText;
        /** Whether the requirement counts cards against {@link CoreRequirement#need}. */
        private final boolean counted;

        Type(String shortText, boolean counted) {
            this.shortText = shortText;
            this.counted = counted;
        }

        /**
         * Just the category name.
         */
        public String getShortText() {
            return this.shortText;
        }

        public boolean isCounted() {
            return this.counted;
        }

        /**
         * The persisted form: the lowercase enum name.
         */
        public String key() {
            // ROW_COLOUR persists as "row_colour". Renaming a constant changes its key, and ofKey
            // then throws on tags that were already saved.
            return this.name().toLowerCase(Locale.ROOT);
        }

        /** Matches by {@link #key()}. */
        public static Type ofKey(String key) {
            for (Type type : values()) {
                if (type.key().equals(key)) return type;
            }
            // An unknown key throws instead of falling back to a default type.
            throw new IllegalStateException("Unknown core requirement " + key);
        }
    }

    /**
     * Progress against the need: a floor when {@code atMost} is false, a ceiling when it is true.
     *
     * <p>For a floor the shown count is {@link #shownHave() capped at} the need.
     */
    public record Progress(int have, int need, boolean atMost) {

        public boolean met() {
            // A ceiling is met at or below the need and a floor at or above it, so have 2 with
            // need 2 meets both.
            return this.atMost ? this.have <= this.need : this.have >= this.need;
        }

        public int shownHave() {
            // A ceiling shows the true count so that an excess is visible: 5 against a ceiling of
            // 3 shows 5, not 3.
            return this.atMost ? this.have : Math.min(this.have, this.need);
        }
    }

    /**
     * A foil floor and a foil ceiling can only both be met when the floor is not above the
     * ceiling; any other pairing is compatible.
     */
    public boolean canBeMetWith(CoreRequirement other) {
        // For example, FOIL need 4 against MAX_FOIL need 2 gives false, since no deck holds at
        // least 4 and at most 2 foil cards. The second branch is the same check with the order
        // swapped, so the result does not depend on which side calls it.
        if (this.type == Type.FOIL && other.type == Type.MAX_FOIL) {
            return this.need <= other.need;
        }
        if (this.type == Type.MAX_FOIL && other.type == Type.FOIL) {
            return other.need <= this.need;
        }
        return true;
    }

    public String text() {
        return switch (this.type) {
            case FOIL -> "Requires " + this.need + " foil cards";
            case MAX_FOIL -> "Requires at most " + this.need + " foil cards";
            case LINKED -> "Requires " + this.need + " linked cards";
            case COLUMN -> "Requires a column of one colour";
            case ROW_COLOUR -> "Requires the row to share colour";
            case RAINBOW -> "Requires all four colours in the row";
        };
    }

    public CompoundTag writeNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128359_("type", this.type.key());
        nbt.m_128405_("need", this.need);
        return nbt;
    }

    public static CoreRequirement readNbt(CompoundTag nbt) {
        String key = nbt.m_128461_("type");
        // The legacy key is mapped before ofKey is called, because ofKey would otherwise throw on
        // it.
        return new CoreRequirement("empty_row".equals(key) ? Type.ROW_COLOUR : Type.ofKey(key), nbt.m_128451_("need"));
    }
}
