/*
 * Defines a gear attribute that holds two independent float values, floatA and floatB, and
 * supplies the hooks the gear system needs for it: buffer, JSON and NBT codecs from type(), a
 * comparator that merges two values, a reader that renders tooltip and JSON text, and a generator
 * that rolls values from a Config of two roll ranges. Values are immutable and are built only
 * through the protected constructor, so every codec and the generator must supply floatA before
 * floatB. The reader shows only floatA, as a percentage; floatB appears only in the generator's
 * config range text.
 */
package selnenor.vault.gear.attribute.custom;

import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.FloatRollRangeEntry;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.attribute.type.VaultGearAttributeType;
import selnenor.vault.gear.comparator.VaultGearAttributeComparator;
import selnenor.vault.gear.reader.VaultGearModifierReader;
import selnenor.vault.init.ModConfigs;

import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;

public class DoubleFloatAttribute {
    /**
     * Shared "0.##" pattern used by both reader and generator: at most two decimals and no
     * trailing zeros, so 0.125 scaled to 12.5 prints as "12.5".
     */
    private static final DecimalFormat FORMAT = new DecimalFormat("0.##");

    private final float floatA;
    private final float floatB;

    /**
     * The second parameter is stored as floatB despite its name; callers pass floatB in that
     * position.
     */
    protected DoubleFloatAttribute(float floatA, float healthIncrease) {
        this.floatA = floatA;
        this.floatB = healthIncrease;
    }

    public float getFloatA() {
        return this.floatA;
    }

    public float getFloatB() {
        return this.floatB;
    }

    public static VaultGearAttributeType<DoubleFloatAttribute> type() {
        // Supplies, in order, two buffer writer/reader pairs, a Gson JSON writer, an NBT reader
        // and an NBT writer. Each writer/reader pair must keep the same field order, floatA then
        // floatB.
        return VaultGearAttributeType.of(
                (buf, attribute) -> {
                    buf.writeFloat(attribute.getFloatA());
                    buf.writeFloat(attribute.getFloatB());
                },
                buf -> new DoubleFloatAttribute(buf.readFloat(), buf.readFloat()),
                (buf, attribute) -> {
                    buf.writeFloat(attribute.getFloatA());
                    buf.writeFloat(attribute.getFloatB());
                },
                buf -> new DoubleFloatAttribute(buf.readFloat(), buf.readFloat()),
                VaultGearAttributeType.GSON::toJsonTree,
                tag -> {
                    // The cast assumes the tag was produced by the NBT writer below; the keys
                    // "floatA" and "floatB" must match the ones written there.
                    CompoundTag compoundTag = (CompoundTag) tag;
                    float floatA = compoundTag.m_128457_("floatA");
                    float floatB = compoundTag.m_128457_("floatB");
                    return new DoubleFloatAttribute(floatA, floatB);
                },
                attribute -> {
                    CompoundTag compoundTag = new CompoundTag();
                    compoundTag.m_128350_("floatA", attribute.getFloatA());
                    compoundTag.m_128350_("floatB", attribute.getFloatB());
                    return compoundTag;
                });
    }

    public static AttributeComparator comparator() {
        return new AttributeComparator();
    }

    public static Generator generator() {
        return new Generator();
    }

    public static Reader reader() {
        return new DoubleFloatAttribute.Reader();
    }

    /**
     * Merging keeps the larger of each component separately, so (0.1, 5) merged with (0.2, 3)
     * gives (0.2, 5). This can produce a pair that neither input had.
     */
    private static class AttributeComparator extends VaultGearAttributeComparator<DoubleFloatAttribute> {
        @Override
        public Optional<DoubleFloatAttribute> merge(DoubleFloatAttribute thisValue, DoubleFloatAttribute thatValue) {
            return Optional.of(new DoubleFloatAttribute(
                    Math.max(thisValue.getFloatA(), thatValue.getFloatA()),
                    Math.max(thisValue.getFloatB(), thatValue.getFloatB())
            ));
        }

        /**
         * No difference between two values is reported; this always returns empty.
         */
        public Optional<DoubleFloatAttribute> difference(DoubleFloatAttribute thisValue, DoubleFloatAttribute thatValue) {
            return Optional.empty();
        }

        @Nonnull
        public Comparator<DoubleFloatAttribute> getComparator() {
            // Orders by floatA first, with floatB used only to break ties.
            return Comparator.comparing(DoubleFloatAttribute::getFloatA)
                    .thenComparing(DoubleFloatAttribute::getFloatB);
        }
    }

    private static class Reader extends VaultGearModifierReader<DoubleFloatAttribute> {
        protected Reader() {
            // Empty key with a fixed packed color; getColoredTextStyle() in the display methods
            // below draws on these constructor arguments.
            super("", 15418941);
        }

        /**
         * Highlight color is looked up in the colors config under "uniqueHighlight" each time it
         * is called, so config reloads take effect.
         */
        private Style getHighlightStyle() {
            return Style.f_131099_.m_131148_(ModConfigs.COLORS.getColor("uniqueHighlight"));
        }

        @Nullable
        public MutableComponent getDisplay(VaultGearAttributeInstance<DoubleFloatAttribute> instance, VaultGearModifier.AffixType type) {
            DoubleFloatAttribute doubleFloatAttribute = instance.getValue();
            MutableComponent valueDisplay = this.getValueDisplay(doubleFloatAttribute);
            if (valueDisplay == null) {
                return null;
            } else {
                return (new TextComponent("")).m_7220_(type.getAffixPrefixComponent(true)).m_7220_(valueDisplay)
                        .m_7220_(new TextComponent(" Empty Double Float Attribute Reader"))
                        .m_6270_(this.getColoredTextStyle());
            }
        }

