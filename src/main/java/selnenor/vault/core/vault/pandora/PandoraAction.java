/*
 * Defines the base for configurable actions that are populated, merged, expanded into leaf actions
 * and then activated in a world. Each action pairs a Config with a populated flag. The flag
 * decides how the config is laid out in NBT and JSON: inline while unpopulated, nested under
 * "config" once populated. The bit format always writes the config and then the flag. The nested
 * Adapter picks a concrete subclass by its "type" name. It also turns bare strings and arrays into
 * reference, pool or group actions. Composite subclasses override flatten to replace themselves
 * with the actions they resolve to.
 */
package selnenor.vault.core.vault.pandora;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.TypeSupplierAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public abstract class PandoraAction<C extends PandoraAction.Config> implements ISerializable<CompoundTag, JsonObject> {
    private final C config;
    /**
     * False until onPopulate runs or a nested "config" entry is read. It selects the inline or
     * nested serialized layout.
     */
    private boolean populated;

    protected PandoraAction(C config) {
        this.config = config;
    }

    public C getConfig() {
        return this.config;
    }

    public boolean isPopulated() {
        return this.populated;
    }

    public void setPopulated(boolean populated) {
        this.populated = populated;
    }

    /**
     * Returns the flag as it was before the call and leaves it true. The first call on a fresh
     * action returns false and every later call returns true.
     */
    public boolean onPopulate(RandomSource random) {
        boolean populated = this.isPopulated();
        this.setPopulated(true);
        return populated;
    }

    /**
     * Must return true only when the given action has been absorbed into this one; merge appends
     * the action as a separate entry when this returns false.
     */
    public abstract boolean onMerge(PandoraAction<?> action);

    public void onActivate(ServerLevel world, @Nullable ServerPlayer player, BlockPos blockPosition, RandomSource random) {}

    /**
     * By default the stream holds only this action. Subclasses that stand for other actions return
     * what they resolve to instead.
     */
    public Stream<PandoraAction<?>> flatten(RandomSource random, int vaultLevel) {
        return Stream.of(this);
    }

    /**
     * Clones by writing this action through the PANDORA_ACTION adapter into a bit buffer and
     * reading it back. The position reset is needed because reading must start at the first
     * written bit. The cast is unchecked, so T must match the runtime class. An empty read result
     * throws.
     */
    public <T extends PandoraAction<C>> T copy() {
        ArrayBitBuffer buffer = ArrayBitBuffer.empty();
        Adapters.PANDORA_ACTION.writeBits(this, buffer);
        buffer.setPosition(0);
        return (T) Adapters.PANDORA_ACTION.readBits(buffer).orElseThrow();
    }

    /**
     * Merges into a fresh list, so the input list is never modified.
     */
    public static List<PandoraAction<?>> merge(List<PandoraAction<?>> unmergedList) {
        return PandoraAction.merge(new ArrayList<>(), unmergedList);
    }

    /**
     * Each unmerged action is offered to the merged entries in order, and the first entry whose
     * onMerge accepts it absorbs it; otherwise it is appended. Appended actions can absorb later
     * ones. For example, with [A, B] where A accepts B, the result is [A]. mergedList is changed
     * in place and returned.
     */
    public static List<PandoraAction<?>> merge(List<PandoraAction<?>> mergedList, List<PandoraAction<?>> unmergedList) {
        for (PandoraAction<?> second : unmergedList) {
            boolean merged = false;

            for (PandoraAction<?> first : mergedList) {
                if (first.onMerge(second)) {
                    merged = true;
                    break;
                }
            }

            if (!merged) {
                mergedList.add(second);
            }
        }

        return mergedList;
    }

    /**
     * The base config holds no data: it writes no bits and an empty compound or object. Subclass
     * configs call these methods first and then add their own fields.
     */
    public static class Config implements ISerializable<CompoundTag, JsonObject> {
        public Config() {

        }

        @Override
        public void writeBits(BitBuffer buffer) {}

        @Override
        public void readBits(BitBuffer buffer) {}

        @Override
        public Optional<CompoundTag> writeNbt() {
            return Optional.of(new CompoundTag());
        }

        @Override
        public void readNbt(CompoundTag nbt) {}

        @Override
        public Optional<JsonObject> writeJson() {
            return Optional.of(new JsonObject());
        }

        @Override
        public void readJson(JsonObject json) {}
    }

    /**
     * The config bits come first and then the flag, and readBits reads them back in the same
     * order.
     */
    @Override
    public void writeBits(BitBuffer buffer) {
        this.config.writeBits(buffer);
        Adapters.BOOLEAN.writeBits(this.populated, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        this.config.readBits(buffer);
        this.populated = Adapters.BOOLEAN.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return Optional.of(new CompoundTag()).map(nbt -> {
            // Unpopulated actions store their config inline, populated ones under "config"
            if (!this.populated) {
                CompoundTag other = this.config.writeNbt().orElseThrow();
                other.m_128431_().forEach(key -> nbt.m_128365_(key, Objects.requireNonNull(other.m_128423_(key))));
            } else {
                nbt.m_128365_("config", this.config.writeNbt().orElseThrow());
            }

            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        if (!nbt.m_128441_("config")) {
            this.config.readNbt(nbt);
            this.populated = false;
        } else {
            this.config.readNbt(nbt.m_128469_("config"));
            this.populated = true;
        }
    }

    /**
     * When unpopulated, the config's top-level entries are copied into the result. For example, a
     * config of {"path":"p"} becomes {"path":"p"}, while a populated action gives
     * {"config":{"path":"p"}}.
     */
    @Override
    public Optional<JsonObject> writeJson() {
        return Optional.of(new JsonObject()).map(json -> {
            if (!this.populated) {
                this.config.writeJson().orElseThrow().entrySet().forEach(entry -> json.add(entry.getKey(), entry.getValue()));
            } else {
                json.add("config", this.config.writeJson().orElseThrow());
            }

            return json;
        });
    }

    /**
     * The presence of a "config" key both picks the layout and restores the flag, so a populated
     * action reads back as populated.
     */
    @Override
    public void readJson(JsonObject json) {
        if (!json.has("config")) {
            this.config.readJson(json);
            this.populated = false;
        } else {
            this.config.readJson(json.getAsJsonObject("config"));
            this.populated = true;
        }
    }

    /**
     * Maps each type name to its class and constructor; the "type" key of an object chooses which
     * subclass to build.
     */
    public static class Adapter extends TypeSupplierAdapter<PandoraAction<?>> {
        public Adapter() {
            super("type", true);
            this.register("reference", ReferencePandoraAction.class, ReferencePandoraAction::new);
            this.register("group", GroupPandoraAction.class, GroupPandoraAction::new);
            this.register("pool", PoolPandoraAction.class, PoolPandoraAction::new);
            this.register("tile_replace", TileReplacePandoraAction.class, TileReplacePandoraAction::new);
            this.register("loot_table", LootTablePandoraAction.class, LootTablePandoraAction::new);
            this.register("spawn_mobs", SpawnMobsPandoraAction.class, SpawnMobsPandoraAction::new);
            this.register("add_modifier", AddModifierPandoraAction.class, AddModifierPandoraAction::new);
            this.register("remove_modifier", RemoveModifierPandoraAction.class, RemoveModifierPandoraAction::new);
            this.register("discover_map", DiscoverMapPandoraAction.class, DiscoverMapPandoraAction::new);
        }

        @Override
        protected PandoraAction<?> readSuppliedNbt(Tag nbt) {
            // Shorthands: a string is a reference, a list with weighted entries is a pool, any other list is a group
            if (nbt instanceof StringTag stringTag) {
                return new ReferencePandoraAction(new ReferencePandoraAction.Config(stringTag.m_7916_()));
            } else if (nbt instanceof ListTag listTag) {
                if (!listTag.isEmpty() && listTag.get(0) instanceof CompoundTag entry && entry.m_128441_("weight")) {
                    CompoundTag action = new CompoundTag();
                    action.m_128359_("type", "pool");
                    action.m_128365_("pool", listTag);
                    PoolPandoraAction value = new PoolPandoraAction();
                    value.readNbt(action);
                    return value;
                } else {
                    CompoundTag action = new CompoundTag();
                    action.m_128359_("type", "group");
                    action.m_128365_("children", listTag);
                    GroupPandoraAction value = new GroupPandoraAction();
                    value.readNbt(action);
                    return value;
                }
            } else {
                return super.readSuppliedNbt(nbt);
            }
        }

        /**
         * Only the first array element is inspected. For example,
         * [{"type":"reference","path":"p","weight":2}] becomes a pool. ["a","b"] and [] become
         * groups, whose children are the array. A string "p" becomes a reference with path "p".
         * Any other value goes to the registered-type lookup.
         */
        @Override
        protected PandoraAction<?> readSuppliedJson(JsonElement json) {
            if (json instanceof JsonPrimitive primitive && primitive.isString()) {
                return new ReferencePandoraAction(new ReferencePandoraAction.Config(primitive.getAsString()));
            } else if (json instanceof JsonArray array) {
                if (!array.isEmpty() && array.get(0) instanceof JsonObject entry && entry.has("weight")) {
                    JsonObject action = new JsonObject();
                    action.addProperty("type", "pool");
                    action.add("pool", array);
                    PoolPandoraAction value = new PoolPandoraAction();
                    value.readJson(action);
                    return value;
                } else {
                    JsonObject action = new JsonObject();
                    action.addProperty("type", "group");
                    action.add("children", array);
                    GroupPandoraAction value = new GroupPandoraAction();
                    value.readJson(action);
                    return value;
                }
            } else {
                return super.readSuppliedJson(json);
            }
        }
    }
}
