/*
 * Holds an immutable gear attribute of three numbers: hits required, a radius, and a fraction of
 * ability power. type() supplies the buffer, JSON and NBT codecs. comparator() merges and orders
 * values. generator() rolls values from a Config of three roll ranges and reports minimum, maximum
 * and roll percentage. reader() renders a value both as styled chat text and as a JSON array of
 * plain strings. The ability power share is kept as a fraction and multiplied by 100 only when it
 * is formatted for display.
 */
package selnenor.vault.gear.attribute.custom.ability;

import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.FloatRollRangeEntry;
import selnenor.vault.config.entry.IntRollRangeEntry;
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

public class ArcaneNovaOnHitAttribute {
    /**
     * Up to two decimals with no trailing zeros, applied after scaling by 100: 0.125 becomes
     * "12.5" and 0.5 becomes "50".
     */
    private static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("0.##");
    /**
     * One decimal at most: a radius of 4.0 prints as "4" and 3.5 as "3.5".
     */
    private static final DecimalFormat RADIUS_FORMAT = new DecimalFormat("0.#");

    /**
     * Fewer hits means a stronger value, which is why merge and the comparators treat this field
     * in reverse to the other two.
     */
    private final int hitsRequired;
    private final float radius;
    /**
     * Stored as a fraction, so 0.25 is shown as 25%.
     */
    private final float percentAbilityPower;

    public ArcaneNovaOnHitAttribute(int hitsRequired, float radius, float percentAbilityPower) {
        this.hitsRequired = hitsRequired;
        this.radius = radius;
        this.percentAbilityPower = percentAbilityPower;
    }

    public int getHitsRequired() {
        return this.hitsRequired;
    }

    public float getRadius() {
        return this.radius;
    }

    public float getPercentAbilityPower() {
        return this.percentAbilityPower;
    }

    /**
     * Each buffer writer emits int, float, float, and the matching reader must consume them in
     * that same order; reordering either side shifts every later field. The two buffer pairs are
     * identical. JSON goes through the shared Gson instance, and NBT uses the three field names as
     * keys.
     */
    public static VaultGearAttributeType<ArcaneNovaOnHitAttribute> type() {
        return VaultGearAttributeType.of(
                (buf, attribute) -> {
                    buf.writeInt(attribute.getHitsRequired());
                    buf.writeFloat(attribute.getRadius());
                    buf.writeFloat(attribute.getPercentAbilityPower());
                },
                buf -> new ArcaneNovaOnHitAttribute(buf.readInt(), buf.readFloat(), buf.readFloat()),
                (buf, attribute) -> {
                    buf.writeInt(attribute.getHitsRequired());
                    buf.writeFloat(attribute.getRadius());
                    buf.writeFloat(attribute.getPercentAbilityPower());
                },
                buf -> new ArcaneNovaOnHitAttribute(buf.readInt(), buf.readFloat(), buf.readFloat()),
                VaultGearAttributeType.GSON::toJsonTree,
                tag -> {
                    // The cast throws ClassCastException if the stored tag is not a compound tag.
                    CompoundTag compoundTag = (CompoundTag) tag;
                    // These keys must match the ones written by the NBT writer below, or the value
                    // reads back with different numbers.
                    int hitsRequired = compoundTag.m_128451_("hitsRequired");
                    float radius = compoundTag.m_128457_("radius");
                    float percentAbilityPower = compoundTag.m_128457_("percentAbilityPower");
                    return new ArcaneNovaOnHitAttribute(hitsRequired, radius, percentAbilityPower);
                },
                attribute -> {
                    CompoundTag compoundTag = new CompoundTag();
                    compoundTag.m_128405_("hitsRequired", attribute.getHitsRequired());
                    compoundTag.m_128350_("radius", attribute.getRadius());
                    compoundTag.m_128350_("percentAbilityPower", attribute.getPercentAbilityPower());
                    return compoundTag;
                }
        );
    }

    public static VaultGearAttributeComparator<ArcaneNovaOnHitAttribute> comparator() {
        return new AttributeComparator();
    }

    public static ConfigurableAttributeGenerator<ArcaneNovaOnHitAttribute, Config> generator() {
        return new Generator();
    }

    public static VaultGearModifierReader<ArcaneNovaOnHitAttribute> reader() {
        return new Reader();
    }

    private static class AttributeComparator extends VaultGearAttributeComparator<ArcaneNovaOnHitAttribute> {
        @Override
        public Optional<ArcaneNovaOnHitAttribute> merge(ArcaneNovaOnHitAttribute thisValue, ArcaneNovaOnHitAttribute thatValue) {
            // The merge takes the best of each field independently, so it can produce a value that
            // neither input had. For example, (5 hits, 3.0, 0.5) merged with (4 hits, 2.0, 0.6)
            // gives (4 hits, 3.0, 0.6).
            return Optional.of(new ArcaneNovaOnHitAttribute(
                    Math.min(thisValue.getHitsRequired(), thatValue.getHitsRequired()),
                    Math.max(thisValue.getRadius(), thatValue.getRadius()),
                    Math.max(thisValue.getPercentAbilityPower(), thatValue.getPercentAbilityPower())
            ));
        }

