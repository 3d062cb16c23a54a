/*
 * Combines two optional child conditions. The first is tried, and the second is consulted only
 * when the first is absent or fails. Because the result is true if either child passes, it acts as
 * a short-circuit OR rather than a branch. Children are serialized recursively through the shared
 * condition adapter under "if" and "else", and a missing child is left out. The bit format puts an
 * absence flag before each child, so writeBits and readBits must handle the two children in the
 * same order.
 */
package selnenor.vault.core.world.template.data.condition;

import com.google.gson.JsonObject;

import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.world.template.context.TemplatePoolContext;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

public class IfElseCondition extends TemplatePoolCondition {
    private TemplatePoolCondition ifCondition;
    private TemplatePoolCondition elseCondition;

    public IfElseCondition() {
    }

    public IfElseCondition(@Nullable TemplatePoolCondition ifCondition, @Nullable TemplatePoolCondition elseCondition) {
        this.ifCondition = ifCondition;
        this.elseCondition = elseCondition;
    }

    @Nullable
    public TemplatePoolCondition getIfCondition() {
        return ifCondition;
    }

    @Nullable
    public TemplatePoolCondition getElseCondition() {
        return elseCondition;
    }

    @Override
    public boolean test(@Nullable TemplatePoolContext context) {
        // Example: if the first child returns false and the second returns true, the result is
        // true. With both children null, the method falls through to false.
        if(this.ifCondition != null)
            if(this.ifCondition.test(context))
                return true;

        if(this.elseCondition != null)
            return this.elseCondition.test(context);

        return false;
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();

        if(this.ifCondition != null)
            ADAPTER.writeJson(this.ifCondition).ifPresent(value -> json.add("if", value));

        if(this.elseCondition != null)
            ADAPTER.writeJson(this.elseCondition).ifPresent(value -> json.add("else", value));

        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        // An absent key leaves the current field unchanged instead of clearing it, so reading into
        // a reused instance can keep an older child.
        if(json.has("if"))
            this.ifCondition = ADAPTER.readJson(json.get("if")).orElse(null);

        if(json.has("else"))
            this.elseCondition = ADAPTER.readJson(json.get("else")).orElse(null);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag tag = new CompoundTag();

        if(this.ifCondition != null)
            ADAPTER.writeNbt(this.ifCondition).ifPresent(value -> tag.m_128365_("if", value));

        if(this.elseCondition != null)
            ADAPTER.writeNbt(this.elseCondition).ifPresent(value -> tag.m_128365_("else", value));

        return Optional.of(tag);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // Same rule as the JSON reader: a missing key keeps whatever child was already set.
        if(nbt.m_128441_("if"))
            this.ifCondition = ADAPTER.readNbt(nbt.m_128469_("if")).orElse(null);

        if(nbt.m_128441_("else"))
            this.elseCondition = ADAPTER.readNbt(nbt.m_128469_("else")).orElse(null);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // Each condition is preceded by a flag that is true when it is absent
        buffer.writeBoolean(this.ifCondition == null);
        if(this.ifCondition != null)
            ADAPTER.writeBits(this.ifCondition, buffer);

        buffer.writeBoolean(this.elseCondition == null);
        if(this.elseCondition != null)
            ADAPTER.writeBits(this.elseCondition, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        // A false flag means a child follows. The flags are read in the same order they were
        // written, first then second; otherwise the second child's bits would be misread.
        if(!buffer.readBoolean()) {
            this.ifCondition = ADAPTER.readBits(buffer).orElse(null);
        }

        if(!buffer.readBoolean()) {
            this.elseCondition = ADAPTER.readBits(buffer).orElse(null);
        }
    }

    @Override
    public TemplatePoolCondition copy() {
        // Each present child is copied through its own copy method, and a null child stays null.
        TemplatePoolCondition ifCopy = this.ifCondition == null ? null : this.ifCondition.copy();
        TemplatePoolCondition elseCopy = this.elseCondition == null ? null : this.elseCondition.copy();

        return new IfElseCondition(ifCopy, elseCopy);
    }
}
