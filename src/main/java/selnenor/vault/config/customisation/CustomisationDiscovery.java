package selnenor.vault.config.customisation;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * What a player has to do to unlock a look (title, emblem, trail, gear model). Written to JSON and
 * NBT as an object whose "type" names the kind, next to the kind's own fields, e.g.
 * {"type": "vault_level", "level": 10}.
 */
public abstract class CustomisationDiscovery {

    private static final Map<String, Supplier<CustomisationDiscovery>> TYPES = new LinkedHashMap<>();
    private static final Map<Class<?>, String> TYPE_IDS = new LinkedHashMap<>();

    static {
        register("vault_level", VaultLevelDiscovery.class, VaultLevelDiscovery::new);
        register("greed_tier", GreedTierDiscovery.class, GreedTierDiscovery::new);
        register("bounty_rank", BountyRankDiscovery.class, BountyRankDiscovery::new);
        register("god_reputation", GodReputationDiscovery.class, GodReputationDiscovery::new);
        register("greed_challenge", GreedChallengeDiscovery.class, GreedChallengeDiscovery::new);
    }

    private static <T extends CustomisationDiscovery> void register(String type, Class<T> kind, Supplier<T> constructor) {
        TYPES.put(type, constructor::get);
        TYPE_IDS.put(kind, type);
    }

    /** Whether the player has met the requirement. */
    public abstract boolean test(ServerPlayer player);

    /** A sentence telling the player what unlocks this, e.g. "Reach level 10 to use this trail". */
    public abstract Component getRequirementText(String customisationType);

    /** A few words for lists, e.g. "Level 10". */
    public String getShortRequirement() {
        return this.getRequirementText("look").getString();
    }

    /** Orders looks by how hard they are to get; kinds sort in bands, this one after all the others. */
    public int getSortKey() {
        return 400000;
    }

    public abstract Optional<CompoundTag> writeNbt();

    public abstract void readNbt(CompoundTag nbt);

    public abstract Optional<JsonObject> writeJson();

    public abstract void readJson(JsonObject json);

    public String getType() {
        String type = TYPE_IDS.get(this.getClass());
        if (type == null) {
            throw new IllegalStateException("Unregistered discovery kind " + this.getClass().getName());
        }
        return type;
    }

    public static CompoundTag toNbt(CustomisationDiscovery discovery) {
        CompoundTag nbt = discovery.writeNbt().orElseGet(CompoundTag::new);
        nbt.m_128359_("type", discovery.getType());
        return nbt;
    }

    @Nullable
    public static CustomisationDiscovery fromNbt(CompoundTag nbt) {
        Supplier<CustomisationDiscovery> constructor = TYPES.get(nbt.m_128461_("type"));
        if (constructor == null) {
            return null;
        }
        CustomisationDiscovery discovery = constructor.get();
        discovery.readNbt(nbt);
        return discovery;
    }

    public static JsonObject toJson(CustomisationDiscovery discovery) {
        JsonObject json = discovery.writeJson().orElseGet(JsonObject::new);
        json.addProperty("type", discovery.getType());
        return json;
    }

    public static CustomisationDiscovery fromJson(JsonElement element) {
        JsonObject json = element.getAsJsonObject();
        String type = json.has("type") ? json.get("type").getAsString() : null;
        Supplier<CustomisationDiscovery> constructor = type == null ? null : TYPES.get(type);
        if (constructor == null) {
            throw new JsonParseException("Unknown discovery type " + type + ", expected one of " + TYPES.keySet());
        }
        CustomisationDiscovery discovery = constructor.get();
        discovery.readJson(json);
        return discovery;
    }

    /** The Gson form used by the configs that hold discoveries. */
    public static final JsonSerializer<CustomisationDiscovery> SERIALIZER = (src, typeOfSrc, context) -> toJson(src);
    public static final JsonDeserializer<CustomisationDiscovery> DESERIALIZER = (json, typeOfT, context) -> fromJson(json);
}
