/*
 * Holds an immutable gear attribute of two fractions: the chance for a successful block to release
 * a web nova, and the share of attack damage it deals. type() supplies the buffer, JSON and NBT
 * codecs. comparator() merges and orders values. generator() rolls values from a Config of two
 * float roll ranges and reports minimum, maximum and roll percentage. reader() renders a value as
 * styled chat text and as a JSON array of plain strings. Both fractions are multiplied by 100 only
 * when they are formatted.
 */
package selnenor.vault.gear.attribute.custom.ability;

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

public class BroodmotherWebAttribute {
    /**
     * Up to two decimals after scaling by 100: a chance of 0.15 prints as "15" and 0.125 as
     * "12.5".
     */
    private static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("0.##");

    /**
     * Stored as a fraction, so 0.1 is shown as a 10% chance on a successful block.
     */
    private final float chance;
    private final float percentAttackDamage;

    public BroodmotherWebAttribute(float chance, float percentAttackDamage) {
        this.chance = chance;
        this.percentAttackDamage = percentAttackDamage;
    }

    public float getChance() {
        return this.chance;
    }

    public float getPercentAttackDamage() {
        return this.percentAttackDamage;
    }

    /**
     * Each buffer writer emits chance then damage share as floats, and each reader must read them
     * back in that order. The two buffer pairs are identical. JSON uses the shared Gson instance,
     * and NBT stores each field under its own name.
     */
    public static VaultGearAttributeType<BroodmotherWebAttribute> type() {
        return VaultGearAttributeType.of(
                (buf, attribute) -> {
                    buf.writeFloat(attribute.getChance());
                    buf.writeFloat(attribute.getPercentAttackDamage());
                },
                buf -> new BroodmotherWebAttribute(buf.readFloat(), buf.readFloat()),
                (buf, attribute) -> {
                    buf.writeFloat(attribute.getChance());
                    buf.writeFloat(attribute.getPercentAttackDamage());
                },
                buf -> new BroodmotherWebAttribute(buf.readFloat(), buf.readFloat()),
                VaultGearAttributeType.GSON::toJsonTree,
                tag -> {
                    // The cast throws ClassCastException if the stored tag is not a compound tag.
                    CompoundTag compoundTag = (CompoundTag) tag;
                    // These keys must match the NBT writer below.
                    float chance = compoundTag.m_128457_("chance");
                    float percentAttackDamage = compoundTag.m_128457_("percentAttackDamage");
                    return new BroodmotherWebAttribute(chance, percentAttackDamage);
                },
                attribute -> {
                    CompoundTag compoundTag = new CompoundTag();
                    compoundTag.m_128350_("chance", attribute.getChance());
                    compoundTag.m_128350_("percentAttackDamage", attribute.getPercentAttackDamage());
                    return compoundTag;
                }
        );
    }

    public static VaultGearAttributeComparator<BroodmotherWebAttribute> comparator() {
        return new AttributeComparator();
    }

    public static ConfigurableAttributeGenerator<BroodmotherWebAttribute, Config> generator() {
        return new Generator();
    }

    public static VaultGearModifierReader<BroodmotherWebAttribute> reader() {
        return new Reader();
    }

    private static class AttributeComparator extends VaultGearAttributeComparator<BroodmotherWebAttribute> {
        @Override
        public Optional<BroodmotherWebAttribute> merge(BroodmotherWebAttribute thisValue, BroodmotherWebAttribute thatValue) {
            // Each field takes the larger value independently. For example, (0.1, 0.6) merged with
            // (0.2, 0.4) gives (0.2, 0.6).
            return Optional.of(new BroodmotherWebAttribute(
                    Math.max(thisValue.getChance(), thatValue.getChance()),
                    Math.max(thisValue.getPercentAttackDamage(), thatValue.getPercentAttackDamage())
            ));
        }

