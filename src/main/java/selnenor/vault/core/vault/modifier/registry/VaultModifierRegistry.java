/*
 * Keeps two tables: type ids mapped to modifier classes, filled once in the static block, and live
 * modifiers by id, replaced wholesale by reload. init installs toJson and fromJson in Config as
 * the codec for VaultModifier. Reading looks up the class by type id, finds its (id, properties,
 * display) constructor and builds the instance; writing derives the type id from the runtime
 * class. Lookups and reload synchronize on the class, and getAll hands out a copy.
 */
package selnenor.vault.core.vault.modifier.registry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import selnenor.vault.config.Config;
import selnenor.vault.core.vault.modifier.modifier.*;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The vault modifiers by id, as the modifier config defines them, and the json form of a
 * modifier in configs: {"type": ..., "id": ..., "properties": {...}, "display": {...}}, where the
 * type names the modifier class (its simple name in snake case without "Modifier", e.g.
 * "mob_power") and properties are that class's settings.
 */
public final class VaultModifierRegistry {
    /**
     * Keyed by typeIdOf. Since put replaces, two classes that reduce to the same type id leave
     * only the later one.
     */
    private static final Map<String, Class<? extends VaultModifier<?>>> TYPES = new LinkedHashMap<>();
    /**
     * Insertion-ordered, so getAll lists modifiers in the order reload first met their ids.
     */
    private static final Map<ResourceLocation, VaultModifier<?>> MODIFIERS = new LinkedHashMap<>();

    static {
        register(AutoScrapGearModifier.class);
        register(BingoProgressResetModifier.class);
        register(CameraModifier.class);
        register(CastOnKillModifier.class);
        register(ChanceChampionModifier.class);
        register(ChaosReturnModifier.class);
        register(ChaosTaskRuleModifier.class);
        register(ChestLootModifier.class);
        register(ChestMobSpawnModifier.class);
        register(ChestRespawnModifier.class);
        register(CompanionHuntModifier.class);
        register(DecoratorCascadeModifier.class);
        register(DevotionModifier.class);
        register(EmptyModifier.class);
        register(EntityEffectModifier.class);
        register(ExperienceModifier.class);
        register(GroupedModifier.class);
        register(HunterModifier.class);
        register(JackpotChestsModifier.class);
        register(MobAttributeModifier.class);
        register(MobFrenzyModifier.class);
        register(MobPowerModifier.class);
        register(MobRespawnOnKillModifier.class);
        register(MobSpawnTickModifier.class);
        register(NoCompanionModifier.class);
        register(NoCrateModifier.class);
        register(NoLootModifier.class);
        register(NoMapModifier.class);
        register(NoTemporalModifier.class);
        register(ObjectiveShuffleModifier.class);
        register(PlayerFrictionModifier.class);
        register(PlayerHealCutModifier.class);
        register(PlayerNoAbilitiesModifier.class);
        register(PlayerOneHitModifier.class);
        register(PoolReferenceWeightModifier.class);
        register(RenownedModifier.class);
        register(RoomTemplateWeightModifier.class);
        register(SoundOnEntityHitModifier.class);
        register(SpawnerMobsModifier.class);
        register(SpawnerPauseModifier.class);
        register(TickingModifierAdderModifier.class);
        register(VaultGearAttributeModifier.class);
        register(VaultTimeModifier.class);
    }

    private VaultModifierRegistry() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void register(Class<? extends VaultModifier> type) {
        TYPES.put(typeIdOf(type), (Class) type);
    }

    private static String typeIdOf(Class<?> type) {
        String name = type.getSimpleName();
        name = name.endsWith("Modifier") ? name.substring(0, name.length() - "Modifier".length()) : name;
        // MobPowerModifier loses its suffix to become MobPower. The regex then puts an underscore
        // before each capital that follows a lowercase letter or digit, giving mob_power;
        // PlayerNoAbilitiesModifier becomes player_no_abilities. Runs of capitals are not split,
        // and Locale.ROOT keeps the lowercasing independent of the system locale.
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }

