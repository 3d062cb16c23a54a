package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.entity.champion.ChampionAura;
import selnenor.vault.entity.champion.ChampionOnHit;
import selnenor.vault.init.ModAttributes;
import selnenor.vault.world.VaultDifficulty;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Champion settings, loaded from champions.json.
 *
 * <p>Covers the chance of a mob becoming a champion ({@link #defaultChampionChance}, or an
 * {@link #entityChampionChance} override), their stats ({@link #defaultAttributeOverrides} /
 * {@link #entityAttributeOverrides}), the buff {@link Rules}, and the {@link #auras} /
 * {@link #onHits} definitions, matched to {@link ChampionAura} / {@link ChampionOnHit} by id.</p>
 */
public class ChampionsConfig extends Config {

    // ---- championing roll --------------------------------------------------

    // used when minimumVaultLevel is missing from the file
    private static final int DEFAULT_MINIMUM_VAULT_LEVEL = 20;

    @Expose public float defaultChampionChance;
    @Expose public Integer minimumVaultLevel;
    @Expose public Map<EntityPredicate, Float> entityChampionChance = new HashMap<>();

    // ---- attribute overrides -----------------------------------------------

    @Expose public List<AttributeOverride> defaultAttributeOverrides = new ArrayList<>();
    @Expose public Map<EntityPredicate, List<AttributeOverride>> entityAttributeOverrides = new LinkedHashMap<>();

    // ---- the definition file ----------------------------------------------

    @Expose private Rules rules;
    @Expose private Map<String, AuraSettings> auras;
    @Expose private Map<String, OnHitSettings> onHits;

    /**
     * Transient, so Gson neither reads nor writes these. onLoad rebuilds them from rules, auras
     * and onHits on every load.
     */
    private transient Map<ChampionAura, AuraSettings> settingsByAura = new EnumMap<>(ChampionAura.class);
    private transient Map<ChampionOnHit, OnHitSettings> settingsByOnHit = new EnumMap<>(ChampionOnHit.class);
    private transient WeightedList<ChampionAura> auraRoll = new WeightedList<>();
    private transient WeightedList<ChampionOnHit> onHitRoll = new WeightedList<>();
    private transient List<ResourceLocation> buffTargetGroups = List.of();

    @Override
    public String getName() {
        return "champions";
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        // fill in anything missing from the file with the defaults
        if (minimumVaultLevel == null) minimumVaultLevel = DEFAULT_MINIMUM_VAULT_LEVEL;
        if (rules == null) rules = Rules.defaults();
        if (auras == null) auras = defaultAuraSettings();
        if (onHits == null) onHits = defaultOnHitSettings();

        this.indexAuras();
        this.indexOnHits();
        this.buffTargetGroups = this.rules.targets.stream().map(ResourceLocation::parse).toList();
    }

    private void indexAuras() {
        Map<String, AuraSettings> defaultAuras = defaultAuraSettings();
        // Fresh maps and roll lists on each load, so a reload drops entries and weights left over
        // from the previous file.
        this.settingsByAura = new EnumMap<>(ChampionAura.class);
        this.auraRoll = new WeightedList<>();

        for (ChampionAura aura : ChampionAura.values()) {
            AuraSettings settings = this.auras.get(aura.getId());

            // An aura absent from the file falls back to a newly built default. That default is
            // used only for the lookup and roll here and is not written back into auras.
            if (settings == null) {
                VaultMod.LOGGER.warn("champions.json has no aura '{}', using the default", aura.getId());
                settings = defaultAuras.get(aura.getId());
            }

            // parseColor must run before getColor is used, since parsedColor is transient and
            // starts at 0. It runs for disabled auras too.
            settings.parseColor(aura);
            this.settingsByAura.put(aura, settings);

            // Only enabled auras with a weight above 0 join the roll. A weight of 0 or below keeps
            // an aura out while its settings stay readable through aura(). If none qualify,
            // rollAura gives an empty result.
            if (settings.enabled && settings.weight > 0F) {
                this.auraRoll.add(aura, settings.weight);
            }
        }

        // nudge on a typo'd id: it would otherwise silently fall back to the default above
        this.auras.keySet().stream()
            .filter(id -> ChampionAura.byId(id).isEmpty())
            .forEach(id -> VaultMod.LOGGER.warn("champions.json has an unknown aura '{}', ignored", id));
    }

    private void indexOnHits() {
        Map<String, OnHitSettings> defaultOnHits = defaultOnHitSettings();
        this.settingsByOnHit = new EnumMap<>(ChampionOnHit.class);
        this.onHitRoll = new WeightedList<>();

        for (ChampionOnHit onHit : ChampionOnHit.values()) {
            OnHitSettings settings = this.onHits.get(onHit.getId());

            if (settings == null) {
                VaultMod.LOGGER.warn("champions.json has no on-hit '{}', using the default", onHit.getId());
                settings = defaultOnHits.get(onHit.getId());
            }

            this.settingsByOnHit.put(onHit, settings);

            // Same rule as auras: disabled entries or a weight of 0 or below are left out of
            // onHitRoll.
            if (settings.enabled && settings.weight > 0F) {
                this.onHitRoll.add(onHit, settings.weight);
            }
        }

        // Unknown on-hit ids are only logged. They never enter settingsByOnHit or the roll.
        this.onHits.keySet().stream()
            .filter(id -> ChampionOnHit.byId(id).isEmpty())
            .forEach(id -> VaultMod.LOGGER.warn("champions.json has an unknown on-hit '{}', ignored", id));
    }

    /** The settings of an aura. */
    public AuraSettings aura(ChampionAura aura) {
        return this.settingsByAura.get(aura);
    }

    /** The settings of an on-hit effect. */
    public OnHitSettings onHit(ChampionOnHit onHit) {
        return this.settingsByOnHit.get(onHit);
    }

    /** How often, in ticks, the buff check runs; at least 1. */
    public int getCheckIntervalTicks() {
        // A value of 0 or below in the file is read as 1.
        return Math.max(1, this.rules.checkIntervalTicks);
    }

    public float getHeightLimitBlocks() {
        return this.rules.heightBlocks;
    }

    public List<ResourceLocation> getBuffTargetGroups() {
        return this.buffTargetGroups;
    }

    /** The rule for a vault difficulty (by <code>VaultDifficulty#getKey()</code>), defaulting to "nothing". */
    public DifficultyRule ruleFor(VaultDifficulty difficulty) {
        // A difficulty whose key is not in the file gets NOTHING, so it rolls neither an aura nor
        // an on-hit.
        DifficultyRule rule = this.rules.difficulty.get(difficulty.getKey());
        return rule != null ? rule : DifficultyRule.NOTHING;
    }

    /** Rolls one aura by weight, or none if nothing is enabled. */
    public Optional<ChampionAura> rollAura(Random random) {
        return this.auraRoll.getRandom(random);
    }

    /** Rolls one on-hit effect by weight, or none if nothing is enabled. */
    public Optional<ChampionOnHit> rollOnHit(Random random) {
        return this.onHitRoll.getRandom(random);
    }

    // ---- defaults ----------------------------------------------------------

    @Override
    protected void reset() {
        // This happens before the zombie parse, so it is set even when the parse fails and the
        // method returns early.
        this.minimumVaultLevel = 20;

        // the roll + attribute defaults (1% for any mob, 5% for zombies; health x6, damage x2, crit chance 0.3)
        PartialEntity zombie;
        try {
            zombie = PartialEntity.parse("minecraft:zombie");
        }
        catch (Exception e) {
            // Returns before any of the chances, overrides, rules, auras or onHits below are set.
            return;
        }

        this.defaultChampionChance = 0.01F;
        this.entityChampionChance.clear();
        // The zombie's 5% replaces defaultChampionChance for mobs matching that predicate.
        this.entityChampionChance.put(zombie, 0.05F);

        List<AttributeOverride> attributes = new ArrayList<>();
        attributes.add(new AttributeOverride(Attributes.f_22276_.getRegistryName().toString(), 6D, "multiply"));
        attributes.add(new AttributeOverride(Attributes.f_22281_.getRegistryName().toString(), 2D, "multiply"));
        attributes.add(new AttributeOverride(ModAttributes.CRIT_CHANCE.getRegistryName().toString(), 0.3D, "set"));
        this.defaultAttributeOverrides.clear();
        // addAll copies the elements into the default list. The zombie entry below holds the
        // attributes list itself, so both lists share the same AttributeOverride objects.
        this.defaultAttributeOverrides.addAll(attributes);
        this.entityAttributeOverrides.clear();
        this.entityAttributeOverrides.put(zombie, attributes);

        // a starter definition file: auras on every difficulty but piece of cake, on-hits only on the hardest ones
        this.rules = Rules.defaults();
        this.auras = defaultAuraSettings();
        this.onHits = defaultOnHitSettings();
    }

    private static Map<String, AuraSettings> defaultAuraSettings() {
        Map<String, AuraSettings> defaults = new LinkedHashMap<>();
        defaults.put(ChampionAura.ETHEREAL.getId(), new AuraSettings("#cfefff", 10F, 0F, 2F));
        defaults.put(ChampionAura.HEALING.getId(), new AuraSettings("#f670db", 5F, 5F, 4F).everyTicks(40));
        defaults.put(ChampionAura.SPEED.getId(), new AuraSettings("#fff07a", 5F, 25F, 4F));
        defaults.put(ChampionAura.DAMAGE.getId(), new AuraSettings("#e0301f", 4.5F, 50F, 4F));
        defaults.put(ChampionAura.AEGIS.getId(), new AuraSettings("#7fa8d9", 7F, 50F, 4F));
        defaults.put(ChampionAura.POISONOUS.getId(), new AuraSettings("#8fe33a", 5F, 30F, 4F).everyTicks(40));
        defaults.put(ChampionAura.CHILLING.getId(), new AuraSettings("#62cbf2", 5F, 50F, 4F));
        defaults.put(ChampionAura.MANA_STEAL.getId(), new AuraSettings("#3b5bff", 5F, 5F, 4F).everyTicks(40));
        defaults.put(ChampionAura.BLAST_WAVE.getId(), new AuraSettings("#ff8a1f", 5F, 150F, 4F).blastEvery(160, 40));
        defaults.put(ChampionAura.REFLECT.getId(), new AuraSettings("#b05cf2", 5F, 25F, 4F).cooldown(10));
        return defaults;
    }

    private static Map<String, OnHitSettings> defaultOnHitSettings() {
        Map<String, OnHitSettings> defaults = new LinkedHashMap<>();
        defaults.put(ChampionOnHit.LEECH.getId(), new OnHitSettings(20F, 0, 0));
        defaults.put(ChampionOnHit.VULNERABLE.getId(), new OnHitSettings(0F, 8, 100));
        defaults.put(ChampionOnHit.GRIEVOUS.getId(), new OnHitSettings(50F, 0, 100));
        return defaults;
    }

    // ---- the definition file, part by part --------------------------------

    /** When buffs are rolled: which mobs can champion, and which vault difficulties also roll a buff. */
    public static class Rules {
        // how often, in ticks, the buff check runs
        @Expose private int checkIntervalTicks;
        // the height limit, in blocks
        @Expose private float heightBlocks;
        // the entity groups that can receive a buff
        @Expose private List<String> targets = new ArrayList<>();
        // keyed by VaultDifficulty#getKey()
        @Expose private Map<String, DifficultyRule> difficulty = new LinkedHashMap<>();

        private static Rules defaults() {
            Rules rules = new Rules();
            rules.checkIntervalTicks = 5;
            rules.heightBlocks = 3F;
            rules.targets = new ArrayList<>(List.of(
                "the_vault:minions", "the_vault:horde", "the_vault:assassin",
                "the_vault:tank", "the_vault:dungeon", "the_vault:illagers"
            ));

            // every difficulty but piece of cake rolls an aura; only impossible and fragged
            // also roll an on-hit effect
            for (VaultDifficulty difficulty : VaultDifficulty.values()) {
                boolean aura = difficulty != VaultDifficulty.PIECE_OF_CAKE;
                boolean onHit = difficulty == VaultDifficulty.IMPOSSIBLE || difficulty == VaultDifficulty.FRAGGED;
                rules.difficulty.put(difficulty.getKey(), new DifficultyRule(aura, onHit));
            }

            return rules;
        }
    }

    /** What one difficulty is allowed: whether its mobs roll an aura and/or an on-hit. */
    public static class DifficultyRule {
        /**
         * One shared instance, returned whenever a difficulty key is missing.
         */
        private static final DifficultyRule NOTHING = new DifficultyRule(false, false);

        @Expose private boolean aura;
        @Expose private boolean onHit;

        // for gson
        private DifficultyRule() {
        }

        public DifficultyRule(boolean aura, boolean onHit) {
            this.aura = aura;
            this.onHit = onHit;
        }

        public boolean rollsAura() {
            return this.aura;
        }

        public boolean rollsOnHit() {
            return this.onHit;
        }
    }

    /** One aura: its colour, range, value, pulse interval, weight, and whether it can be rolled. */
    public static class AuraSettings {
        // can this aura ever be given out?
        @Expose private boolean enabled = true;
        // the ring colour, as #rrggbb
        @Expose private String color;
        // the ring radius, in blocks
        @Expose private float radius;
        // the effect size, in percent
        @Expose private float value;
        // ticks between pulses (at least 1)
        @Expose private int intervalTicks;
        // blast_wave only: the ticks between ground waves (the cadence)
        @Expose private int periodTicks;
        // blast_wave only: the charge-up telegraph before each wave lands
        @Expose private int chargeTicks;
        // reflect only: the cooldown, in ticks, between reflects
        @Expose private int cooldownTicks;
        // how likely this aura is to be the one a mob gets, relative to the others
        @Expose private float weight;

        // the colour parsed on load, white if it can't be parsed
        private transient int parsedColor;

        /**
         * Used when Gson reads the file, so fields keep their initialisers when a key is absent.
         * enabled stays true, but weight stays 0F, and an aura entry without a weight is never
         * rolled.
         */
        private AuraSettings() {
        }

        public AuraSettings(String colour, float radius, float value, float weight) {
            this.color = colour;
            this.radius = radius;
            this.value = value;
            this.weight = weight;
        }

        private AuraSettings everyTicks(int intervalTicks) {
            this.intervalTicks = intervalTicks;
            return this;
        }

        private AuraSettings blastEvery(int periodTicks, int chargeTicks) {
            this.periodTicks = periodTicks;
            this.chargeTicks = chargeTicks;
            return this;
        }

        private AuraSettings cooldown(int cooldownTicks) {
            this.cooldownTicks = cooldownTicks;
            return this;
        }

        private void parseColor(ChampionAura aura) {
            try {
                // Every '#' is stripped, the rest is parsed as hex and masked to 24 bits. For
                // example, "#cfefff" gives 0xCFEFFF. Eight digits such as "7f0000ff" keep only
                // 0x0000FF. A null colour, non-hex text, or a number beyond int range ends in the
                // catch.
                this.parsedColor = Integer.parseInt(this.color.replace("#", ""), 16) & 0xFFFFFF;
            } catch (RuntimeException exception) {
                VaultMod.LOGGER.warn("champions.json aura '{}' has a bad colour '{}', using white", aura.getId(), this.color);
                this.parsedColor = 0xFFFFFF;
            }
        }

        public int getColor() {
            return this.parsedColor;
        }

        public float getRadius() {
            return this.radius;
        }

        /**
         * The file holds percent. For example, 25 gives 0.25, and blast_wave's default 150 gives
         * 1.5.
         */
        public float getShare() {
            return this.value / 100F;
        }

        public int getIntervalTicks() {
            // Auras built without everyTicks keep 0 here, which reads as 1.
            return Math.max(1, this.intervalTicks);
        }

        public int getPeriodTicks() {
            return Math.max(1, this.periodTicks);
        }

        public int getChargeTicks() {
            // Clamped to between 0 and the period. For example, period 160 with charge 40 gives
            // 40, charge 200 gives 160, and a period of 0 (read as 1) caps the charge at 1.
            return Math.max(0, Math.min(this.chargeTicks, getPeriodTicks()));
        }

        public int getCooldownTicks() {
            // Auras built without cooldown keep 0. A negative value also reads as 0.
            return Math.max(0, this.cooldownTicks);
        }
    }

    /** One on-hit effect: its size, its per-player stack cap, how long a stack lasts, and its weight. */
    public static class OnHitSettings {
        // can this on-hit effect ever be given out?
        @Expose private boolean enabled = true;
        // the effect size, in percent
        @Expose private float value;
        // the most stacks one player can carry (at least 1)
        @Expose private int maxStacks;
        // how long a stack lasts, in ticks (at least 1)
        @Expose private int durationTicks;
        // how likely this on-hit effect is to be the one a championing mob gets, relative to the others.
        @Expose private float weight = 1F;

        /**
         * Used when Gson reads the file. An absent enabled or weight keeps true or 1F, so an
         * on-hit entry rolls by default.
         */
        private OnHitSettings() {
        }

        public OnHitSettings(float value, int maxStacks, int durationTicks) {
            this.value = value;
            this.maxStacks = maxStacks;
            this.durationTicks = durationTicks;
        }

        public float getShare() {
            return this.value / 100F;
        }

        public int getMaxStacks() {
            // LEECH's default of 0 stacks reads as 1.
            return Math.max(1, this.maxStacks);
        }

        public int getDurationTicks() {
            // LEECH's default duration of 0 reads as 1 tick.
            return Math.max(1, this.durationTicks);
        }
    }

    /** One attribute change: multiplies, adds to, or sets the attribute's base value. */
    public static class AttributeOverride {
        @Expose
        public String NAME;
        @Expose
        public double VALUE;
        @Expose
        public String OPERATOR;

        public AttributeOverride(String name, double value, String operator) {
            NAME = name;
            VALUE = value;
            OPERATOR = operator;
        }

        public void applyTo(AttributeInstance instance) {
            // The operator is matched ignoring case. Any other operator string leaves the instance
            // untouched.
            if (this.OPERATOR.equalsIgnoreCase("multiply")) {
                instance.m_22100_(instance.m_22115_() * this.VALUE);
            }
            else if (this.OPERATOR.equalsIgnoreCase("add")) {
                instance.m_22100_(instance.m_22115_() + this.VALUE);
            }
            else if (this.OPERATOR.equalsIgnoreCase("set")) {
                instance.m_22100_(this.VALUE);
            }
        }
    }
}
