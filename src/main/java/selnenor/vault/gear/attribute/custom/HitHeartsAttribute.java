/*
 * Defines a gear attribute for heart fragments: a fixed drop chance paired with a FloatRoll
 * describing the health increase a fragment grants. type() supplies buffer, JSON and NBT codecs,
 * the comparator merges two values, the reader builds tooltip and JSON text, and the generator
 * rolls only the drop chance from config while passing the health roll through unchanged. The drop
 * chance drives display, ordering, min/max selection and roll percentage. The health roll appears
 * only as a min–max range in the text.
 */
package selnenor.vault.gear.attribute.custom;

import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.FloatRollRangeEntry;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.world.roll.FloatRoll;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.attribute.type.VaultGearAttributeType;
import selnenor.vault.gear.comparator.VaultGearAttributeComparator;
import selnenor.vault.gear.reader.VaultGearModifierReader;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.util.MiscUtils;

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

public class HitHeartsAttribute {
    /**
     * Shared "0.##" pattern; percentages are value × 100 with at most two decimals, so 0.05 prints
     * as "5".
     */
    private static final DecimalFormat FORMAT = new DecimalFormat("0.##");

    private final float dropChance;
    /**
     * Kept as a roll, not a rolled number; only its min and max are read in this code.
     */
    private final FloatRoll healthIncrease;

    protected HitHeartsAttribute(float dropChance, FloatRoll healthIncrease) {
        this.dropChance = dropChance;
        this.healthIncrease = healthIncrease;
    }

    public float getDropChance() {
        return this.dropChance;
    }

    public FloatRoll getHealthIncrease() {
        return this.healthIncrease;
    }

