/*
 * Inverts the result of one wrapped condition. Serialization delegates entirely to the shared
 * condition adapter. The wrapped condition's own JSON object or NBT compound is written and read
 * directly, with no wrapper key of this class's own.
 */
package selnenor.vault.core.world.template.data.condition;

import com.google.gson.JsonObject;

import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.world.template.context.TemplatePoolContext;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public class NegateCondition extends TemplatePoolCondition {
    private TemplatePoolCondition condition;

    public NegateCondition() { }

    public NegateCondition(TemplatePoolCondition condition) {
        this.condition = condition;
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // The adapter's output is cast to a compound, so the adapter must produce a compound tag
        // for the wrapped condition.
        return ADAPTER.writeNbt(this.condition).map(tag -> (CompoundTag) tag);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.condition = ADAPTER.readNbt(nbt).orElse(null);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return ADAPTER.writeJson(this.condition).map(tag -> (JsonObject) tag);
    }

    @Override
    public void readJson(JsonObject json) {
        // The whole object is handed to the adapter, because it is the wrapped condition's own
        // encoding.
        this.condition = ADAPTER.readJson(json).orElse(null);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        ADAPTER.writeBits(this.condition, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        this.condition = ADAPTER.readBits(buffer).orElse(null);
    }

    @Override
    public boolean test(@Nullable TemplatePoolContext context) {
        return !this.condition.test(context);
    }

    @Override
    public TemplatePoolCondition copy() {
        // The new instance refers to the same wrapped condition object, not a copy of it.
        return new NegateCondition(this.condition);
    }
}
