// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.storage.loot.LootContext (only what the mod uses).
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

import javax.annotation.Nullable;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.function.Consumer;

public class LootContext {
    private final Random random;
    private final float luck;
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;
    private final Map<ResourceLocation, DynamicDrop> dynamicDrops;
    /** Forge: the id of the table being rolled, set by whoever rolls it by id. */
    private ResourceLocation queriedLootTableId;

    LootContext(Random random, float luck, ServerLevel level, Map<LootContextParam<?>, Object> params, Map<ResourceLocation, DynamicDrop> dynamicDrops) {
        this.dynamicDrops = dynamicDrops;
        this.random = random;
        this.luck = luck;
        this.level = level;
        this.params = params;
    }

    public void setQueriedLootTableId(ResourceLocation queriedLootTableId) {
        if (this.queriedLootTableId == null && queriedLootTableId != null) {
            this.queriedLootTableId = queriedLootTableId;
        }
    }

    public ResourceLocation getQueriedLootTableId() {
        return this.queriedLootTableId == null ? new ResourceLocation("forge", "unknown_loot_table") : this.queriedLootTableId;
    }

    public boolean m_78936_(LootContextParam<?> param) {
        return this.params.containsKey(param);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_165124_(LootContextParam<T> param) {
        T value = (T) this.params.get(param);
        if (value == null) {
            throw new NoSuchElementException(param.m_81284_().toString());
        }
        return value;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T m_78953_(LootContextParam<T> param) {
        return (T) this.params.get(param);
    }

    public Random m_78933_() {
        return this.random;
    }

    public float m_78945_() {
        return this.luck;
    }

    public ServerLevel m_78952_() {
        return this.level;
    }

    public void m_78942_(ResourceLocation name, Consumer<ItemStack> output) {
        DynamicDrop drop = this.dynamicDrops.get(name);
        if (drop != null) {
            drop.m_78987_(this, output);
        }
    }

    @FunctionalInterface
    public interface DynamicDrop {
        void m_78987_(LootContext context, Consumer<ItemStack> output);
    }

    public static class Builder {
        private final Map<ResourceLocation, DynamicDrop> dynamicDrops = new HashMap<>();
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();
        private Random random;
        private float luck;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public Builder m_78977_(Random random) {
            this.random = random;
            return this;
        }

        public Builder m_78965_(long seed) {
            if (seed != 0L) {
                this.random = new Random(seed);
            }
            return this;
        }

        public Builder m_78963_(float luck) {
            this.luck = luck;
            return this;
        }

        public Builder m_78979_(ResourceLocation name, DynamicDrop drop) {
            this.dynamicDrops.put(name, drop);
            return this;
        }

        public <T> Builder m_78972_(LootContextParam<T> param, T value) {
            this.params.put(param, value);
            return this;
        }

        public <T> Builder m_78984_(LootContextParam<T> param, @Nullable T value) {
            if (value == null) {
                this.params.remove(param);
            } else {
                this.params.put(param, value);
            }
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> T m_78970_(LootContextParam<T> param) {
            T value = (T) this.params.get(param);
            if (value == null) {
                throw new IllegalArgumentException("No parameter " + param);
            }
            return value;
        }

        @Nullable
        @SuppressWarnings("unchecked")
        public <T> T m_78982_(LootContextParam<T> param) {
            return (T) this.params.get(param);
        }

        public ServerLevel m_78962_() {
            return this.level;
        }

        public LootContext m_78975_(LootContextParamSet set) {
            for (LootContextParam<?> required : set.m_81394_()) {
                if (!this.params.containsKey(required)) {
                    throw new IllegalArgumentException("Missing required parameter " + required);
                }
            }
            Random rng = this.random == null ? new Random() : this.random;
            // The game's create also takes the server's loot tables and predicate manager from the
            // level and gives them to the context, so that table and condition references can be
            // resolved. This stub's context carries only the random, luck, level, parameters and
            // dynamic drops.
            return new LootContext(rng, this.luck, this.level, new HashMap<>(this.params), new HashMap<>(this.dynamicDrops));
        }
    }
}
