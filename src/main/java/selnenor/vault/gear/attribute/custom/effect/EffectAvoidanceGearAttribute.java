/*
 * Holds a mob effect and a chance to avoid it, and plugs that pair into the gear attribute
 * machinery. type() borrows the effect registry's own attribute type to encode the effect in every
 * form and writes the chance after it. Generator looks the configured effect id up in the Forge
 * effect registry and rolls the chance from a float range. comparator() matches values by effect,
 * and Reader shows the chance as a percentage beside the effect's name.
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

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Gear attribute for a chance to avoid one effect when it would be applied to the wearer. Values
 * for the same effect add up.
 */
public class EffectAvoidanceGearAttribute {
    /**
     * The effect instance itself; merge and difference compare it by reference, so two values
     * match only when they hold the same registered effect object.
     */
    private final MobEffect effect;
    /**
     * Chance as a fraction: 0.25 shows as 25% in the tooltip.
     */
    private final float chance;

    public EffectAvoidanceGearAttribute(MobEffect effect, float chance) {
        this.effect = effect;
        this.chance = chance;
    }

    public MobEffect getEffect() {
        return this.effect;
    }

    public float getChance() {
        return this.chance;
    }

    public static VaultGearAttributeType<EffectAvoidanceGearAttribute> type() {
        // One registry-backed type encodes the effect in all four forms, so the bit-buffer,
        // network, JSON and NBT forms of an effect all come from the same place.
        VaultGearAttributeType<MobEffect> effects = VaultGearAttributeType.registryType(ForgeRegistries.MOB_EFFECTS);
        // Each write puts the effect before the chance, and each read takes them back in that
        // order; changing one side alone would misread the float.
        return VaultGearAttributeType.of(
                (buf, value) -> {
                    effects.writeValue(buf, value.effect);
                    buf.writeFloat(value.chance);
                },
                buf -> {
                    MobEffect effect = effects.readValue(buf);
                    return new EffectAvoidanceGearAttribute(effect, buf.readFloat());
                },
                (buf, value) -> {
                    effects.netWrite(buf, value.effect);
                    buf.writeFloat(value.chance);
                },
                buf -> {
                    MobEffect effect = effects.netRead(buf);
                    return new EffectAvoidanceGearAttribute(effect, buf.readFloat());
                },
                value -> {
                    JsonObject object = new JsonObject();
                    object.add("effect", effects.serialize(value.effect));
                    object.addProperty("chance", value.chance);
                    return object;
                },
                tag -> {
                    // The tag must be a CompoundTag, or the cast throws; the effect sits under
                    // "effect" in the registry type's own tag form, and the chance sits under
                    // "chance".
                    CompoundTag nbt = (CompoundTag) tag;
                    return new EffectAvoidanceGearAttribute(effects.nbtRead(nbt.m_128423_("effect")), nbt.m_128457_("chance"));
                },
                value -> {
                    CompoundTag nbt = new CompoundTag();
                    nbt.m_128365_("effect", effects.nbtWrite(value.effect));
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

    public static VaultGearAttributeComparator<EffectAvoidanceGearAttribute> comparator() {
        return new VaultGearAttributeComparator<>() {
            @Override
            public Optional<EffectAvoidanceGearAttribute> merge(EffectAvoidanceGearAttribute thisValue, EffectAvoidanceGearAttribute thatValue) {
                // For the same effect, 0.10 and 0.15 merge into 0.25; different effects give empty
                // and stay as separate lines. Chances simply add here, with no cap at 1.
                return thisValue.effect == thatValue.effect
                        ? Optional.of(new EffectAvoidanceGearAttribute(thisValue.effect, thisValue.chance + thatValue.chance))
                        : Optional.empty();
            }

            @Override
            public Optional<EffectAvoidanceGearAttribute> difference(EffectAvoidanceGearAttribute thisValue, EffectAvoidanceGearAttribute thatValue) {
                // Gives how far thatValue's chance lies above thisValue's: 0.10 and then 0.25
                // gives 0.15.
                return thisValue.effect == thatValue.effect
                        ? Optional.of(new EffectAvoidanceGearAttribute(thisValue.effect, thatValue.chance - thisValue.chance))
                        : Optional.empty();
            }

            @Nonnull
            @Override
            public Comparator<EffectAvoidanceGearAttribute> getComparator() {
                // String.valueOf turns a missing registry name into the text "null" rather than
                // failing; effects sort by that text, then by chance ascending.
                return Comparator.comparing((EffectAvoidanceGearAttribute value) -> String.valueOf(value.effect.getRegistryName()))
                        .thenComparing(value -> value.chance);
            }
        };
    }

    /** The effect and the range its avoidance chance rolls in. */
    public static class Config {
        @Expose
        private ResourceLocation effect;
        @Expose
        private FloatAttributeGenerator.Range chance;

        /**
         * Builds the chance range from min, max and step; with step 0 the chance can land anywhere
         * from min toward max.
         */
        public Config(ResourceLocation effect, float min, float max, float step) {
            this.effect = effect;
            this.chance = new FloatAttributeGenerator.Range(min, max, step);
        }
    }

    public static class Generator extends ConfigurableAttributeGenerator<EffectAvoidanceGearAttribute, Config> {
        @Override
        public Class<Config> getConfigurationObjectClass() {
            return Config.class;
        }

        @Nullable
        @Override
        public EffectAvoidanceGearAttribute generateRandomValue(Config object, Random random) {
            // When the registry gives no effect for the id, the roll returns null rather than a
            // value without an effect.
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(object.effect);
            return effect == null ? null : new EffectAvoidanceGearAttribute(effect, object.chance.getRandom(random));
        }

        @Override
        public Optional<EffectAvoidanceGearAttribute> getMinimumValue(List<Config> configurations) {
            // The config with the lowest min chance is chosen first, and only then is its effect
            // looked up, so if that one id is unknown the result is empty even when other configs
            // name known effects. For poison 0.05..0.10 and wither 0.02..0.08, it is wither at
            // 0.02.
            return configurations.stream().min(Comparator.comparing(config -> config.chance.getMin()))
                    .flatMap(config -> Optional.ofNullable(ForgeRegistries.MOB_EFFECTS.getValue(config.effect))
                            .map(effect -> new EffectAvoidanceGearAttribute(effect, config.chance.getMin())));
        }

        @Override
        public Optional<EffectAvoidanceGearAttribute> getMaximumValue(List<Config> configurations) {
            // Chosen the same way, but by each range's rolled maximum, the top of its step grid.
            return configurations.stream().max(Comparator.comparing(config -> config.chance.getRolledMaximum()))
                    .flatMap(config -> Optional.ofNullable(ForgeRegistries.MOB_EFFECTS.getValue(config.effect))
                            .map(effect -> new EffectAvoidanceGearAttribute(effect, config.chance.getRolledMaximum())));
        }
    }

    /** "+25% Poison Avoidance". */
    public static class Reader extends VaultGearModifierReader<EffectAvoidanceGearAttribute> {
        public Reader() {
            super("Avoidance", 0x7DE0C8);
        }

        private String effectName(MobEffect effect) {
            // Flattens the component the effect returns to a plain string so it can be joined into
            // the literal line text.
            return effect.m_19482_().getString();
        }

        @Nullable
        @Override
        public MutableComponent getDisplay(VaultGearAttributeInstance<EffectAvoidanceGearAttribute> instance, VaultGearModifier.AffixType type) {
            EffectAvoidanceGearAttribute value = instance.getValue();
            // The prefix is always the positive one, whatever the chance's sign, because true is
            // passed instead of a sign test.
            return new TextComponent("")
                    .m_7220_(type.getAffixPrefixComponent(true).m_130948_(this.getValueStyle()))
                    .m_7220_(this.getValueDisplay(value).m_130948_(this.getValueStyle()))
                    .m_130946_(" " + this.effectName(value.effect) + " " + this.getModifierName())
                    .m_6270_(this.getColoredTextStyle());
        }

        @Override
        public MutableComponent getValueDisplay(EffectAvoidanceGearAttribute value) {
            // 0.25 becomes formatValue(25.0) followed by a percent sign.
            return new TextComponent(this.formatValue(value.chance * 100.0F) + "%");
        }

        @Override
        protected void serializeTextElements(JsonArray out, VaultGearAttributeInstance<EffectAvoidanceGearAttribute> instance, VaultGearModifier.AffixType type) {
            EffectAvoidanceGearAttribute value = instance.getValue();
            // The same three pieces as getDisplay, in the same order, as plain strings.
            out.add(type.getAffixPrefix(true));
            out.add(this.formatValue(value.chance * 100.0F) + "%");
            out.add(" " + this.effectName(value.effect) + " " + this.getModifierName());
        }
    }
}