        @Override
        public Optional<BroodmotherWebAttribute> difference(BroodmotherWebAttribute thisValue, BroodmotherWebAttribute thatValue) {
            // No difference is ever computed; callers always get an empty result.
            return Optional.empty();
        }

        @Nonnull
        @Override
        public Comparator<BroodmotherWebAttribute> getComparator() {
            // Attack damage share orders values first; chance only breaks ties.
            return Comparator
                    .comparing(BroodmotherWebAttribute::getPercentAttackDamage)
                    .thenComparing(BroodmotherWebAttribute::getChance);
        }
    }

    private static class Reader extends VaultGearModifierReader<BroodmotherWebAttribute> {
        protected Reader() {
            // The display name and number are passed straight to the base reader.
            super("Broodmother's Web", 14901010);
        }

        private Style getHighlightStyle() {
            // The colour is resolved from the colours config on each call.
            return Style.f_131099_.m_131148_(ModConfigs.COLORS.getColor("uniqueHighlight"));
        }

        @Nullable
        @Override
        public MutableComponent getDisplay(VaultGearAttributeInstance<BroodmotherWebAttribute> instance, VaultGearModifier.AffixType type) {
            BroodmotherWebAttribute value = instance.getValue();
            MutableComponent valueDisplay = getValueDisplay(value);

            if (valueDisplay == null) {
                return null;
            } else {
                // The chance and the damage share are highlighted, and the rest uses the base text
                // style. The wording and order must stay in step with serializeTextElements.
                return new TextComponent("")
                        .m_7220_(type.getAffixPrefixComponent(true)
                                .m_130948_(getColoredTextStyle()))
                        .m_7220_(new TextComponent("Successful blocks have a ")
                                .m_130948_(getColoredTextStyle()))
                        .m_7220_(new TextComponent(PERCENT_FORMAT.format(value.getChance() * 100) + "%")
                                .m_130948_(getHighlightStyle()))
                        .m_7220_(new TextComponent(" chance to release a web nova dealing ")
                                .m_130948_(getColoredTextStyle()))
                        .m_7220_(valueDisplay
                                .m_130948_(getHighlightStyle()))
                        .m_7220_(new TextComponent(" Attack Damage and slowing mobs hit")
                                .m_130948_(getColoredTextStyle()));
            }
        }

        @Nullable
        @Override
        public MutableComponent getValueDisplay(BroodmotherWebAttribute value) {
            // Only the damage share is the value display; the chance is formatted separately by
            // the callers.
            return new TextComponent(PERCENT_FORMAT.format(value.getPercentAttackDamage() * 100) + "%");
        }

        @Override
        protected void serializeTextElements(JsonArray out, VaultGearAttributeInstance<BroodmotherWebAttribute> instance, VaultGearModifier.AffixType type) {
            BroodmotherWebAttribute attribute = instance.getValue();
            MutableComponent valueDisplay = getValueDisplay(attribute);

            if (valueDisplay == null) {
                return;
            }

            // Adds the same segments as getDisplay, as plain strings in the same order.
            out.add(type.getAffixPrefix(true));
            out.add("Successful blocks have a ");
            out.add(PERCENT_FORMAT.format(attribute.getChance() * 100) + "%");
            out.add(" chance to release a web nova dealing ");
            out.add(valueDisplay.getString());
            out.add(" Attack Damage and slowing mobs hit");
        }
    }

    public static class Generator extends ConfigurableAttributeGenerator<BroodmotherWebAttribute, Config> {
        @Nullable
        @Override
        public Class<Config> getConfigurationObjectClass() {
            return Config.class;
        }

