/*
 * Holds one core line as an immutable record. Its compact constructor rejects stat lines without
 * an attribute or requirement and colour lines without a colour. Factory methods build each kind,
 * with harvest and bounty values capped by the deck-core income config. writeNbt stores only the
 * fields a kind uses. readNbt reads them back, turning legacy fortune lines into harvest lines and
 * sending bounty and colour lines through their factories.
 */
package selnenor.vault.core.card.deck;

import selnenor.vault.core.card.CardEntry;
import selnenor.vault.init.ModConfigs;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * What a core is worth: a stat line (attribute and requirement), an income line
 * (harvest or bounty) or a colour line, stored as fixed values.
 */
public record CoreLine(CoreLine.Kind kind, @Nullable String attribute, @Nullable CoreRequirement requirement, float value,
                       int resourceCards, @Nullable CardEntry.Color colour) {
    /** The kind key of legacy fortune lines, read back as harvest lines. */
    private static final String LEGACY_FORTUNE_KEY = "fortune";

    /** How much harvest one point of legacy fortune is read as. */
    private static final float FORTUNE_TO_HARVEST = 2f;

    public enum Kind {
        GREATER, LEGENDARY, HARVEST, BOUNTY, COLOUR;

        public boolean isStat() {
            return this == GREATER || this == LEGENDARY;
        }

        public boolean isIncome() {
            return this == HARVEST || this == BOUNTY;
        }

        public boolean isColour() {
            return this == COLOUR;
        }

        /**
         * key and ofKey round-trip through lowercase and uppercase; an unknown key makes valueOf
         * throw IllegalArgumentException.
         */
        public String key() {
            return this.name().toLowerCase(Locale.ROOT);
        }

        public static Kind ofKey(String key) {
            return Kind.valueOf(key.toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Income lines need nothing beyond their kind, so value and resourceCards may hold any number
     * here.
     */
    public CoreLine {
        if (kind.isStat() && (attribute == null || requirement == null)) {
            throw new IllegalArgumentException("A " + kind.key() + " core line needs an affix and a requirement");
        }
        if (kind.isColour() && colour == null) {
            throw new IllegalArgumentException("A colour core line needs a colour");
        }
    }

    public static CoreLine stat(Kind kind, String attribute, CoreRequirement requirement) {
        return new CoreLine(kind, attribute, requirement, 0f, 0, null);
    }

    public static CoreLine harvest(float requirementCut) {
        return new CoreLine(Kind.HARVEST, null, null, requirementCut, 0, null);
    }

    /** Converts a legacy fortune value into a harvest line, capped at the configured maximum. */
    public static CoreLine harvestFromLegacyFortune(float doubleChance) {
        // The value is doubled and then rounded to two decimals: 0.123 becomes 0.246, which rounds
        // to 0.25 before the cap applies.
        float requirementCut = Math.round(doubleChance * FORTUNE_TO_HARVEST * 100f) / 100f;
        return harvest(Math.min(requirementCut, ModConfigs.DECK_CORES.getIncome().getHarvest().getMax()));
    }

    /**
     * The crate tiers are stored as the float value; only resourceCards is capped here.
     */
    public static CoreLine bounty(int crateTiers, int resourceCards) {
        return new CoreLine(Kind.BOUNTY, null, null, crateTiers,
                Math.min(resourceCards, ModConfigs.DECK_CORES.getIncome().getBountyResourceCards().getMax()), null);
    }

    public static CoreLine colour(CardEntry.Color colour, float bonus) {
        return new CoreLine(Kind.COLOUR, null, null, bonus, 0, colour);
    }

    /** The value rounded to whole crate tiers. */
    public int crateTiers() {
        // Math.round rounds halves up, so 2.5 gives 3 and 2.4 gives 2.
        return Math.round(this.value);
    }

    public CompoundTag writeNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128359_("kind", this.kind.key());

        if (this.attribute != null) {
            nbt.m_128359_("attribute", this.attribute);
        }
        if (this.requirement != null) {
            nbt.m_128365_("requirement", this.requirement.writeNbt());
        }
        // Stat lines write no value, so readNbt finds none and reads 0, which matches the 0f that
        // stat sets.
        if (!this.kind.isStat()) {
            nbt.m_128350_("value", this.value);
        }
        if (this.kind == Kind.BOUNTY) {
            nbt.m_128405_("resourceCards", this.resourceCards);
        }
        if (this.colour != null) {
            nbt.m_128359_("colour", this.colour.name());
        }

        return nbt;
    }

    public static CoreLine readNbt(CompoundTag nbt) {
        String key = nbt.m_128461_("kind");
        if (LEGACY_FORTUNE_KEY.equals(key)) {
            // Legacy lines go through harvestFromLegacyFortune, so the stored value is doubled and
            // capped. This check must come before ofKey, because "fortune" is not a Kind and
            // valueOf would throw.
            return harvestFromLegacyFortune(nbt.m_128457_("value"));
        }

        Kind kind = Kind.ofKey(key);

        // Bounty lines go through bounty, so the resource-card cap is applied again on every read,
        // and the value is rounded back to whole tiers.
        if (kind == Kind.BOUNTY) {
            return bounty(Math.round(nbt.m_128457_("value")), nbt.m_128451_("resourceCards"));
        }

        if (kind == Kind.COLOUR) {
            return colour(CardEntry.Color.valueOf(nbt.m_128461_("colour")), nbt.m_128457_("value"));
        }

        // Stat and harvest lines use the constructor directly, so a harvest value is read back
        // without the cap, and a stat tag missing its attribute or requirement throws.
        return new CoreLine(kind,
                nbt.m_128441_("attribute") ? nbt.m_128461_("attribute") : null,
                nbt.m_128441_("requirement") ? CoreRequirement.readNbt(nbt.m_128469_("requirement")) : null,
                nbt.m_128457_("value"),
                nbt.m_128451_("resourceCards"),
                null);
    }
}
