/*
 * Holds the look and sound settings of a vault theme (light, colors, particles, time, effects,
 * ambient sounds, music, fog bounds, presence events, palette tags, hazards) and converts them to
 * and from JSON and NBT. Files are loaded through fromPath, which decodes with a Gson instance
 * that hands Theme to ThemeAdapter, where concrete subclasses are registered under "type" values,
 * and then records the file path. NBT reading and writing route through the JSON methods via
 * LegacyNbtAdapter, so the JSON keys define both formats. The nested AmbientSound and
 * PresenceEvent follow the same pattern. In readJson, scalar fields keep their current value when
 * a key is absent, while list, map and fog fields are replaced outright.
 */
package selnenor.vault.core.world.generator.theme;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.LegacyNbtAdapter;
import selnenor.vault.core.data.adapter.basic.TypeSupplierAdapter;
import selnenor.vault.core.data.adapter.list.ListAdapter;
import selnenor.vault.core.data.adapter.map.MapAdapter;
import selnenor.vault.core.data.adapter.util.WeightedListAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.hazard.Hazard;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.DimensionType;

public abstract class Theme implements ISerializable<CompoundTag, JsonObject> {
	/**
	 * Shared instance; GSON registers it, so it is the adapter that fromPath's decoding of
	 * Theme.class goes through.
	 */
	public static final ThemeAdapter ADAPTER = new ThemeAdapter();

	/**
	 * Built once and reused by every fromPath call; pretty printing only affects output written
	 * through this instance.
	 */
	private static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(Theme.class, Theme.ADAPTER)
			.setPrettyPrinting()
			.create();

	/**
	 * Not part of the JSON; only fromPath sets it, so themes built by constructors or filled by
	 * readJson alone keep it null.
	 */
	protected String path;

	protected float ambientLight;
	protected int fogColor;
	protected int grassColor;
	protected int foliageColor;
	protected int waterColor;
	protected int waterFogColor;
	protected String particle;
	protected float particleProbability;
	protected int time;
	protected ResourceLocation effects;
	protected List<AmbientSound> ambientSounds;
	protected List<ResourceLocation> music;
	protected float musicVolume;
	/**
	 * Boxed so that null means "unset": the getters turn null into an empty Optional, writeJson
	 * omits the key, and readJson resets to null when the key is missing.
	 */
	protected Float fogStart;
	protected Float fogEnd;
	protected List<PresenceEvent> presenceEvents;
	/**
	 * Maps a tag name to a weighted list of ids; getPaletteTag(tag, random) draws one entry from
	 * the matching list.
	 */
	protected Map<String, WeightedList<ResourceLocation>> paletteTags;
	@Getter
	protected List<Hazard> hazards;

	/**
	 * Defaults that readJson keeps for any scalar key it does not find; for example, JSON without
	 * "time" leaves time at 15000 and without "music_volume" leaves 0.4.
	 */
	protected Theme() {
		this(0f, 0, 0, 0, 0, 0, null, 0f, 15000, DimensionType.f_63841_, Collections.emptyList(), Collections.emptyList(), 0.4f, Collections.emptyMap());
	}

	public Theme(float ambientLight, int fogColor, int grassColor, int foliageColor, int waterColor, int waterFogColor, String particle, float particleProbability, int time, ResourceLocation effects, List<AmbientSound> ambientSounds, List<ResourceLocation> music, float musicVolume, Map<String, WeightedList<ResourceLocation>> paletteTags) {
		this.ambientLight = ambientLight;
		this.fogColor = fogColor;
		this.grassColor = grassColor;
		this.foliageColor = foliageColor;
		this.waterColor = waterColor;
		this.waterFogColor = waterFogColor;
		this.particle = particle;
		this.particleProbability = particleProbability;
		this.time = time;
		this.effects = effects;
		// List.copyOf and Map.copyOf give unmodifiable copies and throw NullPointerException on
		// null elements, keys or values; a null argument becomes an empty collection instead.
		this.ambientSounds = ambientSounds == null ? Collections.emptyList() : List.copyOf(ambientSounds);
		this.music = music == null ? Collections.emptyList() : List.copyOf(music);
		this.musicVolume = musicVolume;
		// Fog bounds and presence events cannot be passed in; only readJson fills them.
		this.fogStart = null;
		this.fogEnd = null;
		this.presenceEvents = Collections.emptyList();
		this.paletteTags = paletteTags == null ? Collections.emptyMap() : Map.copyOf(paletteTags);
		// Starts as a mutable list, unlike the other collections set here.
		this.hazards = new ArrayList<>();
	}

