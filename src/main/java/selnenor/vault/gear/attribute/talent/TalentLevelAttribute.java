/*
 * Adds or removes levels of one talent, named by its key, and supplies the type, comparator,
 * generator and reader for it. The type writes the key and then the level change. The network form
 * writes the key as a UTF-8 byte count followed by the bytes. The Reader shows the change without
 * a sign, letting the prefix carry the direction. It turns the key into a talent name through
 * targetNameOf, which falls back to the key itself when the talents config cannot supply a name.
 */
package selnenor.vault.gear.attribute.talent;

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
 * Gear attribute for extra (or fewer) levels of one talent, by its key. Two values for the same
 * talent add up.
 */
public class TalentLevelAttribute {
    private final String talent;
    /**
     * Signed: a positive value adds levels and a negative value removes them.
     */
    private final int levelChange;

    public TalentLevelAttribute(String talent, int levelChange) {
        this.talent = talent;
        this.levelChange = levelChange;
    }

    public String getTalent() {
        return this.talent;
    }

    public int getLevelChange() {
        return this.levelChange;
    }

    /**
     * The name of the talent a key stands for, from the talents config when it is loaded and
     * knows the key; otherwise the key as words: "treasure_hunter" reads "Treasure Hunter".
     */
    private static String targetNameOf(String talentKey) {
        // A null TALENTS skips straight to building the name from the key.
        if (ModConfigs.TALENTS != null) {
            Optional<Skill> skill = ModConfigs.TALENTS.getTalentById(talentKey);
            if (skill.isPresent() && skill.get().getName() != null) {
                return skill.get().getName();
            }
        }
        // Drops everything up to and including the first colon: "mod:treasure_hunter" leaves
        // "treasure_hunter".
        String key = talentKey.contains(":") ? talentKey.substring(talentKey.indexOf(':') + 1) : talentKey;
        // Splits on runs of underscores and spaces and drops empty parts, such as the one a
        // leading underscore makes. It upper-cases only the first letter of each part and keeps
        // the rest as is, so "x_RAY" reads "X RAY".
        return Arrays.stream(key.split("[_ ]+"))
                .filter(part -> !part.isEmpty())
                .map(part -> part.substring(0, 1).toUpperCase(Locale.ROOT) + part.substring(1))
                .collect(Collectors.joining(" "));
    }

