/*
 * Base for the greed-risk timers, pairing a Config that holds an IntRoll range with a flag
 * recording whether onPopulate has run. Subclasses roll their target from the range on the first
 * population and decide expiry and progress. Every serialized form depends on the flag: an
 * unpopulated timer is written as its config's own fields, while a populated one nests the config
 * under "config" so subclass counters sit beside it. Readers restore the flag from the shape they
 * find, and Adapter picks the concrete subclass by a type name.
 */
package selnenor.vault.core.vault.greed.risk.time;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.TypeSupplierAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.world.roll.IntRoll;

import java.util.Objects;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.nbt.CompoundTag;

public abstract class GreedRiskTime<C extends GreedRiskTime.Config> implements ISerializable<CompoundTag, JsonObject> {
    @Getter
    private final C config;
    @Getter
    @Setter
    private boolean populated;

    protected GreedRiskTime(C config) {
        this.config = config;
    }

    /**
     * Returns the flag as it was before this call and leaves it true, which lets subclasses tell a
     * first population from a repeat.
     */
    public boolean onPopulate(RandomSource random) {
        boolean wasPopulated = this.isPopulated();
        this.setPopulated(true);
        return wasPopulated;
    }

    public abstract boolean isExpired();
    public abstract float getProgress();

    @Override
    public void writeBits(BitBuffer buffer) {
        this.config.writeBits(buffer);
        Adapters.BOOLEAN.writeBits(this.populated, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        this.config.readBits(buffer);
        // Unlike the other fields read here, a missing populated bit throws from orElseThrow
        // instead of taking a default.
        this.populated = Adapters.BOOLEAN.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Unpopulated entries keep the config flat; populated ones nest it under "config"
        return Optional.of(new CompoundTag()).map(nbt -> {
            if (!this.populated) {
                CompoundTag other = this.config.writeNbt().orElseThrow();
                other.m_128431_().forEach(key -> nbt.m_128365_(key, Objects.requireNonNull(other.m_128423_(key))));
            } else {
                nbt.m_128365_("config", this.config.writeNbt().orElseThrow());
            }

            return nbt;
        });
    }

    /**
     * Mirrors writeNbt: the first branch reads a flat config and marks the timer unpopulated, and
     * the second reads the nested compound and marks it populated.
     */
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

    @Override
    public Optional<JsonObject> writeJson() {
        return Optional.of(new JsonObject()).map(json -> {
            if (!this.populated) {
                // Copies each top-level entry of the config's JSON, which Config fills only with
                // "range", so an unpopulated timer reads back like a bare config.
                this.config.writeJson().orElseThrow().entrySet().forEach(e -> json.add(e.getKey(), e.getValue()));
            } else {
                json.add("config", this.config.writeJson().orElseThrow());
            }

            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        // A "config" member marks a populated timer, and otherwise the object itself is treated as
        // the config, so Config fields must never use the key "config".
        if (!json.has("config")) {
            this.config.readJson(json);
            this.populated = false;
        } else {
            this.config.readJson(json.getAsJsonObject("config"));
            this.populated = true;
        }
    }

    /**
     * Holds the IntRoll that subclasses roll their target from; each of its readers falls back to
     * a constant 0 roll when "range" is missing or unreadable.
     */
    public static class Config implements ISerializable<CompoundTag, JsonObject> {
        @Getter
        private IntRoll range;

        public Config() {
            // A constant 0 range rolls a target of 0, so a timer built with this config is expired
            // from the start.
            this.range = IntRoll.ofConstant(0);
        }

        public Config(IntRoll range) {
            this.range = range;
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            Adapters.INT_ROLL.writeBits(this.range, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            this.range = Adapters.INT_ROLL.readBits(buffer).orElse(IntRoll.ofConstant(0));
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            CompoundTag nbt = new CompoundTag();
            Adapters.INT_ROLL.writeNbt(this.range).ifPresent(tag -> nbt.m_128365_("range", tag));
            return Optional.of(nbt);
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            this.range = Adapters.INT_ROLL.readNbt(nbt.m_128423_("range")).orElse(IntRoll.ofConstant(0));
        }

        @Override
        public Optional<JsonObject> writeJson() {
            JsonObject json = new JsonObject();
            Adapters.INT_ROLL.writeJson(this.range).ifPresent(tag -> json.add("range", tag));
            return Optional.of(json);
        }

        @Override
        public void readJson(JsonObject json) {
            this.range = Adapters.INT_ROLL.readJson(json.get("range")).orElse(IntRoll.ofConstant(0));
        }
    }

    public static final Adapter ADAPTER = new Adapter();

    /**
     * Maps the names "ticks" and "rooms" to the two subclasses, with "type" passed to the base
     * adapter; each subclass is created through its no-arg constructor, so it starts with a
     * default Config until data is read into it.
     */
    public static class Adapter extends TypeSupplierAdapter<GreedRiskTime<?>> {
        public Adapter() {
            super("type", true);
            this.register("ticks", GreedRiskTickTime.class, GreedRiskTickTime::new);
            this.register("rooms", GreedRiskRoomTime.class, GreedRiskRoomTime::new);
        }
    }
}
