/*
 * Holds etching modifier tables that Gson reads from and writes to JSON, and rolls gear modifiers
 * from them. An attribute group is a list of tier groups. Each tier group is tied to one
 * registered gear attribute and holds tiers, each with a greed-tier range, a weight and a
 * configuration object whose class comes from that attribute's generator. The deserializer looks
 * each attribute up in VaultGearAttributeRegistry and numbers the tiers by their position in the
 * JSON. A tier group chooses tiers for a greed tier, and an outcome pairs a chosen tier with its
 * group so makeModifier can find the generator, roll a value by RollMode and stamp the tier
 * number, group name and identifier onto the modifier. The attribute must be registered both when
 * parsing and when rolling.
 */
package selnenor.vault.config.gear;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import selnenor.vault.VaultMod;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeRegistry;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.attribute.config.PairAttributeGenerator;
import selnenor.vault.gear.attribute.config.ThroupleAttributeGenerator;
import selnenor.vault.gear.attribute.config.WeightedListAttributeGenerator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import lombok.Getter;

import net.minecraft.resources.ResourceLocation;

import org.apache.commons.lang3.ObjectUtils;

public class EtchingTierConfig {

    /**
     * Decides how makeModifier gets its value: LOWEST and HIGHEST ask the generator for the bound
     * of this tier's single configuration, while RANDOM rolls from it; when a bound mode gets no
     * bound, it logs an error and rolls at random instead.
     */
    public enum RollMode {
        LOWEST,
        RANDOM,
        HIGHEST
    }

