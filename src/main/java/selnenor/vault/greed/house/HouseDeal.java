package selnenor.vault.greed.house;

import java.util.Arrays;
import java.util.Optional;

/**
 * The deals the house can offer.
 *
 * <p>Each key is used to look a deal up again ({@link #fromKey}) and to build its translation key
 * words.
 */
public enum HouseDeal {

    // ----- drip family -----
    HIS_WORD("hisWord", HouseFamily.DRIP, HouseExpect.SPARKABLE_GEAR),
    /**
     * Keys must be unique: lookup returns the first match, and every translation key word is built
     * from them.
     */
    DOUBLE_OR_NOTHING("double", HouseFamily.DRIP, HouseExpect.SPARKABLE_GEAR),
    LUCKY_THREE("luckyThree", HouseFamily.DRIP, HouseExpect.FRESH_GEAR),

    // ----- smiths family: bribe, wards, a clean seal, a restore -----
    BRIBE("bribe", HouseFamily.SMITHS, HouseExpect.UNSEALED_GEAR),
    LEGENDARY_WARD("legendaryWard", HouseFamily.SMITHS, HouseExpect.UNSEALED_GEAR),
    GREATER_WARD("greaterWard", HouseFamily.SMITHS, HouseExpect.UNSEALED_GEAR),
    CLEAN_SEAL("clean", HouseFamily.SMITHS, HouseExpect.SEALED_GEAR),
    RESTORE("restore", HouseFamily.SMITHS, HouseExpect.BRICKED_GEAR),

    // ----- card family -----
    PUSH_CARD("push", HouseFamily.CARDS, HouseExpect.GREEDY_CARD),

    // ----- catalysts family -----
    SQUEEZE("squeeze", HouseFamily.CATALYSTS, HouseExpect.CATALYST),
    MAKE_SUPER("makeSuper", HouseFamily.CATALYSTS, HouseExpect.CATALYST_OR_INSCRIPTION),

    // ----- etchings family -----
    /**
     * Rolls the etching again, keeping its variant, and counts the reroll on the item.
     */
    REROLL_ETCHING("reroll", HouseFamily.ETCHINGS, HouseExpect.FOUND_ETCHING),
    /**
     * Rolls the etching again and keeps the better numbers of the old and the new roll.
     */
    POLISH_ETCHING("polish", HouseFamily.ETCHINGS, HouseExpect.FOUND_ETCHING);

    private final String key;
    private final HouseFamily family;
    private final HouseExpect expect;

    HouseDeal(final String key, final HouseFamily family, final HouseExpect expect) {
        this.key = key;
        this.family = family;
        this.expect = expect;
    }

    public String key() {
        return this.key;
    }

    public HouseFamily family() {
        return this.family;
    }

    public HouseExpect expect() {
        return this.expect;
    }

    /**
     * Drip deals are never rolled below the drip unlock tier.
     */
    public boolean isDripDeal() {
        return this.family == HouseFamily.DRIP;
    }

    /**
     * Translation key words, built from the key.
     */
    public String titleWord() {
        return this.key;
    }

    public String blurbWord() {
        // "luckyThree" gives "blurbLuckyThree"; the key must not be empty.
        return "blurb" + Character.toUpperCase(this.key.charAt(0)) + this.key.substring(1);
    }

    public String whyWord() {
        return "why" + Character.toUpperCase(this.key.charAt(0)) + this.key.substring(1);
    }

    public String detailWord() {
        return this.key + "Detail";
    }

    public String hoverVoice() {
        return "hover_" + this.key;
    }

    /**
     * Unknown keys give an empty Optional.
     */
    public static Optional<HouseDeal> fromKey(final String key) {
        return Arrays.stream(values()).filter(deal -> deal.key.equals(key)).findFirst();
    }
}
