/*
 * Holds one chance, as a fraction, of avoiding any effect in a named list, and supplies everything
 * the gear system needs to handle it. The type writes the list, name and chance to the bit buffer,
 * the network buffer, JSON and NBT. The comparator sums or subtracts the chances of values that
 * share both list and name. The Generator rolls the chance from a Config range, and the Reader
 * prints it as a percentage. Each generated value gets its own copy of the config's effect list,
 * and nothing here changes a value once it is built.
 */
package selnenor.vault.gear.attribute.custom.effect;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.attribute.config.FloatAttributeGenerator;
import selnenor.vault.gear.attribute.type.VaultGearAttributeType;
import selnenor.vault.gear.comparator.VaultGearAttributeComparator;
import selnenor.vault.gear.reader.VaultGearModifierReader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;

/**
 * Gear attribute for one chance to avoid any of a list of effects. The name is a translation key
 * naming the list as a whole ("bad effects"). Values with the same list and name add up.
 */
public class EffectAvoidanceListGearAttribute {
    /**
     * The effects covered, in order. The constructor stores whatever list its caller passes; only
     * the Generator hands in a copy.
     */
    private final List<ResourceLocation> effects;
    private final String name;
    /**
     * A fraction that the Reader multiplies by 100, so 0.25 is shown as 25%.
     */
    private final float chance;

    public EffectAvoidanceListGearAttribute(List<ResourceLocation> effects, String name, float chance) {
        this.effects = effects;
        this.name = name;
        this.chance = chance;
    }

    public List<ResourceLocation> getEffects() {
        return this.effects;
    }

    public String getName() {
        return this.name;
    }

    public float getChance() {
        return this.chance;
    }

    /**
     * Both the name and the effect list must be equal. List.equals compares in order, so [poison,
     * wither] and [wither, poison] count as different lists and never merge.
     */
    private boolean sameList(EffectAvoidanceListGearAttribute other) {
        return this.name.equals(other.name) && this.effects.equals(other.effects);
    }

