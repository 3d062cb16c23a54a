/*
 * Holds the tuning for the Vessel boss fight read from JSON, fills whatever the file leaves out
 * with built-in defaults, and rejects values the fight cannot run on as soon as it loads. After
 * validation, onLoad turns each awakening, a partial JSON patch, into a complete derived config.
 * It does this by serializing the loaded base to a tree, deep-merging the patch into it and
 * reading it back, and it keeps the derived configs in tier order. Callers pick the config for a
 * greed tier with forGreedTier, then read health, damage, phase, attack, score and hoard values
 * from it, many of them scaled by greed tier through exponential curves and multiplier steps.
 * writeClientInfo packs the values the client draws with into one tag.
 */
package selnenor.vault.config.greed;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.entity.boss.fight.BossRangedFalloff;
import selnenor.vault.entity.boss.fight.BossStaggerRules;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.vessel.VesselAttack;
import selnenor.vault.entity.boss.vessel.VesselAttackParams;
import selnenor.vault.entity.boss.vessel.VesselAttacks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Tuning for the Vessel boss fight, loaded from greed/vessel_fight.json.
 *
 * All percents are 0-100 unless the name says multiplier.
 *
 * Difficulty climbs with greed tiers: set in {@code health.steps},
 * {@code fight.damageSteps} and on each attack.
 *
 * Passives (echo, interest, etc.) are enabled per phase by name:
 * {@code phases[].passives}.
 *
 * Patterns use attack ids from {@code VesselAttacks}.
 */
public class VesselFightConfig extends Config {

    // The passives the boss knows.
    private static final Set<String> KNOWN_PASSIVES = Set.of(
        "echo", "interest", "rifts", "consume", "emptyVessel", "keepers", "lastCall");


    // Awakenings are written as partial patches onto the config above: any
    // object keeps merging until it reaches a non-object value.
    //
    // Override paths that hold maps, so a patch may add keys there that the
    // base fight doesn't have yet.
    private static final Set<String> OVERRIDE_PATHS_WITH_FREE_KEYS = Set.of("fight.chains");


    // Phase blocks in a patch match phases by key, not position.
    private static final String PHASES_FIELD = "phases";
    /**
     * Name of the field in each serialized phase object that mergePhaseOverrides compares a
     * patch's phase key against.
     */
    private static final String PHASE_KEY_FIELD = "key";

    /**
     * Removed from the tree before an awakening patch is merged, so a derived config is rebuilt
     * without the awakening list.
     */
    private static final String AWAKENINGS_FIELD = "awakenings";

    // Same settings the config file is loaded with, but null fields are kept
    // in the tree.
    private static final Gson TREE_GSON = GSON.newBuilder().serializeNulls().create();
    /**
     * The only values validate accepts for fight.rotationOrder; isFixedRotationOrder singles out
     * fixed, so shuffle is the other choice.
     */
    private static final Set<String> KNOWN_ROTATION_ORDERS = Set.of("shuffle", "fixed");
    private static final Set<String> KNOWN_PALETTES = Set.of("danger", "phase");

    /**
     * Used both as the initial value of Fight.rangedFalloffTo and to refill it in onLoad when the
     * file sets it to null.
     */
    private static final double DEFAULT_RANGED_FALLOFF_TO = 24.0;

    @Expose
    private int version = 1;

    @Expose
    private Health health = new Health();

    @Expose
    private List<Phase> phases = defaultPhases();

    /**
     * Keyed by attack id. onLoad adds any registered attack missing here, and getAttackName and
     * getAttackParams fall back to the registry for ids absent from it.
     */
    @Expose
    private Map<String, Attack> attacks = defaultAttacks();

    @Expose
    private Fight fight = new Fight();

    @Expose
    private BossStaggerRules stagger = new BossStaggerRules();

    @Expose
    private Grades grades = new Grades();

    @Expose
    private Hoard hoard = new Hoard();

    @Expose
    private Visual visual = new Visual();

    @Expose
    private Score score = new Score();

    @Expose
    private Party party = new Party();

    /**
     * Must rise strictly by fromGreedTier, which validateAwakenings enforces;
     * awakeningLevelForGreedTier relies on that to turn a count into a list index.
     */
    @Expose
    private List<Awakening> awakenings = new ArrayList<>();
    // The fight with each awakening applied, built once on load instead of
    // on every request.
    private final List<VesselFightConfig> ascendedConfigs = new ArrayList<>();
    // When THIS instance IS an ascended fight: which one, and how deep.
    @Nullable
    private Awakening activeAwakening;
    /**
     * Set only by ascended, to the awakening's 1-based position; left at 0 on the base config.
     */
    private int activeAwakeningLevel;

    @Override
    public String getName() {
        return "greed/vessel_fight";
    }

    @Override
    protected void reset() {
        // Restores every exposed section to the values its field initializer gives, with fresh
        // lists and maps so nothing is shared with the previous state.
        this.version = 1;
        this.health = new Health();
        this.phases = defaultPhases();
        this.attacks = defaultAttacks();
        this.fight = new Fight();
        this.stagger = new BossStaggerRules();
        this.grades = new Grades();
        this.hoard = new Hoard();
        this.visual = new Visual();
        this.score = new Score();
        this.party = new Party();
        // A fresh file has no awakenings.
        this.awakenings = new ArrayList<>();
    }

    /**
     * Also called with null by ascended on each derived config, so the null checks below also
     * cover fields that an awakening patch set to JSON null.
     */
    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        // A half-filled file is not an error: anything it leaves out comes
        // from the defaults.
        if (this.health == null) {
            this.health = new Health();
        }

        // A health block with no steps gets the default single step. An explicit empty list is
        // kept and means no steps, so stepMultiplierAtGreedTier returns 1.0.
        if (this.health.steps == null) {
            this.health.steps = defaultHealthSteps();
        }

        // An empty phase list is treated like a missing one, so the fight always has at least one
        // phase to play.
        if (this.phases == null || this.phases.isEmpty()) {
            this.phases = defaultPhases();
        }

        // A missing attacks map starts empty here and is filled from the registry in the loop
        // below, unlike phases, which fall back to the hardcoded list.
        if (this.attacks == null) {
            this.attacks = new LinkedHashMap<>();
        }

        if (this.fight == null) {
            this.fight = new Fight();
        }

        if (this.fight.damageSteps == null) {
            this.fight.damageSteps = defaultDamageSteps();
        }

        if (this.stagger == null) {
            this.stagger = new BossStaggerRules();
        }

        if (this.grades == null) {
            this.grades = new Grades();
        }

        if (this.hoard == null) {
            this.hoard = new Hoard();
        }

        if (this.hoard.killBurstByGrade == null) {
            this.hoard.killBurstByGrade = defaultKillBurstByGrade();
        }

        if (this.visual == null) {
            this.visual = new Visual();
        }

        if (this.score == null) {
            this.score = new Score();
        }

        if (this.score.coinBonusByGrade == null) {
            this.score.coinBonusByGrade = defaultCoinBonusByGrade();
        }

        if (this.score.reputationCratesByGrade == null) {
            this.score.reputationCratesByGrade = defaultReputationCratesByGrade();
        }

        if (this.party == null) {
            this.party = new Party();
        }

        if (this.fight.rangedFalloffTo == null) { // To field is nullable, so just in case.
            this.fight.rangedFalloffTo = DEFAULT_RANGED_FALLOFF_TO;
        }

        if (this.fight.chains == null) {
            this.fight.chains = new LinkedHashMap<>();
        }

        if (this.fight.lastCall == null) {
            this.fight.lastCall = new LastCall();
        }

        if (this.awakenings == null) {
            this.awakenings = new ArrayList<>();
        }