    /**
     * A list of tier groups whose JSON form is a top-level array of group objects, handled by the
     * nested Serializer in both directions.
     */
    public static class EtchingAttributeGroup extends ArrayList<EtchingModifierTierGroup> {
        public static class Serializer
                implements JsonDeserializer<EtchingAttributeGroup>,
                        JsonSerializer<EtchingAttributeGroup> {
            @Override
            public EtchingAttributeGroup deserialize(
                    JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {
                // The root element must be a JSON array, or Gson throws before any group is read.
                final JsonArray array = json.getAsJsonArray();
                final EtchingAttributeGroup attributeGroup = new EtchingAttributeGroup();

                array.forEach(
                        tierGroupElement -> {
                            final JsonObject tierGroupObject = tierGroupElement.getAsJsonObject();
                            // An unknown attribute fails the whole parse instead of dropping that
                            // group, because the generator's configuration class is needed to read
                            // every tier value below.
                            final ResourceLocation attributeKey =
                                    ResourceLocation.parse(
                                            tierGroupObject.get("attribute").getAsString());
                            final VaultGearAttribute<?> attribute =
                                    VaultGearAttributeRegistry.getAttribute(attributeKey);
                            if (attribute == null) {
                                throw new JsonParseException(
                                        "Unknown Modifier %s".formatted(attributeKey));
                            }

                            final ResourceLocation identifier =
                                    ResourceLocation.parse(
                                            tierGroupObject.get("identifier").getAsString());

                            // The group stores the attribute key, not the attribute object;
                            // "attribute", "group" and "identifier" are required, and a missing
                            // one ends the parse with an exception.
                            final EtchingModifierTierGroup group =
                                    new EtchingModifierTierGroup(
                                            attributeKey,
                                            tierGroupObject.get("group").getAsString(),
                                            identifier);

                            // Tags are optional and are read as a plain List, then appended to the
                            // group's existing empty tag list.
                            if (tierGroupObject.has("tags")) {
                                group.getTags()
                                        .addAll(
                                                context.deserialize(
                                                        tierGroupObject.get("tags"), List.class));
                            }

                            final JsonArray groupArray = tierGroupObject.getAsJsonArray("tiers");
                            // The loop index becomes modifierTier, so the order of the "tiers"
                            // array sets the tier numbers used by getModifierForTier and stamped
                            // on rolled modifiers; for example, the third entry becomes tier 2,
                            // and reordering entries renumbers them.
                            for (int i = 0; i < groupArray.size(); i++) {
                                final JsonObject tierObject = groupArray.get(i).getAsJsonObject();

                                final int minGreedTier = tierObject.get("minGreedTier").getAsInt();
                                // A missing maxGreedTier is stored as -1, which
                                // getModifiersForGreedTier treats as having no upper bound.
                                final int maxGreedTier =
                                        tierObject.has("maxGreedTier")
                                                ? tierObject.get("maxGreedTier").getAsInt()
                                                : -1;
                                final int weight = tierObject.get("weight").getAsInt();

                                final EtchingModifierTier<?> tier =
                                        new EtchingModifierTier<>(minGreedTier, weight);
                                tier.modifierTier = i;
                                tier.maxGreedTier = maxGreedTier;

                                // For a generator with no configuration class, no "value" is read
                                // and modifierConfiguration stays null.
                                final Class<?> configClass =
                                        attribute.getGenerator().getConfigurationObjectClass();
                                if (configClass != null) {
                                    // If "value" is absent or is a primitive, neither branch
                                    // matches and the configuration also stays null.
                                    if (tierObject.get("value") instanceof JsonObject) {
                                        final JsonObject configObject =
                                                tierObject.getAsJsonObject("value");
                                        tier.modifierConfiguration =
                                                context.deserialize(configObject, configClass);
                                        // Gson fills in the configuration first, and then pair and
                                        // throuple configurations get init with the attribute's
                                        // own generator; the ordering matters because init needs
                                        // the deserialized fields already in place.
                                        if (tier.modifierConfiguration
                                                instanceof
                                                PairAttributeGenerator.Config2<?, ?> cfg) {
                                            if (attribute.getGenerator()
                                                    instanceof
                                                    PairAttributeGenerator<?, ?, ?, ?> pairGen) {
                                                cfg.init(pairGen);
                                            }
                                        }
                                        if (tier.modifierConfiguration
                                                instanceof
                                                ThroupleAttributeGenerator.Config cfg) {
                                            if (attribute.getGenerator()
                                                    instanceof
                                                    ThroupleAttributeGenerator<
                                                                    ?, ?, ?, ?, ?, ?>
                                                            thrGen) {
                                                cfg.init(thrGen);
                                            }
                                        }
                                        // Custom tier configurations then read extra data from the
                                        // same "value" object that Gson has just read.
                                        if (tier.modifierConfiguration
                                                instanceof
                                                ConfigurableAttributeGenerator.CustomTierConfig
                                                        customCfg) {
                                            customCfg.deserializeAdditional(configObject, context);
                                        }
                                    } else if (tierObject.get("value") instanceof JsonArray) {
                                        // A bare array is only accepted as shorthand for a weighted list
                                        final JsonArray configArray =
                                                tierObject.getAsJsonArray("value");
                                        // The array shorthand is accepted only when the
                                        // configuration class is exactly the weighted list config;
                                        // any other generator rejects it with a message naming the
                                        // attribute.
                                        if (configClass
                                                != WeightedListAttributeGenerator.Config.class) {
                                            throw new JsonParseException(
                                                    "Expected a single configuration object or a weighted list for attribute %s"
                                                            .formatted(attributeKey));
                                        }

                                        // The array is wrapped as {"strings": [...]} and read as a
                                        // normal weighted list config, so "value": [...] and
                                        // "value": {"strings": [...]} give the same result; this
                                        // path runs none of the init or deserializeAdditional
                                        // hooks.
                                        final JsonObject obj = new JsonObject();
                                        obj.add("strings", configArray);
                                        tier.modifierConfiguration =
                                                context.deserialize(
                                                        obj,
                                                        WeightedListAttributeGenerator.Config.class);
                                    }
                                }

                                // Tiers are appended in array order, which keeps list position
                                // equal to modifierTier for groups built by this deserializer.
                                group.add(tier);
                            }

                            attributeGroup.add(group);
                        });

                return attributeGroup;
            }

            @Override
            public JsonElement serialize(
                    EtchingAttributeGroup src, Type typeOfSrc, JsonSerializationContext context) {
                // Mirrors deserialize, writing each group back in the object layout it reads.
                final JsonArray array = new JsonArray();

                src.forEach(
                        group -> {
                            final VaultGearAttribute<?> attribute =
                                    VaultGearAttributeRegistry.getAttribute(group.getAttribute());
                            // A group whose attribute is no longer registered is left out of the
                            // output silently, unlike deserialize, which throws for an unknown
                            // attribute.
                            if (attribute == null) {
                                return;
                            }

                            final JsonObject groupObject = new JsonObject();
                            groupObject.addProperty("attribute", group.getAttribute().toString());
                            groupObject.addProperty("group", group.getModifierGroup());
                            groupObject.addProperty("identifier", group.getIdentifier().toString());
                            // Tags are always written, even when the list is empty.
                            groupObject.add(
                                    "tags", context.serialize(group.getTags(), List.class));

                            final JsonArray groupArray = new JsonArray();
                            group.forEach(
                                    modifierTier -> {
                                        final JsonObject tierObject = new JsonObject();
                                        tierObject.addProperty(
                                                "minGreedTier", modifierTier.getMinGreedTier());
                                        // maxGreedTier is written even when it is -1; reading back
                                        // an explicit -1 gives the same -1 as leaving it out, so
                                        // the range survives a round trip.
                                        tierObject.addProperty(
                                                "maxGreedTier", modifierTier.getMaxGreedTier());
                                        tierObject.addProperty("weight", modifierTier.getWeight());

                                        // As on the read side, "value" is written only when the
                                        // generator has a configuration class.
                                        if (attribute
                                                        .getGenerator()
                                                        .getConfigurationObjectClass()
                                                != null) {
                                            final Object configuration =
                                                    modifierTier.getModifierConfiguration();
                                            // The serialized configuration must be a JSON object,
                                            // so a weighted list is always written in its object
                                            // form, never as the bare-array shorthand.
                                            final JsonObject configObject =
                                                    context.serialize(configuration)
                                                            .getAsJsonObject();
                                            // Pair and throuple configurations get init with the
                                            // generator before the additional data is written.
                                            if (configuration
                                                    instanceof
                                                    PairAttributeGenerator.Config2<?, ?> cfg) {
                                                if (attribute.getGenerator()
                                                        instanceof
                                                        PairAttributeGenerator<?, ?, ?, ?> pairGen) {
                                                    cfg.init(pairGen);
                                                }
                                            }
                                            if (configuration
                                                    instanceof
                                                    ThroupleAttributeGenerator<?, ?, ?, ?, ?, ?>.Config
                                                            cfg) {
                                                if (attribute.getGenerator()
                                                        instanceof
                                                        ThroupleAttributeGenerator<
                                                                        ?, ?, ?, ?, ?, ?>
                                                                thrGen) {
                                                    cfg.init(thrGen);
                                                }
                                            }
                                            if (configuration
                                                    instanceof
                                                    ConfigurableAttributeGenerator.CustomTierConfig
                                                            customCfg) {
                                                // Custom configurations add their extra fields into
                                                // the same object Gson produced, so everything ends
                                                // up under one "value" key.
                                                customCfg.serializeAdditional(
                                                        configObject, context);
                                            }
                                            tierObject.add("value", configObject);
                                        }

                                        groupArray.add(tierObject);
                                    });

                            groupObject.add("tiers", groupArray);
                            array.add(groupObject);
                        });

                return array;
            }
        }
    }

