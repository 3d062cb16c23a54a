/*
 * Defines the base type for triggered effects that act on a level, a position and a player. Each
 * effect is paired with a Config subtype that holds its settings, builds the effect and writes a
 * "type" key used to find its constructor in Serializer.REGISTRY. Gson reads and writes configs
 * through Serializer. A live effect saves to NBT with its uuid, and its config's NBT is nested
 * under "config". fromNBT rebuilds the config first, builds the effect from it, then restores the
 * uuid. A new effect needs a Config subclass whose write emits a new type string, plus a matching
 * REGISTRY entry.
 */
package selnenor.vault.core.vault.pandora;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.INBTSerializable;

public abstract class PandoraEffect<C extends PandoraEffect.Config<?>> implements INBTSerializable<CompoundTag> {

	/**
	 * Random per instance. read replaces it, so an effect restored through fromNBT keeps the saved
	 * uuid rather than this fresh one.
	 */
	protected UUID uuid = UUID.randomUUID();
    protected C config;

    public PandoraEffect(C config) {
        this.config = config;
    }

    public C getConfig() {
        return config;
    }

    public abstract void execute(Level level, BlockPos pos, Player player);

    /**
     * Any subclass that overrides write or read must call these, or the uuid and "config" keys are
     * lost.
     */
    public void write(CompoundTag object) {
    	object.m_128359_("uuid", this.uuid.toString());
        object.m_128365_("config", this.config.serializeNBT());
    }
    
    public void read(CompoundTag object) {
    	// Only the uuid is restored here. The config is decoded separately by fromNBT, so calling
    	// deserializeNBT on an existing effect leaves its config unchanged.
    	this.uuid = UUID.fromString(object.m_128461_("uuid"));
    }
    
    @Override
    public final CompoundTag serializeNBT() {
        CompoundTag nbt = new CompoundTag();
        this.write(nbt);
        return nbt;
    }

    @Override
    public final void deserializeNBT(CompoundTag nbt) {
        this.read(nbt);
    }

    public static PandoraEffect<?> fromNBT(CompoundTag nbt) {
    	// Order matters: the config is decoded from the nested "config" tag, build() makes an
    	// effect holding it, and build(nbt) then calls deserializeNBT on the outer tag to bring
    	// back the uuid.
    	return Config.fromNBT(nbt.m_128469_("config")).build(nbt);
    }
    
    public static abstract class Config<B extends PandoraEffect<?>> implements INBTSerializable<CompoundTag> {

        protected String description;

        public String getDescription() {
            return description;
        }

        public abstract B build();

        public B build(CompoundTag nbt) {
            B effect = this.build();
            effect.deserializeNBT(nbt);
            return effect;
        }

        protected abstract void write(JsonObject object);
        protected abstract void read(JsonObject object);

        protected abstract void write(CompoundTag object);
        protected abstract void read(CompoundTag object);

        public final JsonObject serializeJson() {
            JsonObject json = new JsonObject();
            // The shared description is written before the subclass fields, and deserializeJson
            // reads it back the same way before delegating to read.
            json.addProperty("description", this.description);
            this.write(json);
            return json;
        }

        public final void deserializeJson(JsonObject json) {
            this.description = json.get("description").getAsString();
            this.read(json);
        }

        @Override
        public final CompoundTag serializeNBT() {
            CompoundTag nbt = new CompoundTag();
            nbt.m_128359_("description", this.description);
            this.write(nbt);
            return nbt;
        }

        @Override
        public final void deserializeNBT(CompoundTag nbt) {
            this.description = nbt.m_128461_("description");
            this.read(nbt);
        }

        public static Config<?> fromNBT(CompoundTag nbt) {
        	// Looks up the "type" string that each subclass's write stores. An unknown or absent
        	// type makes REGISTRY.get return null, and calling get() on it throws
        	// NullPointerException.
        	Config<?> config = Serializer.REGISTRY.get(nbt.m_128461_("type")).get();
        	config.deserializeNBT(nbt);
        	return config;
        }

    }

    public static class Serializer implements JsonSerializer<Config<?>>, JsonDeserializer<Config<?>> {

        /**
         * Maps each type string to a Config constructor, and both Serializer.deserialize and
         * Config.fromNBT look up factories here. Keys must match exactly the strings written by
         * each Config's write methods.
         */
        public static final Map<String, Supplier<Config<?>>> REGISTRY;
        
        @Override
        public JsonElement serialize(Config<?> value, Type type, JsonSerializationContext context) {
            // type and context are unused. The config builds its own JSON, including "description"
            // and "type".
            return value.serializeJson();
        }

        @Override
        public Config<?> deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            String key = json.getAsJsonObject().get("type").getAsString();
            // Fails the same way as Config.fromNBT when "type" is not a registered key.
            Config<?> config = REGISTRY.get(key).get();
            config.deserializeJson(json.getAsJsonObject());
            return config;
        }
        
        static {
        	REGISTRY = new HashMap<>();
        	REGISTRY.put("spawn_mobs", MobSpawnEffect.Config::new);
        	REGISTRY.put("anvil_rain", AnvilRainEffect.Config::new);
        	REGISTRY.put("explosion", ExplosionEffect.Config::new);
        }
            
    }

}
