/*
 * Describes a raid vault as one config: horde pacing, the curtain, periodic Warlord waves, the mob
 * roster and groups, boon and bane pact rows, and rewards. reset builds defaults from the nested
 * classes' field initializers plus one placeholder row per RaidPactKind. onLoad indexes boons and
 * banes by kind into rowsByKind, and throws to reject the whole file if any pact key is unknown,
 * duplicated, missing, on the wrong side or given an unknown display style. getRow reads that
 * index. The Warlord helpers derive wave numbers from Warlord.firstWave and everyWaves.
 */
package selnenor.vault.config.raid;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.Config;
import selnenor.vault.core.vault.objective.raid.RaidPactKind;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public class RaidVaultConfig extends Config {

    @Expose
    private Horde horde;
    @Expose
    private Curtain curtain;
    @Expose
    private Warlord warlord;
    @Expose
    private int cashOutAfterWave;
    @Expose
    private List<WeightedAction> baseRoster;
    @Expose
    private List<MobGroup> mobGroups;
    @Expose
    private List<PactRow> boons;
    @Expose
    private List<PactRow> banes;
    @Expose
    private Rewards rewards;

    /** Pact rows indexed by kind, rebuilt on every load. */
    private final Map<RaidPactKind, PactRow> rowsByKind = new EnumMap<>(RaidPactKind.class);

    @Override
    public String getName() {
        return "raid/raid_vault";
    }

    public Horde getHorde() {
        return this.horde;
    }

    public Curtain getCurtain() {
        return this.curtain;
    }

    public Warlord getWarlord() {
        return this.warlord;
    }

    public int getCashOutAfterWave() {
        return this.cashOutAfterWave;
    }

    /**
     * Returns the config's own list rather than a copy, so a caller that changes it changes the
     * loaded config; the other list getters do the same.
     */
    public List<WeightedAction> getBaseRoster() {
        return this.baseRoster;
    }

    public List<MobGroup> getMobGroups() {
        return this.mobGroups;
    }

    public List<PactRow> getBoons() {
        return this.boons;
    }

    public List<PactRow> getBanes() {
        return this.banes;
    }

    public Rewards getRewards() {
        return this.rewards;
    }

    /**
     * After a successful onLoad every kind is present, so this throws only while the map has not
     * yet been filled by a load.
     */
    public PactRow getRow(RaidPactKind kind) {
        PactRow row = this.rowsByKind.get(kind);
        if (row == null) {
            throw new IllegalStateException("raid_vault.json has no row for pact " + kind.getId());
        }
        return row;
    }

    // ---- derived Warlord pacing ----

    public boolean isWarlordWave(int wave) {
        // True on firstWave and on every everyWaves waves after it: with the defaults 8 and 4,
        // waves 8, 12 and 16 match, and 10 does not.
        return wave >= this.warlord.firstWave && (wave - this.warlord.firstWave) % this.warlord.everyWaves == 0;
    }

    /** The first Warlord wave at or after the given wave. */
    public int nextWarlordWave(int fromWave) {
        // Rounds up to the next multiple of the interval past firstWave. With 8 and 4: fromWave 5
        // gives 8; 12 is 4 past, and (4+3)/4 = 1, giving 12; 13 is 5 past, and (5+3)/4 = 2, giving
        // 16. Unlike the other two helpers, this one treats an interval below 1 as 1.
        if (fromWave <= this.warlord.firstWave) {
            return this.warlord.firstWave;
        }
        int wavesPast = fromWave - this.warlord.firstWave;
        int every = Math.max(1, this.warlord.everyWaves);
        return this.warlord.firstWave + ((wavesPast + every - 1) / every) * every;
    }

    /** How many Warlord waves there are up to and including a wave. */
    public int warlordsUpTo(int wave) {
        // Counts firstWave itself plus each full interval after it: with 8 and 4, wave 7 gives 0,
        // wave 15 gives 1 + 7/4 = 2, and wave 16 gives 3.
        if (wave < this.warlord.firstWave) {
            return 0;
        }
        return 1 + (wave - this.warlord.firstWave) / this.warlord.everyWaves;
    }

    @Override
    protected void onLoad(Config oldConfigInstance) {
        super.onLoad(oldConfigInstance);

        // Cleared first, so a reload neither keeps rows from the previous file nor reports them as
        // duplicates.
        this.rowsByKind.clear();
        // List.of rejects null elements, so a file missing boons or banes fails here with a
        // NullPointerException instead of one of the messages below.
        for (List<PactRow> rows : List.of(this.boons, this.banes)) {
            for (PactRow row : rows) {
                RaidPactKind kind = RaidPactKind.fromId(row.key);
                if (kind == null) {
                    throw new IllegalStateException("raid_vault.json: unknown pact key " + row.key);
                }
                // put returns the row already stored for the kind, so a key repeated within one
                // list, or across boons and banes, is caught here.
                if (this.rowsByKind.put(kind, row) != null) {
                    throw new IllegalStateException("raid_vault.json: pact key " + row.key + " is listed twice");
                }
                // Called only to validate. Its result is discarded, but an unknown display style
                // fails the load here rather than at a later displayStyle call.
                row.displayStyle();
            }
        }

        // Second pass over every kind: each must have a row, and that row must be in boons exactly
        // when the kind is a boon. PactRow does not override equals, so contains looks for that
        // very row object.
        for (RaidPactKind kind : RaidPactKind.values()) {
            if (!this.rowsByKind.containsKey(kind)) {
                throw new IllegalStateException("raid_vault.json: pact " + kind.getId() + " is missing");
            }
            if (kind.isBoon() != this.boons.contains(this.rowsByKind.get(kind))) {
                throw new IllegalStateException("raid_vault.json: pact " + kind.getId() + " sits on the wrong side");
            }
        }
    }

    @Override
    protected void reset() {
        // Horde, Curtain, Warlord and Rewards take all their defaults from field initializers, so
        // these constructors supply the complete default.
        this.horde = new Horde();
        this.curtain = new Curtain();
        this.warlord = new Warlord();
        this.cashOutAfterWave = 8;
        // Wrapped in ArrayList so the lists stay mutable. The weights 85 and 15 total 100, so
        // vindicators take 85 of every 100 in the draw.
        this.baseRoster = new ArrayList<>(List.of(
                new WeightedAction("add_vindicator", 85),
                new WeightedAction("add_pillager", 15)
        ));
        this.mobGroups = new ArrayList<>(List.of(
                new MobGroup("add_pillager", "Pillagers", 4, 3),
                new MobGroup("add_vindicator", "Vindicators", 6, 6),
                new MobGroup("add_ravager", "Ravager", 2, 6),
                new MobGroup("add_healer", "Healers", 2, 6),
                new MobGroup("add_evoker", "Evokers", 2, 6),
                new MobGroup("add_vex", "Vexes", 4, 6),
                new MobGroup("add_vindicator_champion", "Vindicator Champion", 1, 3),
                new MobGroup("add_vex_champion", "Vex Champion", 1, 3),
                new MobGroup("add_pillager_champion", "Pillager Champion", 1, 3),
                new MobGroup("add_ravager_champion", "Ravager Champion", 1, 3),
                new MobGroup("add_grenadier", "Grenadiers", 2, 6),
                new MobGroup("add_illusioner", "Illusioners", 2, 5)
        ));
        this.boons = new ArrayList<>();
        this.banes = new ArrayList<>();
        // Each kind gets a row with weight 0 and fromWave 1, added to boons or banes by isBoon, so
        // every row starts on the side onLoad requires.
        for (RaidPactKind kind : RaidPactKind.values()) {
            // Placeholder rows: key and name both fall back to the pact id.
            PactRow row = new PactRow(kind.getId(), kind.getId(), "", "", "", "#FFFFFF", 0, 1, false, 0.0F);
            (kind.isBoon() ? this.boons : this.banes).add(row);
        }
        this.rewards = new Rewards();
        // The Warlord's bounty and the legendary/relic pacts roll from these: the mod's gear, and
        // uniques of the unique gear config by id.
        this.rewards.legendaryGear.addAll(List.of(
                new NamedStack("Sword", new ItemStack(ModItems.SWORD)),
                new NamedStack("Axe", new ItemStack(ModItems.AXE)),
                new NamedStack("Wand", new ItemStack(ModItems.WAND)),
                new NamedStack("Shield", new ItemStack(ModItems.SHIELD)),
                new NamedStack("Focus", new ItemStack(ModItems.FOCUS)),
                new NamedStack("Helmet", new ItemStack(ModItems.HELMET)),
                new NamedStack("Chestplate", new ItemStack(ModItems.CHESTPLATE)),
                new NamedStack("Leggings", new ItemStack(ModItems.LEGGINGS)),
                new NamedStack("Boots", new ItemStack(ModItems.BOOTS))
        ));
        this.rewards.raidUniques.add(unique("jester", "Jester Hat", ModItems.HELMET));
        this.rewards.raidUniques.add(unique("castle", "The Castle", ModItems.SHIELD));
    }

    private static NamedStack unique(String id, String name, Item item) {
        ItemStack stack = new ItemStack(item);
        VaultGearData data = VaultGearData.read(stack);
        data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_ROLL_TYPE, "Unique");
        data.createOrReplaceAttributeValue(ModGearAttributes.UNIQUE_ITEM_KEY, VaultMod.id(id));
        data.write(stack);
        return new NamedStack(name, stack);
    }

    /**
     * Per-wave and per-player tuning for spawning and gates; the fields are public and have no
     * getters.
     */
    public static class Horde {
        @Expose
        public int rosterBase = 20;
        @Expose
        public int rosterPerWave = 5;
        /** Fraction of the roster each extra player adds. */
        @Expose
        public float rosterSharePerExtraPlayer = 0.6F;
        @Expose
        public float spawnsPerSecond = 1.5F;
        @Expose
        public float spawnsPerSecondPerWave = 0.12F;
        @Expose
        public float spawnsPerSecondCap = 3.5F;
        @Expose
        public int aliveCap = 18;
        @Expose
        public int aliveCapPerExtraPlayer = 4;
        @Expose
        public int openGates = 4;
        @Expose
        public int maxOpenGates = 8;
        @Expose
        public float gateSafeRadius = 10.0F;
        @Expose
        public int gateShiftSeconds = 12;
        @Expose
        public float gateShiftWhenPlayerWithin = 8.0F;
        @Expose
        public float gateGlowSeconds = 2.0F;
        @Expose
        public float riseSeconds = 1.0F;
        @Expose
        public int mobPowerPercentPerWave = 5;
        @Expose
        public int stuckSeconds = 15;
        @Expose
        public int cardsPerPick = 3;
    }

    public static class Curtain {
        @Expose
        public float radius = 45.0F;
        @Expose
        public float heightAboveFloor = 16.0F;
        @Expose
        public float heightSeconds = 2.0F;
        @Expose
        public float damagePercentOfMaxHealthPerSecond = 10.0F;
        @Expose
        public float squeezedRadius = 28.0F;
        @Expose
        public float squeezedSeconds = 30.0F;
        @Expose
        public float crimsonFogEnd = 24.0F;
        /** 0xRRGGBB. */
        @Expose
        public int bottomRgb = 13114900;
        /** 0xRRGGBB. */
        @Expose
        public int topRgb = 5900806;
        /** 0xRRGGBB. */
        @Expose
        public int rimRgb = 16734780;
    }

    /**
     * firstWave and everyWaves drive isWarlordWave, nextWarlordWave and warlordsUpTo; everyWaves
     * is the gap between Warlord waves.
     */
    public static class Warlord {
        @Expose
        public int firstWave = 8;
        @Expose
        public int everyWaves = 4;
        @Expose
        public String action = "add_vindicator";
        @Expose
        public String name = "The Warlord";
        @Expose
        public float healthMultiplier = 22.0F;
        @Expose
        public float damageMultiplier = 3.0F;
        @Expose
        public float sizeScale = 1.6F;
        @Expose
        public int uniqueChancePercent = 25;
        @Expose
        public int uniqueChancePercentPerLaterWarlord = 10;
        @Expose
        public int bountySeconds = 60;
    }

    /** A roster action with its draw weight. */
    public static class WeightedAction {
        @Expose
        public String action;
        @Expose
        public int weight;

        public WeightedAction(String action, int weight) {
            this.action = action;
            this.weight = weight;
        }
    }

    /** A group of mobs added by one action. */
    public static class MobGroup {
        @Expose
        public String action;
        /** Player-facing name of the group. */
        @Expose
        public String name;
        @Expose
        public int count;
        @Expose
        public int weight;

        public MobGroup(String action, String name, int count, int weight) {
            this.action = action;
            this.name = name;
            this.count = count;
            this.weight = weight;
        }
    }

    /** One pact's tunable data, as a row of the config. */
    public static class PactRow {
        @Expose
        public String key;
        /** The pact's title. */
        @Expose
        public String name;
        @Expose
        public String card;
        @Expose
        public String detail;
        /** Resource id of the pact's icon. */
        @Expose
        public String icon;
        /** {@code #RRGGBB}, the leading {@code #} optional. */
        @Expose
        public String color;
        /** Relative weight in the draw. */
        @Expose
        public int weight;
        @Expose
        public int fromWave;
        @Expose
        public boolean oncePerRaid;
        /** The pact's magnitude; its meaning belongs to the code that reads it. */
        @Expose
        public float value;
        @Expose
        public int countMin;
        @Expose
        public int countMax;
        @Expose
        public int seconds;
        @Expose
        public float radius;
        @Expose
        public int rareFromWave;
        @Expose
        public int gloryPercent;
        @Expose
        public String modifier;
        /** How the card shows this pact: name_effect, effect or count. */
        @Expose
        public String display = PactDisplay.NAME_EFFECT.getId();
        @Expose
        public boolean explain;

        /** Used on deserialization, so field initializers such as display's default still run. */
        private PactRow() {
        }

        /**
         * Sets only the first ten fields. countMin through gloryPercent stay 0, modifier stays
         * null and explain stays false, while display keeps its initializer.
         */
        public PactRow(String key, String name, String card, String detail, String icon, String color, int weight,
                       int fromWave, boolean oncePerRaid, float value) {
            this.key = key;
            this.name = name;
            this.card = card;
            this.detail = detail;
            this.icon = icon;
            this.color = color;
            this.weight = weight;
            this.fromWave = fromWave;
            this.oncePerRaid = oncePerRaid;
            this.value = value;
        }

        /**
         * Strips one leading # and parses the rest as hex: "#FF8800" and "FF8800" both give
         * 16746496. A null color or non-hex text throws.
         */
        public int rgb() {
            return Integer.parseInt(this.color.startsWith("#") ? this.color.substring(1) : this.color, 16);
        }

        /**
         * Parses icon through ResourceLocation on every call; the result is not cached.
         */
        public ResourceLocation iconId() {
            return ResourceLocation.m_135820_(this.icon);
        }

        /** Throws if {@link #display} is not a known style. */
        public PactDisplay displayStyle() {
            // A null display also ends up in the exception, since fromId matches nothing for null.
            PactDisplay style = PactDisplay.fromId(this.display);
            if (style == null) {
                throw new IllegalStateException("raid_vault.json: pact " + this.key + " has display \""
                        + this.display + "\", expected name_effect, effect or count");
            }
            return style;
        }
    }

    public enum PactDisplay {
        NAME_EFFECT("name_effect"),
        EFFECT("effect"),
        COUNT("count");

        private final String id;

        PactDisplay(String id) {
            this.id = id;
        }

        public String getId() {
            return this.id;
        }

        @Nullable
        public static PactDisplay fromId(@Nullable String id) {
            // Linear scan over the three styles. Calling equals on style.id means a null id
            // returns null instead of throwing.
            for (PactDisplay style : values()) {
                if (style.id.equals(id)) {
                    return style;
                }
            }
            return null;
        }
    }

    /** A labelled ItemStack. */
    public static class NamedStack {
        @Expose
        public String name;
        @Expose
        public ItemStack item;

        public NamedStack(String name, ItemStack item) {
            this.name = name;
            this.item = item;
        }
    }

    /**
     * The four lists start empty and mutable; reset fills legendary gear and raid uniques, so a
     * fresh config names no booster packs or foci.
     */
    public static class Rewards {
        @Expose
        public NamedStack jewelPouch = new NamedStack("Jewel Pouches", ItemStack.f_41583_);
        @Expose
        public NamedStack raidRock = new NamedStack("Raid Vault Rock", ItemStack.f_41583_);
        @Expose
        public List<NamedStack> legendaryGear = new ArrayList<>();
        @Expose
        public List<NamedStack> raidUniques = new ArrayList<>();
        @Expose
        public List<NamedStack> boosterPacks = new ArrayList<>();
        @Expose
        public List<NamedStack> foci = new ArrayList<>();
        @Expose
        public String catalystCrateKind = "catalyst";
        @Expose
        public Block exitPortalFrame = ModBlocks.POLISHED_VAULT_STONE;
    }
}