	public float getAmbientLight() {
		return this.ambientLight;
	}

	public int getFogColor() {
		return this.fogColor;
	}

	public int getGrassColor() {
		return this.grassColor;
	}

	public int getFoliageColor() {
		return this.foliageColor;
	}

	public int getWaterColor() {
		return this.waterColor;
	}

	public int getWaterFogColor() {
		return this.waterFogColor;
	}

	public String getParticle() {
		return this.particle;
	}
	
	public float getParticleProbability() {
		return this.particleProbability;
	}

	public int getTime() {
		return this.time;
	}

	public ResourceLocation getEffects() {
		return this.effects;
	}

	public List<AmbientSound> getAmbientSounds() {
		return this.ambientSounds;
	}

	public List<ResourceLocation> getMusic() {
		return this.music;
	}

	public float getMusicVolume() {
		return this.musicVolume;
	}

	public Optional<Float> getFogStart() {
		return Optional.ofNullable(this.fogStart);
	}

	public Optional<Float> getFogEnd() {
		return Optional.ofNullable(this.fogEnd);
	}

	public List<PresenceEvent> getPresenceEvents() {
		return this.presenceEvents;
	}

	public Map<String, WeightedList<ResourceLocation>> getPaletteTags() {
		return this.paletteTags;
	}

	/**
	 * Empty Optional when the tag is not mapped. With the map from the constructor (Map.copyOf) a
	 * null tag throws NullPointerException, while the HashMap installed by readJson simply returns
	 * empty.
	 */
	public Optional<WeightedList<ResourceLocation>> getPaletteTag(String tag) {
		return Optional.ofNullable(this.paletteTags.get(tag));
	}

	/**
	 * Empty when the tag is absent or when the list's getRandom yields nothing; otherwise one
	 * entry drawn with the given random source.
	 */
	public Optional<ResourceLocation> getPaletteTag(String tag, RandomSource random) {
		return this.getPaletteTag(tag)
				.flatMap(list -> list.getRandom(random));
	}

