/*
 * Turns a catalogue of affixes into the tiered modifier JSON that gear generation rolls from.
 * expandSlot walks a slot table and hands each ordinary line to expandLine, which builds the
 * modifier header and then calls expandTiers. expandTiers picks one of four shapes: stepped bands
 * weighted by a triangular bell, a single fixed tier, three level-agnostic tiers, or one normal
 * tier plus two graded tiers for every level up to levelCap. valueAt, band, curveCentre and snap
 * compute the numbers written into each tier, all reading the shared spread, levelCap and
 * levels-ahead fields. affixLineAt reads the same curve fields to summarise the first number of
 * one affix.
 */
package selnenor.vault.config.gear;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.Config;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The gear catalogue's affix file: the affix numbers plus the shared band spread and level cap. The slot
 * tables name affixes, and {@link #expandSlot} merges them with this catalogue into modifier groups with tiers.
 */
public class GearCatalogueConfig extends Config {
    /**
     * Greater and legendary tiers are emitted with these minLevels and weight 0, both just above
     * the default levelCap of 100.
     */
    public static final int GREATER_TIER_MIN_LEVEL = 101;
    public static final int LEGENDARY_TIER_MIN_LEVEL = 102;

    /** The weight of a line that does not set one. */
    private static final int DEFAULT_TIER_WEIGHT = 100;

    // The resolution the bell shares of a stepped band are scaled to before rounding.
    private static final int STEP_WEIGHT_SCALE = 1000;

    // The slot-level key whose entries are copied through unchanged (see expandSlot).
    private static final String PASSTHROUGH_SECTIONS = "passthrough";

    // The line-level key that carries a modifier JSON verbatim (see expandSlot).
    private static final String RAW_LINE = "raw";

    /**
     * When set, this caps both ends of a band in capped; affixLineAt reports positive infinity
     * when it is absent.
     */
    private static final String CAP_KEY = "cap";

    /**
     * A per-number override of the shared spread, read by affixLineAt and, in band, for the NORMAL
     * grade only.
     */
    private static final String NORMAL_SPREAD_KEY = "spread";

    /** The rarity grade of a tier; the key names the numbers field holding its multiplier, null for normal. */
    public enum Grade {
        NORMAL(null),
        GREATER("greater"),
        LEGENDARY("legendary");

        /**
         * band checks grade != NORMAL before looking the key up, so NORMAL's null key is never
         * passed to Gson.
         */
        private final String multiplierKey;

        Grade(String multiplierKey) {
            this.multiplierKey = multiplierKey;
        }
    }

    /**
     * The fractional half-width of a curve band around its centre: with a centre of 10 and a
     * spread of 0.15, the band is 8.5 to 11.5.
     */
    @Expose
    private double spread;

    // The curve's domain: the level at which it stops rising. Above it the number keeps the level-cap value.
    @Expose
    private int levelCap;

    /**
     * Only exposed through getMagicResistanceK; no expansion step here reads it.
     */
    @Expose
    private double magicResistanceK;

    /**
     * Added to the tier's level before curveCentre runs, which clamps the result: at level 80, 80
     * + 35 = 115 is read as 100.
     */
    @Expose
    private int greaterLevelsAhead;

    @Expose
    private int legendaryLevelsAhead;

    /**
     * Affix name to affix JSON, which may hold attribute, value, tags, numbers and steps; the
     * linked map keeps file order.
     */
    @Expose
    private Map<String, JsonObject> affixes = new LinkedHashMap<>();

    @Override
    public String getName() {
        return "gear_catalogue" + File.separator + "affixes";
    }

    public int getLevelCap() {
        return levelCap;
    }

    @Override
    protected void reset() {
        // Defaults used when no file is loaded; levelCap 100 puts the greater and legendary
        // minLevels at levelCap + 1 and + 2.
        this.spread = 0.15;
        this.levelCap = 100;
        this.magicResistanceK = 100.0;
        this.greaterLevelsAhead = 35;
        this.legendaryLevelsAhead = 45;
        this.affixes = new LinkedHashMap<>();
    }

    public double getMagicResistanceK() {
        return magicResistanceK;
    }

    /**
     * An affix's first rolled number at a level: the top of its normal band (a curve's centre widened by the
     * spread, or a flat number's max), the greater and legendary multipliers (NaN when unset), the cap
     * (infinite when unset) and whether the number grows with level.
     */
    public record AffixLine(double topNormalRoll, double greaterMultiplier, double legendaryMultiplier, double cap,
            boolean growsWithLevel) {
    }

    /**
     * Fails fast when the affix or its numbers array is missing; only numbers[0] is described,
     * even when the affix has several.
     */
    public AffixLine affixLineAt(String affixKey, int level) {
        JsonObject affix = affixes.get(affixKey);
        JsonObject number = affix == null || !affix.has("numbers")
                ? null
                : affix.getAsJsonArray("numbers").get(0).getAsJsonObject();
        if (number == null) {
            throw new IllegalStateException("Gear catalogue has no rolled line for affix " + affixKey);
        }
        boolean curve = "curve".equals(number.get("kind").getAsString());
        // Unlike band, this top value is neither snapped, capped nor floored away from zero: a
        // centre of 10 with a 0.15 spread gives 11.5.
        double topNormalRoll = curve
                ? curveCentre(number, level)
                * (1.0 + (number.has(NORMAL_SPREAD_KEY) ? number.get(NORMAL_SPREAD_KEY).getAsDouble() : this.spread))
                : number.get("max").getAsDouble();
        double greater = number.has(Grade.GREATER.multiplierKey) ? number.get(Grade.GREATER.multiplierKey).getAsDouble() : Double.NaN;
        double legendary = number.has(Grade.LEGENDARY.multiplierKey) ? number.get(Grade.LEGENDARY.multiplierKey).getAsDouble() : Double.NaN;
        double cap = number.has(CAP_KEY) ? number.get(CAP_KEY).getAsDouble() : Double.POSITIVE_INFINITY;
        return new AffixLine(topNormalRoll, greater, legendary, cap, curve);
    }

    /**
     * Merge one slot's table with the affix catalogue: the passthrough section's entries are copied as they are,
     * a raw line is kept verbatim, and every other line is expanded from the affix it names.
     */
    public JsonObject expandSlot(String slotName, JsonObject slot) {
        JsonObject spawned = new JsonObject();
        for (Map.Entry<String, JsonElement> section : slot.entrySet()) {
            if (section.getKey().equals(PASSTHROUGH_SECTIONS)) {
                // Passthrough entries land at the top level of the result, not under a passthrough
                // key, so a clashing section name replaces them.
                section.getValue().getAsJsonObject().entrySet()
                        .forEach(line -> spawned.add(line.getKey(), line.getValue().deepCopy()));
                continue;
            }
            JsonArray merged = new JsonArray();
            // Every other section must be an array of line objects; Gson throws if it is not.
            for (JsonElement decl : section.getValue().getAsJsonArray()) {
                JsonObject line = decl.getAsJsonObject();
                if (line.has(RAW_LINE)) {
                    merged.add(line.get(RAW_LINE).deepCopy());
                    continue;
                }
                merged.add(expandLine(slotName, section.getKey(), line));
            }
            spawned.add(section.getKey(), merged);
        }
        return spawned;
    }

    private JsonObject expandLine(String slotName, String section, JsonObject line) {
        // A line must carry affix and group, and its affix must carry attribute and value; a
        // missing one makes Gson throw.
        String affixName = line.get("affix").getAsString();
        JsonObject affix = affixes.get(affixName);
        if (affix == null) {
            throw new IllegalStateException("Gear slot table " + slotName + " " + section
                    + " names affix '" + affixName + "', which gear_catalogue/affixes.json does not define");
        }

        // The modifier identifier falls back to the affix name when the line sets none.
        JsonObject mod = new JsonObject();
        mod.addProperty("attribute", affix.get("attribute").getAsString());
        mod.addProperty("group", line.get("group").getAsString());
        mod.addProperty("identifier",
                line.has("identifier") ? line.get("identifier").getAsString() : VaultMod.id(affixName).toString());
        if (line.has("rollGroup")) {
            mod.add("rollGroup", line.get("rollGroup"));
        }
        if (line.has("rollWeight")) {
            mod.add("rollWeight", line.get("rollWeight"));
        }
        mod.add("tags", tagsOf(affix, line));
        // Follows only whether numbers exist, whichever tier shape expandTiers goes on to choose.
        mod.addProperty("bellRoll", affix.has("numbers"));

        // The weight goes only to normal tiers; graded tiers always get 0, and stepped bands
        // rescale it unless a band holds a single value.
        int weight = line.has("weight") ? line.get("weight").getAsInt() : DEFAULT_TIER_WEIGHT;
        // curveSlot makes band read another slot's perSlot geometry instead of this slot's.
        String geometrySlot = line.has("curveSlot") ? line.get("curveSlot").getAsString() : slotName;
        // A line is the affix's own value plus only the fields it overrides.
        JsonObject template = affix.getAsJsonObject("value").deepCopy();
        if (line.has("value")) {
            line.getAsJsonObject("value").entrySet()
                    .forEach(field -> template.add(field.getKey(), field.getValue().deepCopy()));
        }
        mod.add("tiers", expandTiers(geometrySlot, affixName, affix, template, weight));
        return mod;
    }

    /** The affix's tags, then the line's, each once, a shared tag never doubles. */
    private static JsonArray tagsOf(JsonObject affix, JsonObject line) {
        JsonArray tags = new JsonArray();
        // The affix's tags come first, then the line's; contains compares by JsonElement equality.
        for (JsonObject source : List.of(affix, line)) {
            if (source.has("tags")) {
                source.getAsJsonArray("tags").forEach(tag -> {
                    if (!tags.contains(tag)) {
                        tags.add(tag.deepCopy());
                    }
                });
            }
        }
        return tags;
    }

    private JsonArray expandTiers(String slotName, String affixName, JsonObject affix, JsonObject template, int weight) {
        // steps take precedence, so numbers on the same affix are ignored for tiers.
        if (affix.has("steps")) {
            return expandSteps(template, affix.getAsJsonObject("steps"), weight);
        }
        JsonArray tiers = new JsonArray();
        if (!affix.has("numbers")) {
            // Nothing to roll: one fixed tier over the whole level range.
            tiers.add(tier(0, -1, weight, template.deepCopy()));
            return tiers;
        }
        List<JsonObject> numbers = new ArrayList<>();
        affix.getAsJsonArray("numbers").forEach(n -> numbers.add(n.getAsJsonObject()));
        // One curve number is enough to switch the whole affix to per-level tiers; its flat
        // numbers then repeat the same band at every level.
        boolean curve = numbers.stream().anyMatch(n -> "curve".equals(n.get("kind").getAsString()));
        if (!curve) {
            // A flat affix is level-agnostic, so one tier per grade covers the whole level range.
            tiers.add(tier(0, -1, weight, valueAt(slotName, affixName, template, numbers, 0, Grade.NORMAL)));
            tiers.add(tier(GREATER_TIER_MIN_LEVEL, -1, 0, valueAt(slotName, affixName, template, numbers, 0, Grade.GREATER)));
            tiers.add(tier(LEGENDARY_TIER_MIN_LEVEL, -1, 0, valueAt(slotName, affixName, template, numbers, 0, Grade.LEGENDARY)));
            return tiers;
        }
        // A level-scaling affix gets a normal tier per level, each with its greater and legendary tiers.
        for (int level = 0; level <= levelCap; level++) {
            // Each normal tier covers exactly its own level, and only the last stays open, so
            // levels above the cap reuse it; levelCap 100 yields 101 normal tiers among 303.
            int ceiling = level == levelCap ? -1 : level;
            tiers.add(tier(level, ceiling, weight,
                    valueAt(slotName, affixName, template, numbers, level, Grade.NORMAL)));
            // The graded tiers emitted for different levels share the same minLevel and open
            // maxLevel, so they differ only in their values.
            tiers.add(tier(GREATER_TIER_MIN_LEVEL, -1, 0, valueAt(slotName, affixName, template, numbers, level, Grade.GREATER)));
            tiers.add(tier(LEGENDARY_TIER_MIN_LEVEL, -1, 0, valueAt(slotName, affixName, template, numbers, level, Grade.LEGENDARY)));
        }
        return tiers;
    }

    /**
     * A stepped affix: each level band gets one tier per integer value from its min to its max, weighted by the
     * band's bell, plus a greater and a legendary tier pinned at the band's max plus their bonus.
     */
    private JsonArray expandSteps(JsonObject template, JsonObject spec, int weight) {
        // The spec must hold key, greaterBonus, legendaryBonus and bands; Gson throws on a missing
        // one.
        String key = spec.get("key").getAsString();
        int greaterBonus = spec.get("greaterBonus").getAsInt();
        int legendaryBonus = spec.get("legendaryBonus").getAsInt();
        JsonArray bands = spec.getAsJsonArray("bands");
        JsonArray tiers = new JsonArray();
        for (int i = 0; i < bands.size(); i++) {
            JsonObject band = bands.get(i).getAsJsonObject();
            int fromLevel = band.get("fromLevel").getAsInt();
            // Bands are read in array order: a band starting at 0 followed by one starting at 20
            // covers 0 to 19, and the last band stays open (-1).
            int toLevel = i + 1 < bands.size() ? bands.get(i + 1).getAsJsonObject().get("fromLevel").getAsInt() - 1 : -1;
            int min = band.get("min").getAsInt();
            int max = band.get("max").getAsInt();
            // The array order per band is the min tier, the greater and legendary tiers, then min
            // + 1 through max.
            tiers.add(tier(fromLevel, toLevel, stepWeight(min, min, max, weight), withValue(template, key, min)));
            tiers.add(tier(GREATER_TIER_MIN_LEVEL, -1, 0, withValue(template, key, max + greaterBonus)));
            tiers.add(tier(LEGENDARY_TIER_MIN_LEVEL, -1, 0, withValue(template, key, max + legendaryBonus)));
            // If max is below min, the loop adds nothing and only the min tier and the two graded
            // tiers remain.
            for (int v = min + 1; v <= max; v++) {
                tiers.add(tier(fromLevel, toLevel, stepWeight(v, min, max, weight), withValue(template, key, v)));
            }
        }
        return tiers;
    }

    /**
     * A step's weight within its band's inclusive {@code [min, max]}: the triangular bell's mass on this integer,
     * scaled by {@link #STEP_WEIGHT_SCALE} and never below 1. A single-value band keeps the line's weight.
     */
    private static int stepWeight(int value, int min, int max, int weight) {
        if (min == max) {
            return weight;
        }
        // Widening by 0.5 on each side gives every integer a slice one unit wide: for min 1 and
        // max 3, values 1, 2 and 3 get 222, 556 and 222, about 1000 per band.
        double lo = min - 0.5;
        double hi = max + 0.5;
        double mass = bellCumulative(value + 0.5, lo, hi) - bellCumulative(value - 0.5, lo, hi);
        // The floor of 1 keeps extreme values rollable in a wide band, where their rounded mass
        // would otherwise be 0.
        return Math.max(1, (int) Math.round(mass * STEP_WEIGHT_SCALE));
    }

    /**
     * The CDF of the symmetric triangular distribution over {@code [lo, hi]}.
     */
    private static double bellCumulative(double value, double lo, double hi) {
        double mean = (lo + hi) / 2.0;
        if (value <= lo) {
            return 0.0;
        }
        if (value >= hi) {
            return 1.0;
        }
        double span = hi - lo;
        // Two quadratic halves that meet at 0.5 on the mean: for lo 0.5 and hi 3.5, value 1.5
        // gives 1 / 4.5, about 0.222.
        return value <= mean
                ? (value - lo) * (value - lo) / (span * (mean - lo))
                : 1.0 - (hi - value) * (hi - value) / (span * (hi - mean));
    }

    private static JsonObject withValue(JsonObject template, String key, int value) {
        // Each tier gets its own copy, so writing the key never touches the shared template or
        // another tier.
        JsonObject copy = template.deepCopy();
        copy.addProperty(key, value);
        return copy;
    }

    // Writes each number's low/high band, snapped to its step, into a copy of the template (or into the
    // object its container names).
    private JsonObject valueAt(String slotName, String affixName, JsonObject template, List<JsonObject> numbers, int curveLevel, Grade grade) {
        JsonObject value = template.deepCopy();
        for (JsonObject number : numbers) {
            JsonElement loc = number.get("container");
            // A missing or JSON-null container writes into the top-level value; otherwise the
            // named child object is used, and Gson returns null when it is absent.
            JsonObject raw = loc == null || loc instanceof JsonNull ? value : value.getAsJsonObject(loc.getAsString());
            if (raw == null) {
                throw new IllegalStateException("Gear catalogue affix '" + affixName + "' has no value field '" + loc + "'");
            }
            double step = number.get("step").getAsDouble();
            double[] band = band(slotName, number, curveLevel, grade);
            double low = band[0];
            String minKey = number.get("low").getAsString();
            raw.addProperty(minKey, snap(low, step));
            // The max keeps high at or above low even if the band arrives reversed.
            raw.addProperty(number.get("high").getAsString(), snap(Math.max(band[0], band[1]), step));
            // An existing step field is rewritten in snapped form, so a whole-number step becomes
            // an integer.
            if (raw.has("step")) {
                raw.addProperty("step", snap(step, step));
            }
        }
        return value;
    }

    /**
     * A number's {low, high} band for a grade. A curve number is centred on the curve at the level (moved ahead
     * for a graded tier), widened by the spread and kept at least one step away from zero; a flat number uses its
     * min and max. Graded tiers scale by their multiplier, and the cap bounds both ends.
     */
    private double[] band(String slotName, JsonObject number, int curveLevel, Grade grade) {
        // A graded tier whose number lacks that multiplier falls back to the normal band at the
        // normal level, but with the shared spread, because the per-number spread applies only to
        // NORMAL.
        boolean graded = grade != Grade.NORMAL && number.has(grade.multiplierKey);
        double multiplier = graded ? number.get(grade.multiplierKey).getAsDouble() : 1.0;
        int levelsAhead = !graded
                ? 0 : grade == Grade.GREATER ? this.greaterLevelsAhead : this.legendaryLevelsAhead;
        // A perSlot entry replaces only the geometry (min and max, or at0, at100 and shape); kind,
        // step, cap and the multipliers still come from the number.
        JsonObject target = number.has("perSlot") && number.getAsJsonObject("perSlot").has(slotName)
                ? number.getAsJsonObject("perSlot").getAsJsonObject(slotName)
                : number;
        if (!"curve".equals(number.get("kind").getAsString())) {
            double low = target.get("min").getAsDouble() * multiplier;
            double high = target.get("max").getAsDouble() * multiplier;
            // Sorting keeps low at or below high when a negative multiplier or reversed min and
            // max flips the order.
            return capped(number, new double[] { Math.min(low, high), Math.max(low, high) });
        }
        // Example: at0 2, at100 12, shape 1, level 50 with greater 35 ahead gives 85 and so 10.5;
        // a multiplier of 1.5 makes 15.75, and a 0.15 spread makes 13.3875 to 18.1125.
        double mid = curveCentre(target, curveLevel + levelsAhead) * multiplier;
        // An authored per-affix spread overrides the shared one for the NORMAL tier alone.
        double spread = grade == Grade.NORMAL && number.has(NORMAL_SPREAD_KEY)
                ? number.get(NORMAL_SPREAD_KEY).getAsDouble() : this.spread;
        double bandLo = mid * (1.0 - spread);
        double bandHi = mid * (1.0 + spread);
        // The sign comes from at100 alone, so a curve ending at 0 gets no floor away from zero.
        double sign = Math.signum(target.get("at100").getAsDouble());
        double step = number.get("step").getAsDouble();
        return capped(number, new double[] {
                awayFromZero(Math.min(bandLo, bandHi), sign, step),
                awayFromZero(Math.max(bandLo, bandHi), sign, step)
        });
    }

    /**
     * Keep a value at least one step away from zero on its sign's side; a zero sign leaves it as it is.
     */
    private static double awayFromZero(double value, double sign, double step) {
        if (sign > 0) {
            // With step 0.5, a positive band end of 0.2 is lifted to 0.5; the negative side
            // mirrors this.
            return Math.max(value, step);
        }
        if (sign < 0) {
            return Math.min(value, -step);
        }
        return value;
    }

    /**
     * Bound both ends of a band at the number's cap, where one is set.
     */
    private static double[] capped(JsonObject number, double[] band) {
        if (!number.has(CAP_KEY)) {
            return band;
        }
        double cap = number.get(CAP_KEY).getAsDouble();
        // Both ends are only ever lowered, so the cap is an upper limit and a negative band is not
        // bounded below.
        return new double[] { Math.min(band[0], cap), Math.min(band[1], cap) };
    }

    // The curve's value at a level clamped to [0, levelCap]: at0 rising to at100 by the curve's shape exponent.
    private double curveCentre(JsonObject number, int curveLevel) {
        // Because level is a double, the ratio below is a real fraction; with shape 2, level 50 of
        // 100 gives a quarter of the rise.
        double level = Math.max(0, Math.min(curveLevel, this.levelCap));
        double at0 = number.get("at0").getAsDouble();
        double at100 = number.get("at100").getAsDouble();
        return at0 + (at100 - at0) * Math.pow(level / this.levelCap, number.get("shape").getAsDouble());
    }

    /**
     * Snap a value to its step's grid. A whole-number step yields an integer, a fractional step a decimal kept
     * to six places, and a non-positive step leaves the value unsnapped at four places.
     */
    private static Number snap(double value, double step) {
        if (step <= 0.0) {
            // stripTrailingZeros keeps the result minimal, so 1.50000 becomes 1.5.
            return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros();
        }
        // Rounds to the nearest multiple: value 1.3 with step 0.25 gives round(5.2) * 0.25 = 1.25,
        // and value 12 with step 5 gives 10 as a long.
        double k = Math.round(value / step) * step;
        if (step == Math.rint(step)) {
            return Math.round(k);
        }
        return BigDecimal.valueOf(k).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /**
     * maxLevel -1 marks an open tier; value is added without copying, and every caller passes a
     * fresh object.
     */
    private static JsonObject tier(int minLevel, int maxLevel, int weight, JsonObject value) {
        JsonObject tier = new JsonObject();
        tier.addProperty("minLevel", minLevel);
        tier.addProperty("maxLevel", maxLevel);
        tier.addProperty("weight", weight);

        tier.add("value", value);
        return tier;
    }
}
