/*
 * Holds the Greedy house's tunable numbers as an object that Gson fills from JSON. Its wrapper
 * fields stay null when the JSON omits them. fillMissing() sets each null scalar and adds each
 * absent family or deal entry, so config values win and the built-in table covers the rest;
 * defaults() runs it on an empty instance. The scalar accessors unbox, so they throw
 * NullPointerException if called on a loaded instance before fillMissing(). Family and deal
 * settings are keyed by the enum's key() string, and a lookup that misses yields a zero-weight
 * entry instead of null.
 */
package selnenor.vault.config.greed;

import com.google.gson.annotations.Expose;

import selnenor.vault.greed.house.HouseDeal;
import selnenor.vault.greed.house.HouseFamily;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every knob and weight for the Greedy house: spark and rethink prices, family and deal weights,
 * price ranges, greed tier gates and the chances of the individual deals.
 *
 * <p>Values missing from the loaded config are filled with defaults by {@link #fillMissing()}.
 */
public class GreedHouseTuning {

    /**
     * Coin price of one plain spark; 100 when the config leaves it out.
     */
    @Expose
    private Integer plainSparkPrice;
    /**
     * Offers shown per rethink; 3 when the config leaves it out.
     */
    @Expose
    private Integer offersPerRethink;
    /**
     * Keyed by HouseFamily.key(). When created here it is a LinkedHashMap, so default entries keep
     * the order they are added in.
     */
    @Expose
    private Map<String, FamilyTuning> families;
    @Expose
    private Map<String, DealTuning> deals;

    /** How many levels Lucky Three gives. */
    @Expose
    private Integer luckyThreeLevels;
    /** Per bribe, added to the clean-affix chance (a fraction). */
    @Expose
    private Float bribeCleanAffixChancePerBribe;
    /** The bribe stack's cap (a fraction). */
    @Expose
    private Float bribeCleanAffixChanceCap;
    /** The smallest size the squeeze can reach. */
    @Expose
    private Integer squeezeSmallestSize;
    /** The shrink's chance. */
    @Expose
    private Float squeezeChance;
    /** The Super flip's chance. */
    @Expose
    private Float makeSuperChance;
    /** Price growth factor for each reroll of the same etching. */
    @Expose
    private Float etchingRerollPriceGrowth;
    /** The starting price of a rethink; it grows by {@code rethinkPriceGrowth}. */
    @Expose
    private Integer rethinkBasePrice;
    /**
     * Multiplier for the rethink price; 1.6 when the config leaves it out.
     */
    @Expose
    private Float rethinkPriceGrowth;
    /** His Word's lockout, counted in rethinks. */
    @Expose
    private Integer hisWordLockoutRethinks;

    /**
     * Every field of a new instance is null, so fillMissing() writes the whole built-in table into
     * it.
     */
    public static GreedHouseTuning defaults() {
        GreedHouseTuning tuning = new GreedHouseTuning();
        tuning.fillMissing();
        return tuning;
    }

    /**
     * Writes only null fields and absent or null-valued map keys, so a second call changes nothing
     * and every config value is kept. A family or deal object that is present in the config is
     * kept whole: a field it omits stays 0, because Gson builds it through the no-arg constructor,
     * and it does not take the default below.
     */
    public void fillMissing() {
        if (this.plainSparkPrice == null) this.plainSparkPrice = 100;
        if (this.offersPerRethink == null) this.offersPerRethink = 3;

        // A config map naming only some families is kept, and the calls below add the others.
        if (this.families == null) this.families = new LinkedHashMap<>();
        defaultFamily(HouseFamily.DRIP, 4f, 0f);
        defaultFamily(HouseFamily.SMITHS, 2.5f, 0.03f);
        defaultFamily(HouseFamily.CARDS, 1f, 0f);
        defaultFamily(HouseFamily.CATALYSTS, 1.5f, -0.02f);
        defaultFamily(HouseFamily.ETCHINGS, 3f, 0.01f);

        if (this.deals == null) this.deals = new LinkedHashMap<>();
        //             deal                       weight  min  max  tier  lean
        defaultDeal(HouseDeal.HIS_WORD,            1.0f,  500, 2000, 0,  0.0f);
        defaultDeal(HouseDeal.DOUBLE_OR_NOTHING,   2.0f,  400,  650, 0,  0.03f);
        defaultDeal(HouseDeal.LUCKY_THREE,         2.0f,  325,  425, 0, -0.03f);
        defaultDeal(HouseDeal.BRIBE,               2.0f,  600,  750, 0,  0.0f);
        defaultDeal(HouseDeal.LEGENDARY_WARD,      1.5f, 1400, 1900, 3,  0.03f);
        defaultDeal(HouseDeal.GREATER_WARD,        1.5f,  500,  700, 0,  0.0f);
        defaultDeal(HouseDeal.CLEAN_SEAL,          1.0f, 1200, 1600, 4,  0.0f);
        defaultDeal(HouseDeal.RESTORE,             1.0f, 1500, 2200, 3,  0.0f);
        defaultDeal(HouseDeal.PUSH_CARD,           1.0f,  300,  450, 0,  0.0f);
        defaultDeal(HouseDeal.SQUEEZE,             1.5f,   60,  250, 0,  0.0f);
        defaultDeal(HouseDeal.MAKE_SUPER,          1.0f,  300,  600, 0,  0.0f);
        defaultDeal(HouseDeal.REROLL_ETCHING,      2.0f,  150,  250, 0,  0.0f);
        defaultDeal(HouseDeal.POLISH_ETCHING,      1.0f, 1200, 1600, 3,  0.03f);

        // The scalars below get the same null-only treatment as the two at the top.
        if (this.luckyThreeLevels == null) this.luckyThreeLevels = 3;
        if (this.bribeCleanAffixChancePerBribe == null) this.bribeCleanAffixChancePerBribe = 0.20f;
        if (this.bribeCleanAffixChanceCap == null) this.bribeCleanAffixChanceCap = 0.90f;
        if (this.squeezeSmallestSize == null) this.squeezeSmallestSize = 1;
        if (this.squeezeChance == null) this.squeezeChance = 0.35f;
        if (this.makeSuperChance == null) this.makeSuperChance = 0.50f;
        if (this.etchingRerollPriceGrowth == null) this.etchingRerollPriceGrowth = 1.35f;
        if (this.rethinkBasePrice == null) this.rethinkBasePrice = 201;
        if (this.rethinkPriceGrowth == null) this.rethinkPriceGrowth = 1.6f;
        if (this.hisWordLockoutRethinks == null) this.hisWordLockoutRethinks = 10;
    }

    /**
     * Map.putIfAbsent also replaces a key the config mapped to null, but leaves any real entry
     * untouched.
     */
    private void defaultFamily(HouseFamily family, float weight, float lean) {
        this.families.putIfAbsent(family.key(), new FamilyTuning(weight, lean));
    }

    private void defaultDeal(HouseDeal deal, float weight, int min, int max, int tier, float lean) {
        this.deals.putIfAbsent(deal.key(), new DealTuning(weight, min, max, tier, lean));
    }

    public int plainSparkPrice() {
        return plainSparkPrice;
    }

    public int offersPerRethink() {
        return offersPerRethink;
    }

    /**
     * A key missing from the map gets a new FamilyTuning with weight 0 and lean 0, never null. It
     * throws NullPointerException if families is still null because fillMissing() has not run.
     */
    public FamilyTuning family(HouseFamily family) {
        return families.getOrDefault(family.key(), new FamilyTuning(0f, 0f));
    }

    /**
     * A key missing from the map gets a new DealTuning that is all zeros: weight 0, price 0 to 0,
     * tier 0 and lean 0.
     */
    public DealTuning deal(HouseDeal deal) {
        return deals.getOrDefault(deal.key(), new DealTuning(0f, 0, 0, 0, 0f));
    }

    public int luckyThreeLevels() {
        return luckyThreeLevels;
    }

    public float bribeCleanAffixChancePerBribe() {
        return bribeCleanAffixChancePerBribe;
    }

    public float bribeCleanAffixChanceCap() {
        return bribeCleanAffixChanceCap;
    }

    public int squeezeSmallestSize() {
        return squeezeSmallestSize;
    }

    public float squeezeChance() {
        return squeezeChance;
    }

    public float makeSuperChance() {
        return makeSuperChance;
    }

    public float etchingRerollPriceGrowth() {
        return etchingRerollPriceGrowth;
    }

    public int rethinkBasePrice() {
        return rethinkBasePrice;
    }

    public float rethinkPriceGrowth() {
        return rethinkPriceGrowth;
    }

    public int hisWordLockoutRethinks() {
        return hisWordLockoutRethinks;
    }

    /**
     * Weight and per-tier lean for one family. The public no-arg constructor lets Gson build it
     * from JSON.
     */
    public static class FamilyTuning {
        @Expose
        private float weight;
        /** The lean added per greed tier. */
        @Expose
        private float leanPerGreedTier;

        public FamilyTuning() {
        }

        public FamilyTuning(float weight, float leanPerGreedTier) {
            this.weight = weight;
            this.leanPerGreedTier = leanPerGreedTier;
        }

        public float weight() {
            return weight;
        }

        public float leanPerGreedTier() {
            return leanPerGreedTier;
        }
    }

    /**
     * Weight, price bounds, lowest greed tier and per-tier lean for one deal. Like FamilyTuning,
     * Gson builds it through the no-arg constructor.
     */
    public static class DealTuning {
        @Expose
        private float weight;
        @Expose
        private int priceMin;
        @Expose
        private int priceMax;
        @Expose
        private int minGreedTier;
        /** The lean added per greed tier. */
        @Expose
        private float leanPerGreedTier;

        public DealTuning() {
        }

        public DealTuning(float weight, int priceMin, int priceMax, int minGreedTier, float leanPerGreedTier) {
            this.weight = weight;
            this.priceMin = priceMin;
            this.priceMax = priceMax;
            this.minGreedTier = minGreedTier;
            this.leanPerGreedTier = leanPerGreedTier;
        }

        public int minGreedTier() {
            return minGreedTier;
        }

        public float leanPerGreedTier() {
            return leanPerGreedTier;
        }

        public float weight() {
            return weight;
        }

        public int priceMin() {
            return priceMin;
        }

        public int priceMax() {
            return priceMax;
        }
    }
}
