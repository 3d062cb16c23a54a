/*
 * Keeps running totals for a vault: chests and barrels counted per chest type and rarity, mob
 * kills per entity id, and a plain champion kill count. Every field is registered for both disk
 * and client transfer. The constructor creates the three maps, while the champion count starts
 * absent and reads as 0. Callers add through the add methods, which ignore null or non-positive
 * input. Reading back goes through the get and forEach methods, which tolerate missing fields.
 * Chest and barrel maps store their keys as "TYPE:RARITY" strings and parse them back into enum
 * pairs when iterated.
 */
package selnenor.vault.core.vault.stat;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.util.VaultRarity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class LiveStatSummary extends DataObject<LiveStatSummary> {
    public static final FieldRegistry FIELDS = new FieldRegistry();

    public static final FieldKey<CountMap> CHESTS = FieldKey.of("chests", CountMap.class)
            .with(Version.v1_0, CompoundAdapter.of(CountMap::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public static final FieldKey<CountMap> BARRELS = FieldKey.of("barrels", CountMap.class)
            .with(Version.v1_0, CompoundAdapter.of(CountMap::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public static final FieldKey<ResourceCountMap> MOBS_KILLED = FieldKey.of("mobs_killed", ResourceCountMap.class)
            .with(Version.v1_0, CompoundAdapter.of(ResourceCountMap::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Registered at a later version than the other fields and not set in the constructor, so data
     * without it leaves the field absent.
     */
    public static final FieldKey<Integer> CHAMPIONS_KILLED = FieldKey.of("champions_killed", Integer.class)
            .with(Version.v1_72, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public LiveStatSummary() {
        this.set(CHESTS, new CountMap());
        this.set(BARRELS, new CountMap());
        this.set(MOBS_KILLED, new ResourceCountMap());
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    /**
     * Uses ensure rather than get, so clearing works even when a map field is missing, for example
     * after loading data that lacks it.
     */
    public void clearCounts() {
        ensure(CHESTS, CountMap::new).clear();
        ensure(BARRELS, CountMap::new).clear();
        ensure(MOBS_KILLED, ResourceCountMap::new).clear();
    }

    /**
     * Each call adds exactly one chest; null type or rarity is ignored rather than stored.
     */
    public void addChest(VaultChestType type, VaultRarity rarity) {
        if (type == null || rarity == null) {
            return;
        }

        ensure(CHESTS, CountMap::new).add(type, rarity, 1);
    }

    public void addBarrel(VaultChestType type, VaultRarity rarity) {
        if (type == null || rarity == null) {
            return;
        }

        ensure(BARRELS, CountMap::new).add(type, rarity, 1);
    }

    public void addMobKill(ResourceLocation entityTypeId) {
        this.addMobKills(entityTypeId, 1);
    }

    /**
     * Zero or negative amounts are dropped, so counts only ever grow through this path.
     */
    public void addMobKills(ResourceLocation entityTypeId, int amount) {
        if (entityTypeId == null || amount <= 0) {
            return;
        }

        ensure(MOBS_KILLED, ResourceCountMap::new).add(entityTypeId, amount);
    }

    public void addChampionKills(int amount) {
        if (amount <= 0) {
            return;
        }

        // Reads through getChampionKills so the first addition starts from 0. For example, absent
        // plus 3 stores 3, then adding 2 stores 5.
        this.set(CHAMPIONS_KILLED, this.getChampionKills() + amount);
    }

    public int getChampionKills() {
        return this.has(CHAMPIONS_KILLED) ? this.get(CHAMPIONS_KILLED) : 0;
    }

    public int getChestCount(VaultChestType type, VaultRarity rarity) {
        return this.has(CHESTS) ? this.get(CHESTS).getCount(type, rarity) : 0;
    }

    public int getBarrelCount(VaultChestType type, VaultRarity rarity) {
        return this.has(BARRELS) ? this.get(BARRELS).getCount(type, rarity) : 0;
    }

    /**
     * The flag picks the barrel map when true and the chest map otherwise; a missing map means the
     * consumer is never called.
     */
    public void forEachChestCount(boolean barrels, ChestCountConsumer consumer) {
        FieldKey<CountMap> key = barrels ? BARRELS : CHESTS;
        CountMap counts = this.has(key) ? this.get(key) : null;
        if (counts == null) {
            return;
        }

        counts.forEachCount(consumer);
    }

    public void forEachMobKill(BiConsumer<ResourceLocation, Integer> consumer) {
        if (!this.has(MOBS_KILLED)) {
            return;
        }

        // Null stored counts are passed on as 0, so consumers always receive a number.
        this.get(MOBS_KILLED).forEach((id, count) -> consumer.accept(id, count == null ? 0 : count));
    }

    /**
     * Creates and stores the field's default only when it is missing, and returns the stored
     * instance so callers mutate the field itself.
     */
    private <T> T ensure(FieldKey<T> key, Supplier<T> supplier) {
        if (!this.has(key)) {
            this.set(key, supplier.get());
        }
        return this.get(key);
    }

    public static class CountMap extends DataMap<CountMap, String, Integer> {
        public CountMap() {
            super(new HashMap<>(), Adapters.UTF_8, Adapters.INT_SEGMENTED_7);
        }

        /**
         * Adds onto any existing count for the pair; for example, 3 stored plus amount 2 stores 5.
         */
        public void add(VaultChestType type, VaultRarity rarity, int amount) {
            if (type == null || rarity == null || amount <= 0) {
                return;
            }

            String key = key(type, rarity);
            this.put(key, this.getOrDefault(key, 0) + amount);
        }

        public int getCount(VaultChestType type, VaultRarity rarity) {
            if (type == null || rarity == null) {
                return 0;
            }

            return this.getOrDefault(key(type, rarity), 0);
        }

        public void forEachCount(ChestCountConsumer consumer) {
            for (Map.Entry<String, Integer> entry : this.entrySet()) {
                // Entries whose key does not parse back into a known type and rarity are skipped,
                // but they stay in the map.
                ChestKey key = parseKey(entry.getKey());
                if (key != null) {
                    consumer.accept(key.type(), key.rarity(), entry.getValue() == null ? 0 : entry.getValue());
                }
            }
        }

        /**
         * Uses the enum constant names joined by a colon, which parseKey reverses.
         */
        private static String key(VaultChestType type, VaultRarity rarity) {
            return type.name() + ":" + rarity.name();
        }

        private static ChestKey parseKey(String key) {
            // Splits at the first colon; a key with no colon cannot be parsed and yields null.
            int split = key.indexOf(':');
            if (split < 0) {
                return null;
            }

            try {
                VaultChestType type = VaultChestType.valueOf(key.substring(0, split));
                VaultRarity rarity = VaultRarity.valueOf(key.substring(split + 1));
                return new ChestKey(type, rarity);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    public record ChestKey(VaultChestType type, VaultRarity rarity) {
    }

    public static class ResourceCountMap extends DataMap<ResourceCountMap, ResourceLocation, Integer> {
        public ResourceCountMap() {
            super(new HashMap<>(), Adapters.IDENTIFIER, Adapters.INT_SEGMENTED_7);
        }

        /**
         * Same accumulation rule as CountMap.add, keyed directly by entity id.
         */
        public void add(ResourceLocation id, int amount) {
            if (id == null || amount <= 0) {
                return;
            }

            this.put(id, this.getOrDefault(id, 0) + amount);
        }
    }

    @FunctionalInterface
    public interface ChestCountConsumer {
        void accept(VaultChestType type, VaultRarity rarity, int amount);
    }
}
