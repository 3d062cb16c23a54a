/*
 * Carries a signed level change for one ability key and plugs it into the gear attribute
 * machinery. type() encodes it for the item's bit buffer, the network, JSON and NBT. Generator
 * rolls it from a Config range, comparator() sums two values with the same key, and Reader builds
 * the tooltip line. Tooltip names come from targetNameOf, which asks the loaded abilities config
 * first and otherwise formats the key itself. Keys are matched by plain string equality, so two
 * different spellings of one ability never merge.
 */
package selnenor.vault.gear.attribute.ability;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.attribute.config.IntegerAttributeGenerator;
import selnenor.vault.gear.attribute.type.VaultGearAttributeType;
import selnenor.vault.gear.comparator.VaultGearAttributeComparator;
import selnenor.vault.gear.reader.VaultGearModifierReader;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.skill.base.Skill;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;

/**
 * Gear attribute for extra (or fewer) levels of one ability, by its key. Two values for the same
 * ability add up.
 */
public class AbilityLevelAttribute {
    /**
     * Ability key as stored on the gear; it may carry a namespace before a colon, which
     * targetNameOf strips when it has to build a name itself.
     */
    private final String ability;
    /**
     * Levels added to the ability; a negative value takes levels away.
     */
    private final int levelChange;

    public AbilityLevelAttribute(String ability, int levelChange) {
        this.ability = ability;
        this.levelChange = levelChange;
    }

    public String getAbility() {
        return this.ability;
    }

    public int getLevelChange() {
        return this.levelChange;
    }

    /**
     * The name of the ability a key stands for, from the abilities config when it is loaded and
     * knows the key; otherwise the key as words: "ghost_walk" reads "Ghost Walk".
     */
    public static String targetNameOf(String abilityKey) {
        // The config is null until it has loaded, so names asked for before then fall through to
        // the key-based name instead of failing; a known ability whose name is null falls through
        // as well.
        if (ModConfigs.ABILITIES != null) {
            Optional<Skill> skill = ModConfigs.ABILITIES.getAbilityById(abilityKey);
            if (skill.isPresent() && skill.get().getName() != null) {
                return skill.get().getName();
            }
        }
        // Only the text after the first colon is kept: "x:mega_jump" becomes "mega_jump", while a
        // key with no colon is used whole.
        String key = abilityKey.contains(":") ? abilityKey.substring(abilityKey.indexOf(':') + 1) : abilityKey;
        // Runs of underscores and spaces split the key, and a leading separator yields an empty
        // first piece that the filter drops, so "_mega_jump" still reads "Mega Jump". Only the
        // first letter of each piece is raised; the rest keeps its case.
        return Arrays.stream(key.split("[_ ]+"))
                .filter(part -> !part.isEmpty())
                .map(part -> part.substring(0, 1).toUpperCase(Locale.ROOT) + part.substring(1))
                .collect(Collectors.joining(" "));
    }

    /** The name of the ability family (the base ability) a key belongs to. */
    public static String familyNameOf(String abilityKey) {
        // Without a loaded config the key counts as its own family, so the result is just its
        // target name.
        String familyKey = ModConfigs.ABILITIES != null ? ModConfigs.ABILITIES.getAbilityFamilyId(abilityKey) : abilityKey;
        return targetNameOf(familyKey);
    }

    public static VaultGearAttributeType<AbilityLevelAttribute> type() {
        // The seven functions go in this order: bit-buffer write and read, network write and read,
        // JSON write, NBT read, NBT write. Each write puts the ability key before the level
        // change, and the matching read takes them back in that same order.
        return VaultGearAttributeType.of(
                (buf, value) -> {
                    buf.writeString(value.ability);
                    buf.writeInt(value.levelChange);
                },
                buf -> {
                    String ability = buf.readString();
                    return new AbilityLevelAttribute(ability, buf.readInt());
                },
                (buf, value) -> {
                    // Over the network the key goes as a length-prefixed UTF-8 byte array; the
                    // read below sizes its array from that length before reading the bytes.
                    byte[] key = value.ability.getBytes(StandardCharsets.UTF_8);
                    buf.writeInt(key.length);
                    buf.writeBytes(key);
                    buf.writeInt(value.levelChange);
                },
                buf -> {
                    byte[] key = new byte[buf.readInt()];
                    buf.readBytes(key);
                    return new AbilityLevelAttribute(new String(key, StandardCharsets.UTF_8), buf.readInt());
                },
                value -> {
                    JsonObject object = new JsonObject();
                    object.addProperty("ability", value.ability);
                    object.addProperty("levelChange", value.levelChange);
                    return object;
                },
                tag -> {
                    // The tag is cast to CompoundTag, so any other kind of tag passed here throws
                    // ClassCastException.
                    CompoundTag nbt = (CompoundTag) tag;
                    return new AbilityLevelAttribute(nbt.m_128461_("ability"), nbt.m_128451_("levelChange"));
                },
                value -> {
                    CompoundTag nbt = new CompoundTag();
                    nbt.m_128359_("ability", value.ability);
                    nbt.m_128405_("levelChange", value.levelChange);
                    return nbt;
                });
    }

    public static Generator generator() {
        return new Generator();
    }

