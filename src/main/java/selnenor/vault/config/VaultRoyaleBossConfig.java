/*
 * Holds the tuning numbers for the Vault Royale boss fight: scaling multipliers and percentages,
 * arena and curtain settings, timings, movement speeds, enrage and stagger rules, the attack
 * rotation and a per-attack table of named numbers. reset writes the defaults. onLoad repairs a
 * loaded config: it restores nulls, checks the three curtain colours, merges the default attack
 * numbers under whatever was configured, and then throws IllegalStateException if rotation or
 * filler names an attack missing from the table. Most getters pass values through unchanged, while
 * some turn percentages into fractions, fall back on non-positive multipliers, or build objects on
 * every call.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.entity.boss.fight.BossRangedFalloff;
import selnenor.vault.entity.boss.fight.BossStaggerRules;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/** Tunable numbers for the Vault Royale boss. */
public class VaultRoyaleBossConfig extends Config {

    /**
     * Attack names. They are the keys of the attacks table and the only values that rotation and
     * filler may hold once loaded.
     */
    public static final String STRIKE = "royale_strike";
    public static final String AIR_STRIKE = "royale_air_strike";
    public static final String SKULL_THROW = "royale_skull_throw";
    public static final String SPIN = "royale_spin";

    /**
     * Hex colour strings, used by reset and by onLoad whenever a loaded colour is null.
     */
    private static final String DEFAULT_CURTAIN_BOTTOM = "#D8CBA8";
    private static final String DEFAULT_CURTAIN_TOP = "#2A1A08";
    private static final String DEFAULT_CURTAIN_RIM = "#FFD27A";

    /**
     * A zero or negative value is never used: getHealthMultiplier and getDamageMultiplier return
     * 1.0 instead.
     */
    @Expose private double healthMultiplier;
    @Expose private double damageMultiplier;

    /**
     * Stored as percentages, for example 80.0, and returned unchanged by their getters.
     */
    @Expose private double healthPercentPerExtraPlayer;
    @Expose private double healthPercentPerRewardMultiplier;
    @Expose private double damagePercentPerRewardMultiplier;

    @Expose private double arenaRadius;
    @Expose private double curtainDamagePercentPerSecond;
    /**
     * Stored as a percentage but read as a fraction, so 50.0 comes out of getMechanicArmourShare
     * as 0.5f.
     */
    @Expose private double mechanicArmourSharePercent;

    @Expose private int spawnTicks;
    @Expose private int firstAttackTicks;

    @Expose private double reachBlocks;
    @Expose private double chaseBlocksPerSecond;
    @Expose private int calmTicksBetweenAttacks;

    @Expose private int rotationGapTicks;
    @Expose private double gapCloserFromBlocks;
    @Expose private int gapCloserCooldownTicks;

    @Expose private double dodgeWalkBlocksPerSecond;
    @Expose private double dodgeReactionSeconds;

    /**
     * Read only as a set of three, packed into a BossRangedFalloff by getRangedFalloff.
     */
    @Expose private double rangedFalloffFromBlocks;
    @Expose private double rangedFalloffToBlocks;
    @Expose private double rangedFalloffPercent;

    @Expose private String curtainBottomColor;
    @Expose private String curtainTopColor;
    @Expose private String curtainRimColor;
    @Expose private double curtainOpacity;

    /**
     * onLoad keeps both of these non-null by building a default for either one left out.
     */
    @Expose private Enrage enrage;
    @Expose private BossStaggerRules stagger;

    /**
     * After onLoad, each name in rotation and the filler name must be a key of attacks.
     */
    @Expose private List<String> rotation;
    @Expose private String filler;

    /**
     * Maps each attack name to its parameter names and numbers. onLoad keeps configured numbers
     * and adds any default parameter or default attack that is missing.
     */
    @Expose private Map<String, Map<String, Double>> attacks;

    @Override
    public String getName() {
        return "vault_royale_boss";
    }