    /**
     * Pairs a chosen tier with the group it came from, because a tier alone lacks the attribute
     * key, group name and identifier that makeModifier needs.
     */
    public record EtchingModifierOutcome<C>(
            EtchingModifierTier<C> tier, EtchingModifierTierGroup tierGroup) {
        /**
         * Delegates to the tier, passing along the group, roll mode and random source.
         */
        public <T> VaultGearModifier<T> makeModifier(final RollMode rollMode, final Random random) {
            return this.tier().makeModifier(this.tierGroup(), rollMode, random);
        }
    }

    /**
     * An ordered list of tiers for one attribute, plus the attribute key, group name, identifier
     * and tags that every modifier rolled from it shares.
     */
    public static class EtchingModifierTierGroup extends ArrayList<EtchingModifierTier<?>> {
        @Getter private final ResourceLocation attribute;
        @Getter private final String modifierGroup;
        @Getter private final ResourceLocation identifier;
        @Getter private final List<String> tags = new ArrayList<>();

        /**
         * Builds the identifier from the bare string with VaultMod.id and takes the key from the
         * attribute's registry name.
         */
        public EtchingModifierTierGroup(
                VaultGearAttribute<?> attribute, String modifierGroup, String identifierStr) {
            this(attribute.getRegistryName(), modifierGroup, VaultMod.id(identifierStr));
        }

        public EtchingModifierTierGroup(
                ResourceLocation attribute, String modifierGroup, ResourceLocation identifier) {
            this.attribute = attribute;
            this.modifierGroup = modifierGroup;
            this.identifier = identifier;
        }

        /**
         * Both bounds are inclusive and the result keeps list order; for example, a tier with min
         * 3 and max 5 matches greed tiers 3 to 5, and with max -1 it matches every greed tier from
         * 3 up.
         */
        public List<EtchingModifierTier<?>> getModifiersForGreedTier(int greedTier) {
            final List<EtchingModifierTier<?>> list = new ArrayList<>();
            for (final EtchingModifierTier<?> tier : this) {
                if (tier.getMinGreedTier() <= greedTier
                        && (tier.getMaxGreedTier() == -1 || greedTier <= tier.getMaxGreedTier())) {
                    list.add(tier);
                }
            }

            return list;
        }

        @Nullable
        public EtchingModifierTier<?> getTierForGreedTier(int greedTier) {
            List<EtchingModifierTier<?>> matching = getModifiersForGreedTier(greedTier);
            if (!matching.isEmpty()) {
                return matching.get(0);
            }

            EtchingModifierTier<?> highest = getHighestForGreedTier(greedTier);
            if (highest != null) {
                return highest;
            }

            return this.isEmpty() ? null : this.get(0);
        }

