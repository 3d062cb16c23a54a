/*
 * Holds one jewel size range per gear rarity and hands out the range for a given rarity.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.IntRangeEntry;
import selnenor.vault.gear.VaultGearRarity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The size range of jewels by rarity; a jewel's size decides how much of a tool's capacity it
 * takes.
 */
public class JewelSizeConfig extends Config {

    @Expose
    private Map<VaultGearRarity, IntRangeEntry> sizes;

    @Override
    public String getName() {
        return "jewel_size";
    }

    @Override
    protected void reset() {
        this.sizes = new LinkedHashMap<>();
        // Rarer jewels get smaller sizes, from 40 to 60 for scrappy down to 10 to 20 for omega.
        this.sizes.put(VaultGearRarity.SCRAPPY, new IntRangeEntry(40, 60));
        this.sizes.put(VaultGearRarity.COMMON, new IntRangeEntry(30, 50));
        this.sizes.put(VaultGearRarity.RARE, new IntRangeEntry(25, 40));
        this.sizes.put(VaultGearRarity.EPIC, new IntRangeEntry(20, 30));
        this.sizes.put(VaultGearRarity.OMEGA, new IntRangeEntry(10, 20));
    }

    public Optional<IntRangeEntry> getSize(VaultGearRarity rarity) {
        // A rarity the file leaves out gives an empty Optional, not null.
        return Optional.ofNullable(this.sizes.get(rarity));
    }
}
