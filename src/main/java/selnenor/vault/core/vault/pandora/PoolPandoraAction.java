/*
 * Picks one action at random from a weighted pool chosen by vault level, then expands that action
 * in its place. The config holds a LevelEntryList of LevelPools, each pairing a level with a
 * WeightedList of actions. flatten asks that list for the entry matching the level, draws a
 * weighted action, then copies, populates and flattens it recursively. The config reads and writes
 * bits, NBT and JSON. The text formats accept either a "levels" list or a single "pool" list, and
 * each entry is either an action object carrying "weight" or a {"value", "weight"} wrapper.
 */
package selnenor.vault.core.vault.pandora;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.array.ArrayAdapter;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public class PoolPandoraAction extends PandoraAction<PoolPandoraAction.Config> {
    public PoolPandoraAction() {
        super(new PoolPandoraAction.Config());
    }

    public PoolPandoraAction(PoolPandoraAction.Config config) {
        super(config);
    }

    /**
     * Never absorbs another action, so merge keeps each pool as its own entry.
     */
    @Override
    public boolean onMerge(PandoraAction<?> action) {
        return false;
    }

    /**
     * Returns an empty stream when no level entry matches or the matched pool is empty. The drawn
     * action is copied before onPopulate because the pool holds the same instance across calls.
     * Each call draws again, so repeated flattens can give different results. The recursion lets a
     * drawn pool or reference expand further.
     */
    @Override
    public Stream<PandoraAction<?>> flatten(RandomSource random, int vaultLevel) {
        Config.LevelPool pool = this.getConfig().pools.getForLevel(vaultLevel).orElse(null);

        if (pool == null || pool.pool.isEmpty()) {
            return Stream.empty();
        }

        return pool.pool.getRandom(random).map(action -> {
            action = action.copy();
            action.onPopulate(random);
            return action.flatten(random, vaultLevel);
        }).orElseGet(Stream::empty);
    }

    @Override
    public void onActivate(ServerLevel world, @Nullable ServerPlayer player, BlockPos blockPosition, RandomSource random) {
        super.onActivate(world, player, blockPosition, random);
        // Expands with vault level 0 and activates each resulting action at the same position,
        // with the same player and random source.
        this.flatten(random, 0).forEach(action -> action.onActivate(world, player, blockPosition, random));
    }

    public static class Config extends PandoraAction.Config {
        public static final ArrayAdapter<PandoraAction<?>> CHILDREN = Adapters.ofArray(PandoraAction[]::new, Adapters.PANDORA_ACTION);
        /**
         * Level entries in the order they were added or read; both readers clear it first.
         */
        private final LevelEntryList<LevelPool> pools;

        public Config() {
            this.pools = new LevelEntryList<>();
        }

        public Config(LevelEntryList<LevelPool> pools) {
            this.pools = pools;
        }

        /**
         * Bit layout: the count of levels, then for each level its number, its entry count, and
         * then each action followed by its weight. readBits must consume fields in exactly this
         * order.
         */
        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            Adapters.INT_SEGMENTED_3.writeBits(this.pools.size(), buffer);
            this.pools.forEach(level -> {
                Adapters.INT.writeBits(level.level, buffer);
                Adapters.INT_SEGMENTED_3.writeBits(level.pool.size(), buffer);
                level.pool.forEach((action, weight) -> {
                    Adapters.PANDORA_ACTION.writeBits(action, buffer);
                    Adapters.DOUBLE.writeBits(weight, buffer);
                });
            });
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            int size = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
            // Clearing here keeps a reused config from collecting entries from earlier reads.
            this.pools.clear();

            for (int i = 0; i < size; ++i) {
                LevelPool level = new LevelPool();
                level.level = Adapters.INT.readBits(buffer).orElse(0);
                int pSize = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();

                for (int j = 0; j < pSize; ++j) {
                    level.pool.add(Adapters.PANDORA_ACTION.readBits(buffer).orElseThrow(), Adapters.DOUBLE.readBits(buffer).orElseThrow());
                }

                this.pools.add(level);
            }
        }

        /**
         * Always writes the "levels" layout, never the single "pool" shorthand. A compound action
         * tag gets "weight" added directly, and any other tag is wrapped.
         */
        @Override
        public Optional<CompoundTag> writeNbt() {
            return Optional.of(new CompoundTag()).map(nbt -> {
                ListTag list = new ListTag();

                this.pools.forEach(level -> {
                    CompoundTag entry = new CompoundTag();
                    Adapters.INT.writeNbt(level.level).ifPresent(t -> entry.m_128365_("level", t));
                    ListTag pool = new ListTag();
                    level.pool.forEach((action, weight) -> {
                        Adapters.PANDORA_ACTION.writeNbt(action).map(tag -> {
                            if (tag instanceof CompoundTag compound) {
                                Adapters.DOUBLE.writeNbt(weight).ifPresent(w -> compound.m_128365_("weight", w));
                                return compound;
                            }

                            // Non-compound actions are wrapped so the weight can be attached
                            CompoundTag inner = new CompoundTag();
                            inner.m_128365_("value", tag);
                            Adapters.DOUBLE.writeNbt(weight).ifPresent(w -> inner.m_128365_("weight", w));
                            return inner;
                        }).ifPresent(pool::add);
                    });
                    entry.m_128365_("pool", pool);
                    list.add(entry);
                });

                nbt.m_128365_("levels", list);
                return nbt;
            });
        }

        /**
         * Reads the same "levels" and single "pool" layouts and the same entry shapes as readJson.
         */
        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            this.pools.clear();

            if (nbt.m_128423_("levels") instanceof ListTag levels) {
                for (int i = 0; i < levels.size(); ++i) {
                    CompoundTag entry = levels.m_128728_(i);
                    LevelPool level = new LevelPool();
                    level.level = Adapters.INT.readNbt(entry.m_128423_("level")).orElse(0);

                    if (entry.m_128423_("pool") instanceof ListTag pool) {
                        for (int j = 0; j < pool.size(); ++j) {
                            CompoundTag poolEntry = pool.m_128728_(j);
                            if (!poolEntry.m_128441_("type") && poolEntry.m_128441_("value") && poolEntry.m_128441_("weight")) {
                                level.pool.put(
                                    Adapters.PANDORA_ACTION.readNbt(poolEntry.m_128423_("value")).orElseThrow(),
                                    Adapters.DOUBLE.readNbt(poolEntry.m_128423_("weight")).orElseThrow()
                                );
                            } else {
                                level.pool.put(
                                    Adapters.PANDORA_ACTION.readNbt(poolEntry).orElseThrow(),
                                    Adapters.DOUBLE.readNbt(poolEntry.m_128423_("weight")).orElseThrow()
                                );
                            }
                        }
                    }

                    this.pools.add(level);
                }
            } else if (nbt.m_128423_("pool") instanceof ListTag list) {
                LevelPool level = new LevelPool();

                for (int i = 0; i < list.size(); ++i) {
                    CompoundTag entry = list.m_128728_(i);
                    if (!entry.m_128441_("type") && entry.m_128441_("value") && entry.m_128441_("weight")) {
                        level.pool.put(
                            Adapters.PANDORA_ACTION.readNbt(entry.m_128423_("value")).orElseThrow(),
                            Adapters.DOUBLE.readNbt(entry.m_128423_("weight")).orElseThrow()
                        );
                    } else {
                        level.pool.put(
                            Adapters.PANDORA_ACTION.readNbt(entry).orElseThrow(),
                            Adapters.DOUBLE.readNbt(entry.m_128423_("weight")).orElseThrow()
                        );
                    }
                }

                this.pools.add(level);
            }
        }

        /**
         * Always writes the "levels" form. An object action gets its weight added as a "weight"
         * key. Any other JSON the adapter emits is wrapped as {"value": action, "weight": weight},
         * which readJson recognises by "value" and "weight" with no "type".
         */
        @Override
        public Optional<JsonObject> writeJson() {
            return Optional.of(new JsonObject()).map(json -> {
                JsonArray levels = new JsonArray();

                this.pools.forEach(lvl -> {
                    JsonObject obj = new JsonObject();
                    Adapters.INT.writeJson(lvl.level).ifPresent(t -> obj.add("level", t));
                    JsonArray pool = new JsonArray();
                    lvl.pool.forEach((action, weight) -> {
                        Adapters.PANDORA_ACTION.writeJson(action).map(tag -> {
                            if (tag instanceof JsonObject object) {
                                Adapters.DOUBLE.writeJson(weight).ifPresent(w -> object.add("weight", w));
                                return object;
                            }

                            JsonObject e = new JsonObject();
                            e.add("value", tag);
                            Adapters.DOUBLE.writeJson(weight).ifPresent(w -> e.add("weight", w));
                            return e;
                        }).ifPresent(pool::add);
                    });
                    obj.add("pool", pool);
                    levels.add(obj);
                });

                json.add("levels", levels);
                return json;
            });
        }

        /**
         * "levels" takes precedence over "pool". A level object without "level" gets level 0. One
         * without a "pool" array is still added, with an empty pool. A non-object element throws
         * in getAsJsonObject, and an empty result from either adapter throws. If neither key holds
         * an array, pools stays empty and flatten yields nothing.
         */
        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            this.pools.clear();

            if (json.get("levels") instanceof JsonArray levels) {
                for (int i = 0; i < levels.size(); ++i) {
                    JsonObject obj = levels.get(i).getAsJsonObject();
                    LevelPool level = new LevelPool();
                    level.level = Adapters.INT.readJson(obj.get("level")).orElse(0);

                    if (obj.get("pool") instanceof JsonArray pool) {
                        for (int j = 0; j < pool.size(); ++j) {
                            JsonObject entry = pool.get(j).getAsJsonObject();
                            // Wrapper entries need "value" and "weight" and no "type". Otherwise
                            // the whole entry, "weight" key included, is handed to the action
                            // adapter and its "weight" is read separately.
                            if (!entry.has("type") && entry.has("value") && entry.has("weight")) {
                                level.pool.put(
                                        Adapters.PANDORA_ACTION.readJson(entry.get("value")).orElseThrow(),
                                        Adapters.DOUBLE.readJson(entry.get("weight")).orElseThrow()
                                );
                            } else {
                                level.pool.put(
                                        Adapters.PANDORA_ACTION.readJson(entry).orElseThrow(),
                                        Adapters.DOUBLE.readJson(entry.get("weight")).orElseThrow()
                                );
                            }
                        }
                    }

                    this.pools.add(level);
                }
            } else if (json.get("pool") instanceof JsonArray list) {
                LevelPool level = new LevelPool();

                for (int i = 0; i < list.size(); ++i) {
                    JsonObject entry = list.get(i).getAsJsonObject();
                    if (!entry.has("type") && entry.has("value") && entry.has("weight")) {
                        level.pool.put(
                                Adapters.PANDORA_ACTION.readJson(entry.get("value")).orElseThrow(),
                                Adapters.DOUBLE.readJson(entry.get("weight")).orElseThrow()
                        );
                    } else {
                        level.pool.put(
                                Adapters.PANDORA_ACTION.readJson(entry).orElseThrow(),
                                Adapters.DOUBLE.readJson(entry.get("weight")).orElseThrow()
                        );
                    }
                }

                this.pools.add(level);
            }
        }

        /**
         * Returns the stored instance rather than a copy, unlike flatten. It is empty when no
         * level entry matches or the pool yields nothing.
         */
        public Optional<PandoraAction<?>> getRandom(int level, RandomSource random) {
            return this.pools.getForLevel(level).flatMap(lvl -> lvl.pool.getRandom(random));
        }

        /**
         * getLevel exposes the level to LevelEntryList so getForLevel can choose an entry.
         */
        public static class LevelPool implements LevelEntryList.ILevelEntry {
            @Expose
            int level;

            @Expose
            WeightedList<PandoraAction<?>> pool = new WeightedList<>();

            public LevelPool() {

            }

            public LevelPool(int level, WeightedList<PandoraAction<?>> pool) {
                this.level = level;
                this.pool = pool;
            }

            @Override
            public int getLevel() {
                return this.level;
            }
        }
    }
}