        @Nullable
        public MutableComponent getValueDisplay(DoubleFloatAttribute value) {
            // Only floatA is shown, multiplied by 100; for example 0.125 renders as "12.5%".
            // floatB does not appear in this text.
            return new TextComponent(FORMAT.format(value.getFloatA() * 100.0F) + "%");
        }

        /**
         * Emits three strings in order: affix prefix, label, and the value text from
         * getValueDisplay with the highlight style applied, flattened by getString().
         */
        protected void serializeTextElements(JsonArray out, VaultGearAttributeInstance<DoubleFloatAttribute> instance, VaultGearModifier.AffixType type) {
            DoubleFloatAttribute attribute = instance.getValue();
            MutableComponent valueDisplay = this.getValueDisplay(attribute);
            if (valueDisplay == null) {
                return;
            }

            out.add(type.getAffixPrefix(true));
            out.add("Empty Double Float Attribute Reader: ");
            out.add(valueDisplay.m_130948_(this.getHighlightStyle()).getString());
        }
    }

    public static class Generator extends ConfigurableAttributeGenerator<DoubleFloatAttribute, DoubleFloatAttribute.Config> {
        public Generator() {
        }

        @Nullable
        public Class<DoubleFloatAttribute.Config> getConfigurationObjectClass() {
            return DoubleFloatAttribute.Config.class;
        }

        @Nullable
        public MutableComponent getConfigRangeDisplay(VaultGearModifierReader<DoubleFloatAttribute> reader, DoubleFloatAttribute.Config min, DoubleFloatAttribute.Config max) {
            // Shows floatA as percentages and floatB as raw floats, taking the low end from min
            // and the high end from max. For example, floatA 0.05–0.1 and floatB 2–4 render as
            // "5%-10%, 2.0-4.0", since String.valueOf keeps the ".0".
            return this.getChanceDisplay(min.getFloatA().getMin()).m_130946_("-")
                    .m_7220_(this.getChanceDisplay(max.getFloatA().getMax())).m_130946_(", ")
                    .m_130946_(String.valueOf(min.getFloatB().getMin()))
                    .m_130946_("-")
                    .m_130946_(String.valueOf(max.getFloatB().getMax()));
        }

        private MutableComponent getChanceDisplay(float value) {
            return new TextComponent(FORMAT.format(value * 100.0F) + "%");
        }

        @Nullable
        public MutableComponent getConfigDisplay(VaultGearModifierReader<DoubleFloatAttribute> reader, DoubleFloatAttribute.Config object) {
            // Uses a getConfigRangeDisplay overload with a single config.
            MutableComponent range = this.getConfigRangeDisplay(reader, object);
            if (range == null) {
                return null;
            }

            return new TextComponent("Double Float Attribute: ")
                    .m_7220_(range)
                    .m_6270_(reader.getColoredTextStyle());
        }

        /**
         * A single long from the caller's Random seeds a scrambled generator, so the caller's
         * stream advances by exactly one draw. floatA is rolled before floatB from that generator,
         * and swapping them would change the results for a given seed.
         */
        public DoubleFloatAttribute generateRandomValue(DoubleFloatAttribute.Config object, Random random) {
            JavaRandom rand = JavaRandom.ofScrambled(random.nextLong());
            float floatA = object.getFloatA().getRandom(rand);
            float floatB = object.getFloatB().getRandom(rand);
            return new DoubleFloatAttribute(floatA, floatB);
        }

        public Optional<DoubleFloatAttribute> getMinimumValue(List<DoubleFloatAttribute.Config> configurations) {
            // Picks the config with the smallest floatB minimum, breaking ties by floatA minimum,
            // which is the reverse of the comparator's priority. It returns both minimums of that
            // single config, and an empty list yields empty.
            Comparator<DoubleFloatAttribute.Config> cfgCmp = Comparator.comparing(config -> config.getFloatB().getMin());
            cfgCmp = cfgCmp.thenComparing(config -> config.getFloatA().getMin());
            return configurations.stream().min(cfgCmp)
                    .map(config -> new DoubleFloatAttribute(
                            config.getFloatA().getMin(),
                            config.getFloatB().getMin()
                    ));
        }

        public Optional<DoubleFloatAttribute> getMaximumValue(List<DoubleFloatAttribute.Config> configurations) {
            // Picks the config with the largest floatB max, breaking ties by floatA's rolled
            // maximum, then returns that config's rolled maximums for both fields.
            Comparator<DoubleFloatAttribute.Config> cfgCmp = Comparator.comparing(config -> config.getFloatB().getMax());
            cfgCmp = cfgCmp.thenComparing(config -> config.getFloatA().getRolledMaximum());
            return configurations.stream().max(cfgCmp)
                    .map(config -> new DoubleFloatAttribute(
                            config.getFloatA().getRolledMaximum(),
                            config.getFloatB().getRolledMaximum()
                    ));
        }
    }

    public static class Config {
        @Expose
        private final FloatRollRangeEntry floatA;
        @Expose
        private final FloatRollRangeEntry floatB;

        public Config(FloatRollRangeEntry floatA, FloatRollRangeEntry floatB) {
            this.floatA = floatA;
            this.floatB = floatB;
        }

        public FloatRollRangeEntry getFloatA() {
            return this.floatA;
        }

        public FloatRollRangeEntry getFloatB() {
            return this.floatB;
        }
    }
}