        @Override
        public Optional<ArcaneNovaOnHitAttribute> difference(ArcaneNovaOnHitAttribute thisValue, ArcaneNovaOnHitAttribute thatValue) {
            // No difference is ever computed for this attribute; callers always get an empty
            // result.
            return Optional.empty();
        }

        @Nonnull
        @Override
        public Comparator<ArcaneNovaOnHitAttribute> getComparator() {
            // Ability power share decides the order first, then radius. Only on a tie of both does
            // the hit count decide, reversed so that fewer hits ranks higher.
            return Comparator
                    .comparing(ArcaneNovaOnHitAttribute::getPercentAbilityPower)
                    .thenComparing(ArcaneNovaOnHitAttribute::getRadius)
                    .thenComparing(ArcaneNovaOnHitAttribute::getHitsRequired, Comparator.reverseOrder());
        }
    }

    private static class Reader extends VaultGearModifierReader<ArcaneNovaOnHitAttribute> {
        protected Reader() {
            // The display name and number are passed straight to the base reader.
            super("Arcane Nova", 14901010);
        }

        private Style getHighlightStyle() {
            // The colour is looked up from the colours config on each call rather than cached.
            return Style.f_131099_.m_131148_(ModConfigs.COLORS.getColor("uniqueHighlight"));
        }

        @Nullable
        @Override
        public MutableComponent getDisplay(VaultGearAttributeInstance<ArcaneNovaOnHitAttribute> instance, VaultGearModifier.AffixType type) {
            ArcaneNovaOnHitAttribute value = instance.getValue();
            MutableComponent valueDisplay = getValueDisplay(value);

            // getValueDisplay below never returns null, so in practice this method always builds
            // the full line.
            if (valueDisplay == null) {
                return null;
            } else {
                // The pieces alternate between the base text style and the highlight style, and
                // only the three numbers are highlighted. The wording and order must stay in step
                // with serializeTextElements.
                return new TextComponent("")
                        .m_7220_(type.getAffixPrefixComponent(true)
                                .m_130948_(getColoredTextStyle()))
                        .m_7220_(new TextComponent("Every ")
                                .m_130948_(getColoredTextStyle()))
                        .m_7220_(new TextComponent(String.valueOf(value.getHitsRequired()))
                                .m_130948_(getHighlightStyle()))
                        .m_7220_(new TextComponent(" hits unleash an Arcane nova dealing ")
                                .m_130948_(getColoredTextStyle()))
                        .m_7220_(valueDisplay
                                .m_130948_(getHighlightStyle()))
                        .m_7220_(new TextComponent(" of your Ability Power in a ")
                                .m_130948_(getColoredTextStyle()))
                        .m_7220_(new TextComponent(RADIUS_FORMAT.format(value.getRadius()))
                                .m_130948_(getHighlightStyle()))
                        .m_7220_(new TextComponent(" block radius")
                                .m_130948_(getColoredTextStyle()));
            }
        }

        @Nullable
        @Override
        public MutableComponent getValueDisplay(ArcaneNovaOnHitAttribute value) {
            // Example: a share of 0.3 is formatted as "30%".
            return new TextComponent(PERCENT_FORMAT.format(value.getPercentAbilityPower() * 100) + "%");
        }

        @Override
        protected void serializeTextElements(JsonArray out, VaultGearAttributeInstance<ArcaneNovaOnHitAttribute> instance, VaultGearModifier.AffixType type) {
            ArcaneNovaOnHitAttribute attribute = instance.getValue();
            MutableComponent valueDisplay = getValueDisplay(attribute);

            if (valueDisplay == null) {
                return;
            }

            // Adds the same segments as getDisplay, as plain strings in the same order, so the two
            // renderings read identically.
            out.add(type.getAffixPrefix(true));
            out.add("Every ");
            out.add(String.valueOf(attribute.getHitsRequired()));
            out.add(" hits unleash an Arcane nova dealing ");
            out.add(valueDisplay.getString());
            out.add(" of your Ability Power in a ");
            out.add(RADIUS_FORMAT.format(attribute.getRadius()));
            out.add(" block radius");
        }
    }

    public static class Generator extends ConfigurableAttributeGenerator<ArcaneNovaOnHitAttribute, Config> {
        @Nullable
        @Override
        public Class<Config> getConfigurationObjectClass() {
            return Config.class;
        }

        @Nullable
        @Override
        public MutableComponent getConfigRangeDisplay(VaultGearModifierReader<ArcaneNovaOnHitAttribute> reader, Config min, Config max) {
            // The text is formatted as percent range, radius range, then hits range. Lower bounds
            // come from min and upper bounds from max. For example, shares 0.1 to 0.25, radius 3
            // to 5 and hits 4 to 6 give "10%-25%, 3-5, 4-6".
            return getPercentDisplay(min.getPercentAbilityPower().getMin()).m_130946_("-").m_7220_(getPercentDisplay(max.getPercentAbilityPower().getMax()))
                    .m_130946_(", ")
                    .m_130946_(RADIUS_FORMAT.format(min.getRadius().getMin())).m_130946_("-").m_130946_(RADIUS_FORMAT.format(max.getRadius().getMax()))
                    .m_130946_(", ").m_130946_(String.valueOf(min.getHitsRequired().getMin())).m_130946_("-").m_130946_(String.valueOf(max.getHitsRequired().getMax()));
        }

