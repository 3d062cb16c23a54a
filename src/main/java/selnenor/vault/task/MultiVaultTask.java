/*
 * Decides completion over NodeTask's children by a mode and appends that mode to each serialized
 * form after the node's own data. ALL requires every child to pass TaskTargets.isFullyCompleted;
 * ANY requires one. Every read that finds no usable mode falls back to ALL, which is also the
 * default when the no-argument constructor is used.
 */
package selnenor.vault.task;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.task.board.TaskTargets;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/**
 * Its child tasks keep their progress from vault to vault. In {@link Mode#ALL} every child must be
 * done, in {@link Mode#ANY} one is enough.
 */
public class MultiVaultTask extends NodeTask {
    /**
     * Built in NAME mode, which matches the name strings that writeNbt and writeJson store
     * directly.
     */
    private static final EnumAdapter<Mode> MODE = Adapters.ofEnum(Mode.class, EnumAdapter.Mode.NAME);

    private Mode mode = Mode.ALL;

    public MultiVaultTask() {
    }

    public MultiVaultTask(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return this.mode;
    }

    @Override
    public boolean isCompleted() {
        // With no children both modes answer false, unlike NodeTask, which answers true for an
        // empty list; allMatch on an empty stream would also give true.
        if (this.children.isEmpty()) {
            return false;
        }
        return this.mode == Mode.ALL
                ? this.children.stream().allMatch(TaskTargets::isFullyCompleted)
                : this.children.stream().anyMatch(TaskTargets::isFullyCompleted);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        MODE.writeBits(this.mode, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // A mode that cannot be read from bits leaves the task in ALL.
        this.mode = MODE.readBits(buffer).orElse(Mode.ALL);
    }

    /** The mode is kept by name under "mode". */
    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            nbt.m_128359_("mode", this.mode.name());
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.mode = MODE.readNbt(nbt.m_128423_("mode")).orElse(Mode.ALL);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            json.addProperty("mode", this.mode.name());
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // A missing "mode" key gives ALL.
        this.mode = MODE.readJson(json.get("mode")).orElse(Mode.ALL);
    }

    public enum Mode {
        ALL, ANY
    }
}