	/**
	 * Returns null when the file cannot be opened as not found; other I/O errors surface as
	 * UncheckedIOException. Malformed JSON raises Gson's own unchecked exception.
	 */
	public static Theme fromPath(String path) {
		Theme theme;

		try (FileReader reader = new FileReader(path)) {
			theme = GSON.fromJson(reader, Theme.class);
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

		// Set after decoding because the path is never read from the JSON.
		theme.path = path;
		return theme;
	}

	public String getPath() {
		return this.path;
	}

	/**
	 * Built once: a weighted list of identifiers, a string-keyed map of those lists for palette
	 * tags, and plain lists of identifiers and hazards.
	 */
	private static final WeightedListAdapter<ResourceLocation, WeightedList<ResourceLocation>> RL_LIST_ADAPTER = Adapters.ofWeightedList(Adapters.IDENTIFIER);
	private static final MapAdapter<String, WeightedList<ResourceLocation>> PALETTE_TAGS_ADAPTER = Adapters.ofHashMap(Adapters.UTF_8, RL_LIST_ADAPTER);
	private static final ListAdapter<ResourceLocation> RL_LIST = Adapters.ofArrayList(Adapters.IDENTIFIER);
	private static final ListAdapter<Hazard> HAZARD_LIST = Adapters.ofArrayList(Hazard.ADAPTER);

	@Override
	public Optional<JsonObject> writeJson() {
		// Scalar fields are always written; for every adapter call, an empty Optional result just
		// leaves that key out.
		JsonObject json = new JsonObject();

		Adapters.FLOAT.writeJson(this.ambientLight)
				.ifPresent(e -> json.add("ambient_light", e));

		Adapters.INT.writeJson(this.fogColor)
				.ifPresent(e -> json.add("fog_color", e));

		Adapters.INT.writeJson(this.grassColor)
				.ifPresent(e -> json.add("grass_color", e));

		Adapters.INT.writeJson(this.foliageColor)
				.ifPresent(e -> json.add("foliage_color", e));

		Adapters.INT.writeJson(this.waterColor)
				.ifPresent(e -> json.add("water_color", e));

		Adapters.INT.writeJson(this.waterFogColor)
				.ifPresent(e -> json.add("water_fog_color", e));

		Adapters.UTF_8.writeJson(this.particle)
				.ifPresent(e -> json.add("particle", e));

		Adapters.FLOAT.writeJson(this.particleProbability)
				.ifPresent(e -> json.add("particle_probability", e));

		Adapters.INT.writeJson(this.time)
				.ifPresent(e -> json.add("time", e));

		// The fields that may hold null (effects, music, palette tags, hazards) are written
		// through the asNullable wrapper.
		Adapters.IDENTIFIER.asNullable().writeJson(this.effects)
				.ifPresent(e -> json.add("effects", e));

		// An empty list writes no key at all; readJson turns a missing key back into an empty
		// list, so the round trip matches.
		if (!this.ambientSounds.isEmpty()) {
			JsonArray ambientArray = new JsonArray();

			for (AmbientSound ambientSound : this.ambientSounds) {
				// An element whose writeJson returns empty is dropped from the array rather than
				// failing the whole write.
				ambientSound.writeJson()
						.ifPresent(ambientArray::add);
			}

			json.add("ambient_sounds", ambientArray);
		}

		RL_LIST.asNullable().writeJson(this.music)
				.ifPresent(list -> json.add("music", list));

		Adapters.FLOAT.writeJson(this.musicVolume)
				.ifPresent(e -> json.add("music_volume", e));

		// Unset bounds write no key, and readJson restores a missing key as null, so "unset"
		// survives a round trip.
		if (this.fogStart != null) {
			Adapters.FLOAT.writeJson(this.fogStart)
					.ifPresent(e -> json.add("fog_start", e));
		}

		if (this.fogEnd != null) {
			Adapters.FLOAT.writeJson(this.fogEnd)
					.ifPresent(e -> json.add("fog_end", e));
		}

		if (!this.presenceEvents.isEmpty()) {
			JsonArray presenceArray = new JsonArray();

			for (PresenceEvent presenceEvent : this.presenceEvents) {
				presenceEvent.writeJson()
						.ifPresent(presenceArray::add);
			}

			json.add("presence_events", presenceArray);
		}

		PALETTE_TAGS_ADAPTER.asNullable().writeJson(this.paletteTags)
				.ifPresent(pt -> json.add("palette_tags", pt));

		HAZARD_LIST.asNullable().writeJson(this.hazards)
				.ifPresent(hazards -> json.add("hazards", hazards));

		return Optional.of(json);
	}

	@Override
	public Optional<CompoundTag> writeNbt() {
		// NBT mirrors the JSON exactly; the cast relies on LegacyNbtAdapter turning a JSON object
		// into a CompoundTag.
		return this.writeJson().map(json -> (CompoundTag) LegacyNbtAdapter.fromJson(json));
	}

	@Override
	public void readNbt(CompoundTag nbt) {
		// The cast relies on the tag converting back to a JSON object; any other result throws
		// ClassCastException.
		this.readJson((JsonObject) LegacyNbtAdapter.toJson(nbt));
	}

	@Override
	public void readJson(JsonObject json) {
		// Each orElse falls back to the current value, so reading into a fresh instance keeps the
		// constructor defaults, and reading twice layers the second JSON over the first.
		this.ambientLight = Adapters.FLOAT.readJson(json.get("ambient_light"))
				.orElse(this.ambientLight);

		this.fogColor = Adapters.INT.readJson(json.get("fog_color"))
				.orElse(this.fogColor);

		this.grassColor = Adapters.INT.readJson(json.get("grass_color"))
				.orElse(this.grassColor);

		this.foliageColor = Adapters.INT.readJson(json.get("foliage_color"))
				.orElse(this.foliageColor);

		this.waterColor = Adapters.INT.readJson(json.get("water_color"))
				.orElse(this.waterColor);

		this.waterFogColor = Adapters.INT.readJson(json.get("water_fog_color"))
				.orElse(this.waterFogColor);

		this.particle = Adapters.UTF_8.readJson(json.get("particle"))
				.orElse(this.particle);

		this.particleProbability = Adapters.FLOAT.readJson(json.get("particle_probability"))
				.orElse(this.particleProbability);

		this.time = Adapters.INT.readJson(json.get("time"))
				.orElse(this.time);

		this.effects = Adapters.IDENTIFIER.readJson(json.get("effects"))
				.orElse(this.effects);

		// Rebuilt on every call: unlike the scalar fields, a missing "ambient_sounds" key clears
		// any earlier list.
		this.ambientSounds = new ArrayList<>();

		if (json.has("ambient_sounds")) {
			JsonArray ambientArray = json.getAsJsonArray("ambient_sounds");

			for (int i = 0; i < ambientArray.size(); i++) {
				// Starts from a sound of null with both rates 0 and lets readJson overwrite
				// whatever keys the element has; a missing "sound" stays null.
				AmbientSound ambientSound = new AmbientSound(null, 0, 0);
				// getAsJsonObject throws if an array element is not a JSON object, which aborts
				// the whole read partway.
				ambientSound.readJson(ambientArray.get(i).getAsJsonObject());

				this.ambientSounds.add(ambientSound);
			}
		}

		// A missing key gives a new empty mutable list; earlier music is discarded, not kept.
		this.music = RL_LIST.readJson(json.get("music"))
				.orElse(new ArrayList<>());

		this.musicVolume = Adapters.FLOAT.readJson(json.get("music_volume"))
				.orElse(this.musicVolume);

		// Not kept when absent: a missing key resets the bound to null.
		this.fogStart = Adapters.FLOAT.readJson(json.get("fog_start"))
				.orElse(null);

		this.fogEnd = Adapters.FLOAT.readJson(json.get("fog_end"))
				.orElse(null);

		// Same rule as ambient sounds: rebuilt every call, cleared when the key is missing.
		this.presenceEvents = new ArrayList<>();

		if (json.has("presence_events")) {
			JsonArray presenceArray = json.getAsJsonArray("presence_events");

			for (int i = 0; i < presenceArray.size(); i++) {
				// Each event starts from the field defaults below, so JSON only needs the keys
				// that differ.
				PresenceEvent presenceEvent = new PresenceEvent();
				presenceEvent.readJson(presenceArray.get(i).getAsJsonObject());

				this.presenceEvents.add(presenceEvent);
			}
		}

		// A missing key gives a new empty HashMap, replacing the earlier map and making it
		// mutable.
		this.paletteTags = PALETTE_TAGS_ADAPTER.readJson(json.get("palette_tags"))
				.orElse(new HashMap<>());

		this.hazards = HAZARD_LIST.readJson(json.get("hazards"))
				.orElse(new ArrayList<>());
	}

	/**
	 * One ambient sound entry: a sound id with a minimum and maximum rate, read and written under
	 * "sound", "min_rate" and "max_rate".
	 */
	public static class AmbientSound implements ISerializable<CompoundTag, JsonObject> {

		@Override
		public Optional<CompoundTag> writeNbt() {
			return this.writeJson().map(json -> (CompoundTag) LegacyNbtAdapter.fromJson(json));
		}

		@Override
		public void readNbt(CompoundTag nbt) {
			this.readJson((JsonObject) LegacyNbtAdapter.toJson(nbt));
		}
		@Getter
		private ResourceLocation sound;
		@Getter
		private int minRate;
		@Getter
		private int maxRate;

		/**
		 * Clamps so that 0 <= minRate <= maxRate: (s, -3, -10) gives 0 and 0, and (s, 20, 10)
		 * gives 20 and 20.
		 */
		public AmbientSound(ResourceLocation sound, int minRate, int maxRate) {
			this.sound = sound;
			this.minRate = Math.max(0, minRate);
			this.maxRate = Math.max(this.minRate, maxRate);
		}

		@Override
		public Optional<JsonObject> writeJson() {
			JsonObject object = new JsonObject();

			// Unlike the presence event, the sound id is written without the asNullable wrapper.
			Adapters.IDENTIFIER.writeJson(this.sound)
					.ifPresent(e -> object.add("sound", e));

			Adapters.INT.writeJson(this.minRate)
					.ifPresent(e -> object.add("min_rate", e));

			Adapters.INT.writeJson(this.maxRate)
					.ifPresent(e -> object.add("max_rate", e));

			return Optional.of(object);
		}

		@Override
		public void readJson(JsonObject json) {
			// Values are taken as given here; the constructor's clamping is not applied again.
			this.sound = Adapters.IDENTIFIER.readJson(json.get("sound"))
					.orElse(this.sound);

			this.minRate = Adapters.INT.readJson(json.get("min_rate"))
					.orElse(this.minRate);

			this.maxRate = Adapters.INT.readJson(json.get("max_rate"))
					.orElse(this.maxRate);
		}
	}

	/**
	 * One presence event with a full default set (type "distant_sound", rates 400 to 800,
	 * distances 6 to 14), so a JSON object may override any subset of keys.
	 */
	public static class PresenceEvent implements ISerializable<CompoundTag, JsonObject> {

		@Override
		public Optional<CompoundTag> writeNbt() {
			return this.writeJson().map(json -> (CompoundTag) LegacyNbtAdapter.fromJson(json));
		}

		@Override
		public void readNbt(CompoundTag nbt) {
			this.readJson((JsonObject) LegacyNbtAdapter.toJson(nbt));
		}
		@Getter
		private String type = "distant_sound";
		@Getter
		private ResourceLocation sound;
		@Getter
		private int minRate = 400;
		@Getter
		private int maxRate = 800;
		@Getter
		private float minDistance = 6F;
		@Getter
		private float maxDistance = 14F;
		@Getter
		private float volume = 0.7F;
		@Getter
		private float pitch = 1F;
		@Getter
		private int count = 1;
		@Getter
		private int stepInterval = 8;
		@Getter
		private int durationTicks = 40;
		@Getter
		private float brightnessFactor = 0.35F;

		@Override
		public Optional<JsonObject> writeJson() {
			JsonObject object = new JsonObject();
			// Every field is written, so the output always lists all twelve keys, with the sound
			// key dropped only when its adapter returns empty.
			Adapters.UTF_8.writeJson(this.type)
					.ifPresent(e -> object.add("type", e));
			Adapters.IDENTIFIER.asNullable().writeJson(this.sound)
					.ifPresent(e -> object.add("sound", e));
			Adapters.INT.writeJson(this.minRate)
					.ifPresent(e -> object.add("min_rate", e));
			Adapters.INT.writeJson(this.maxRate)
					.ifPresent(e -> object.add("max_rate", e));
			Adapters.FLOAT.writeJson(this.minDistance)
					.ifPresent(e -> object.add("min_distance", e));
			Adapters.FLOAT.writeJson(this.maxDistance)
					.ifPresent(e -> object.add("max_distance", e));
			Adapters.FLOAT.writeJson(this.volume)
					.ifPresent(e -> object.add("volume", e));
			Adapters.FLOAT.writeJson(this.pitch)
					.ifPresent(e -> object.add("pitch", e));
			Adapters.INT.writeJson(this.count)
					.ifPresent(e -> object.add("count", e));
			Adapters.INT.writeJson(this.stepInterval)
					.ifPresent(e -> object.add("step_interval", e));
			Adapters.INT.writeJson(this.durationTicks)
					.ifPresent(e -> object.add("duration_ticks", e));
			Adapters.FLOAT.writeJson(this.brightnessFactor)
					.ifPresent(e -> object.add("brightness_factor", e));
			return Optional.of(object);
		}

		@Override
		public void readJson(JsonObject json) {
			this.type = Adapters.UTF_8.readJson(json.get("type"))
					.orElse(this.type);
			this.sound = Adapters.IDENTIFIER.readJson(json.get("sound"))
					.orElse(this.sound);
			// Order matters: minRate is clamped first and maxRate is then raised to at least the
			// new minRate. For example, "min_rate": 900 with no "max_rate" gives maxRate =
			// max(900, 800) = 900.
			this.minRate = Math.max(0, Adapters.INT.readJson(json.get("min_rate")).orElse(this.minRate));
			this.maxRate = Math.max(this.minRate, Adapters.INT.readJson(json.get("max_rate")).orElse(this.maxRate));
			// Distances follow the same pattern: minDistance is at least 0, and maxDistance is at
			// least minDistance, so "min_distance": 20 alone gives maxDistance 20.
			this.minDistance = Math.max(0F, Adapters.FLOAT.readJson(json.get("min_distance")).orElse(this.minDistance));
			this.maxDistance = Math.max(this.minDistance, Adapters.FLOAT.readJson(json.get("max_distance")).orElse(this.maxDistance));
			// Volume, pitch and brightness factor are read without any clamping.
			this.volume = Adapters.FLOAT.readJson(json.get("volume")).orElse(this.volume);
			this.pitch = Adapters.FLOAT.readJson(json.get("pitch")).orElse(this.pitch);
			// Count, step interval and duration are held at 1 or more; for example, "count": 0
			// becomes 1.
			this.count = Math.max(1, Adapters.INT.readJson(json.get("count")).orElse(this.count));
			this.stepInterval = Math.max(1, Adapters.INT.readJson(json.get("step_interval")).orElse(this.stepInterval));
			this.durationTicks = Math.max(1, Adapters.INT.readJson(json.get("duration_ticks")).orElse(this.durationTicks));
			this.brightnessFactor = Adapters.FLOAT.readJson(json.get("brightness_factor")).orElse(this.brightnessFactor);
		}
	}

	/**
	 * Selects the concrete Theme by the "type" key; two subclasses are registered, each paired
	 * with its own supplier.
	 */
	public static class ThemeAdapter extends TypeSupplierAdapter<Theme> {
		public ThemeAdapter() {
			super("type", false);
			this.register("diy_vault", DIYVaultTheme.class, DIYVaultTheme::new);
			this.register("classic_vault", ClassicVaultTheme.class, ClassicVaultTheme::new);
		}
	}
}
