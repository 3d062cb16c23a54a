/*
 * Base for actions that carry a vanilla attribute modifier. The config names the attribute, the
 * operation and an optional DoubleRoll, while the action holds the rolled amount and the
 * modifier's id. onPopulate turns the roll into an amount and draws the id from the same random
 * source. onMerge sums the amounts of actions of the exact same class with the same attribute and
 * operation. Both the action state and the config are written as bits, NBT and JSON, and the
 * attribute travels by its registry name.
 */
package selnenor.vault.core.vault.challenge.action;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.world.roll.DoubleRoll;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A vanilla attribute modifier laid on the room's mobs or players (see the two subclasses). The
 * amount is rolled once on populate and the modifier gets its own id then, so it can be taken off
 * again. Alike modifiers (same kind, attribute and operation) add their amounts.
 */
public abstract class VanillaAttributeChallengeAction extends ChallengeAction<VanillaAttributeChallengeAction.Config> {
    /**
     * Starts as a random id so the action always has one; onPopulate and the readers replace it.
     */
    protected UUID uuid = UUID.randomUUID();
    /**
     * The rolled value: zero until onPopulate or a reader sets it, and the value the subclasses
     * put into the modifier.
     */
    protected double amount;

    protected VanillaAttributeChallengeAction() {
        this(new Config());
    }

    protected VanillaAttributeChallengeAction(Config config) {
        super(config);
    }

    @Override
    public boolean onPopulate(RandomSource random) {
        boolean wasPopulated = super.onPopulate(random);

        // Rolls only when the base call returns false; a true return leaves the amount and id as
        // they were.
        if (!wasPopulated) {
            // A config without a roll gives an amount of 0.
            this.amount = this.getConfig().amount == null ? 0.0D : this.getConfig().amount.get(random);
            // The id is built from two longs of the same random source, so a source seeded the
            // same way yields the same id.
            this.uuid = new UUID(random.nextLong(), random.nextLong());
        }

        return wasPopulated;
    }

    @Override
    public boolean onMerge(ChallengeAction<?> other) {
        // The exact-class check keeps a player modifier from merging with an action of another
        // subclass, and the attribute is compared by reference. For example, +2.0 and +1.5 on one
        // attribute with ADDITION merge to +3.5.
        if (other.getClass() == this.getClass() && other instanceof VanillaAttributeChallengeAction that
                && this.getConfig().attribute == that.getConfig().attribute && this.getConfig().operation == that.getConfig().operation) {
            // Only the amount is summed; this action keeps its own id.
            this.amount += that.amount;
            return true;
        }

        return false;
    }