    @Override
    protected void reset() {
        this.healthMultiplier = 1.0;
        this.damageMultiplier = 0.5;

        this.healthPercentPerExtraPlayer = 80.0;
        this.healthPercentPerRewardMultiplier = 20.0;
        this.damagePercentPerRewardMultiplier = 8.0;

        this.arenaRadius = 21.0;
        this.curtainDamagePercentPerSecond = 20.0;
        this.mechanicArmourSharePercent = 50.0;

        this.spawnTicks = 40;
        this.firstAttackTicks = 30;

        this.reachBlocks = 3.5;
        this.chaseBlocksPerSecond = 3.4;
        this.calmTicksBetweenAttacks = 14;

        this.rotationGapTicks = 80;
        this.gapCloserFromBlocks = 12.0;
        this.gapCloserCooldownTicks = 160;

        this.dodgeWalkBlocksPerSecond = 4.3;
        this.dodgeReactionSeconds = 0.25;

        this.rangedFalloffFromBlocks = 6.0;
        this.rangedFalloffToBlocks = 18.0;
        this.rangedFalloffPercent = 65.0;

        this.curtainBottomColor = DEFAULT_CURTAIN_BOTTOM;
        this.curtainTopColor = DEFAULT_CURTAIN_TOP;
        this.curtainRimColor = DEFAULT_CURTAIN_RIM;
        this.curtainOpacity = 0.6;

        this.enrage = new Enrage();
        this.stagger = new BossStaggerRules();

        // List.of makes the default rotation an immutable list.
        this.rotation = List.of(AIR_STRIKE, SKULL_THROW, SPIN);
        this.filler = STRIKE;

        // Takes a fresh map from defaultAttacks, so this instance never shares its attack table
        // with another.
        this.attacks = defaultAttacks();
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        if (this.enrage == null) this.enrage = new Enrage();
        if (this.stagger == null) this.stagger = new BossStaggerRules();

        // An empty rotation counts as missing and gets the default three attacks.
        if (this.rotation == null || this.rotation.isEmpty()) this.rotation = List.of(AIR_STRIKE, SKULL_THROW, SPIN);
        if (this.filler == null) this.filler = STRIKE;

        if (this.curtainBottomColor == null) this.curtainBottomColor = DEFAULT_CURTAIN_BOTTOM;
        if (this.curtainTopColor == null) this.curtainTopColor = DEFAULT_CURTAIN_TOP;
        if (this.curtainRimColor == null) this.curtainRimColor = DEFAULT_CURTAIN_RIM;

        // Reject a bad colour at load rather than on the first frame of a run.
        HexColors.parse(getName(), this.curtainBottomColor);
        HexColors.parse(getName(), this.curtainTopColor);
        HexColors.parse(getName(), this.curtainRimColor);

        // For each default attack, takes the configured map or creates an empty one, then copies
        // in only the keys it lacks. A config whose strike entry holds only damage 2.0 ends with
        // damage 2.0 plus windup 16.0, radius 5.0 and the other strike defaults. Configured
        // attacks that the defaults don't know are left untouched.
        if (this.attacks == null) this.attacks = new LinkedHashMap<>();
        defaultAttacks().forEach((attack, defaults) -> {
            var configured = this.attacks.computeIfAbsent(attack, key -> new LinkedHashMap<>());
            defaults.forEach(configured::putIfAbsent);
        });

        // A misspelt move name must not silently drop out of the fight.
        this.rotation.forEach(attack -> requireAttack(attack));
        requireAttack(this.filler);
    }

    /**
     * The message carries the config name, for example "vault_royale_boss: unknown attack
     * royale_spinn".
     */
    private void requireAttack(String attack) {
        if (!this.attacks.containsKey(attack)) {
            throw new IllegalStateException(getName() + ": unknown attack " + attack);
        }
    }

    /**
     * Builds new maps on each call, so reset and onLoad never share or edit one default table.
     * Entries keep the order of the put calls.
     */
    private static Map<String, Map<String, Double>> defaultAttacks() {
        var attacks = new LinkedHashMap<String, Map<String, Double>>();
        attacks.put(STRIKE, params(
                "windup", 16.0, "lockBefore", 4.0, "radius", 5.0, "angle", 132.0, "damage", 1.0, "turnRate", 0.30,
                "fangStart", 1.5, "fangLength", 6.5, "fangWidth", 2.0, "fangDelay", 10.0, "fangDamage", 0.6,
                "recover", 8.0));
        attacks.put(AIR_STRIKE, params(
                "crouch", 8.0, "rise", 14.0, "hang", 20.0, "slam", 6.0, "height", 6.0, "radius", 4.5, "damage", 1.4,
                "recover", 14.0));
        attacks.put(SKULL_THROW, params(
                "charge", 50.0, "waves", 3.0, "waveGap", 10.0, "flight", 24.0, "radius", 2.5, "damage", 1.2,
                "spread", 1.5, "extraSkulls", 1.0, "extraRange", 8.0, "skullScale", 2.0, "recover", 10.0));
        attacks.put(SPIN, params(
                "windup", 16.0, "duration", 80.0, "radius", 3.5, "damage", 0.45, "hitInterval", 10.0, "speed", 3.6,
                "turnRate", 0.25, "knock", 0.5, "recover", 16.0));
        return attacks;
    }

