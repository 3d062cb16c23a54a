/*
 * Base for gear values that tie a float amount to one ability key. It supplies the pieces each
 * subclass registers: a type whose codecs write and read the key and amount over two kinds of
 * buffer, JSON and NBT; a generator that rolls the amount from a configured range; a comparator
 * that orders by key, then amount; and a reader that turns keys into display names. Subclasses
 * pass their constructor into these factories, so decoded and rolled values come back as the
 * subclass.
 */
package selnenor.vault.gear.attribute.ability;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.attribute.config.FloatAttributeGenerator;
import selnenor.vault.gear.attribute.type.VaultGearAttributeType;
import selnenor.vault.gear.comparator.VaultGearAttributeComparator;
import selnenor.vault.gear.reader.VaultGearModifierReader;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;

/**
 * A number tied to one ability, by its key (a cooldown change, a bonus…). Subclasses give the
 * number its meaning; this class stores, rolls, compares and names it.
 */
public abstract class AbilityFloatValueAttribute {
    protected final String abilityKey;
    protected final float amount;

    protected AbilityFloatValueAttribute(String abilityKey, float amount) {
        this.abilityKey = abilityKey;
        this.amount = amount;
    }

    public String getAbilityKey() {
        return this.abilityKey;
    }

    public float getAmount() {
        return this.amount;
    }

    public boolean affectsAbility(@Nullable String ability) {
        // Exact, case-sensitive match against the stored key; a null ability matches nothing.
        return ability != null && ability.equals(this.abilityKey);
    }

    public static <T extends AbilityFloatValueAttribute> VaultGearAttributeType<T> type(BiFunction<String, Float, T> constructor) {
        return VaultGearAttributeType.of(
                (buf, value) -> {
                    // Key first, then amount. The reader below relies on this order, and Java
                    // evaluates constructor arguments left to right, so readString runs before
                    // readFloat.
                    buf.writeString(value.abilityKey);
                    buf.writeFloat(value.amount);
                },
                buf -> constructor.apply(buf.readString(), buf.readFloat()),
                (buf, value) -> {
                    // The key goes out as a byte count followed by its UTF-8 bytes, so the reader
                    // knows how many bytes to take before the float; "ghost_walk" is 10 bytes,
                    // sent as 10 and then the bytes.
                    byte[] key = value.abilityKey.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    buf.writeInt(key.length);
                    buf.writeBytes(key);
                    buf.writeFloat(value.amount);
                },
                buf -> {
                    // The array is sized from the count written above and filled before the amount
                    // is read.
                    byte[] key = new byte[buf.readInt()];
                    buf.readBytes(key);
                    return constructor.apply(new String(key, java.nio.charset.StandardCharsets.UTF_8), buf.readFloat());
                },
                value -> {
                    JsonObject object = new JsonObject();
                    object.addProperty("ability", value.abilityKey);
                    object.addProperty("amount", value.amount);
                    return object;
                },
                tag -> {
                    // Expects the compound written below; any other tag type fails this cast.
                    CompoundTag nbt = (CompoundTag) tag;
                    return constructor.apply(nbt.m_128461_("ability"), nbt.m_128457_("amount"));
                },
                value -> {
                    CompoundTag nbt = new CompoundTag();
                    nbt.m_128359_("ability", value.abilityKey);
                    nbt.m_128350_("amount", value.amount);
                    return nbt;
                });
    }

    public static <T extends AbilityFloatValueAttribute, C extends Config> Generator<T, C> generator(BiFunction<String, Float, T> constructor, Class<C> configClass) {
        return new Generator<>(constructor, configClass);
    }

    /**
     * Orders values by ability, then amount; values tied to abilities never merge into one.
     */
    public static <T extends AbilityFloatValueAttribute> VaultGearAttributeComparator<T> comparator() {
        return new VaultGearAttributeComparator<>() {
            @Override
            public Optional<T> merge(T thisValue, T thatValue) {
                return Optional.empty();
            }

            @Override
            public Optional<T> difference(T thisValue, T thatValue) {
                return Optional.empty();
            }

            @Nonnull
            @Override
            public Comparator<T> getComparator() {
                // Keys compare as strings first, so amounts only decide the order between values
                // for the same ability.
                return Comparator.comparing((T value) -> value.abilityKey).thenComparing(value -> value.amount);
            }
        };
    }

    /**
     * The ability it applies to and the range its number rolls in.
     */
    public static class Config {
        @Expose
        protected String ability;
        @Expose
        protected FloatAttributeGenerator.Range amount;

        public Config(String ability, FloatAttributeGenerator.Range amount) {
            this.ability = ability;
            this.amount = amount;
        }

        public String getAbility() {
            return this.ability;
        }

        public FloatAttributeGenerator.Range getAmount() {
            return this.amount;
        }
    }

    public static class Generator<T extends AbilityFloatValueAttribute, C extends Config> extends ConfigurableAttributeGenerator<T, C> {
        private final BiFunction<String, Float, T> constructor;
        private final Class<C> configClass;

        public Generator(BiFunction<String, Float, T> constructor, Class<C> configClass) {
            this.constructor = constructor;
            this.configClass = configClass;
        }

        @Override
        public Class<C> getConfigurationObjectClass() {
            return this.configClass;
        }

        @Override
        public T generateRandomValue(C object, Random random) {
            // Each roll keeps the config's ability and draws only the amount from its range.
            return this.constructor.apply(object.ability, object.amount.getRandom(random));
        }

        @Override
        public Optional<T> getMinimumValue(List<C> configurations) {
            // Picks the config with the lowest range minimum and builds a value at that minimum
            // with that config's ability; an empty list gives an empty Optional.
            return configurations.stream().min(Comparator.comparing(config -> config.amount.getMin()))
                    .map(config -> this.constructor.apply(config.ability, config.amount.getMin()));
        }

        @Override
        public Optional<T> getMaximumValue(List<C> configurations) {
            // Mirrors getMinimumValue using each range's rolled maximum: for configs whose
            // maximums are 0.2 and 0.3, it yields 0.3 with the second config's ability.
            return configurations.stream().max(Comparator.comparing(config -> config.amount.getRolledMaximum()))
                    .map(config -> this.constructor.apply(config.ability, config.amount.getRolledMaximum()));
        }
    }

    /**
     * Shows the number with the ability's name.
     */
    public abstract static class Reader<T extends AbilityFloatValueAttribute> extends VaultGearModifierReader<T> {
        protected Reader() {
            // Every ability attribute reader is built with these same superclass arguments.
            super("Ability", 0x9B6CFF);
        }

        /**
         * The ability key as a name: "ghost_walk" reads "Ghost Walk".
         */
        protected MutableComponent formatAbilityName(String abilityKey) {
            // Drops everything up to the first colon, so "mod:ghost_walk" is named like
            // "ghost_walk".
            String key = abilityKey.contains(":") ? abilityKey.substring(abilityKey.indexOf(':') + 1) : abilityKey;
            // Splits on runs of underscores or spaces and skips empty pieces, so a leading or
            // doubled separator never hands substring(0, 1) an empty part. Each piece's first
            // letter is uppercased, and the pieces are joined by single spaces.
            String name = Arrays.stream(key.split("[_ ]+"))
                    .filter(part -> !part.isEmpty())
                    .map(part -> part.substring(0, 1).toUpperCase(Locale.ROOT) + part.substring(1))
                    .collect(Collectors.joining(" "));
            return new TextComponent(name).m_6270_(this.getColoredTextStyle());
        }
    }
}
