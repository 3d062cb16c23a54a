/*
 * Keeps named pools that gear rarity rolls come from, each a weighted list of rarities with a
 * display colour. reset builds the defaults: one single-rarity pool per rarity, four mixed pools,
 * and Scrappy+ as the default roll. After loading, each pool takes its map key as its name.
 * Callers look pools up by name, take the default, or find the pool that rolls only one rarity.
 * applyColorBlindMode saves colours under those names, so it depends on the names set at load.
 */
package selnenor.vault.config.gear;

import com.google.gson.annotations.Expose;

import selnenor.vault.client.render.ColorBlindMode;
import selnenor.vault.config.Config;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.util.RaritySymbols;
import selnenor.vault.util.data.WeightedList;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Gear roll types: named pools of rarities a piece of gear rolls from, each with the colour it is
 * shown in. A piece names its pool; pieces without one use the default roll.
 */
public class VaultGearTypeConfig extends Config {

    /**
     * Insertion order matters, because getRollPoolOfOnly returns the first match it finds.
     */
    @Expose
    private LinkedHashMap<String, RollType> rollTypes;
    /**
     * Must name a key of rollTypes, or isValid rejects the config.
     */
    @Expose
    private String defaultRoll;

    /** Colours as configured, kept while a colour-blind palette is applied. */
    private final Map<String, Integer> configuredColors = new HashMap<>();

    @Override
    public String getName() {
        return "gear/gear_roll_types";
    }

    @Override
    protected void reset() {
        this.rollTypes = new LinkedHashMap<>();
        this.single("Scrappy", VaultGearRarity.SCRAPPY);
        this.single("Common", VaultGearRarity.COMMON);
        this.single("Rare", VaultGearRarity.RARE);
        this.single("Epic", VaultGearRarity.EPIC);
        this.single("Omega", VaultGearRarity.OMEGA);
        this.single("Unique", VaultGearRarity.UNIQUE);
        this.mixed("Scrappy+", 0xB0B0B0, VaultGearRarity.SCRAPPY, 40, VaultGearRarity.COMMON, 40, VaultGearRarity.RARE, 15, VaultGearRarity.EPIC, 4, VaultGearRarity.OMEGA, 1);
        this.mixed("Common+", 0xFFFFFF, VaultGearRarity.COMMON, 55, VaultGearRarity.RARE, 30, VaultGearRarity.EPIC, 12, VaultGearRarity.OMEGA, 3);
        this.mixed("Rare+", 0xFFD700, VaultGearRarity.RARE, 65, VaultGearRarity.EPIC, 28, VaultGearRarity.OMEGA, 7);
        this.mixed("Epic+", 0xB94CF5, VaultGearRarity.EPIC, 80, VaultGearRarity.OMEGA, 20);
        this.defaultRoll = "Scrappy+";
    }

    private void single(String name, VaultGearRarity rarity) {
        // A single weight-1 entry makes the pool able to roll only this rarity, and the pool takes
        // that rarity's colour.
        RollType type = new RollType(name, rarity.getColor().m_131265_());
        type.pool.add(rarity, 1);
        this.rollTypes.put(name, type);
    }

    /**
     * rarityWeights alternates a VaultGearRarity with an Integer weight, so it needs an even
     * length and those exact types. Otherwise the loop throws at index i + 1 or at the cast.
     */
    private void mixed(String name, int color, Object... rarityWeights) {
        RollType type = new RollType(name, color);
        for (int i = 0; i < rarityWeights.length; i += 2) {
            type.pool.add((VaultGearRarity) rarityWeights[i], (Integer) rarityWeights[i + 1]);
        }
        this.rollTypes.put(name, type);
    }

    @Override
    protected boolean isValid() {
        // The default roll must resolve to a pool, so getDefaultRoll can rely on the lookup.
        return this.rollTypes != null && this.rollTypes.containsKey(this.defaultRoll);
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        super.onLoad(oldConfigInstance);
        // A pool's name is its key, whatever the file says inside it.
        this.rollTypes.forEach((name, type) -> type.name = name);
    }

    public Optional<RollType> getRollPool(String name) {
        // An unknown name gives an empty Optional rather than null.
        return Optional.ofNullable(this.rollTypes.get(name));
    }

    public RollType getDefaultRoll() {
        return this.rollTypes.get(this.defaultRoll);
    }

    public Set<String> getRollPoolNames() {
        // This is the map's live key view, so removing from it removes pools.
        return this.rollTypes.keySet();
    }

    /** The first pool that can roll only this rarity. */
    public Optional<RollType> getRollPoolOfOnly(VaultGearRarity rarity) {
        // With the defaults, RARE matches the "Rare" pool, since "Rare+" can roll three rarities.
        for (RollType type : this.rollTypes.values()) {
            Set<VaultGearRarity> rarities = type.getPossibleRarities();
            if (rarities.size() == 1 && rarities.contains(rarity)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }

    /**
     * Recolours the single-rarity pools with the rarity's colour for the colour-blind mode; NONE
     * restores the configured colours. Mixed pools keep theirs.
     */
    public void applyColorBlindMode(ColorBlindMode mode) {
        for (RollType type : this.rollTypes.values()) {
            // putIfAbsent records only the first colour seen for each name. Later calls in another
            // mode therefore never overwrite the configured colour with a palette colour, and NONE
            // can restore it.
            this.configuredColors.putIfAbsent(type.name, type.color);
            Set<VaultGearRarity> rarities = type.getPossibleRarities();
            // Mixed pools take this branch. So does a pool whose weights are all non-positive,
            // because it has no possible rarities.
            if (mode == ColorBlindMode.NONE || rarities.size() != 1) {
                type.color = this.configuredColors.get(type.name);
            } else {
                type.color = RaritySymbols.getAdjustedColor(rarities.iterator().next(), mode).m_131265_();
            }
        }
    }

    public static class RollType {
        /**
         * Not exposed, so it is never written to the file. onLoad sets it from the map key.
         */
        private String name;
        @Expose
        public int color;
        @Expose
        public WeightedList<VaultGearRarity> pool = new WeightedList<>();

        public RollType(String name, int color) {
            this.name = name;
            this.color = color;
        }

        public String getName() {
            return this.name;
        }

        public int getColor() {
            return this.color;
        }

        /** The rarities this pool can roll: those with a positive weight. */
        public Set<VaultGearRarity> getPossibleRarities() {
            Set<VaultGearRarity> rarities = EnumSet.noneOf(VaultGearRarity.class);
            for (WeightedList.Entry<VaultGearRarity> entry : this.pool) {
                // Entries with zero or negative weight, or a null rarity, can never roll, so they
                // are left out of the set.
                if (entry.weight > 0 && entry.value != null) {
                    rarities.add(entry.value);
                }
            }
            return rarities;
        }

        @Nullable
        public VaultGearRarity getRandom(Random random) {
            return this.pool.getRandom(random);
        }
    }
}