    @Override
    public Component getText() {
        Attribute attribute = this.getConfig().attribute;
        // ADDITION shows a signed value with one decimal, so 2.0 prints +2.0. Other operations
        // show a rounded percent, so 0.25 becomes 25 and prints +25%.
        String value = this.getConfig().operation == AttributeModifier.Operation.ADDITION
                ? String.format("%+.1f ", this.amount)
                : String.format("%+d%% ", Math.round(this.amount * 100.0D));
        // A null attribute shows as Unknown instead of a translated name.
        Component name = attribute == null ? new TextComponent("Unknown") : new TranslatableComponent(attribute.m_22087_());
        return new TextComponent(value).m_7220_(name);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // Written after the base state, uuid then amount; readBits reads them back in this order.
        Adapters.UUID.writeBits(this.uuid, buffer);
        Adapters.DOUBLE.writeBits(this.amount, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // A failed uuid read gets a fresh random id, and a failed amount read gives 0.
        this.uuid = Adapters.UUID.readBits(buffer).orElseGet(UUID::randomUUID);
        this.amount = Adapters.DOUBLE.readBits(buffer).orElse(0.0D);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.UUID.writeNbt(this.uuid).ifPresent(tag -> nbt.m_128365_("uuid", tag));
            // The rolled value uses the key rolledAmount, which is distinct from the amount key
            // the config uses for the roll itself.
            nbt.m_128347_("rolledAmount", this.amount);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.uuid = Adapters.UUID.readNbt(nbt.m_128423_("uuid")).orElseGet(UUID::randomUUID);
        this.amount = nbt.m_128459_("rolledAmount");
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.UUID.writeJson(this.uuid).ifPresent(element -> json.add("uuid", element));
            json.addProperty("rolledAmount", this.amount);
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.uuid = Adapters.UUID.readJson(json.get("uuid")).orElseGet(UUID::randomUUID);
        this.amount = json.has("rolledAmount") ? json.get("rolledAmount").getAsDouble() : 0.0D;
    }

    public static class Config extends ChallengeAction.Config {
        public Attribute attribute;
        /**
         * ADDITION is also the fallback in readNbt and readJson, and it is ordinal 0, the fallback
         * index in readBits.
         */
        public AttributeModifier.Operation operation = AttributeModifier.Operation.ADDITION;
        public DoubleRoll amount;

        /**
         * A null id maps to a null attribute without touching the registry.
         */
        private static Attribute attributeOf(String id) {
            return id == null ? null : ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(id));
        }

        private String attributeId() {
            // Returns null when there is no attribute or it has no registry name. NBT and JSON
            // then omit the key, while bits write a null string.
            return this.attribute == null || this.attribute.getRegistryName() == null ? null : this.attribute.getRegistryName().toString();
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            Adapters.UTF_8.asNullable().writeBits(this.attributeId(), buffer);
            // The bit form stores the ordinal, so readBits indexes values() and depends on the
            // enum's order.
            Adapters.INT_SEGMENTED_3.writeBits(this.operation.ordinal(), buffer);
            // A presence bit guards the roll, and readBits checks it before calling the adapter.
            buffer.writeBoolean(this.amount != null);
            if (this.amount != null) {
                Adapters.DOUBLE_ROLL.writeBits(this.amount, buffer);
            }
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            this.attribute = attributeOf(Adapters.UTF_8.asNullable().readBits(buffer).orElse(null));
            // An empty read gives index 0, which is ADDITION.
            this.operation = AttributeModifier.Operation.values()[Adapters.INT_SEGMENTED_3.readBits(buffer).orElse(0)];
            this.amount = buffer.readBoolean() ? Adapters.DOUBLE_ROLL.readBits(buffer).orElse(null) : null;
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                String id = this.attributeId();

                if (id != null) {
                    nbt.m_128359_("attribute", id);
                }

                // NBT stores the operation by name, unlike bits, and readNbt parses it with
                // valueOf, which throws on a name the enum does not have.
                nbt.m_128359_("operation", this.operation.name());
                Adapters.DOUBLE_ROLL.writeNbt(this.amount).ifPresent(tag -> nbt.m_128365_("amount", tag));
                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            this.attribute = attributeOf(nbt.m_128441_("attribute") ? nbt.m_128461_("attribute") : null);
            // An absent key falls back to ADDITION, matching the field default.
            this.operation = nbt.m_128441_("operation") ? AttributeModifier.Operation.valueOf(nbt.m_128461_("operation")) : AttributeModifier.Operation.ADDITION;
            this.amount = Adapters.DOUBLE_ROLL.readNbt(nbt.m_128423_("amount")).orElse(null);
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                String id = this.attributeId();

                if (id != null) {
                    json.addProperty("attribute", id);
                }

                json.addProperty("operation", this.operation.name());
                Adapters.DOUBLE_ROLL.writeJson(this.amount).ifPresent(tag -> json.add("amount", tag));
                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            this.attribute = attributeOf(json.has("attribute") ? json.get("attribute").getAsString() : null);
            // JSON uses the same rule: an absent key gives ADDITION, and an unknown name makes
            // valueOf throw.
            this.operation = json.has("operation") ? AttributeModifier.Operation.valueOf(json.get("operation").getAsString()) : AttributeModifier.Operation.ADDITION;
            this.amount = Adapters.DOUBLE_ROLL.readJson(json.get("amount")).orElse(null);
        }
    }
}