    /**
     * Lets the configs read and write modifiers; done before the modifier config is read.
     */
    public static void init() {
        // Both directions go through Config.GSON, so properties and display follow whatever field
        // rules that Gson instance applies.
        Config.registerJsonCodec(VaultModifier.class, (modifier, type, context) -> toJson(modifier), (json, type, context) -> fromJson(json));
    }

    /**
     * Replaces every known modifier with the ones given.
     */
    public static synchronized void reload(List<VaultModifier<?>> modifiers) {
        // Cleared first, so ids missing from the new list are gone afterwards. Null entries are
        // skipped, and a repeated id keeps the last instance in its first position: a, b, a gives
        // two entries, the second a object and then b.
        MODIFIERS.clear();

        for (VaultModifier<?> modifier : modifiers) {
            if (modifier != null) {
                MODIFIERS.put(modifier.getId(), modifier);
            }
        }
    }

    @Nullable
    public static synchronized VaultModifier<?> get(ResourceLocation id) {
        // A null id returns null without a lookup; an unknown id also returns null.
        return id == null ? null : MODIFIERS.get(id);
    }

    public static Optional<VaultModifier<?>> getOpt(ResourceLocation id) {
        return Optional.ofNullable(get(id));
    }

    @SuppressWarnings("unchecked")
    public static <T extends VaultModifier<?>> Optional<T> getOpt(ResourceLocation id, Class<T> type) {
        // A modifier of another class gives empty, the same as an unknown id.
        return getOpt(id).filter(type::isInstance).map(modifier -> (T) modifier);
    }

    public static synchronized Stream<VaultModifier<?>> getAll() {
        // Copied while holding the lock, so the stream is not affected by a later reload.
        return List.copyOf(MODIFIERS.values()).stream();
    }

    private static JsonElement toJson(VaultModifier<?> modifier) {
        JsonObject object = new JsonObject();
        object.addProperty("type", typeIdOf(modifier.getClass()));
        object.addProperty("id", modifier.getId().toString());
        object.add("properties", Config.GSON.toJsonTree(modifier.properties()));
        object.add("display", Config.GSON.toJsonTree(modifier.getDisplay()));
        return object;
    }

    private static VaultModifier<?> fromJson(JsonElement json) {
        JsonObject object = json.getAsJsonObject();
        String typeId = object.get("type").getAsString();
        Class<? extends VaultModifier<?>> type = TYPES.get(typeId);

        if (type == null) {
            throw new JsonParseException("Unknown vault modifier type " + typeId);
        }

        // Scans the public constructors for (ResourceLocation, anything, Display), and the first
        // match wins. The generic type of its second parameter is what the properties json is
        // parsed into.
        for (Constructor<?> constructor : type.getConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();

            if (parameters.length == 3 && parameters[0] == ResourceLocation.class && parameters[2] == VaultModifier.Display.class) {
                ResourceLocation id = new ResourceLocation(object.get("id").getAsString());
                // A missing properties member is parsed as an empty object.
                JsonElement properties = object.has("properties") ? object.get("properties") : new JsonObject();
                Object props = Config.GSON.fromJson(properties, constructor.getGenericParameterTypes()[1]);
                // Gson returns null for a missing display member.
                VaultModifier.Display display = Config.GSON.fromJson(object.get("display"), VaultModifier.Display.class);

                try {
                    return (VaultModifier<?>) constructor.newInstance(id, props, display);
                } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                    // Reflective failures, including an exception thrown by the constructor
                    // itself, surface as JsonParseException with the cause kept.
                    throw new JsonParseException("Unable to create vault modifier " + id, e);
                }
            }
        }

        // Reached only when no public constructor matched the shape.
        throw new JsonParseException("Vault modifier type " + typeId + " has no (id, properties, display) constructor");
    }
}