    public static VaultGearAttributeType<TalentLevelAttribute> type() {
        return VaultGearAttributeType.of(
                (buf, value) -> {
                    // The bit form uses BitBuffer's own string writing, and the reader takes the
                    // key before the level change.
                    buf.writeString(value.talent);
                    buf.writeInt(value.levelChange);
                },
                buf -> {
                    String talent = buf.readString();
                    return new TalentLevelAttribute(talent, buf.readInt());
                },
                (buf, value) -> {
                    // The length is the UTF-8 byte count, not the character count, so "é" is
                    // written as 2 followed by two bytes. The reader sizes its array from that
                    // int.
                    byte[] key = value.talent.getBytes(StandardCharsets.UTF_8);
                    buf.writeInt(key.length);
                    buf.writeBytes(key);
                    buf.writeInt(value.levelChange);
                },
                buf -> {
                    byte[] key = new byte[buf.readInt()];
                    buf.readBytes(key);
                    return new TalentLevelAttribute(new String(key, StandardCharsets.UTF_8), buf.readInt());
                },
                value -> {
                    JsonObject object = new JsonObject();
                    object.addProperty("talent", value.talent);
                    object.addProperty("levelChange", value.levelChange);
                    return object;
                },
                tag -> {
                    // Reads the two keys that the NBT writer below puts down.
                    CompoundTag nbt = (CompoundTag) tag;
                    return new TalentLevelAttribute(nbt.m_128461_("talent"), nbt.m_128451_("levelChange"));
                },
                value -> {
                    CompoundTag nbt = new CompoundTag();
                    nbt.m_128359_("talent", value.talent);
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

    /** Values for the same talent merge into one by adding their level changes. */
    public static VaultGearAttributeComparator<TalentLevelAttribute> comparator() {
        return new VaultGearAttributeComparator<>() {
            @Override
            public Optional<TalentLevelAttribute> merge(TalentLevelAttribute thisValue, TalentLevelAttribute thatValue) {
                // Only keys that are equal as strings merge. "a:b" and "b" stay separate here,
                // even though targetNameOf shows both as "B".
                return thisValue.talent.equals(thatValue.talent)
                        ? Optional.of(new TalentLevelAttribute(thisValue.talent, thisValue.levelChange + thatValue.levelChange))
                        : Optional.empty();
            }

            @Override
            public Optional<TalentLevelAttribute> difference(TalentLevelAttribute thisValue, TalentLevelAttribute thatValue) {
                // The result is that minus this: this +1 and that +3 give +2.
                return thisValue.talent.equals(thatValue.talent)
                        ? Optional.of(new TalentLevelAttribute(thisValue.talent, thatValue.levelChange - thisValue.levelChange))
                        : Optional.empty();
            }

            @Nonnull
            @Override
            public Comparator<TalentLevelAttribute> getComparator() {
                // Sorts by talent key, then by level change.
                return Comparator.comparing((TalentLevelAttribute value) -> value.talent).thenComparingInt(value -> value.levelChange);
            }
        };
    }

    /** The talent it applies to and the range its level change rolls in. */
    public static class Config {
        @Expose
        private String talent;
        @Expose
        private IntegerAttributeGenerator.Range levelChange;

        public Config(String talent, IntegerAttributeGenerator.Range levelChange) {
            this.talent = talent;
            this.levelChange = levelChange;
        }
    }

    public static class Generator extends ConfigurableAttributeGenerator<TalentLevelAttribute, Config> {
        @Override
        public Class<Config> getConfigurationObjectClass() {
            return Config.class;
        }

        @Override
        public TalentLevelAttribute generateRandomValue(Config object, Random random) {
            // The key is taken from the config as is; only the level change is rolled.
            return new TalentLevelAttribute(object.talent, object.levelChange.getRandom(random));
        }

        @Override
        public Optional<TalentLevelAttribute> getMinimumValue(List<Config> configurations) {
            // Picks the config with the lowest range minimum and builds its value. Configs for
            // different talents compete on numbers alone, so the result names only that config's
            // talent. No configs gives Optional.empty.
            return configurations.stream().min(Comparator.comparingInt(config -> config.levelChange.getMin()))
                    .map(config -> new TalentLevelAttribute(config.talent, config.levelChange.getMin()));
        }

        @Override
        public Optional<TalentLevelAttribute> getMaximumValue(List<Config> configurations) {
            // Works like the minimum, ranked and valued by getRolledMaximum.
            return configurations.stream().max(Comparator.comparingInt(config -> config.levelChange.getRolledMaximum()))
                    .map(config -> new TalentLevelAttribute(config.talent, config.levelChange.getRolledMaximum()));
        }
    }

    /** "+1 to Treasure Hunter Level". */
    public static class Reader extends VaultGearModifierReader<TalentLevelAttribute> {
        public Reader() {
            super("Talent Level", 0xFFD66B);
        }

        @Nullable
        @Override
        public MutableComponent getDisplay(VaultGearAttributeInstance<TalentLevelAttribute> instance, VaultGearModifier.AffixType type) {
            TalentLevelAttribute value = instance.getValue();
            // The prefix is chosen by levelChange >= 0 and the number is shown through Math.abs.
            // So -2 gets the prefix for false and the text "2", and zero takes the prefix for
            // true.
            return new TextComponent("")
                    .m_7220_(type.getAffixPrefixComponent(value.levelChange >= 0).m_130948_(this.getValueStyle()))
                    .m_7220_(this.getValueDisplay(value).m_130948_(this.getValueStyle()))
                    .m_130946_(" to " + targetNameOf(value.talent) + " Level")
                    .m_6270_(this.getColoredTextStyle());
        }

        @Override
        public MutableComponent getValueDisplay(TalentLevelAttribute value) {
            return new TextComponent(String.valueOf(Math.abs(value.levelChange)));
        }

        @Override
        protected void serializeTextElements(JsonArray out, VaultGearAttributeInstance<TalentLevelAttribute> instance, VaultGearModifier.AffixType type) {
            TalentLevelAttribute value = instance.getValue();
            // Holds the same three parts as getDisplay in the same order, with the same prefix
            // choice and talent name.
            out.add(type.getAffixPrefix(value.levelChange >= 0));
            out.add(String.valueOf(Math.abs(value.levelChange)));
            out.add(" to " + targetNameOf(value.talent) + " Level");
        }
    }
}
