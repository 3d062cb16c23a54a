// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.attributes.AttributeModifier (only what the mod uses).
package net.minecraft.world.entity.ai.attributes;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

public class AttributeModifier {
    private final double amount;
    private final Operation operation;
    private final Supplier<String> nameGetter;
    private final UUID id;

    /**
     * Derives the UUID from the name's UTF-8 bytes, so two modifiers with the same name are equal
     * and clash in an AttributeInstance; the game gives this constructor a random UUID.
     */
    public AttributeModifier(String name, double amount, Operation operation) {
        this(UUID.nameUUIDFromBytes(name.getBytes(java.nio.charset.StandardCharsets.UTF_8)), name, amount, operation);
    }

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this(id, () -> name, amount, operation);
    }

    public AttributeModifier(UUID id, Supplier<String> nameGetter, double amount, Operation operation) {
        this.id = id;
        this.nameGetter = nameGetter;
        this.amount = amount;
        this.operation = operation;
    }

    public UUID m_22209_() {
        return this.id;
    }

    public String m_22214_() {
        return this.nameGetter.get();
    }

    public Operation m_22217_() {
        return this.operation;
    }

    public double m_22218_() {
        return this.amount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof AttributeModifier other && Objects.equals(this.id, other.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public String toString() {
        return "AttributeModifier{amount=" + this.amount + ", operation=" + this.operation + ", name='" + this.nameGetter.get() + "', id=" + this.id + "}";
    }

    public CompoundTag m_22219_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", this.m_22214_());
        tag.m_128347_("Amount", this.amount);
        tag.m_128405_("Operation", this.operation.m_22235_());
        tag.m_128362_("UUID", this.id);
        return tag;
    }

    /**
     * Returns null on bad data without logging, where the game logs a warning.
     */
    @Nullable
    public static AttributeModifier m_22212_(CompoundTag tag) {
        try {
            UUID uuid = tag.m_128342_("UUID");
            Operation operation = Operation.m_22236_(tag.m_128451_("Operation"));
            return new AttributeModifier(uuid, tag.m_128461_("Name"), tag.m_128459_("Amount"), operation);
        } catch (Exception e) {
            return null;
        }
    }

    public enum Operation {
        ADDITION(0),
        MULTIPLY_BASE(1),
        MULTIPLY_TOTAL(2);

        private final int value;

        Operation(int value) {
            this.value = value;
        }

        public int m_22235_() {
            return this.value;
        }

        public static Operation m_22236_(int value) {
            for (Operation op : values()) {
                if (op.value == value) {
                    return op;
                }
            }
            throw new IllegalArgumentException("No operation with value " + value);
        }
    }
}