    /**
     * Reads the arguments as key, value pairs: index 0 is a key, index 1 its value, and so on. So
     * params("windup", 16.0, "recover", 8.0) gives {windup=16.0, recover=8.0} in that order. Each
     * value must be a Double, because an int literal such as 16 fails the cast, and an odd
     * argument count runs past the end of the array.
     */
    private static Map<String, Double> params(Object... keysAndValues) {
        var params = new LinkedHashMap<String, Double>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], (Double) keysAndValues[i + 1]);
        }
        return params;
    }

    /**
     * A configured 0 or -2 both give 1.0, while a positive value is returned as is.
     * getDamageMultiplier below follows the same rule.
     */
    public double getHealthMultiplier() {
        return this.healthMultiplier <= 0 ? 1.0 : this.healthMultiplier;
    }

    public double getDamageMultiplier() {
        return this.damageMultiplier <= 0 ? 1.0 : this.damageMultiplier;
    }

    public double getHealthPercentPerExtraPlayer() {
        return this.healthPercentPerExtraPlayer;
    }

    public double getHealthPercentPerRewardMultiplier() {
        return this.healthPercentPerRewardMultiplier;
    }

    public double getDamagePercentPerRewardMultiplier() {
        return this.damagePercentPerRewardMultiplier;
    }

    public double getArenaRadius() {
        return this.arenaRadius;
    }

    public double getCurtainDamagePercentPerSecond() {
        return this.curtainDamagePercentPerSecond;
    }

    /**
     * Divides the percentage by 100 and narrows the result to float.
     */
    public float getMechanicArmourShare() {
        return (float) (this.mechanicArmourSharePercent / 100.0);
    }

    public int getSpawnTicks() {
        return this.spawnTicks;
    }

    public int getFirstAttackTicks() {
        return this.firstAttackTicks;
    }

    public double getReachBlocks() {
        return this.reachBlocks;
    }

    public double getChaseBlocksPerSecond() {
        return this.chaseBlocksPerSecond;
    }

    public int getCalmTicksBetweenAttacks() {
        return this.calmTicksBetweenAttacks;
    }

    public int getRotationGapTicks() {
        return this.rotationGapTicks;
    }

    public double getGapCloserFromBlocks() {
        return this.gapCloserFromBlocks;
    }

    public int getGapCloserCooldownTicks() {
        return this.gapCloserCooldownTicks;
    }

    public double getDodgeWalkBlocksPerSecond() {
        return this.dodgeWalkBlocksPerSecond;
    }

    public double getDodgeReactionSeconds() {
        return this.dodgeReactionSeconds;
    }

    /**
     * Builds a new object on every call, passing the three falloff fields in from, to, percent
     * order.
     */
    public BossRangedFalloff getRangedFalloff() {
        return new BossRangedFalloff(this.rangedFalloffFromBlocks, this.rangedFalloffToBlocks, this.rangedFalloffPercent);
    }

    /**
     * Parses the hex string on every call, although onLoad has already parsed each colour once.
     */
    public int getCurtainBottomRgb() {
        return HexColors.parse(getName(), this.curtainBottomColor);
    }

    public int getCurtainTopRgb() {
        return HexColors.parse(getName(), this.curtainTopColor);
    }

    public int getCurtainRimRgb() {
        return HexColors.parse(getName(), this.curtainRimColor);
    }

    public double getCurtainOpacity() {
        return this.curtainOpacity;
    }

    public Enrage getEnrage() {
        return this.enrage;
    }

    public BossStaggerRules getStagger() {
        return this.stagger;
    }

    public List<String> getRotation() {
        return this.rotation;
    }

    public String getFiller() {
        return this.filler;
    }

    /** An attack's own numbers. Getting a name wrong is a crash, not a silently-free attack. */
    public Map<String, Double> getAttackParams(String attack) {
        var params = this.attacks.get(attack);
        if (params == null) {
            throw new IllegalStateException(getName() + ": unknown attack " + attack);
        }
        return params;
    }

    /**
     * Enrage settings as a nested object. The instance initializer sets the defaults, so an Enrage
     * that Gson builds through the implicit no-arg constructor keeps them for any field the JSON
     * omits.
     */
    public static class Enrage {
        @Expose private double atHealthPercent;
        @Expose private int roarTicks;

        @Expose private double windupShare;
        @Expose private double sizeShare;
        @Expose private double speedShare;
        @Expose private double calmShare;

        { atHealthPercent = 50.0;
            roarTicks = 40;
            windupShare = 0.75;
            sizeShare = 1.25;
            speedShare = 1.20;
            calmShare = 0.60;}

        /**
         * Only atHealthPercent is converted, so 50.0 becomes 0.5. The share fields below are
         * returned as stored.
         */
        public double getAtHealthShare() {
            return this.atHealthPercent / 100.0;
        }

        public int getRoarTicks() {
            return this.roarTicks;
        }

        public double getWindupShare() {
            return this.windupShare;
        }

        public double getSizeShare() {
            return this.sizeShare;
        }

        public double getSpeedShare() {
            return this.speedShare;
        }

        public double getCalmShare() {
            return this.calmShare;
        }
    }
}