    public static VaultGearAttributeType<HitHeartsAttribute> type() {
        // Supplies two buffer writer/reader pairs, a Gson JSON writer, an NBT reader and an NBT
        // writer. The first pair stores the full roll through the FLOAT_ROLL adapter. The second
        // pair keeps only min and max.
        return VaultGearAttributeType.of(
                (buf, attribute) -> {
                    buf.writeFloat(attribute.getDropChance());
                    Adapters.FLOAT_ROLL.writeBits(attribute.getHealthIncrease(), buf);
                },
                buf -> new HitHeartsAttribute(buf.readFloat(), Adapters.FLOAT_ROLL.readBits(buf).orElse(FloatRoll.ofConstant(0))),
                (buf, attribute) -> {
                    // Only min and max are written here, so after reading back any roll becomes a
                    // uniform roll over that span.
                    buf.writeFloat(attribute.getDropChance());
                    buf.writeFloat(attribute.getHealthIncrease().getMin());
                    buf.writeFloat(attribute.getHealthIncrease().getMax());
                },
                buf -> new HitHeartsAttribute(buf.readFloat(), FloatRoll.ofUniform(buf.readFloat(), buf.readFloat())),
                VaultGearAttributeType.GSON::toJsonTree,
                tag -> {
                    CompoundTag compoundTag = (CompoundTag) tag;
                    float dropChance = compoundTag.m_128457_("dropChance");
                    // An empty adapter result falls back to a constant 0 roll, matching the bits
                    // reader.
                    FloatRoll healthIncrease = Adapters.FLOAT_ROLL.readNbt(compoundTag.m_128423_("healthIncrease")).orElse(FloatRoll.ofConstant(0));
                    return new HitHeartsAttribute(dropChance, healthIncrease);
                },
                attribute -> {
                    CompoundTag compoundTag = new CompoundTag();
                    compoundTag.m_128350_("dropChance", attribute.getDropChance());
                    // The "healthIncrease" key is written only when the adapter produces a tag;
                    // the reader above falls back to a constant 0 when it gets nothing.
                    Adapters.FLOAT_ROLL.writeNbt(attribute.getHealthIncrease()).ifPresent(tag -> compoundTag.m_128365_("healthIncrease", tag));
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
        return new HitHeartsAttribute.Reader();
    }

    private static class AttributeComparator extends VaultGearAttributeComparator<HitHeartsAttribute> {
        @Override
        public Optional<HitHeartsAttribute> merge(HitHeartsAttribute thisValue, HitHeartsAttribute thatValue) {
            // Takes the larger drop chance and rebuilds health as a uniform roll from the larger
            // of the two mins to the larger of the two maxes. For example, health 0.1–0.3 merged
            // with 0.2–0.25 gives uniform 0.2–0.3, whatever kind of roll the inputs were.
            return Optional.of(new HitHeartsAttribute(
                    Math.max(thisValue.getDropChance(), thatValue.getDropChance()),
                    FloatRoll.ofUniform(
                            Math.max(thisValue.getHealthIncrease().getMin(), thatValue.getHealthIncrease().getMin()),
                            Math.max(thisValue.getHealthIncrease().getMax(), thatValue.getHealthIncrease().getMax())
                    )
            ));
        }

        /**
         * No difference is ever reported; this always returns empty.
         */
        public Optional<HitHeartsAttribute> difference(HitHeartsAttribute thisValue, HitHeartsAttribute thatValue) {
            return Optional.empty();
        }

        @Nonnull
        public Comparator<HitHeartsAttribute> getComparator() {
            // Orders by drop chance, then by health minimum, then by health maximum when the
            // minimums are equal.
            return Comparator.comparing(HitHeartsAttribute::getDropChance)
                    .thenComparing(HitHeartsAttribute::getHealthIncrease, (a, b) -> {
                        if (a.getMin() == b.getMin()) {
                            return Float.compare(a.getMax(), b.getMax());
                        }

                        return Float.compare(a.getMin(), b.getMin());
                    });
        }
    }

    private static class Reader extends VaultGearModifierReader<HitHeartsAttribute> {
        protected Reader() {
            // Empty key with a fixed packed color; getColoredTextStyle() in the display methods
            // below draws on these constructor arguments.
            super("", 15418941);
        }

        private Style getHighlightStyle() {
            return Style.f_131099_.m_131148_(ModConfigs.COLORS.getColor("uniqueHighlight"));
        }

        @Nullable
        public MutableComponent getDisplay(VaultGearAttributeInstance<HitHeartsAttribute> instance, VaultGearModifier.AffixType type) {
            HitHeartsAttribute hitHeartsAttribute = instance.getValue();
            MutableComponent valueDisplay = this.getValueDisplay(hitHeartsAttribute);
            if (valueDisplay == null) {
                return null;
            } else {
                // Health range component is built but not part of the returned display
                TextComponent component = new TextComponent(FORMAT.format(hitHeartsAttribute.getHealthIncrease().getMin() * 100.0F)
                        + "% - " + FORMAT.format(hitHeartsAttribute.getHealthIncrease().getMax() * 100.0F) + "%");
                component.m_130948_(this.getHighlightStyle());
                // The returned line is affix prefix, drop-chance percentage and " Heart Fragments"
                // in the reader's colored style.
                return (new TextComponent("")).m_7220_(type.getAffixPrefixComponent(true)).m_7220_(valueDisplay)
                        .m_7220_(new TextComponent(" Heart Fragments"))
                        .m_6270_(this.getColoredTextStyle());
            }
        }

        @Nullable
        public MutableComponent getValueDisplay(HitHeartsAttribute value) {
            // Only the drop chance is formatted here; for example 0.025 renders as "2.5%".
            return new TextComponent(FORMAT.format(value.getDropChance() * 100.0F) + "%");
        }

        /**
         * Emits five strings: prefix, sentence start, drop chance, sentence middle, and the health
         * range. For example, health 0.05–0.1 yields "5% - 10%".
         */
        protected void serializeTextElements(JsonArray out, VaultGearAttributeInstance<HitHeartsAttribute> instance, VaultGearModifier.AffixType type) {
            HitHeartsAttribute attribute = instance.getValue();
            MutableComponent valueDisplay = this.getValueDisplay(attribute);
            if (valueDisplay == null) {
                return;
            }

            out.add(type.getAffixPrefix(true));
            out.add("Killing a mob has a ");
            out.add(valueDisplay.getString());
            out.add(" chance to drop a heart fragment, increasing your health by ");
            out.add(FORMAT.format(attribute.getHealthIncrease().getMin() * 100.0F)
                    + "% - " + FORMAT.format(attribute.getHealthIncrease().getMax() * 100.0F) + "%");
        }
    }

    public static class Generator extends ConfigurableAttributeGenerator<HitHeartsAttribute, HitHeartsAttribute.Config> {
        public Generator() {
        }

        @Nullable
        public Class<HitHeartsAttribute.Config> getConfigurationObjectClass() {
            return HitHeartsAttribute.Config.class;
        }

        @Nullable
        public MutableComponent getConfigRangeDisplay(VaultGearModifierReader<HitHeartsAttribute> reader, HitHeartsAttribute.Config min, HitHeartsAttribute.Config max) {
            // Drop chance is shown as percentages, min from the min config and max from the max
            // config. Health min and max are appended as raw floats without scaling, so 0.05–0.1
            // appears as "0.05-0.1".
            return this.getChanceDisplay(min.getDropChance().getMin()).m_130946_("-")
                    .m_7220_(this.getChanceDisplay(max.getDropChance().getMax())).m_130946_(", ")
                    .m_130946_(String.valueOf(min.getHealthIncrease().getMin()))
                    .m_130946_("-")
                    .m_130946_(String.valueOf(max.getHealthIncrease().getMax()));
        }

        private MutableComponent getChanceDisplay(float value) {
            return new TextComponent(FORMAT.format(value * 100.0F) + "%");
        }

        @Nullable
        public MutableComponent getConfigDisplay(VaultGearModifierReader<HitHeartsAttribute> reader, HitHeartsAttribute.Config object) {
            MutableComponent range = this.getConfigRangeDisplay(reader, object);
            if (range == null) {
                return null;
            }

            // Describes a single config using its own drop-chance min and max. Health values are
            // scaled by 100 but concatenated without FORMAT, so a 0.5 minimum prints as "50.0%".
            return (new TextComponent("")).m_130948_(reader.getColoredTextStyle())
                    .m_130946_("Killing a mob has a ")
                    .m_7220_(this.getChanceDisplay(object.getDropChance().getMin()).m_130946_("-")
                            .m_7220_(this.getChanceDisplay(object.getDropChance().getMax())).m_130948_(reader.getColoredTextStyle()))
                    .m_130946_(" chance to drop a heart fragment, increasing your health by ")
                    .m_130946_(object.getHealthIncrease().getMin() * 100 + "%")
                    .m_130946_("-")
                    .m_130946_(object.getHealthIncrease().getMax() * 100 + "%");
        }

        /**
         * Seeds a scrambled generator from one long of the caller's Random and rolls only the drop
         * chance. The configured health roll is stored as is.
         */
        public HitHeartsAttribute generateRandomValue(HitHeartsAttribute.Config object, Random random) {
            JavaRandom rand = JavaRandom.ofScrambled(random.nextLong());
            float dropChange = object.getDropChance().getRandom(rand);
            return new HitHeartsAttribute(dropChange, object.getHealthIncrease());
        }

        public Optional<HitHeartsAttribute> getMinimumValue(List<HitHeartsAttribute.Config> configurations) {
            // Chooses the config with the smallest health minimum, breaking ties by drop-chance
            // minimum. The result pairs that config's lowest drop chance with its whole health
            // roll. An empty list gives empty.
            Comparator<HitHeartsAttribute.Config> cfgCmp = Comparator.comparing(config -> config.getHealthIncrease().getMin());
            cfgCmp = cfgCmp.thenComparing(config -> config.getDropChance().getMin());
            return configurations.stream().min(cfgCmp)
                    .map(config -> new HitHeartsAttribute(
                            config.getDropChance().getMin(),
                            config.getHealthIncrease()
                    ));
        }

        public Optional<HitHeartsAttribute> getMaximumValue(List<HitHeartsAttribute.Config> configurations) {
            // Chooses the config with the largest health maximum, breaking ties by drop chance's
            // rolled maximum, and keeps that config's whole health roll.
            Comparator<HitHeartsAttribute.Config> cfgCmp = Comparator.comparing(config -> config.getHealthIncrease().getMax());
            cfgCmp = cfgCmp.thenComparing(config -> config.getDropChance().getRolledMaximum());
            return configurations.stream().max(cfgCmp)
                    .map(config -> new HitHeartsAttribute(
                            config.getDropChance().getRolledMaximum(),
                            config.getHealthIncrease()
                    ));
        }

        /**
         * The percentage is computed from drop chance alone: the value's drop chance is placed
         * within the drop chances of the minimum and maximum attributes above, and the health roll
         * does not contribute.
         */
        @Override
        public Optional<Float> getRollPercentage(HitHeartsAttribute value, List<Config> configurations) {
            return MiscUtils.getFloatValueRange(
                    value.getDropChance(),
                    this.getMinimumValue(configurations),
                    this.getMaximumValue(configurations),
                    HitHeartsAttribute::getDropChance);
        }
    }

    /**
     * Gson-mapped configuration: dropChance is a range that generateRandomValue rolls from, while
     * healthIncrease is a roll copied onto every generated attribute unchanged.
     */
    public static class Config {
        @Expose
        private final FloatRollRangeEntry dropChance;
        @Expose
        private final FloatRoll healthIncrease;

        public Config(FloatRollRangeEntry dropChance, FloatRoll healthIncrease) {
            this.dropChance = dropChance;
            this.healthIncrease = healthIncrease;
        }

        public FloatRollRangeEntry getDropChance() {
            return this.dropChance;
        }

        public FloatRoll getHealthIncrease() {
            return this.healthIncrease;
        }
    }
}