    /**
     * The seven functions go to VaultGearAttributeType.of in its order: bit writer, bit reader,
     * network writer, network reader, JSON serializer, NBT reader, NBT writer. Each reader must
     * take fields in exactly the order its writer puts them, with the count first so the reader
     * knows how many ids follow.
     */
    public static VaultGearAttributeType<EffectAvoidanceListGearAttribute> type() {
        VaultGearAttributeType<ResourceLocation> ids = VaultGearAttributeType.identifierType();
        VaultGearAttributeType<String> strings = VaultGearAttributeType.stringType();
        return VaultGearAttributeType.of(
                (buf, value) -> {
                    buf.writeInt(value.effects.size());
                    value.effects.forEach(id -> ids.writeValue(buf, id));
                    strings.writeValue(buf, value.name);
                    buf.writeFloat(value.chance);
                },
                buf -> {
                    // The size read first bounds the loop, so a list written with three ids reads
                    // back three ids before the name is read.
                    int size = buf.readInt();
                    List<ResourceLocation> effects = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        effects.add(ids.readValue(buf));
                    }
                    String name = strings.readValue(buf);
                    return new EffectAvoidanceListGearAttribute(effects, name, buf.readFloat());
                },
                (buf, value) -> {
                    buf.writeInt(value.effects.size());
                    value.effects.forEach(id -> ids.netWrite(buf, id));
                    strings.netWrite(buf, value.name);
                    buf.writeFloat(value.chance);
                },
                buf -> {
                    int size = buf.readInt();
                    List<ResourceLocation> effects = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        effects.add(ids.netRead(buf));
                    }
                    String name = strings.netRead(buf);
                    return new EffectAvoidanceListGearAttribute(effects, name, buf.readFloat());
                },
                value -> {
                    // JSON output only; no JSON reader is passed to the type, so this form is not
                    // read back through it.
                    JsonObject object = new JsonObject();
                    JsonArray effects = new JsonArray();
                    value.effects.forEach(id -> effects.add(id.toString()));
                    object.add("effects", effects);
                    object.addProperty("name", value.name);
                    object.addProperty("chance", value.chance);
                    return object;
                },
                tag -> {
                    // Reads back the keys that the NBT writer below puts down, rebuilding each id
                    // from its string with ResourceLocation.parse.
                    CompoundTag nbt = (CompoundTag) tag;
                    ListTag list = nbt.m_128437_("effects", 8);
                    List<ResourceLocation> effects = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        effects.add(ResourceLocation.parse(list.m_128778_(i)));
                    }
                    return new EffectAvoidanceListGearAttribute(effects, nbt.m_128461_("name"), nbt.m_128457_("chance"));
                },
                value -> {
                    CompoundTag nbt = new CompoundTag();
                    ListTag list = new ListTag();
                    value.effects.forEach(id -> list.add(StringTag.m_129297_(id.toString())));
                    nbt.m_128365_("effects", list);
                    nbt.m_128359_("name", value.name);
                    nbt.m_128350_("chance", value.chance);
                    return nbt;
                });
    }

    public static Generator generator() {
        return new Generator();
    }

    public static Reader reader() {
        return new Reader();
    }

    public static VaultGearAttributeComparator<EffectAvoidanceListGearAttribute> comparator() {
        return new VaultGearAttributeComparator<>() {
            @Override
            public Optional<EffectAvoidanceListGearAttribute> merge(EffectAvoidanceListGearAttribute thisValue, EffectAvoidanceListGearAttribute thatValue) {
                // Sums the chances and keeps this value's list and name: 0.10 and 0.15 on the same
                // list give 0.25.
                return thisValue.sameList(thatValue)
                        ? Optional.of(new EffectAvoidanceListGearAttribute(thisValue.effects, thisValue.name, thisValue.chance + thatValue.chance))
                        : Optional.empty();
            }

            @Override
            public Optional<EffectAvoidanceListGearAttribute> difference(EffectAvoidanceListGearAttribute thisValue, EffectAvoidanceListGearAttribute thatValue) {
                // The result is that minus this, so this 0.10 and that 0.25 give 0.15.
                return thisValue.sameList(thatValue)
                        ? Optional.of(new EffectAvoidanceListGearAttribute(thisValue.effects, thisValue.name, thatValue.chance - thisValue.chance))
                        : Optional.empty();
            }

            @Nonnull
            @Override
            public Comparator<EffectAvoidanceListGearAttribute> getComparator() {
                // Orders by name, then by chance. The effect list is not compared, so two values
                // with the same name and chance but different lists sort as equal.
                return Comparator.comparing((EffectAvoidanceListGearAttribute value) -> value.name).thenComparing(value -> value.chance);
            }
        };
    }

    /** The effects, the name of the list and the range the chance rolls in. */
    public static class Config {
        @Expose
        private List<ResourceLocation> effects;
        @Expose
        private String name;
        @Expose
        private FloatAttributeGenerator.Range chance;

        /**
         * Builds the roll range from min, max and step; the effects and name are stored as given.
         */
        public Config(List<ResourceLocation> effects, String name, float min, float max, float step) {
            this.effects = effects;
            this.name = name;
            this.chance = new FloatAttributeGenerator.Range(min, max, step);
        }
    }

    public static class Generator extends ConfigurableAttributeGenerator<EffectAvoidanceListGearAttribute, Config> {
        @Override
        public Class<Config> getConfigurationObjectClass() {
            return Config.class;
        }

        @Override
        public EffectAvoidanceListGearAttribute generateRandomValue(Config object, Random random) {
            // List.copyOf gives each value its own unmodifiable copy, so later changes to the
            // config's list never reach rolled values. It throws on a null list or a null element.
            return new EffectAvoidanceListGearAttribute(List.copyOf(object.effects), object.name, object.chance.getRandom(random));
        }

        @Override
        public Optional<EffectAvoidanceListGearAttribute> getMinimumValue(List<Config> configurations) {
            // Takes the config with the lowest range minimum and builds a value from its list, its
            // name and that minimum. With several configs, the result carries only that one
            // config's list. An empty list of configs yields Optional.empty.
            return configurations.stream().min(Comparator.comparing(config -> config.chance.getMin()))
                    .map(config -> new EffectAvoidanceListGearAttribute(List.copyOf(config.effects), config.name, config.chance.getMin()));
        }

        @Override
        public Optional<EffectAvoidanceListGearAttribute> getMaximumValue(List<Config> configurations) {
            // Works like the minimum, but ranks configs by getRolledMaximum and uses that figure
            // as the chance.
            return configurations.stream().max(Comparator.comparing(config -> config.chance.getRolledMaximum()))
                    .map(config -> new EffectAvoidanceListGearAttribute(List.copyOf(config.effects), config.name, config.chance.getRolledMaximum()));
        }
    }

    /** "+25% Avoidance of bad effects", the list named by its translation key. */
    public static class Reader extends VaultGearModifierReader<EffectAvoidanceListGearAttribute> {
        public Reader() {
            super("Avoidance", 0x7DE0C8);
        }

        @Nullable
        @Override
        public MutableComponent getDisplay(VaultGearAttributeInstance<EffectAvoidanceListGearAttribute> instance, VaultGearModifier.AffixType type) {
            EffectAvoidanceListGearAttribute value = instance.getValue();
            // The affix prefix is always requested with true, so a chance always reads as a bonus.
            // The list's name goes in as a translation key, so each client shows it in its own
            // language.
            return new TextComponent("")
                    .m_7220_(type.getAffixPrefixComponent(true).m_130948_(this.getValueStyle()))
                    .m_7220_(this.getValueDisplay(value).m_130948_(this.getValueStyle()))
                    .m_130946_(" " + this.getModifierName() + " of ")
                    .m_7220_(new TranslatableComponent(value.name))
                    .m_6270_(this.getColoredTextStyle());
        }

        @Override
        public MutableComponent getValueDisplay(EffectAvoidanceListGearAttribute value) {
            // The chance is scaled to percent before formatting: 0.25 becomes formatValue(25.0)
            // followed by "%".
            return new TextComponent(this.formatValue(value.chance * 100.0F) + "%");
        }

        @Override
        protected void serializeTextElements(JsonArray out, VaultGearAttributeInstance<EffectAvoidanceListGearAttribute> instance, VaultGearModifier.AffixType type) {
            EffectAvoidanceListGearAttribute value = instance.getValue();
            // Holds the same four parts as getDisplay, as plain strings in the same order. The
            // translated name is resolved to text with getString.
            out.add(type.getAffixPrefix(true));
            out.add(this.formatValue(value.chance * 100.0F) + "%");
            out.add(" " + this.getModifierName() + " of ");
            out.add(new TranslatableComponent(value.name).getString());
        }
    }
}
