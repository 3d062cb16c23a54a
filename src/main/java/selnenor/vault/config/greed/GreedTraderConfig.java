package selnenor.vault.config.greed;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

public class GreedTraderConfig extends Config {

    @Override
    public String getName() {
        return "greed/greed_trader";
    }

    @Expose
    private Integer etchingPriceBase;
    @Expose
    private Integer etchingPricePerTier;
    @Expose
    private Integer dripUnlockTier;
    @Expose
    private GreedHouseTuning house;
    @Expose
    private Map<String, String> words = new LinkedHashMap<>();
    @Expose
    private Map<String, java.util.List<String>> voice = new LinkedHashMap<>();

    @Expose
    private Map<String, java.util.List<PoolEntry>> pools = new LinkedHashMap<>();

    /** The quests the trader knows, by id; none unless the config lists some. */
    @Expose
    private java.util.List<GreedQuestEntry> quests = new java.util.ArrayList<>();

    /** The challenges the trader knows, each by its challenge crystal id; none unless the config lists some. */
    @Expose
    private java.util.List<GreedChallengeEntry> challenges = new java.util.ArrayList<>();

    /** Greed Coins for another copy of an attempted challenge's crystal. */
    @Expose
    private Integer challengeRebuyCoinCost;

    /** The trader's own trade entries; none unless the config lists some. */
    @Expose
    private java.util.List<TradeEntry> trades = new java.util.ArrayList<>();

    @Expose
    private Map<String, java.util.List<WeightedRoomPool>> roomPoolsByType = new LinkedHashMap<>();

    @Expose
    private Map<String, java.util.List<WeightedModifier>> modifierPools = new LinkedHashMap<>();

    @Override
    protected void reset() {
        this.etchingPriceBase = null;
        this.etchingPricePerTier = null;
        this.dripUnlockTier = null;
        this.challengeRebuyCoinCost = null;
        this.house = null;
        this.words = new LinkedHashMap<>();
        this.voice = new LinkedHashMap<>();
        this.pools = new LinkedHashMap<>();
        this.roomPoolsByType = new LinkedHashMap<>();
        this.roomPoolsByType.put("CHALLENGE", java.util.List.of(
            new WeightedRoomPool("the_vault:vault/rooms/challenge/crystal_caves", 10, 5),
            new WeightedRoomPool("the_vault:vault/rooms/challenge/dragon", 10, 7),
            new WeightedRoomPool("the_vault:vault/rooms/challenge/factory", 10, 8),
            new WeightedRoomPool("the_vault:vault/rooms/challenge/laboratory", 10, 20),
            new WeightedRoomPool("the_vault:vault/rooms/challenge/village", 10, 13),
            new WeightedRoomPool("the_vault:vault/rooms/challenge/wildwest", 10, 0),
            new WeightedRoomPool("the_vault:vault/rooms/challenge/x-mark", 10, 15),
            new WeightedRoomPool("the_vault:vault/rooms/challenge/memory", 10, 23)
        ));
        this.roomPoolsByType.put("OMEGA", java.util.List.of(
            new WeightedRoomPool("the_vault:vault/rooms/omega/digsite2", 1, 6),
            new WeightedRoomPool("the_vault:vault/rooms/omega/painting", 10, 10),
            new WeightedRoomPool("the_vault:vault/rooms/omega/mine", 4, 9),
            new WeightedRoomPool("the_vault:vault/rooms/omega/blacksmith", 10, 1),
            new WeightedRoomPool("the_vault:vault/rooms/omega/pixel", 10, 21),
            new WeightedRoomPool("the_vault:vault/rooms/omega/mush_room", 10, 2),
            new WeightedRoomPool("the_vault:vault/rooms/omega/library", 10, 3),
            new WeightedRoomPool("the_vault:vault/rooms/omega/cove", 10, 4),
            new WeightedRoomPool("the_vault:vault/rooms/omega/warehouse", 2, 24)
        ));
        this.modifierPools = new LinkedHashMap<>();
        this.modifierPools.put("cascade_modifiers", java.util.List.of(
            new WeightedModifier("the_vault:wooden_cascade", 10),
            new WeightedModifier("the_vault:gilded_cascade", 8),
            new WeightedModifier("the_vault:living_cascade", 8),
            new WeightedModifier("the_vault:ornate_cascade", 8),
            new WeightedModifier("the_vault:coin_cascade", 8),
            new WeightedModifier("the_vault:plentiful", 8),
            new WeightedModifier("the_vault:more_mobs_cata", 8)
        ));
        this.onLoad(null);
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        if (etchingPriceBase == null) {
            etchingPriceBase = 60;
        }
        if (etchingPricePerTier == null) {
            etchingPricePerTier = 40;
        }
        if (dripUnlockTier == null) {
            dripUnlockTier = 2;
        }
        if (house == null) {
            house = GreedHouseTuning.defaults();
        }
        house.fillMissing();
        if (words == null) {
            words = new LinkedHashMap<>();
        }
        GreedHouseWords.defaultWords().forEach(words::putIfAbsent);
        if (voice == null) {
            voice = new LinkedHashMap<>();
        }
        GreedHouseWords.defaultVoice().forEach(voice::putIfAbsent);
        if (pools == null) {
            pools = new LinkedHashMap<>();
        }
        if (trades == null) {
            trades = new java.util.ArrayList<>();
        }
        if (quests == null) {
            quests = new java.util.ArrayList<>();
        }
        if (challenges == null) {
            challenges = new java.util.ArrayList<>();
        }
        if (challengeRebuyCoinCost == null) {
            challengeRebuyCoinCost = 10;
        }
        if (roomPoolsByType == null) {
            roomPoolsByType = new LinkedHashMap<>();
        }
        if (modifierPools == null) {
            modifierPools = new LinkedHashMap<>();
        }
    }