        @Nullable
        public EtchingModifierTier<?> getHighestForGreedTier(int greedTier) {
            // Picks the tier with the largest minGreedTier not above greedTier and ignores
            // maxGreedTier; because of the >= test, ties keep the earliest tier, and the result is
            // null when the group is empty or every minimum is higher.
            EtchingModifierTier<?> out = null;

            for (final EtchingModifierTier<?> tier : this) {
                if (tier.getMinGreedTier() > greedTier) {
                    continue;
                }

                if (out != null && out.getMinGreedTier() >= tier.getMinGreedTier()) {
                    continue;
                }

                out = tier;
            }

            return out;
        }

        @Nullable
        public EtchingModifierTier<?> getModifierForTier(int tier) {
            for (EtchingModifierTier<?> modifierTier : this) {
                if (modifierTier.modifierTier == tier) {
                    return modifierTier;
                }
            }

            return null;
        }
    }

    /**
     * maxGreedTier, modifierTier and modifierConfiguration are package-private and non-final so
     * the deserializer can set them after construction.
     */
    public static class EtchingModifierTier<T> {
        @Getter private final int minGreedTier;
        @Getter int maxGreedTier = -1;
        @Getter private final int weight;
        @Getter int modifierTier = -1;
        @Getter T modifierConfiguration;

        public EtchingModifierTier(int minGreedTier, int weight) {
            // Leaves the configuration null until the deserializer or a caller sets it.
            this(minGreedTier, weight, null);
        }

        public EtchingModifierTier(int minGreedTier, int weight, T defaultConfig) {
            this.minGreedTier = minGreedTier;
            this.weight = weight;
            this.modifierConfiguration = defaultConfig;
        }

        public <C> VaultGearModifier<C> makeModifier(
                final EtchingModifierTierGroup tierGroup, final Random random) {
            // Shorthand for a RANDOM roll.
            return this.makeModifier(tierGroup, EtchingTierConfig.RollMode.RANDOM, random);
        }

        public <C> VaultGearModifier<C> makeModifier(
                final EtchingModifierTierGroup tierGroup,
                final EtchingTierConfig.RollMode rollMode,
                final Random random) {
            // Unchecked casts: the attribute must be registered when the roll happens, and its
            // generator must be a ConfigurableAttributeGenerator that takes this tier's
            // configuration type, or this call throws.
            final VaultGearAttribute<C> attribute =
                    (VaultGearAttribute<C>)
                            VaultGearAttributeRegistry.getAttribute(tierGroup.getAttribute());
            final ConfigurableAttributeGenerator<C, T> generator =
                    (ConfigurableAttributeGenerator<C, T>) attribute.getGenerator();
            final C value =
                    switch (rollMode) {
                        // The bound is asked for over a one-element list holding only this tier's
                        // configuration; an empty Optional sends the roll to randomRollInstead.
                        case LOWEST ->
                                generator
                                        .getMinimumValue(Collections.singletonList(this.getModifierConfiguration()))
                                        .orElseGet(
                                                () ->
                                                        this.randomRollInstead(
                                                                tierGroup,
                                                                rollMode,
                                                                generator,
                                                                random));
                        case HIGHEST ->
                                generator
                                        .getMaximumValue(Collections.singletonList(this.getModifierConfiguration()))
                                        .orElseGet(
                                                () ->
                                                        this.randomRollInstead(
                                                                tierGroup,
                                                                rollMode,
                                                                generator,
                                                                random));
                        case RANDOM -> generator.generateRandomValue(
                                this.getModifierConfiguration(), random);
                    };

            // The rolled tier is this tier's position number, and a null group name is stored as
            // an empty string.
            final VaultGearModifier<C> modifier = new VaultGearModifier<>(attribute, value);
            modifier.setRolledTier(this.getModifierTier());
            modifier.setModifierGroup(
                    ObjectUtils.firstNonNull(tierGroup.modifierGroup, ""));
            modifier.setModifierIdentifier(tierGroup.identifier);
            return modifier;
        }

        /**
         * Logs the attribute and the requested mode as an error, then rolls exactly as RANDOM
         * does, so the caller still gets a value.
         */
        private <C> C randomRollInstead(
                final EtchingModifierTierGroup tierGroup,
                final EtchingTierConfig.RollMode rollMode,
                final ConfigurableAttributeGenerator<C, T> generator,
                final Random random) {
            VaultMod.LOGGER.error(
                    "Etching attribute {} has no {} roll, rolled at random instead",
                    tierGroup.getAttribute(),
                    rollMode);
            return generator.generateRandomValue(this.getModifierConfiguration(), random);
        }
    }
}