        private MutableComponent getPercentDisplay(float value) {
            return new TextComponent(PERCENT_FORMAT.format(value * 100) + "%");
        }

        @Nullable
        @Override
        public MutableComponent getConfigDisplay(VaultGearModifierReader<ArcaneNovaOnHitAttribute> reader, Config object) {
            // Calls the two-argument overload inherited from the base generator.
            MutableComponent range = this.getConfigRangeDisplay(reader, object);

            if (range == null) {
                return null;
            }

            // Only the lower bound of hits is placed in the sentence; the full ranges follow
            // inside the range component.
            return new TextComponent("").m_130948_(reader.getColoredTextStyle())
                    .m_130946_("Every ").m_130946_(String.valueOf(object.getHitsRequired().getMin()))
                    .m_130946_(" hits unleash an Arcane nova dealing ")
                    .m_7220_(range).m_130946_(" of your Ability Power");
        }

        @Override
        public ArcaneNovaOnHitAttribute generateRandomValue(Config object, Random random) {
            // Only one long is drawn from the caller's Random to seed a separate generator. Every
            // field roll below comes from that generator.
            JavaRandom rand = JavaRandom.ofScrambled(random.nextLong());
            // The draw order is hits, radius, then share. Changing it changes which numbers a
            // given seed produces.
            int hitsRequired = object.getHitsRequired().getRandom(rand);
            float radius = object.getRadius().getRandom(rand);
            float percentAbilityPower = object.getPercentAbilityPower().getRandom(rand);

            return new ArcaneNovaOnHitAttribute(hitsRequired, radius, percentAbilityPower);
        }

        @Override
        public Optional<ArcaneNovaOnHitAttribute> getMinimumValue(List<Config> configurations) {
            // The config with the lowest minimum share is chosen. Ties fall to radius, and then to
            // the larger minimum hit count, because the reversed order makes more hits count as
            // smaller. An empty list gives an empty result.
            Comparator<Config> comparator = Comparator.comparing(config -> config.getPercentAbilityPower().getMin());
            comparator = comparator.thenComparing(config -> config.getRadius().getMin());
            comparator = comparator.thenComparing(config -> config.getHitsRequired().getMin(), Comparator.reverseOrder());
            // The result is built from the chosen config's minimums in every field.
            return configurations.stream().min(comparator).map(config -> new ArcaneNovaOnHitAttribute(
                    config.getHitsRequired().getMin(), config.getRadius().getMin(), config.getPercentAbilityPower().getMin()));
        }

        @Override
        public Optional<ArcaneNovaOnHitAttribute> getMaximumValue(List<Config> configurations) {
            // Mirrors getMinimumValue, using each range's rolled maximum instead of its minimum.
            Comparator<Config> comparator = Comparator.comparing(config -> config.getPercentAbilityPower().getRolledMaximum());
            comparator = comparator.thenComparing(config -> config.getRadius().getRolledMaximum());
            comparator = comparator.thenComparing(config -> config.getHitsRequired().getRolledMaximum(), Comparator.reverseOrder());
            return configurations.stream().max(comparator).map(config -> new ArcaneNovaOnHitAttribute(
                    config.getHitsRequired().getRolledMaximum(), config.getRadius().getRolledMaximum(), config.getPercentAbilityPower().getRolledMaximum()));
        }

        @Override
        public Optional<Float> getRollPercentage(ArcaneNovaOnHitAttribute value, List<Config> configurations) {
            // Only the ability power share feeds the roll percentage: the value, the bounds and
            // the extractor all refer to that field, so radius and hits never affect it.
            return MiscUtils.getFloatValueRange(value.getPercentAbilityPower(), this.getMinimumValue(configurations), this.getMaximumValue(configurations), ArcaneNovaOnHitAttribute::getPercentAbilityPower);
        }
    }

    /**
     * This is the shape a config entry takes. Each field is a roll range that generateRandomValue
     * draws from and that the minimum and maximum calculations read.
     */
    public static class Config {
        @Expose
        private final IntRollRangeEntry hitsRequired;
        @Expose
        private final FloatRollRangeEntry radius;
        @Expose
        private final FloatRollRangeEntry percentAbilityPower;

        public Config(IntRollRangeEntry hitsRequired, FloatRollRangeEntry radius, FloatRollRangeEntry percentAbilityPower) {
            this.hitsRequired = hitsRequired;
            this.radius = radius;
            this.percentAbilityPower = percentAbilityPower;
        }

        public IntRollRangeEntry getHitsRequired() {
            return this.hitsRequired;
        }

        public FloatRollRangeEntry getRadius() {
            return this.radius;
        }

        public FloatRollRangeEntry getPercentAbilityPower() {
            return this.percentAbilityPower;
        }
    }
}
