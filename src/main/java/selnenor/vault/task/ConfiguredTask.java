/*
 * Gives a task a config object and a one-time roll. onAttach calls onPopulate only while the
 * populated flag is false and then sets it, so a saved or synced task keeps its rolled state
 * instead of rolling again. Each serialized form writes the parent's data, then the config, then
 * the flag, and readers take them back in that order. Loading from JSON always clears the flag, so
 * a task read from a file rolls fresh on its first attach.
 */
package selnenor.vault.task;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.BitBuffer;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/**
 * A task built from a config. Its rolled state is made once, in {@link #onPopulate}, the first
 * time it is attached; the populated flag is saved with it.
 */
public abstract class ConfiguredTask<C extends ConfiguredTask.Config> extends OperableTask {
    private final C config;
    private boolean populated;

    protected ConfiguredTask(C config) {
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

    public void onPopulate(TaskContext context) {}

    @Override
    public void onAttach(TaskContext context) {
        if (!this.populated) {
            // Population runs before super.onAttach, so whatever the parent does on attach already
            // sees the rolled state.
            this.onPopulate(context);
            this.populated = true;
        }
        super.onAttach(context);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        this.config.writeBits(buffer);
        Adapters.BOOLEAN.writeBits(this.populated, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.config.readBits(buffer);
        // The flag is read after the config, so subclasses that read their rolled data after
        // calling super can rely on it being set here.
        this.populated = Adapters.BOOLEAN.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            this.config.writeNbt().ifPresent(tag -> nbt.m_128365_("config", tag));
            nbt.m_128379_("populated", this.populated);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.config.readNbt(nbt.m_128469_("config"));
        this.populated = nbt.m_128471_("populated");
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            this.config.writeJson().ifPresent(value -> json.add("config", value));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // A nested "config" object wins; if "config" is absent or not an object, the task's own
        // object is used as the config source.
        JsonElement config = json.get("config");
        // Configs are written by hand in files, so a task may carry its config fields inline.
        this.config.readJson(config instanceof JsonObject object ? object : json);
        this.populated = false;
    }

    /**
     * The settings of a task. Subclasses add fields and chain their readers and writers.
     */
    public abstract static class Config implements ISerializable<CompoundTag, JsonObject> {
        @Override
        public void writeBits(BitBuffer buffer) {}

        @Override
        public void readBits(BitBuffer buffer) {}

        @Override
        public Optional<CompoundTag> writeNbt() {
            // Returns an empty tag rather than nothing, so subclass writers that map over it
            // always run.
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
}
