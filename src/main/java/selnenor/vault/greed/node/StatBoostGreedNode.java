/*
 * Applies a configured stat change to a player as an attribute modifier when the node is unlocked,
 * takes it off on removal, and carries its three settings through bit, NBT and JSON forms.
 * onUnlock and onRemove both derive the modifier UUID from the node id, so whatever onUnlock adds
 * under that UUID is what onRemove targets, as long as the id stays the same. Each read method
 * consumes data in the same order its matching write produced it, after the superclass part, and
 * falls back to null, 0 and ADD for absent values.
 */
package selnenor.vault.greed.node;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.greed.GreedNode;

import java.util.Optional;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;

public class StatBoostGreedNode extends GreedNode {

    /**
     * Registry id of the attribute to change; when the registry yields no attribute for it,
     * onUnlock and onRemove return without touching the player.
     */
    @Setter @Getter
    protected ResourceLocation attribute = null;

    @Setter @Getter
    protected double value = 0;

    @Setter @Getter
    protected Operation operation = Operation.ADD;

    /**
     * Bits store the constant by ordinal while NBT and JSON store it by name, so reordering
     * constants changes the network encoding and renaming them breaks saved NBT and JSON.
     */
    public enum Operation {
        ADD,
        MULTIPLY_BASE,
        MULTIPLY_TOTAL
    }

    private UUID getModifierUUID() {
        // nameUUIDFromBytes gives a name-based UUID, so the same node id always yields the same
        // UUID; two nodes with one id would share one modifier slot.
        return UUID.nameUUIDFromBytes(("greed_" + this.id).getBytes());
    }

    @Override
    public void onUnlock(ServerPlayer player) {
        Attribute attr = ForgeRegistries.ATTRIBUTES.getValue(this.attribute);
        if (attr == null) return;

        // With no instance for this attribute there is nothing to modify, so the call ends without
        // change.
        AttributeInstance instance = player.m_21051_(attr);
        if (instance == null) return;

        UUID modifierId = this.getModifierUUID();

        // Clear it if it exists
        if (instance.m_22111_(modifierId) != null) {
            // Taking out the earlier modifier first lets a repeated unlock replace it with current
            // values instead of meeting a second one under the same UUID.
            instance.m_22120_(modifierId);
        }

        // The switch covers every constant, so adding a constant to Operation fails to compile
        // until it is mapped here.
        AttributeModifier.Operation op = switch (this.operation) {
            case ADD -> AttributeModifier.Operation.ADDITION;
            case MULTIPLY_BASE -> AttributeModifier.Operation.MULTIPLY_BASE;
            case MULTIPLY_TOTAL -> AttributeModifier.Operation.MULTIPLY_TOTAL;
        };

        // The name text is built from the node name, while matching in onRemove goes by the UUID
        // alone.
        AttributeModifier modifier = new AttributeModifier(modifierId, "Greed: " + this.name, this.value, op);
        instance.m_22125_(modifier);
    }

    @Override
    public void onRemove(ServerPlayer player) {
        Attribute attr = ForgeRegistries.ATTRIBUTES.getValue(this.attribute);
        if (attr == null) return;

        AttributeInstance instance = player.m_21051_(attr);
        if (instance == null) return;

        // Removal uses the same derived UUID, so it relies on the node id being unchanged since
        // onUnlock.
        instance.m_22120_(this.getModifierUUID());
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // The nullable wrapper lets a null attribute be written; readBits uses the same wrapper so
        // the following fields stay aligned.
        Adapters.IDENTIFIER.asNullable().writeBits(this.attribute, buffer);
        Adapters.DOUBLE.writeBits(this.value, buffer);
        Adapters.ofEnum(Operation.class, EnumAdapter.Mode.ORDINAL).writeBits(this.operation, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.attribute = Adapters.IDENTIFIER.asNullable().readBits(buffer).orElse(null);
        this.value = Adapters.DOUBLE.readBits(buffer).orElse(0D);
        this.operation = Adapters.ofEnum(Operation.class, EnumAdapter.Mode.ORDINAL).readBits(buffer).orElse(Operation.ADD);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // Each field is added only when its adapter returns a tag, and if super.writeNbt gives
            // an empty Optional nothing is written at all.
            Adapters.IDENTIFIER.writeNbt(this.attribute).ifPresent(tag -> nbt.m_128365_("attribute", tag));
            Adapters.DOUBLE.writeNbt(this.value).ifPresent(tag -> nbt.m_128365_("value", tag));
            Adapters.ofEnum(Operation.class, EnumAdapter.Mode.NAME).writeNbt(this.operation).ifPresent(tag -> nbt.m_128365_("operation", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.attribute = Adapters.IDENTIFIER.readNbt(nbt.m_128423_("attribute")).orElse(null);
        this.value = Adapters.DOUBLE.readNbt(nbt.m_128423_("value")).orElse(0D);
        this.operation = Adapters.ofEnum(Operation.class, EnumAdapter.Mode.NAME).readNbt(nbt.m_128423_("operation")).orElse(Operation.ADD);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.IDENTIFIER.writeJson(this.attribute).ifPresent(element -> json.add("attribute", element));
            Adapters.DOUBLE.writeJson(this.value).ifPresent(element -> json.add("value", element));
            Adapters.ofEnum(Operation.class, EnumAdapter.Mode.NAME).writeJson(this.operation).ifPresent(element -> json.add("operation", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.attribute = Adapters.IDENTIFIER.readJson(json.get("attribute")).orElse(null);
        this.value = Adapters.DOUBLE.readJson(json.get("value")).orElse(0D);
        this.operation = Adapters.ofEnum(Operation.class, EnumAdapter.Mode.NAME).readJson(json.get("operation")).orElse(Operation.ADD);
    }
}