    public static Reader reader() {
        return new Reader();
    }

    /** Values for the same ability merge into one by adding their level changes. */
    public static VaultGearAttributeComparator<AbilityLevelAttribute> comparator() {
        return new VaultGearAttributeComparator<>() {
            @Override
            public Optional<AbilityLevelAttribute> merge(AbilityLevelAttribute thisValue, AbilityLevelAttribute thatValue) {
                // Lines for different abilities give empty and stay separate; for the same
                // ability, +2 and -1 merge into +1.
                return thisValue.ability.equals(thatValue.ability)
                        ? Optional.of(new AbilityLevelAttribute(thisValue.ability, thisValue.levelChange + thatValue.levelChange))
                        : Optional.empty();
            }

            @Override
            public Optional<AbilityLevelAttribute> difference(AbilityLevelAttribute thisValue, AbilityLevelAttribute thatValue) {
                // The result is how far thatValue lies above thisValue: this +1 and that +3 give
                // +2, and the reverse order gives -2.
                return thisValue.ability.equals(thatValue.ability)
                        ? Optional.of(new AbilityLevelAttribute(thisValue.ability, thatValue.levelChange - thisValue.levelChange))
                        : Optional.empty();
            }

            @Nonnull
            @Override
            public Comparator<AbilityLevelAttribute> getComparator() {
                // Sorts by ability key first, then by level change, so all lines for one ability
                // sit together in ascending order.
                return Comparator.comparing((AbilityLevelAttribute value) -> value.ability).thenComparingInt(value -> value.levelChange);
            }
        };
    }

    /** The ability it applies to and the range its level change rolls in. */
    public static class Config {
        @Expose
        private String ability;
        @Expose
        private IntegerAttributeGenerator.Range levelChange;

        public Config(String ability, IntegerAttributeGenerator.Range levelChange) {
            this.ability = ability;
            this.levelChange = levelChange;
        }

        public String getAbilityKey() {
            return this.ability;
        }
    }

    public static class Generator extends ConfigurableAttributeGenerator<AbilityLevelAttribute, Config> {
        @Override
        public Class<Config> getConfigurationObjectClass() {
            return Config.class;
        }

        @Override
        public AbilityLevelAttribute generateRandomValue(Config object, Random random) {
            // The ability key is copied straight from the config; only the level change is rolled.
            return new AbilityLevelAttribute(object.ability, object.levelChange.getRandom(random));
        }

        @Override
        public Optional<AbilityLevelAttribute> getMinimumValue(List<Config> configurations) {
            // The lowest value comes from the config whose range has the lowest min, paired with
            // that config's ability: with configs a 1..3 and b -2..2 it is b at -2. An empty list
            // gives empty.
            return configurations.stream().min(Comparator.comparingInt(config -> config.levelChange.getMin()))
                    .map(config -> new AbilityLevelAttribute(config.ability, config.levelChange.getMin()));
        }

        @Override
        public Optional<AbilityLevelAttribute> getMaximumValue(List<Config> configurations) {
            // The highest uses each range's rolled maximum, the top of its step grid, not its raw
            // max: for a 1..3 and b -2..2 it is a at 3.
            return configurations.stream().max(Comparator.comparingInt(config -> config.levelChange.getRolledMaximum()))
                    .map(config -> new AbilityLevelAttribute(config.ability, config.levelChange.getRolledMaximum()));
        }
    }

    /** "+2 to Ghost Walk Level". */
    public static class Reader extends VaultGearModifierReader<AbilityLevelAttribute> {
        public Reader() {
            super("Ability Level", 0xDBA6FF);
        }

        @Nullable
        @Override
        public MutableComponent getDisplay(VaultGearAttributeInstance<AbilityLevelAttribute> instance, VaultGearModifier.AffixType type) {
            AbilityLevelAttribute value = instance.getValue();
            // The sign picks the prefix and the number shows only its magnitude, so -2 reads with
            // the negative prefix followed by "2"; zero counts as non-negative. The prefix and the
            // number both take the value style.
            return new TextComponent("")
                    .m_7220_(type.getAffixPrefixComponent(value.levelChange >= 0).m_130948_(this.getValueStyle()))
                    .m_7220_(this.getValueDisplay(value).m_130948_(this.getValueStyle()))
                    .m_130946_(" to " + targetNameOf(value.ability) + " Level")
                    .m_6270_(this.getColoredTextStyle());
        }

        @Override
        public MutableComponent getValueDisplay(AbilityLevelAttribute value) {
            // Shows only the magnitude, since the sign is carried by the affix prefix that
            // getDisplay and serializeTextElements put in front.
            return new TextComponent(String.valueOf(Math.abs(value.levelChange)));
        }

        @Override
        protected void serializeTextElements(JsonArray out, VaultGearAttributeInstance<AbilityLevelAttribute> instance, VaultGearModifier.AffixType type) {
            AbilityLevelAttribute value = instance.getValue();
            // Three text elements, in the same order and with the same text as the parts
            // getDisplay builds.
            out.add(type.getAffixPrefix(value.levelChange >= 0));
            out.add(String.valueOf(Math.abs(value.levelChange)));
            out.add(" to " + targetNameOf(value.ability) + " Level");
        }
    }
}