        @Nullable
        @Override
        public MutableComponent getConfigRangeDisplay(VaultGearModifierReader<BroodmotherWebAttribute> reader, Config min, Config max) {
            // The text is formatted as chance range, then damage range. Lower bounds come from min
            // and upper bounds from max. For example, a chance from 0.05 to 0.1 and damage from
            // 0.5 to 1.0 give "5%-10%, 50%-100%".
            return new TextComponent(PERCENT_FORMAT.format(min.getChance().getMin() * 100) + "%").m_130946_("-")
                    .m_130946_(PERCENT_FORMAT.format(max.getChance().getMax() * 100) + "%")
                    .m_130946_(", ")
                    .m_130946_(PERCENT_FORMAT.format(min.getPercentAttackDamage().getMin() * 100) + "%").m_130946_("-")
                    .m_130946_(PERCENT_FORMAT.format(max.getPercentAttackDamage().getMax() * 100) + "%");
        }

        @Nullable
        @Override
        public MutableComponent getConfigDisplay(VaultGearModifierReader<BroodmotherWebAttribute> reader, Config object) {
            // Calls the two-argument overload inherited from the base generator.
            MutableComponent range = this.getConfigRangeDisplay(reader, object);

            if (range == null) {
                return null;
            }

            return new TextComponent("").m_130948_(reader.getColoredTextStyle())
                    .m_130946_("Blocks release web nova: ").m_7220_(range);
        }

        @Override
        public BroodmotherWebAttribute generateRandomValue(Config object, Random random) {
            // Only one long is drawn from the caller's Random to seed a separate generator. Chance
            // is rolled before damage share, so swapping them changes the results for a given
            // seed.
            JavaRandom rand = JavaRandom.ofScrambled(random.nextLong());
            float chance = object.getChance().getRandom(rand);
            float percentAttackDamage = object.getPercentAttackDamage().getRandom(rand);

            return new BroodmotherWebAttribute(chance, percentAttackDamage);
        }

        @Override
        public Optional<BroodmotherWebAttribute> getMinimumValue(List<Config> configurations) {
            // The config with the lowest minimum damage share is chosen, and ties are decided by
            // the lowest minimum chance. The result uses that config's minimums. An empty list
            // gives an empty result.
            Comparator<Config> comparator = Comparator.comparing(config -> config.getPercentAttackDamage().getMin());
            comparator = comparator.thenComparing(config -> config.getChance().getMin());
            return configurations.stream().min(comparator).map(config -> new BroodmotherWebAttribute(
                    config.getChance().getMin(), config.getPercentAttackDamage().getMin()));
        }

        @Override
        public Optional<BroodmotherWebAttribute> getMaximumValue(List<Config> configurations) {
            // Mirrors getMinimumValue, using each range's rolled maximum in place of its minimum.
            Comparator<Config> comparator = Comparator.comparing(config -> config.getPercentAttackDamage().getRolledMaximum());
            comparator = comparator.thenComparing(config -> config.getChance().getRolledMaximum());
            return configurations.stream().max(comparator).map(config -> new BroodmotherWebAttribute(
                    config.getChance().getRolledMaximum(), config.getPercentAttackDamage().getRolledMaximum()));
        }

        @Override
        public Optional<Float> getRollPercentage(BroodmotherWebAttribute value, List<Config> configurations) {
            // Only the damage share drives the roll percentage; the chance does not affect it.
            return MiscUtils.getFloatValueRange(value.getPercentAttackDamage(), this.getMinimumValue(configurations), this.getMaximumValue(configurations), BroodmotherWebAttribute::getPercentAttackDamage);
        }
    }

    /**
     * This is the config shape the generator rolls from. Both fields are float roll ranges of
     * fractions.
     */
    public static class Config {
        @Expose
        private final FloatRollRangeEntry chance;
        @Expose
        private final FloatRollRangeEntry percentAttackDamage;

        public Config(FloatRollRangeEntry chance, FloatRollRangeEntry percentAttackDamage) {
            this.chance = chance;
            this.percentAttackDamage = percentAttackDamage;
        }

        public FloatRollRangeEntry getChance() {
            return this.chance;
        }

        public FloatRollRangeEntry getPercentAttackDamage() {
            return this.percentAttackDamage;
        }
    }
}