    public int getEtchingPrice(int greedTier) {
        return priceAt(this.etchingPriceBase, this.etchingPricePerTier, greedTier);
    }

    public int getDripUnlockTier() { return dripUnlockTier; }
    public GreedHouseTuning getHouse() { return house; }
    public Map<String, String> getWords() { return java.util.Collections.unmodifiableMap(words); }
    public Map<String, java.util.List<String>> getVoice() { return java.util.Collections.unmodifiableMap(voice); }

    private static int priceAt(int base, int perTier, int greedTier) {
        long price = base + (long) perTier * Math.max(0, greedTier);
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, price));
    }

    @Nullable
    public GreedQuestEntry getQuestById(String questId) {
        for (GreedQuestEntry quest : this.quests) {
            if (quest.getId() != null && quest.getId().equals(questId)) {
                return quest;
            }
        }
        return null;
    }

    /** The challenge whose crystal id is the given one, or null. */
    @Nullable
    public GreedChallengeEntry getChallengeEntryById(String challengeId) {
        for (GreedChallengeEntry challenge : this.challenges) {
            if (challenge.getChallengeCrystalId() != null && challenge.getChallengeCrystalId().equals(challengeId)) {
                return challenge;
            }
        }
        return null;
    }

    public int getChallengeRebuyCoinCost() {
        return this.challengeRebuyCoinCost;
    }

    /** The trade entries offered at the greed tier (same tier rule as pool entries). */
    public java.util.List<TradeEntry> getAvailableEntries(int greedTier) {
        java.util.List<TradeEntry> available = new java.util.ArrayList<>();
        for (TradeEntry entry : this.trades) {
            if (entry.minTier <= greedTier && (entry.maxTier == -1 || greedTier <= entry.maxTier)) {
                available.add(entry);
            }
        }
        return available;
    }

    /** A coin cost for the entry, uniform between its minimum and maximum (the minimum when they are out of order). */
    public int rollCoinCost(TradeEntry entry, Random random) {
        return entry.minCoinCost + random.nextInt(Math.max(1, entry.maxCoinCost - entry.minCoinCost + 1));
    }

    public java.util.List<PoolEntry> getPoolEntries(String poolId, int greedTier) {
        java.util.List<PoolEntry> pool = this.pools.get(poolId);
        if (pool == null) return java.util.Collections.emptyList();
        java.util.List<PoolEntry> filtered = new java.util.ArrayList<>();
        for (PoolEntry entry : pool) {
            if (entry.minGreedTier <= greedTier && (entry.maxGreedTier == -1 || greedTier <= entry.maxGreedTier)) {
                filtered.add(entry);
            }
        }
        return filtered;
    }

    public java.util.List<WeightedRoomPool> getRoomPoolsForType(String roomType) {
        java.util.List<WeightedRoomPool> pools = this.roomPoolsByType.get(roomType.toUpperCase(Locale.ROOT));
        return pools != null ? pools : java.util.Collections.emptyList();
    }

    public WeightedRoomPool rollWeightedRoomPool(String roomType, Random random) {
        java.util.List<WeightedRoomPool> entries = getRoomPoolsForType(roomType);
        if (entries.isEmpty()) {
            return null;
        }
        int totalWeight = 0;
        for (WeightedRoomPool entry : entries) {
            totalWeight += entry.getWeight();
        }
        if (totalWeight <= 0) {
            return null;
        }
        int roll = random.nextInt(totalWeight);
        for (WeightedRoomPool entry : entries) {
            roll -= entry.getWeight();
            if (roll < 0) {
                return entry;
            }
        }
        return entries.get(entries.size() - 1);
    }

    public java.util.List<String> rollModifiersFromPool(String poolName, int min, int max, Random random) {
        return rollModifiersFromPool(poolName, min, max, random, false);
    }

    public java.util.List<String> rollModifiersFromPool(String poolName, int min, int max, Random random, boolean allowDuplicates) {
        java.util.List<WeightedModifier> pool = this.modifierPools.get(poolName);
        if (pool == null || pool.isEmpty()) {
            return java.util.Collections.emptyList();
        }
        int count = (min == max) ? min : min + random.nextInt(Math.max(1, max - min + 1));
        if (!allowDuplicates) count = Math.min(count, pool.size());

        java.util.List<WeightedModifier> available = new java.util.ArrayList<>(pool);
        java.util.List<String> result = new java.util.ArrayList<>();

        int totalWeight = 0;
        for (WeightedModifier entry : available) {
            totalWeight += entry.getWeight();
        }

        for (int i = 0; i < count && !available.isEmpty() && totalWeight > 0; i++) {
            int roll = random.nextInt(totalWeight);
            WeightedModifier chosen = null;

            for (WeightedModifier entry : available) {
                roll -= entry.getWeight();
                if (roll < 0) {
                    chosen = entry;
                    break;
                }
            }

            if (chosen == null) {
                chosen = available.get(available.size() - 1);
            }

            result.add(chosen.getModifier());
            if (!allowDuplicates) {
                available.remove(chosen);
                totalWeight -= chosen.getWeight();
            }
        }
        return result;
    }

    public static class TradeEntry {
        @Expose
        private String type = "item";
        @Expose
        private int weight;
        @Expose
        private ItemStack itemStack;
        @Expose
        private int minAmount;
        @Expose
        private int maxAmount;
        @Expose
        private int minCoinCost;
        @Expose
        private int maxCoinCost;
        @Expose
        private String poolId;
        /** Greed tiers the trade is offered at; named apart from the bounty reward entry's own minGreedTier. */
        @Expose
        private int minTier = 0;
        @Expose
        private int maxTier = -1;

        public TradeEntry() {}

        public TradeEntry(ItemStack itemStack, int minAmount, int maxAmount, int minCoinCost, int maxCoinCost, int weight) {
            this.type = "item";
            this.itemStack = itemStack;
            this.minAmount = minAmount;
            this.maxAmount = maxAmount;
            this.minCoinCost = minCoinCost;
            this.maxCoinCost = maxCoinCost;
            this.weight = weight;
        }

        public String getType() {
            return type != null ? type : "item";
        }

        public boolean isRandomEtching() {
            return "random_etching".equals(getType());
        }

        public int getWeight() {
            return weight;
        }

        public ItemStack getItemStack() {
            return itemStack;
        }

        public int getMinAmount() {
            return minAmount;
        }

        public int getMaxAmount() {
            return maxAmount;
        }

        public String getPoolId() {
            return poolId;
        }
    }

    public static class PoolEntry {
        @Expose
        private String type = "item";
        @Expose
        private int weight = 1;
        @Expose
        private int minGreedTier = 0;
        @Expose
        private int maxGreedTier = -1;
        @Expose
        private ItemStack itemStack;
        @Expose
        private CatalystBuilder catalyst;
        @Expose
        private InscriptionBuilder inscription;
        @Expose
        private CrystalBuilder crystal;
        /** A cost range of the pool entry's own; without one the trade entry's rolled cost is kept. */
        @Expose
        private Integer minCoinCost;
        @Expose
        private Integer maxCoinCost;

        /** The entry's own cost when it has a range, else the trade entry's cost it was given. */
        public int rollCoinCost(Random random, int entryCost) {
            if (this.minCoinCost == null || this.maxCoinCost == null) {
                return entryCost;
            }
            return this.minCoinCost + random.nextInt(Math.max(1, this.maxCoinCost - this.minCoinCost + 1));
        }

        public String getType() { return type != null ? type : "item"; }
        public int getWeight() { return weight; }
        public int getMinGreedTier() { return minGreedTier; }
        public int getMaxGreedTier() { return maxGreedTier; }
        public ItemStack getItemStack() { return itemStack; }
        public CatalystBuilder getCatalyst() { return catalyst; }
        public InscriptionBuilder getInscription() { return inscription; }
        public CrystalBuilder getCrystal() { return crystal; }
    }

    public static class CatalystBuilder {
        @Expose
        private selnenor.vault.core.world.roll.IntRoll size = selnenor.vault.core.world.roll.IntRoll.ofUniform(0, 1);
        @Expose
        private String modifierPool;
        @Expose
        private int minModifiers = 0;
        @Expose
        private int maxModifiers = 0;
        @Expose
        private boolean isSuper = true;
        @Expose
        private boolean greedy = false;

        public CatalystBuilder() {}
        public CatalystBuilder(selnenor.vault.core.world.roll.IntRoll size, String modifierPool, int minModifiers, int maxModifiers, boolean isSuper) {
            this.size = size;
            this.modifierPool = modifierPool;
            this.minModifiers = minModifiers;
            this.maxModifiers = maxModifiers;
            this.isSuper = isSuper;
        }
        public int rollSize(selnenor.vault.core.random.RandomSource random) { return this.size.get(random); }
        @lombok.Generated
        public String getModifierPool() { return this.modifierPool; }
        @lombok.Generated
        public int getMinModifiers() { return this.minModifiers; }
        @lombok.Generated
        public int getMaxModifiers() { return this.maxModifiers; }
        @lombok.Generated
        public boolean isSuper() { return this.isSuper; }
        public boolean isGreedy() { return this.greedy; }
    }

    public static class InscriptionBuilder {
        @Expose
        private java.util.List<RoomEntry> rooms = new java.util.ArrayList<>();
        @Expose
        private int minTime = 0;
        @Expose
        private int maxTime = 0;
        @Expose
        private String modifierPool;
        @Expose
        private int minModifiers = 0;
        @Expose
        private int maxModifiers = 0;
        @Expose
        private boolean isSuper = true;
        @Expose
        private Integer color;

        private static InscriptionBuilder ofRoomType(String roomType, int color, int minTime, int maxTime) {
            InscriptionBuilder builder = new InscriptionBuilder();
            builder.rooms = new java.util.ArrayList<>(java.util.List.of(new RoomEntry(roomType, 1, color)));
            builder.minTime = minTime;
            builder.maxTime = maxTime;
            builder.color = color;
            return builder;
        }

        public java.util.List<RoomEntry> getRooms() {
            return rooms != null ? rooms : java.util.Collections.emptyList();
        }
        public int getMinTime() { return minTime; }
        public int getMaxTime() { return maxTime; }
        public String getModifierPool() { return modifierPool; }
        public int getMinModifiers() { return minModifiers; }
        public int getMaxModifiers() { return maxModifiers; }
        public boolean isSuper() { return isSuper; }
        public Integer getColor() { return color; }
    }

    public static class CrystalBuilder {
        @lombok.Getter @Expose
        private String modifierPool;
        @lombok.Getter @Expose
        private int minModifiers = 0;
        @lombok.Getter @Expose
        private int maxModifiers = 0;
        @lombok.Getter @Expose
        private String modifierPoolTwo;
        @lombok.Getter @Expose
        private int minModifiersTwo = 0;
        @lombok.Getter @Expose
        private int maxModifiersTwo = 0;
        @lombok.Getter @Expose
        private String modifierPoolThree;
        @lombok.Getter @Expose
        private int minModifiersThree = 0;
        @lombok.Getter @Expose
        private int maxModifiersThree = 0;
    }

    public static class RoomEntry {
        @Expose
        private String pool;
        @Expose
        private String roomType;
        @Expose
        private int count = 1;
        @Expose
        private int color = 0xFFFFFF;

        public RoomEntry() {}
        private RoomEntry(String roomType, int count, int color) {
            this.roomType = roomType;
            this.count = count;
            this.color = color;
        }

        public String getPool() { return pool; }
        public String getRoomType() { return roomType; }
        public int getCount() { return count; }
        public int getColor() { return color; }
    }

    public static class WeightedRoomPool {
        @Expose
        private String pool;
        @Expose
        private int weight = 1;
        @Expose
        private int model = 0;

        public WeightedRoomPool() {}
        public WeightedRoomPool(String pool, int weight, int model) {
            this.pool = pool;
            this.weight = weight;
            this.model = model;
        }

        public String getPool() { return pool; }
        public int getWeight() { return weight; }
        public int getModel() { return model; }
    }

    public static class WeightedModifier {
        @Expose
        private String modifier;
        @Expose
        private int weight = 1;

        public WeightedModifier() {}
        public WeightedModifier(String modifier, int weight) {
            this.modifier = modifier;
            this.weight = weight;
        }

        public String getModifier() { return modifier; }
        public int getWeight() { return weight; }
    }
}