        // Fill what a partial file leaves out with the game's defaults, so a
        // move added to the code has its baselines even when the file was
        // written before it existed.
        for (VesselAttack<?> attack : VesselAttacks.all()) {
            // An attack absent from the file gets a full default entry, and an entry the file has
            // keeps its values. Entries under ids the registry doesn't list are left in the map
            // untouched.
            Attack configured = this.attacks.computeIfAbsent(attack.getId(), id -> Attack.ofDefaults(attack));
            // An entry that gives only params gets its display name from the registry.
            if (configured.name == null) {
                configured.name = attack.getDefaultName();
            }
            if (configured.params == null) {
                configured.params = new LinkedHashMap<>();
            }
            // putIfAbsent lets the file's values win: an attack whose file entry sets one param
            // keeps that value and gains every other default param of that attack.
            attack.getDefaultParams().forEach(configured.params::putIfAbsent);
        }

        // Order matters here. Validation runs on the filled-in config, and ascensions are built
        // only after the base passes, because each ascension is a snapshot of this already filled
        // base.
        this.validate();
        this.buildAscendedConfigs();
    }

    /**
     * Refuses a config the fight can't run from at load instead of failing
     * mid-fight.
     */
    private void validate() {
        // Each check throws on the first problem it meets, so a file with several errors reports
        // one per load attempt.
        if (!KNOWN_ROTATION_ORDERS.contains(this.fight.rotationOrder)) {
            throw new IllegalStateException("greed/vessel_fight.json: fight.rotationOrder '" + this.fight.rotationOrder + "' must be one of " + KNOWN_ROTATION_ORDERS);
        }
        if (!KNOWN_PALETTES.contains(this.visual.palette)) {
            throw new IllegalStateException("greed/vessel_fight.json: visual.palette '" + this.visual.palette + "' must be one of " + KNOWN_PALETTES);
        }
        // parseColor fails loudly on junk, so parsing them here turns a typo
        // into a load error.
        parseColor(this.visual.curtainBottomColor);
        parseColor(this.visual.curtainTopColor);
        parseColor(this.visual.curtainRimColor);
        // These rates are Math.pow bases in getHealthCurveGrowthToGreedTier, and tierOne is the
        // base health. A zero rate would make health zero from the first tier that uses it.
        if (this.health.tierOne <= 0.0 || this.health.growthPerTier <= 0.0
            || this.health.softWallExtraGrowthPerTier <= 0.0
            || this.health.lateCurveGrowthPerTier <= 0.0
            || this.health.finalCurveGrowthPerTier <= 0.0) {
            throw new IllegalStateException("greed/vessel_fight.json: health.tierOne, health.growthPerTier, health.softWallExtraGrowthPerTier, health.lateCurveGrowthPerTier and health.finalCurveGrowthPerTier must be above 0");
        }
        // Equal tiers are allowed; getHealthCurveGrowthToGreedTier then gives the late curve no
        // tiers at all. For example, with both at 16, every tier from 16 on counts as final curve.
        if (this.health.finalCurveFromGreedTier < this.health.lateCurveFromGreedTier) {
            throw new IllegalStateException("greed/vessel_fight.json: health.finalCurveFromGreedTier ("
                + this.health.finalCurveFromGreedTier + ") can't be below health.lateCurveFromGreedTier ("
                + this.health.lateCurveFromGreedTier + ")");
        }
        validateSteps("health.steps", this.health.steps);
        // Per-point rates may be zero, which makes that kind of raw damage zero. The per-tier
        // growth is a Math.pow base and must stay above 0.
        if (this.fight.mechanicDamagePerPoint < 0.0 || this.fight.hitDamagePerPoint < 0.0
            || this.fight.damageGrowthPerGreedTier <= 0.0) {
            throw new IllegalStateException("greed/vessel_fight.json: fight.mechanicDamagePerPoint and fight.hitDamagePerPoint can't be below 0, fight.damageGrowthPerGreedTier must be above 0");
        }
        validateSteps("fight.damageSteps", this.fight.damageSteps);
        // maxPlayers must be at least 1. The party health percent may be 0, which makes
        // getPartyHealthMultiplier return 1.0 for any team.
        if (this.party.maxPlayers < 1 || this.party.healthPerExtraPlayerPercent < 0.0) {
            throw new IllegalStateException("greed/vessel_fight.json: party.maxPlayers must be at least 1 and party.healthPerExtraPlayerPercent can't be below 0");
        }
        if (this.score.cleanZeroAtMaxHealths <= 0.0) {
            throw new IllegalStateException("greed/vessel_fight.json: score.cleanZeroAtMaxHealths must be above 0");
        }
        // Both ends are inclusive: 0 and 100 pass, giving getMechanicArmourShare values of 0.0 and
        // 1.0.
        if (this.fight.mechanicArmourSharePercent < 0.0 || this.fight.mechanicArmourSharePercent > 100.0) {
            throw new IllegalStateException("greed/vessel_fight.json: fight.mechanicArmourSharePercent must be between 0 and 100, got "
                + this.fight.mechanicArmourSharePercent);
        }
        // Every attack id a phase names, in any list or single slot, must be in the registry. Null
        // lists and null single ids are skipped, so a phase may leave them out.
        for (Phase phase : this.phases) {
            requireAttacks(phase, "rotation", phase.rotation);
            requireAttacks(phase, "fillers", phase.fillers);
            requireAttacks(phase, "rangedFillers", phase.rangedFillers);
            if (phase.gapCloser != null) {
                requireAttacks(phase, "gapCloser", List.of(phase.gapCloser));
            }
            if (phase.transitionIn != null) {
                requireAttacks(phase, "transitionIn", List.of(phase.transitionIn));
            }
            // getPassives turns a null list into an empty one, so a phase without passives passes
            // this loop.
            for (String passive : phase.getPassives()) {
                if (!KNOWN_PASSIVES.contains(passive)) {
                    throw new IllegalStateException("greed/vessel_fight.json: phase '" + phase.key
                        + "' has an unknown passive '" + passive + "', known: " + KNOWN_PASSIVES);
                }
            }
            // Checked now because Phase.getColor and writeClientInfo parse the same string again
            // later, and a bad one would otherwise throw there.
            parseColor(phase.color);
        }
        validateChainsAndLastCall();
        validateAwakenings();
    }

    /**
     * Catches a chain linking to an attack the fight doesn't have, and a Last
     * Call with a health point outside 0-100 or an empty or unknown round.
     */
    private void validateChainsAndLastCall() {
        // Both the source and the target of each chain must be registered attack ids.
        this.fight.chains.forEach((from, to) -> {
            if (VesselAttacks.get(from) == null || VesselAttacks.get(to) == null) {
                throw new IllegalStateException("greed/vessel_fight.json: fight.chains chains '"
                    + from + "' into '" + to + "', one of them is not an attack; the game knows " + VesselAttacks.ids());
            }
        });
        LastCall lastCall = this.fight.lastCall;
        // Strict bounds: both 0 and 100 are refused. The default 10 passes and gives
        // getAtHealthShare a value of 0.1.
        if (lastCall.atPercent <= 0.0 || lastCall.atPercent >= 100.0) {
            throw new IllegalStateException("greed/vessel_fight.json: fight.lastCall.atPercent must be between 0 and 100, got "
                + lastCall.atPercent);
        }
        // A file that sets round to null or to an empty list is refused, rather than falling back
        // to the default round.
        if (lastCall.round == null || lastCall.round.isEmpty()) {
            throw new IllegalStateException("greed/vessel_fight.json: fight.lastCall.round needs at least one attack");
        }
        for (String id : lastCall.round) {
            if (VesselAttacks.get(id) == null) {
                throw new IllegalStateException("greed/vessel_fight.json: fight.lastCall.round names an unknown attack '"
                    + id + "'; the game knows " + VesselAttacks.ids());
            }
        }
    }

    /**
     * Rejects awakenings with missing fields, bad colours, or tiers that
     * don't strictly increase.
     */
    private void validateAwakenings() {
        // Starting at 0 means the first awakening must begin at tier 1 or later.
        int previous = 0;
        for (Awakening awakening : this.awakenings) {
            // preview is not required; getPreview turns a missing one into an empty string.
            if (awakening == null || isBlank(awakening.key) || isBlank(awakening.numeral)
                    || isBlank(awakening.name) || awakening.overrides == null) {
                throw new IllegalStateException("greed/vessel_fight.json: every entry in awakenings needs a key, numeral, name and overrides");
            }
            parseColor(awakening.color);
            // Strict: two awakenings on the same tier are not allowed.
            if (awakening.fromGreedTier <= previous) {
                throw new IllegalStateException("greed/vessel_fight.json: Awakening " + awakening.numeral
                    + " (" + awakening.name + ") starts at T" + awakening.fromGreedTier
                    + ", it must come after the one before it at T" + previous);
            }
            // Example: tiers 10, 15 and 20 pass. The sequence 10, 10 fails on its second entry,
            // and so does 10, 8.
            previous = awakening.fromGreedTier;
        }
    }

    /**
     * Treats null, empty and whitespace-only text alike.
     */
    private static boolean isBlank(@Nullable String value) {
        return value == null || value.isBlank();
    }

    /**
     * Clears first, so calling onLoad again rebuilds the list instead of appending to it. The
     * level passed is the awakening's 1-based position in the tier-ordered list.
     */
    private void buildAscendedConfigs() {
        this.ascendedConfigs.clear();
        for (int i = 0; i < this.awakenings.size(); i++) {
            this.ascendedConfigs.add(this.ascended(this.awakenings.get(i), i + 1));
        }
    }

    /**
     * Builds one ascension by patching the already-loaded base, not the file.
     */
    private VesselFightConfig ascended(Awakening awakening, int level) {
        // TREE_GSON keeps null fields as JSON nulls, so a patch may target a field whose base
        // value is null, such as the first default phase's transitionIn. Without that key,
        // mergeOverrides would refuse the patch. Each ascension starts from this base alone, so
        // the second awakening's config does not include the first awakening's overrides unless it
        // repeats them.
        JsonObject tree = TREE_GSON.toJsonTree(this).getAsJsonObject();
        // The derived fight carries no awakenings of its own.
        tree.remove(AWAKENINGS_FIELD);

        // Prefix for every merge error, so a message says which awakening's patch failed.
        String where = "Awakening " + awakening.numeral + " (" + awakening.name + ")";
        mergeOverrides(tree, awakening.overrides, "", where);

        // Read back with the same GSON used for files, then completed as if it were a fresh load.
        VesselFightConfig derived = GSON.fromJson(tree, VesselFightConfig.class);
        // Fill defaults and validate the patched result.
        derived.awakenings = new ArrayList<>();
        // onLoad refills defaults, reruns every validation on the patched values and, because the
        // awakening list was emptied just above, builds no ascensions of its own.
        derived.onLoad(null);
        // Set after onLoad and outside the JSON tree. getActiveAwakening, getActiveAwakeningLevel
        // and writeClientInfo read these two values.
        derived.activeAwakening = awakening;
        derived.activeAwakeningLevel = level;
        return derived;
    }

    /**
     * Deep-merges a patch onto an object: objects keep merging, anything else
     * replaces - including arrays.
     */
    private static void mergeOverrides(JsonObject target, JsonObject overrides, String path, String where) {
        // Example: the patch {"fight":{"enrageSeconds":300,"chains":{"a":"b"}}} recurses into
        // fight with path fight and replaces enrageSeconds. It then recurses into chains with path
        // fight.chains, where the new key a is allowed and added.
        for (Map.Entry<String, JsonElement> override : overrides.entrySet()) {
            String key = override.getKey();
            String full = path.isEmpty() ? key : path + "." + key;
            JsonElement value = override.getValue();

            // Only the top-level phases key is special. Its value must be an object keyed by phase
            // key rather than an array, and it is handed to mergePhaseOverrides.
            if (path.isEmpty() && PHASES_FIELD.equals(key)) {
                mergePhaseOverrides(target.getAsJsonArray(PHASES_FIELD), requireObject(value, full, where), where);
                continue;
            }
            // A patch may only change fields the fight has, except inside
            // the free-key maps.
            JsonElement existing = target.get(key);
            // The free-key test checks the parent path, so only direct children of fight.chains
            // may be new. A misspelt field anywhere else, such as fight.enrageSecond, fails the
            // load.
            if (existing == null && !OVERRIDE_PATHS_WITH_FREE_KEYS.contains(path)) {
                throw new IllegalStateException("greed/vessel_fight.json: " + where + " overrides '" + full
                    + "', which the Vessel fight doesn't have");
            }
            // Recursion happens only when both sides are objects. A new free key, an array or a
            // primitive is copied in whole, so an array in a patch replaces the base list
            // entirely.
            if (value.isJsonObject() && existing != null && existing.isJsonObject()) {
                mergeOverrides(existing.getAsJsonObject(), value.getAsJsonObject(), full, where);
            } else {
                // deepCopy keeps the tree from sharing JSON nodes with the awakening's overrides
                // object.
                target.add(key, value.deepCopy());
            }
        }
    }

    /** Phase overrides match phases by key - see PHASES_FIELD. */
    private static void mergePhaseOverrides(JsonArray phases, JsonObject overridesByPhaseKey, String where) {
        // Example: {"tax":{"rotationGapTicks":120}} finds the phase whose key is tax and merges
        // into it under the path phases.tax, so an unknown field name inside a phase is refused
        // too.
        for (Map.Entry<String, JsonElement> override : overridesByPhaseKey.entrySet()) {
            JsonObject phase = null;
            for (JsonElement each : phases) {
                JsonElement key = each.getAsJsonObject().get(PHASE_KEY_FIELD);
                // A phase whose key is JSON null or not a primitive is never matched, so a patch
                // cannot reach it.
                if (key != null && key.isJsonPrimitive() && override.getKey().equals(key.getAsString())) {
                    phase = each.getAsJsonObject();
                }
            }
            // Patches can only change existing phases: through an awakening there is no way to
            // add, drop or reorder one.
            if (phase == null) {
                throw new IllegalStateException("greed/vessel_fight.json: " + where + " changes a phase '"
                    + override.getKey() + "' the fight doesn't have");
            }
            mergeOverrides(phase, requireObject(override.getValue(), PHASES_FIELD + "." + override.getKey(), where),
                PHASES_FIELD + "." + override.getKey(), where);
        }
    }

    /**
     * Used for the phases value and for each phase's patch. A number, string, array or null there
     * is refused, and the message shows the offending value.
     */
    private static JsonObject requireObject(JsonElement value, String full, String where) {
        if (!value.isJsonObject()) {
            throw new IllegalStateException("greed/vessel_fight.json: " + where + " overrides '" + full
                + "' with " + value + ", it must be an object");
        }
        return value.getAsJsonObject();
    }

    /**
     * The fight played at this greed tier: this one before the first
     * awakening, after that the precomputed
     * {@linkplain #ascendedConfigs ascension} of the last awakening reached.
     */
    public VesselFightConfig forGreedTier(int greedTier) {
        // Example with awakenings at T10 and T15: tier 9 gives level 0 and this config, tier 12
        // gives level 1 and list index 0, and tier 15 or above gives level 2 and index 1.
        int level = this.awakeningLevelForGreedTier(greedTier);
        return level == 0 ? this : this.ascendedConfigs.get(level - 1);
    }

    private int awakeningLevelForGreedTier(int greedTier) {
        // Counts the awakenings already reached. Because tiers rise strictly, the reached ones
        // always form a prefix of the list, so the count is also the 1-based index of the last one
        // reached.
        int level = 0;
        for (Awakening awakening : this.awakenings) {
            if (awakening.fromGreedTier <= greedTier) {
                level++;
            }
        }
        return level;
    }

    /**
     * The last awakening reached at this greed tier, or null before the
     * first one.
     */
    @Nullable
    public Awakening getAwakeningForGreedTier(int greedTier) {
        // Uses the same count as forGreedTier, so it returns the awakening whose ascension
        // forGreedTier hands out for the same tier.
        int level = this.awakeningLevelForGreedTier(greedTier);
        return level == 0 ? null : this.awakenings.get(level - 1);
    }

    /** The awakenings, in order of their greed tier. */
    public List<Awakening> getAwakenings() {
        // Empty on a derived config, since ascended clears the list before its onLoad.
        return this.awakenings;
    }

    /** Null on the base fight: there is no ascension to speak of. */
    @Nullable
    public Awakening getActiveAwakening() {
        return this.activeAwakening;
    }

    /** 0 for the base fight, 1 for the first awakening, and so on. */
    public int getActiveAwakeningLevel() {
        return this.activeAwakeningLevel;
    }

    /**
     * Bounds each entry only. Steps may share a tier or come in any order, because
     * stepMultiplierAtGreedTier multiplies every step reached.
     */
    private static void validateSteps(String field, List<GreedTierStep> steps) {
        for (GreedTierStep step : steps) {
            if (step == null || step.fromGreedTier < 1 || step.multiplier <= 0.0) {
                throw new IllegalStateException("greed/vessel_fight.json: every entry in " + field
                    + " needs fromGreedTier of at least 1 and a multiplier above 0, got "
                    + (step == null ? "null" : step.fromGreedTier + " / " + step.multiplier));
            }
        }
    }

    /**
     * The total a series of steps has delivered by this greed tier. Empty
     * list, or no step active yet: 1.0.
     */
    private static double stepMultiplierAtGreedTier(List<GreedTierStep> steps, int greedTier) {
        // Example with the default health step (7, 1.75): tier 6 gives 1.0 and tier 7 and above
        // give 1.75. Adding a step (10, 2.0) gives 3.5 from tier 10.
        double multiplier = 1.0;
        // Order doesn't matter: every step reached multiplies in.
        for (GreedTierStep step : steps) {
            if (greedTier >= step.fromGreedTier) {
                multiplier *= step.multiplier;
            }
        }
        return multiplier;
    }

    /**
     * Catches a phase naming a move that isn't in the registry at load
     * instead of during the fight.
     */
    private static void requireAttacks(Phase phase, String field, @Nullable List<String> attackIds) {
        // A null list counts as empty, matching the Phase getters that turn null lists into empty
        // ones.
        if (attackIds == null) {
            return;
        }
        for (String attackId : attackIds) {
            if (VesselAttacks.get(attackId) == null) {
                throw new IllegalStateException("greed/vessel_fight.json: phase '" + phase.key
                    + "' " + field + " names an unknown attack '" + attackId + "'; the game knows "
                    + VesselAttacks.ids());
            }
        }
    }

    /**
     * Parses a #RRGGBB colour, failing loudly on anything else.
     */
    public static int parseColor(String hex) {
        // Requires exactly a # followed by six hex digits in either case; a three-digit shorthand,
        // an alpha pair or a missing # are refused.
        if (hex == null || !hex.matches("#[0-9a-fA-F]{6}")) {
            throw new IllegalStateException("greed/vessel_fight.json: colour '" + hex + "' must look like #RRGGBB");
        }
        // The six digits are read as one base-16 number, so the result is 0xRRGGBB with no alpha
        // bits; for example #0000FF gives 255.
        return Integer.parseInt(hex.substring(1), 16);
    }

    /**
     * Health before party scaling: tierOne times the curve growth times the health steps. At tier
     * 0 or below both factors are 1.0, so the result is exactly tierOne.
     */
    public double getMaxHealthForGreedTier(int greedTier) {
        return health.tierOne * this.getHealthGrowthToGreedTier(greedTier);
    }

    /**
     * Negative tiers are clamped to 0 before the steps are checked, matching the clamp inside the
     * curve.
     */
    private double getHealthGrowthToGreedTier(int greedTier) {
        return this.getHealthCurveGrowthToGreedTier(greedTier)
            * stepMultiplierAtGreedTier(health.steps, Math.max(0, greedTier));
    }

    /**
     * How far the raw health curve grows from tier one - the part driven by
     * the growth rates alone, before the steps multiply it.
     *
     * There are four segments: base growth up to the late curve, extra
     * soft-wall growth from the soft wall until the late curve, then the
     * late and final curve rates above that.
     */
    public double getHealthCurveGrowthToGreedTier(int greedTier) {
        // Example with the defaults (1.45 base, plus 1.2 after the soft wall at 6, 1.6 from 16,
        // 2.0 from 22) at tier 25: lastBaseTier is 15, nine of those tiers are past the soft wall
        // and lastLateTier is 21. Six tiers then use 1.6 and four use 2.0, giving 1.45^15 * 1.2^9
        // * 1.6^6 * 2.0^4.
        int tier = Math.max(0, greedTier);
        int lastBaseTier = Math.min(tier, Math.max(0, this.health.lateCurveFromGreedTier - 1));
        // The soft-wall factor stacks on top of the base rate: with the wall at 6, each tier from
        // 7 to 15 grows by 1.45 * 1.2.
        int tiersPastFirstSoftWall = Math.max(0, lastBaseTier - this.health.softWallFromGreedTier);
        int lastLateTier = Math.max(lastBaseTier, this.health.finalCurveFromGreedTier - 1);
        // Zero at or below the tier before the late curve, because lastBaseTier already equals the
        // clamped tier there; for example tier 3 gives only 1.45^3.
        int tiersInLateCurve = Math.min(tier, lastLateTier) - lastBaseTier;
        // Counts the tiers from finalCurveFromGreedTier up to this one, inclusive; for example
        // tier 22 with the defaults gives one.
        int tiersInFinalCurve = Math.max(0, tier - lastLateTier);
        return Math.pow(this.health.growthPerTier, lastBaseTier)
            * Math.pow(this.health.softWallExtraGrowthPerTier, tiersPastFirstSoftWall)
            * Math.pow(this.health.lateCurveGrowthPerTier, tiersInLateCurve)
            * Math.pow(this.health.finalCurveGrowthPerTier, tiersInFinalCurve);
    }

    public List<Phase> getPhases() {
        return this.phases;
    }

    /**
     * Falls back to the registry's default name when the entry is absent or its name is null.
     */
    public String getAttackName(String attackId) {
        Attack attack = this.attacks.get(attackId);
        return attack != null && attack.name != null ? attack.name : VesselAttacks.require(attackId).getDefaultName();
    }

    /**
     * The attack's params from THIS config, or the attack's defaults.
     */
    public VesselAttackParams getAttackParams(String attackId) {
        Attack attack = this.attacks.get(attackId);
        // A configured entry's map is used whole rather than merged per key here; onLoad has
        // already filled in its missing params from the defaults.
        Map<String, Double> values = (attack != null && attack.params != null) ? attack.params : VesselAttacks.require(attackId).getDefaultParams();
        return new VesselAttackParams(attackId, values);
    }

    public Fight getFight() {
        return this.fight;
    }

    public BossStaggerRules getStagger() {
        return this.stagger;
    }

    public Grades getGrades() {
        return this.grades;
    }

    public Score getScore() {
        return this.score;
    }

    public Party getParty() {
        return this.party;
    }

    /**
     * The health multiplier for a team size: solo is 1.0, each teammate adds
     * {@code healthPerExtraPlayerPercent} of the unboosted health. Floored at
     * solo.
     */
    public double getPartyHealthMultiplier(int teamSize) {
        // Example: three players at 75 percent give 1 + 2 * 0.75 = 2.5; a team size of 0 or 1
        // gives 1.0.
        return 1.0 + Math.max(0, teamSize - 1) * this.party.healthPerExtraPlayerPercent / 100.0;
    }

    public Hoard getHoard() {
        return this.hoard;
    }

    public Visual getVisual() {
        return this.visual;
    }

    /**
     * Everything the client needs to draw the fight, in one tag.
     */
    public CompoundTag writeClientInfo(double centreX, double centreZ, double floorY) {
        // Positions and void settings go in as doubles, phase bounds as floats between 0 and 1,
        // and every colour as a parsed int.
        CompoundTag info = new CompoundTag();
        info.m_128347_("centreX", centreX);
        info.m_128347_("centreZ", centreZ);
        info.m_128347_("floorY", floorY);
        info.m_128347_("voidMinRadius", this.fight.voidMinRadius);
        info.m_128347_("voidShrinkPerSecond", this.fight.voidShrinkPerSecond);

        ListTag phases = new ListTag();
        for (Phase phase : this.phases) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("name", phase.name);
            entry.m_128405_("color", parseColor(phase.color));
            // Sent as shares between 0 and 1, the same scale as Phase.getHealthShareFrom; for
            // example 75 becomes 0.75.
            entry.m_128350_("hpFrom", (float) (phase.hpFrom / 100.0));
            entry.m_128350_("hpTo", (float) (phase.hpTo / 100.0));
            phases.add(entry);
        }
        info.m_128365_("phases", phases);

        // The visual section writes its own sub-tag and converts its curtain colours to ints.
        info.m_128365_("visual", this.visual.write());

        info.m_128405_("exposedBonusPercent", this.fight.exposedBonusPercent);
        info.m_128379_("staggerEnabled", this.stagger.isEnabled());
        // Limits in seconds, in S, A, B order; a clear slower than the last one grades C.
        info.m_128385_("grades", new int[]{this.grades.s, this.grades.a, this.grades.b});
        // Only a derived config has an active awakening, so the base fight's tag carries no
        // awakening entry.
        if (this.activeAwakening != null) {
            CompoundTag awakening = new CompoundTag();
            awakening.m_128359_("key", this.activeAwakening.key);
            awakening.m_128359_("numeral", this.activeAwakening.numeral);
            awakening.m_128359_("name", this.activeAwakening.name);
            awakening.m_128405_("color", parseColor(this.activeAwakening.color));
            awakening.m_128405_("level", this.activeAwakeningLevel);
            info.m_128365_("awakening", awakening);
        }
        return info;
    }

    // === Defaults ===============================================================
    // What a fresh file says.
    // ============================================================================

    private static List<GreedTierStep> defaultHealthSteps() {
        // Each call builds a new mutable list, so no two configs share one step list.
        return new ArrayList<>(List.of(new GreedTierStep(7, 1.75)));
    }

    private static List<GreedTierStep> defaultDamageSteps() {
        return new ArrayList<>(List.of(new GreedTierStep(7, 2.0)));
    }

    private static Map<String, Double> defaultKillBurstByGrade() {
        // The keys S, A, B and C match the strings Grades.gradeFor returns, and the four values
        // are given in that order.
        return byGrade(2.00, 1.50, 1.00, 0.60);
    }

    private static Map<String, Double> defaultCoinBonusByGrade() {
        return byGrade(0.50, 0.25, 0.10, 0.00);
    }

    private static Map<String, Double> defaultReputationCratesByGrade() {
        return byGrade(1.00, 0.60, 0.30, 0.00);
    }

    /**
     * LinkedHashMap keeps the S, A, B, C insertion order for anything that iterates the map.
     */
    private static Map<String, Double> byGrade(double s, double a, double b, double c) {
        Map<String, Double> byGrade = new LinkedHashMap<>();
        byGrade.put("S", s);
        byGrade.put("A", a);
        byGrade.put("B", b);
        byGrade.put("C", c);
        return byGrade;
    }

    /**
     * One entry per registered attack, each with its default name and its own copy of the default
     * params.
     */
    private static Map<String, Attack> defaultAttacks() {
        Map<String, Attack> defaults = new LinkedHashMap<>();
        for (VesselAttack<?> attack : VesselAttacks.all()) {
            defaults.put(attack.getId(), Attack.ofDefaults(attack));
        }
        return defaults;
    }

    private static List<Phase> defaultPhases() {
        // Shared by all four default phases; these List.of lists cannot be modified.
        List<String> fillers = List.of("gilded_combo", "hoard_spin");
        List<String> rangedFillers = List.of("gilded_volley");

        List<Phase> defaults = new ArrayList<>();
        // The four phases split health into quarters: 100-75, 75-50, 50-25 and 25-0. Each later
        // phase names a transitionIn attack and adds passives, and validate checks all of these
        // ids and names.
        defaults.add(new Phase("hoard", "The Hoard", "#F2C94C", 100, 75,
            List.of("gilded_stomp", "gold_rush", "hoard_grab", "gold_rush"), 150, fillers, rangedFillers, "rewind",
            List.of(), null));
        defaults.add(new Phase("hourglass", "The Hourglass", "#A3E635", 75, 50,
            List.of("hourglass_collapse", "sand_spears", "acid_orbs", "sand_spears"), 160, fillers, rangedFillers, "rewind",
            List.of("echo"), "transition_hoard_spills"));
        defaults.add(new Phase("tax", "The Tax", "#D2384B", 50, 25,
            List.of("ledger", "tax_cone", "collection", "tax_cone"), 150, fillers, rangedFillers, "rewind",
            List.of("interest"), "transition_time_stop"));
        defaults.add(new Phase("null", "The Null", "#8B5CF6", 25, 0,
            List.of("blitz", "null_stomp", "gold_rush", "hoard_grab", "blitz"), 130, fillers, rangedFillers, "rewind",
            List.of("consume", "rifts", "emptyVessel"), "transition_empty"));
        return defaults;
    }

    // === Config sections ==========================================================

    public static class Health {
        /**
         * Base max health; the curve and steps multiply it, so it is the value at tier 0.
         */
        @Expose
        private double tierOne = 674_000.0;
        @Expose
        private double growthPerTier = 1.45;
        /**
         * The extra soft-wall growth applies to tiers after this one, up to the tier before
         * lateCurveFromGreedTier.
         */
        @Expose
        private int softWallFromGreedTier = 6;
        @Expose
        private double softWallExtraGrowthPerTier = 1.2;
        /**
         * Tiers from here up to finalCurveFromGreedTier - 1 grow by lateCurveGrowthPerTier instead
         * of the base and soft-wall rates.
         */
        @Expose
        private int lateCurveFromGreedTier = 16;
        @Expose
        private double lateCurveGrowthPerTier = 1.6;

        /**
         * From this tier on, growth is finalCurveGrowthPerTier; validate keeps it at or above
         * lateCurveFromGreedTier.
         */
        @Expose
        private int finalCurveFromGreedTier = 22;

        @Expose
        private double finalCurveGrowthPerTier = 2.0;

        /**
         * Multiplier steps on top of the curve, each effective from its tier
         * on.
         */
        @Expose
        private List<GreedTierStep> steps = defaultHealthSteps();
    }

    /**
     * One step on a multiplier climb. Used for health AND damage.
     */
    public static class GreedTierStep {
        /**
         * Must be at least 1, per validateSteps; the step applies at this tier and at every tier
         * above it.
         */
        @Expose
        private int fromGreedTier;
        @Expose
        private double multiplier;

        /**
         * No-arg constructor for Gson. A field the JSON leaves out stays 0, so a step without a
         * multiplier is refused by validateSteps.
         */
        public GreedTierStep() {
        }

        GreedTierStep(int fromGreedTier, double multiplier) {
            this.fromGreedTier = fromGreedTier;
            this.multiplier = multiplier;
        }
    }

    public static class Phase {
        @Expose
        private String key;
        @Expose
        private String name;
        @Expose
        private String color;
        @Expose
        private double hpFrom;
        @Expose
        private double hpTo;
        @Expose
        private List<String> rotation;
        /**
         * Ticks between rotation attacks for this phase; the defaults run from 130 to 160.
         */
        @Expose
        private int rotationGapTicks;
        @Expose
        private List<String> fillers;
        @Expose
        private List<String> rangedFillers;
        @Expose
        private String gapCloser;
        @Expose
        private List<String> passives;
        /**
         * Null in the first default phase, which therefore has no transition attack.
         */
        @Expose
        private String transitionIn;

        /**
         * Used by Gson; every field is null or 0 until the JSON fills it.
         */
        public Phase() {
        }

        Phase(String key, String name, String color, double hpFrom, double hpTo, List<String> rotation,
                int rotationGapTicks, List<String> fillers, List<String> rangedFillers, String gapCloser,
                List<String> passives, @Nullable String transitionIn) {
            this.key = key;
            this.name = name;
            this.color = color;
            this.hpFrom = hpFrom;
            this.hpTo = hpTo;
            this.rotation = rotation;
            this.rotationGapTicks = rotationGapTicks;
            this.fillers = fillers;
            this.rangedFillers = rangedFillers;
            this.gapCloser = gapCloser;
            this.passives = passives;
            this.transitionIn = transitionIn;
        }

        public String getKey() {
            return this.key;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Parsed on every call rather than cached, so the stored string stays the only copy of the
         * colour.
         */
        public int getColor() {
            return parseColor(this.color);
        }

        /**
         * Converts the stored percent to a share; for example 75 gives 0.75.
         */
        public double getHealthShareFrom() {
            return this.hpFrom / 100.0;
        }

        public double getHealthShareTo() {
            return this.hpTo / 100.0;
        }

        /**
         * This getter and the other list getters turn a null list into an empty one, so callers
         * never receive null.
         */
        public List<String> getRotation() {
            return this.rotation == null ? List.of() : this.rotation;
        }

        public int getRotationGapTicks() {
            return this.rotationGapTicks;
        }

        public List<String> getFillers() {
            return this.fillers == null ? List.of() : this.fillers;
        }

        public List<String> getRangedFillers() {
            return this.rangedFillers == null ? List.of() : this.rangedFillers;
        }

        @Nullable
        public String getGapCloser() {
            return this.gapCloser;
        }

        public List<String> getPassives() {
            return this.passives == null ? List.of() : this.passives;
        }

        /**
         * An exact, case-sensitive match against the names validate accepts, such as emptyVessel.
         */
        public boolean hasPassive(String passive) {
            return this.getPassives().contains(passive);
        }

        @Nullable
        public String getTransitionIn() {
            return this.transitionIn;
        }
    }

    /**
     * One move's tuning. The defaults are written into the file, so the JSON
     * shows every number the fight uses.
     */
    public static class Attack {
        @Expose
        private String name;

        @Expose
        private Map<String, Double> params;

        /**
         * Copies the default params into a new map, so later edits to this config entry don't
         * touch the map the registry returned.
         */
        static Attack ofDefaults(VesselAttack<?> attack) {
            Attack defaults = new Attack();
            defaults.name = attack.getDefaultName();
            defaults.params = new LinkedHashMap<>(attack.getDefaultParams());
            return defaults;
        }
    }

    public static class Fight {
        @Expose
        private String rotationOrder = "shuffle";
        @Expose
        private int firstAttackTicks = 50;
        @Expose
        private int calmTicksBetweenAttacks = 20;
        @Expose
        private double bossSpeedBlocksPerSecond = 5.0;
        @Expose
        private double kiteDistance = 16.0;
        @Expose
        private double kiteSeconds = 5.0;
        @Expose
        private double rangedFillerMinDistance = 6.0;
        @Expose
        private int rangedFillerGapTicks = 90;
        /**
         * Passed together with rangedFalloffFrom and rangedFalloffTo into a new BossRangedFalloff
         * by getRangedFalloff.
         */
        @Expose
        private double rangedFalloffPercent = 65.0;
        @Expose
        private double rangedFalloffFrom = 8.0;
        /**
         * Boxed so that a JSON null survives reading; onLoad then puts the default back.
         */
        @Expose
        private Double rangedFalloffTo = DEFAULT_RANGED_FALLOFF_TO;
        @Expose
        private boolean phaseGateEnabled = false;
        @Expose
        private double phaseGateSeconds = 25;
        @Expose
        private double enrageSeconds = 600.0;
        @Expose
        private int exposedBonusPercent = 50;
        @Expose
        private double guardedReductionPercent = 60.0;
        @Expose
        private int echoDelayTicks = 60;
        @Expose
        private double interestPerStackPercent = 8.0;
        @Expose
        private double gildedPerStackPercent = 5.0;
        @Expose
        private int gildedMaxStacks = 10;
        @Expose
        private double corrodedBonusPercent = 15.0;
        /**
         * Mechanic damage per point of a move's authored amount.
         */
        @Expose
        private double mechanicDamagePerPoint = 3.15;
        /**
         * Kept within 0-100 by validate; getMechanicArmourShare returns it as a fraction, so 30
         * gives 0.3.
         */
        @Expose
        private double mechanicArmourSharePercent = 30.0;
        /**
         * Hit damage per point of a move's authored amount.
         */
        @Expose
        private double hitDamagePerPoint = 1.36;
        /**
         * A per-tier factor compounded with Math.pow in getDamageGrowthToGreedTier; validate
         * requires it to be above 0.
         */
        @Expose
        private double damageGrowthPerGreedTier = 1.15;
        /**
         * Damage steps, exactly like the health steps.
         */
        @Expose
        private List<GreedTierStep> damageSteps = defaultDamageSteps();
        @Expose
        private double lifeStealBossSharePercent = 25.0;
        @Expose
        private double voidDamagePerSecond = 15;
        @Expose
        private double voidMinRadius = 13.0;
        /**
         * Blocks per second.
         */
        @Expose
        private double voidShrinkPerSecond = 0.15;
        @Expose
        private double curtainDamagePercentPerSecond = 20.0;
        @Expose
        private int addHits = 10;
        /**
         * A percent; getHitDamageMultiplier divides it by 100, so the default of 100 gives 1.0.
         */
        @Expose
        private double hitDamagePercent = 100.0;
        @Expose
        private int openingKeepers = 0;
        /**
         * Authored chains: "this move is followed by that one". Unknown
         * endpoints are a validation failure, like every other reference.
         */
        @Expose
        private Map<String, String> chains = new LinkedHashMap<>();
        /**
         * The final round of attacks and the health percent it starts at.
         */
        @Expose
        private LastCall lastCall = new LastCall();

        /**
         * Fixed order plays the rotation as authored instead of shuffled.
         */
        public boolean isFixedRotationOrder() {
            // Anything other than fixed means shuffled; validate lets only shuffle and fixed
            // through.
            return "fixed".equals(this.rotationOrder);
        }

        public int getFirstAttackTicks() {
            return this.firstAttackTicks;
        }

        public int getCalmTicksBetweenAttacks() {
            return this.calmTicksBetweenAttacks;
        }

        public double getBossSpeedBlocksPerSecond() {
            return this.bossSpeedBlocksPerSecond;
        }

        public double getKiteDistance() {
            return this.kiteDistance;
        }

        public double getKiteSeconds() {
            return this.kiteSeconds;
        }

        public double getRangedFillerMinDistance() {
            return this.rangedFillerMinDistance;
        }

        public int getRangedFillerGapTicks() {
            return this.rangedFillerGapTicks;
        }

        /**
         * Builds a new falloff object from the three fields on each call.
         */
        public BossRangedFalloff getRangedFalloff() {
            return new BossRangedFalloff(this.rangedFalloffFrom, this.rangedFalloffTo, this.rangedFalloffPercent);
        }

        public boolean isPhaseGateEnabled() {
            return this.phaseGateEnabled;
        }

        public double getPhaseGateSeconds() {
            return this.phaseGateSeconds;
        }

        public double getEnrageSeconds() {
            return this.enrageSeconds;
        }

        public int getExposedBonusPercent() {
            return this.exposedBonusPercent;
        }

        public double getGuardedReductionPercent() {
            return this.guardedReductionPercent;
        }

        public int getEchoDelayTicks() {
            return this.echoDelayTicks;
        }

        public double getInterestPerStackPercent() {
            return this.interestPerStackPercent;
        }

        public double getGildedPerStackPercent() {
            return this.gildedPerStackPercent;
        }

        public int getGildedMaxStacks() {
            return this.gildedMaxStacks;
        }

        public double getCorrodedBonusPercent() {
            return this.corrodedBonusPercent;
        }

        /**
         * Example: a HIT of amount 10 at tier 0 gives 10 * 1.36 * 1.0 = 13.6, and a MECH of the
         * same amount gives 31.5. FLAT damage has no per-point rate and throws here.
         */
        public double getRawDamage(FloorDamage damage, int greedTier) {
            double ratePerPoint = switch (damage.kind()) {
                case HIT -> this.hitDamagePerPoint;
                case MECH -> this.mechanicDamagePerPoint;
                case FLAT -> throw new IllegalArgumentException("Flat Vessel damage is a share of max health, it has no raw damage");
            };
            return damage.amount() * ratePerPoint * this.getDamageGrowthToGreedTier(greedTier);
        }

        /**
         * The per-tier growth and the damage steps stacked at this tier.
         */
        public double getDamageGrowthToGreedTier(int greedTier) {
            // Example with the defaults at tier 10: 1.15^10 is about 4.05, and the step (7, 2.0)
            // doubles it to about 8.09. Negative tiers count as 0, giving 1.0.
            int tier = Math.max(0, greedTier);
            return Math.pow(this.damageGrowthPerGreedTier, tier)
                * stepMultiplierAtGreedTier(this.damageSteps, tier);
        }

        public float getLifeStealBossShare() {
            return (float) (this.lifeStealBossSharePercent / 100.0);
        }

        /**
         * {@link #mechanicArmourSharePercent} as a fraction.
         */
        public float getMechanicArmourShare() {
            return (float) (this.mechanicArmourSharePercent / 100.0);
        }

        public double getVoidDamagePerSecond() {
            return this.voidDamagePerSecond;
        }

        public double getCurtainDamagePercentPerSecond() {
            return this.curtainDamagePercentPerSecond;
        }

        public double getVoidMinRadius() {
            return this.voidMinRadius;
        }

        public double getVoidShrinkPerSecond() {
            return this.voidShrinkPerSecond;
        }

        public int getAddHits() {
            return this.addHits;
        }

        public double getHitDamageMultiplier() {
            return this.hitDamagePercent / 100.0;
        }

        public int getOpeningKeepers() {
            return this.openingKeepers;
        }

        /**
         * The move chained after this one, null for an unchained move.
         */
        @Nullable
        public String getChainAfter(String attackId) {
            // A plain map lookup; each move has at most one follow-up, because a map key holds a
            // single id.
            return this.chains.get(attackId);
        }

        public LastCall getLastCall() {
            return this.lastCall;
        }
    }

    /**
     * The fight's final round (see Fight#lastCall).
     */
    public static class LastCall {
        /**
         * Validated to lie strictly between 0 and 100; the default of 10 gives a share of 0.1.
         */
        @Expose
        private double atPercent = 10.0;
        /**
         * validateChainsAndLastCall checks that every id in this round is a registered attack.
         */
        @Expose
        private List<String> round = List.of("gilded_stomp", "sand_spears", "ledger", "blitz");

        public double getAtHealthShare() {
            return this.atPercent / 100.0;
        }

        public List<String> getRound() {
            return this.round;
        }
    }

    /**
     * One awakening: a patch applied to the fight from its greed tier on.
     */
    public static class Awakening {
        /**
         * validateAwakenings requires key, numeral, name and overrides, and color must parse as
         * #RRGGBB.
         */
        @Expose
        private String key;
        @Expose
        private String numeral;
        @Expose
        private String name;
        @Expose
        private int fromGreedTier;
        @Expose
        private String color;
        /**
         * Optional; getPreview returns an empty string when it is absent.
         */
        @Expose
        private String preview;
        /**
         * The raw patch, kept as JSON and merged by mergeOverrides. It may only name fields the
         * base fight already has, apart from new keys directly under fight.chains.
         */
        @Expose
        private JsonObject overrides;

        public String getKey() {
            return this.key;
        }

        public String getNumeral() {
            return this.numeral;
        }

        public String getName() {
            return this.name;
        }

        /**
         * The headline, numeral included.
         */
        public String getTitle() {
            return "Awakening " + this.numeral + ": " + this.name;
        }

        public int getFromGreedTier() {
            return this.fromGreedTier;
        }

        public int getColor() {
            // Parsed on each call, like Phase.getColor.
            return parseColor(this.color);
        }

        public String getPreview() {
            return this.preview == null ? "" : this.preview;
        }
    }

    /**
     * Time limits in seconds, tested in S, A, B order; the defaults rise from 330 to 510.
     */
    public static class Grades {
        @Expose
        private int s = 330;
        @Expose
        private int a = 420;
        @Expose
        private int b = 510;

        /**
         * Past this many seconds every clear grades C.
         */
        public int getLastGradedSeconds() {
            return this.b;
        }

        /**
         * The limits are inclusive. With the defaults, 330 seconds gives S, 330.5 gives A, 420
         * gives A, and 511 gives C.
         */
        public String gradeFor(double seconds) {
            if (seconds <= this.s) {
                return "S";
            }
            if (seconds <= this.a) {
                return "A";
            }
            if (seconds <= this.b) {
                return "B";
            }
            return "C";
        }
    }

    /**
     * Scoring for a killed Vessel: speed, cleanness and hoard points, scaled
     * by {@code tierMultiplierPerTier}, plus rewards by grade.
     */
    public static class Score {
        @Expose
        private double speedPointsPerSecond = 100.0;
        @Expose
        private double cleanMax = 20_000.0;
        /**
         * Clean points fall to zero at this many max healths of damage
         * taken.
         */
        @Expose
        private double cleanZeroAtMaxHealths = 3.0;
        @Expose
        private double hoardMax = 10_000.0;
        @Expose
        private double tierMultiplierPerTier = 0.1;
        /**
         * Bonus coins by grade earned.
         */
        @Expose
        private Map<String, Double> coinBonusByGrade = defaultCoinBonusByGrade();
        /**
         * Reputation crate equivalents per clear, by grade earned.
         */
        @Expose
        private Map<String, Double> reputationCratesByGrade = defaultReputationCratesByGrade();
        /**
         * Whether the first clear pays a crate.
         */
        @Expose
        private boolean firstClearCrate = true;

        /**
         * Bonus coins for a clear graded this way. An unknown grade earns
         * nothing.
         */
        public double getCoinBonus(String grade) {
            // An unknown grade yields 0.0 here, whereas Hoard.getKillBurstMultiplier falls back to
            // 1.0.
            return this.coinBonusByGrade.getOrDefault(grade, 0.0);
        }

        /**
         * Reputation crate equivalents for a clear graded this way.
         */
        public double getReputationCrates(String grade) {
            return this.reputationCratesByGrade.getOrDefault(grade, 0.0);
        }

        /**
         * Whether the first clear pays a crate.
         */
        public boolean paysFirstClearCrate() {
            return this.firstClearCrate;
        }

        public double getSpeedPointsPerSecond() {
            return this.speedPointsPerSecond;
        }

        public double getCleanMax() {
            return this.cleanMax;
        }

        public double getCleanZeroAtMaxHealths() {
            return this.cleanZeroAtMaxHealths;
        }

        public double getHoardMax() {
            return this.hoardMax;
        }

        public double getTierMultiplierPerTier() {
            return this.tierMultiplierPerTier;
        }
    }

    public static class Party {
        /**
         * Must be at least 1, per validate.
         */
        @Expose
        private int maxPlayers = 4;

        /**
         * Health added per extra player, as a percent of the unboosted max
         * health.
         */
        @Expose
        private double healthPerExtraPlayerPercent = 75.0;

        public int getMaxPlayers() {
            return this.maxPlayers;
        }
    }

    /**
     * The gold motes the Vessel spills during the fight.
     */
    public static class Hoard {
        @Expose
        private boolean enabled = true;
        /** A spill per this much max health lost. */
        @Expose
        private double spillEveryPercent = 2.0;
        @Expose
        private int motesPerSpill = 3;
        @Expose
        private double exposedMultiplier = 2.0;
        @Expose
        private double flingMin = 3.0;
        @Expose
        private double flingMax = 7.0;
        @Expose
        private int flightTicks = 18;
        @Expose
        private double floatMin = 0.4;
        @Expose
        private double floatMax = 2.6;
        @Expose
        private double fadeSeconds = 7.0;
        @Expose
        private double baseValue = 1.0;
        /**
         * Extra value per greed tier.
         */
        @Expose
        private double valuePerGreedTier = 0.5;
        @Expose
        private double decayEndSeconds = 600.0;
        @Expose
        private double decayFloor = 35;
        @Expose
        private double reputationShare = 0.0;
        @Expose
        private double reputationWorth = 1.0;
        /**
         * Motes a killing blow bursts into.
         */
        @Expose
        private int killBurstMotes = 40;
        /**
         * How long the kill burst waits before auto-collecting.
         */
        @Expose
        private int killAutoCollectTicks = 30;
        /**
         * Kill burst multiplier by grade.
         */
        @Expose
        private Map<String, Double> killBurstByGrade = defaultKillBurstByGrade();

        public boolean isEnabled() {
            return this.enabled;
        }

        public double getSpillEveryPercent() {
            return this.spillEveryPercent;
        }

        public int getMotesPerSpill() {
            return this.motesPerSpill;
        }

        public double getExposedMultiplier() {
            return this.exposedMultiplier;
        }

        public double getFlingMin() {
            return this.flingMin;
        }

        public double getFlingMax() {
            return this.flingMax;
        }

        public int getFlightTicks() {
            return this.flightTicks;
        }

        public double getFloatMin() {
            return this.floatMin;
        }

        public double getFloatMax() {
            return this.floatMax;
        }

        public double getFadeSeconds() {
            return this.fadeSeconds;
        }

        public double getBaseValue() {
            return this.baseValue;
        }

        /**
         * The value multiplier for a greed tier.
         */
        public double getGreedTierValueMultiplier(int greedTier) {
            // Linear, not compounded: at 0.5 per tier, tier 4 gives 1 + 0.5 * 4 = 3.0, and
            // negative tiers count as 0.
            return 1.0 + this.valuePerGreedTier * Math.max(0, greedTier);
        }

        public double getDecayEndSeconds() {
            return this.decayEndSeconds;
        }

        public double getDecayFloor() {
            return this.decayFloor;
        }

        public double getReputationShare() {
            return this.reputationShare;
        }

        public double getReputationWorth() {
            return this.reputationWorth;
        }

        public int getKillBurstMotes() {
            return this.killBurstMotes;
        }

        public int getKillAutoCollectTicks() {
            return this.killAutoCollectTicks;
        }

        /**
         * An unknown grade leaves the burst unscaled at 1.0.
         */
        public double getKillBurstMultiplier(String grade) {
            return this.killBurstByGrade.getOrDefault(grade, 1.0);
        }
    }

    /**
     * Client drawing settings. validate checks palette and all three curtain colours, and write
     * sends every field under its own key.
     */
    public static class Visual {
        @Expose
        private double cellSize = 0.125;
        @Expose
        private double edgeCells = 1.5;
        @Expose
        private double warnShare = 0.22;
        /**
         * Must be danger or phase, per KNOWN_PALETTES.
         */
        @Expose
        private String palette = "danger";
        @Expose
        private boolean tintEdges = false;
        @Expose
        private String light = "world";
        @Expose
        private boolean castBar = true;
        @Expose
        private boolean exposedText = true;
        @Expose
        private double fillAlpha = 0.34;
        @Expose
        private double armedAlpha = 0.16;
        @Expose
        private double holeShare = 0.14;
        @Expose
        private boolean scorch = true;
        @Expose
        private boolean burst = true;
        @Expose
        private String curtainBottomColor = "#4A7DFF";
        @Expose
        private String curtainTopColor = "#0B1E5B";
        @Expose
        private String curtainRimColor = "#9CC2FF";
        @Expose
        private double curtainOpacity = 0.6;

        /**
         * Curtain colours go out as parsed ints, under keys without the Color suffix; every other
         * field keeps its own name.
         */
        CompoundTag write() {
            CompoundTag tag = new CompoundTag();
            tag.m_128347_("cellSize", this.cellSize);
            tag.m_128347_("edgeCells", this.edgeCells);
            tag.m_128347_("warnShare", this.warnShare);
            tag.m_128359_("palette", this.palette);
            tag.m_128379_("tintEdges", this.tintEdges);
            tag.m_128359_("light", this.light);
            tag.m_128379_("castBar", this.castBar);
            tag.m_128379_("exposedText", this.exposedText);
            tag.m_128347_("fillAlpha", this.fillAlpha);
            tag.m_128347_("armedAlpha", this.armedAlpha);
            tag.m_128347_("holeShare", this.holeShare);
            tag.m_128379_("scorch", this.scorch);
            tag.m_128379_("burst", this.burst);
            tag.m_128405_("curtainBottom", parseColor(this.curtainBottomColor));
            tag.m_128405_("curtainTop", parseColor(this.curtainTopColor));
            tag.m_128405_("curtainRim", parseColor(this.curtainRimColor));
            tag.m_128347_("curtainOpacity", this.curtainOpacity);
            return tag;
        }
    }
}
