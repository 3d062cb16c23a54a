/*
 * Computes a player's vault experience from a StatCollector by multiplying each count by its
 * configured rate and summing the results. reset derives the chest and barrel rates from the order
 * of VaultChestType and a doubling across rarities. getStatsExperience adds up chests, barrels,
 * mined blocks, killed mobs, champions and treasure rooms, and truncates the total only at the
 * end.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import selnenor.vault.VaultMod;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.stat.VaultChestType;
import selnenor.vault.util.VaultRarity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Vault experience a player earns for what they did in a vault: per looted chest and barrel (by
 * chest type and rarity), per mined block, per killed mob (ids not listed use the "default"
 * entry), per champion and per treasure room opened.
 */
public class VaultStatsConfig extends Config {

    /**
     * With no namespace given, this is minecraft:default, the key that holds the fallback rate in
     * blocksMined and mobsKilled.
     */
    private static final ResourceLocation DEFAULT_KEY = new ResourceLocation("default");
    /**
     * Compared against the id's path only, so a block with either path is skipped whatever its
     * namespace.
     */
    private static final String COIN_PILE_PATH = "coin_pile";
    private static final String TREASURE_SAND_PATH = "treasure_sand";

    @Expose
    private Map<VaultChestType, Map<VaultRarity, Float>> chests;
    @Expose
    private Map<VaultChestType, Map<VaultRarity, Float>> barrels;
    @Expose
    private Map<ResourceLocation, Float> blocksMined;
    @Expose
    private Map<ResourceLocation, Float> mobsKilled;
    @Expose
    private float experiencePerChampionKilled;
    @Expose
    private float treasureRoomsOpened;

    @Override
    public String getName() {
        return "vault_stats";
    }

    @Override
    protected void reset() {
        this.chests = new LinkedHashMap<>();
        this.barrels = new LinkedHashMap<>();
        // A type at position n in declaration order gets a base of 10 + 2.5n, so the first gets
        // 10, the second 12.5 and the third 15. TREASURE gets 50, yet the step still advances past
        // it.
        float typeStep = 0.0F;
        for (VaultChestType type : VaultChestType.values()) {
            float base = type == VaultChestType.TREASURE ? 50.0F : 10.0F + typeStep;
            this.chests.put(type, rarityValues(base));
            // Barrels earn half of the chest rate for the same type.
            this.barrels.put(type, rarityValues(base * 0.5F));
            typeStep += 2.5F;
        }
        this.blocksMined = new LinkedHashMap<>();
        this.blocksMined.put(DEFAULT_KEY, 2.0F);
        this.blocksMined.put(VaultMod.id("larimar"), 8.0F);
        this.blocksMined.put(VaultMod.id("benitoite"), 8.0F);
        this.blocksMined.put(VaultMod.id("wutodie"), 8.0F);
        this.blocksMined.put(VaultMod.id("alexandrite"), 25.0F);
        this.mobsKilled = new LinkedHashMap<>();
        this.mobsKilled.put(DEFAULT_KEY, 2.0F);
        this.experiencePerChampionKilled = 50.0F;
        this.treasureRoomsOpened = 100.0F;
    }

    /**
     * Each rarity doubles the previous one, so a base of 10 gives 10, 20, 40 and 80. Rarities not
     * in this map earn 0 in chestExperience.
     */
    private static Map<VaultRarity, Float> rarityValues(float base) {
        Map<VaultRarity, Float> values = new LinkedHashMap<>();
        values.put(VaultRarity.COMMON, base);
        values.put(VaultRarity.RARE, base * 2.0F);
        values.put(VaultRarity.EPIC, base * 4.0F);
        values.put(VaultRarity.OMEGA, base * 8.0F);
        return values;
    }

    public Map<VaultChestType, Map<VaultRarity, Float>> getChests() {
        return this.chests;
    }

    public Map<VaultChestType, Map<VaultRarity, Float>> getBarrels() {
        return this.barrels;
    }

    public Map<ResourceLocation, Float> getBlocksMined() {
        return this.blocksMined;
    }

    public Map<ResourceLocation, Float> getMobsKilled() {
        return this.mobsKilled;
    }

    public float getExperiencePerChampionKilled() {
        return this.experiencePerChampionKilled;
    }

    /** Experience for each treasure room opened. */
    public float getTreasureRoomsOpened() {
        return this.treasureRoomsOpened;
    }

    public float getChampionKillExperience(StatCollector stats) {
        return stats.getChampionsKilledTotal() * this.experiencePerChampionKilled;
    }

    /**
     * All experience the stats earn: chests and barrels by type and rarity, mined blocks (coin
     * piles and treasure sand are not ores and give none), killed mobs, champions and treasure
     * rooms. Fractions are dropped at the end.
     */
    public int getStatsExperience(StatCollector stats) {
        // The sum stays a float until the end, so fractions such as 12.5 per chest add up before
        // the cast.
        float xp = 0.0F;
        xp += chestExperience(stats.getLootedChests(), this.chests);
        xp += chestExperience(stats.getLootedBarrels(), this.barrels);

        // If the file lacks the default key, unlisted blocks earn 0.
        float defaultBlockXp = this.blocksMined.getOrDefault(DEFAULT_KEY, 0.0F);
        for (Object2IntMap.Entry<ResourceLocation> mined : stats.getMinedBlocks().object2IntEntrySet()) {
            // The path of the id, without its namespace.
            String path = mined.getKey().m_135815_();
            if (COIN_PILE_PATH.equals(path) || TREASURE_SAND_PATH.equals(path)) {
                continue;
            }
            // For example, 3 alexandrite blocks give 25 × 3 = 75, and 10 blocks of an unlisted
            // kind give 2 × 10 = 20.
            xp += this.blocksMined.getOrDefault(mined.getKey(), defaultBlockXp) * mined.getIntValue();
        }

        float defaultMobXp = this.mobsKilled.getOrDefault(DEFAULT_KEY, 0.0F);
        for (Object2IntMap.Entry<ResourceLocation> killed : stats.getEntitiesKilled().object2IntEntrySet()) {
            // Every mob id, champions included, goes through this map; champions then also earn
            // their own rate below.
            xp += this.mobsKilled.getOrDefault(killed.getKey(), defaultMobXp) * killed.getIntValue();
        }

        xp += this.getChampionKillExperience(stats);
        xp += stats.getTreasureRoomsOpened() * this.treasureRoomsOpened;
        // The cast drops the fraction, so 12.9 becomes 12, and a float beyond the int range clamps
        // to Integer.MAX_VALUE.
        return (int) xp;
    }

    private static float chestExperience(Map<VaultChestType, Map<VaultRarity, Integer>> looted, Map<VaultChestType, Map<VaultRarity, Float>> xpByType) {
        float xp = 0.0F;
        for (Map.Entry<VaultChestType, Map<VaultRarity, Integer>> type : looted.entrySet()) {
            // A chest type missing from the config maps to an empty map, so its chests earn 0.
            Map<VaultRarity, Float> xpByRarity = xpByType.getOrDefault(type.getKey(), Map.of());
            for (Map.Entry<VaultRarity, Integer> rarity : type.getValue().entrySet()) {
                xp += xpByRarity.getOrDefault(rarity.getKey(), 0.0F) * rarity.getValue();
            }
        }
        return xp;
    }
}
