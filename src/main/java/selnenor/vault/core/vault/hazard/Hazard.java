/*
 * Defines the shared base for vault hazards: each one carries an id, a display name, a description
 * and a text colour, and can be written to and read from JSON, NBT and a BitBuffer.
 * RainingFireHazard and UnstableGroundHazard extend each serialiser by calling the super version
 * first and then appending their own fields, so the base fields always come first. The server side
 * drives a hazard through initServer, which every subclass must supply, and through the optional
 * tick and listener hooks, which do nothing here. The nested Adapter maps string type keys to
 * concrete subclasses so that a hazard can be rebuilt from serialised data.
 */
package selnenor.vault.core.vault.hazard;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.TypeSupplierAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.Optional;

import lombok.Getter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;

public abstract class Hazard implements ISerializable<CompoundTag, JsonObject> {
	
	/**
	 * Every read path requires this field: all three readers throw if the id is absent or
	 * unreadable.
	 */
	@Getter
	private ResourceLocation id;
	
	/**
	 * Set to an empty string when a read finds no name.
	 */
	@Getter
	private String name;
	
	@Getter
	private String description;
	
	/**
	 * Set only by the four-argument constructor; none of the read methods here assign it.
	 */
	@Getter
	private TextColor textColor;
	
	/**
	 * Leaves every field null; the Adapter's suppliers create instances through subclass
	 * constructors that reach this one, and the read methods then fill the fields in.
	 */
	public Hazard() {
	}
	
	public Hazard(ResourceLocation id, String name, String description, TextColor textColor) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.textColor = textColor;
	}
	
	@Override
	public Optional<JsonObject> writeJson() {
		// Each field is added only when its adapter yields a value, but the object itself is
		// always returned, so subclasses can map onto it.
		JsonObject json = new JsonObject();
		Adapters.IDENTIFIER.writeJson(this.id).ifPresent(e -> json.add("id", e));
		Adapters.UTF_8.writeJson(this.name).ifPresent(e -> json.add("name", e));
		Adapters.UTF_8.writeJson(this.description).ifPresent(e -> json.add("description", e));
		return Optional.of(json);
	}
	
	@Override
	public void readJson(JsonObject json) {
		// orElseThrow makes a missing id fail the whole read, while name and description quietly
		// fall back to an empty string.
		this.id = Adapters.IDENTIFIER.readJson(json.get("id")).orElseThrow();
		this.name = Adapters.UTF_8.readJson(json.get("name")).orElse("");
		this.description = Adapters.UTF_8.readJson(json.get("description")).orElse("");
	}
	
	@Override
	public Optional<CompoundTag> writeNbt() {
		CompoundTag nbt = new CompoundTag();
		Adapters.IDENTIFIER.writeNbt(this.id).ifPresent(e -> nbt.m_128365_("id", e));
		Adapters.UTF_8.writeNbt(this.name).ifPresent(e -> nbt.m_128365_("name", e));
		Adapters.UTF_8.writeNbt(this.description).ifPresent(e -> nbt.m_128365_("description", e));
		return Optional.of(nbt);
	}
	
	@Override
	public void readNbt(CompoundTag nbt) {
		// Same contract as readJson: the id is mandatory and the text fields default to empty.
		this.id = Adapters.IDENTIFIER.readNbt(nbt.m_128423_("id")).orElseThrow();
		this.name = Adapters.UTF_8.readNbt(nbt.m_128423_("name")).orElse("");
		this.description = Adapters.UTF_8.readNbt(nbt.m_128423_("description")).orElse("");
	}
	
	@Override
	public void writeBits(BitBuffer buffer) {
		// Fields are written in a fixed order with no keys, so readBits must consume them in
		// exactly this order; subclasses write their own fields after these.
		Adapters.IDENTIFIER.writeBits(this.id, buffer);
		Adapters.UTF_8.writeBits(this.name, buffer);
		Adapters.UTF_8.writeBits(this.description, buffer);
	}
	
	@Override
	public void readBits(BitBuffer buffer) {
		// Must mirror the order in writeBits, or every later field, including those appended by a
		// subclass, would be read from the wrong position.
		this.id = Adapters.IDENTIFIER.readBits(buffer).orElseThrow();
		this.name = Adapters.UTF_8.readBits(buffer).orElse("");
		this.description = Adapters.UTF_8.readBits(buffer).orElse("");
	}
	
	/**
	 * Every subclass must supply this; UnstableGroundHazard uses it to register its player tick
	 * listener, and RainingFireHazard leaves it empty.
	 */
	public abstract void initServer(VirtualWorld world, Vault vault);
	
	/**
	 * These default hooks do nothing, so a subclass overrides only the ones it needs.
	 */
	public void tickServer(VirtualWorld world, Vault vault) {
	}

	public void onListenerAdded(VirtualWorld world, Vault vault, Listener listener) {
	}

	public void onListenerRemoved(VirtualWorld world, Vault vault, Listener listener) {
	}
	
	public static class Adapter extends TypeSupplierAdapter<Hazard> {
		/**
		 * Each register call pairs a type key with a subclass and its no-argument constructor; a
		 * new hazard class needs its own line here before this adapter has a supplier for it.
		 */
		public Adapter() {
			super("type", false);
			this.register("mining_speed", MiningSpeedHazard.class, MiningSpeedHazard::new);
			this.register("block_break_effects", BlockBreakEffectHazard.class, BlockBreakEffectHazard::new);
			this.register("timed_sink", TimedSinkHazard.class, TimedSinkHazard::new);
			this.register("sprint_fatigue", SprintFatigueHazard.class, SprintFatigueHazard::new);
			this.register("unstable_ground", UnstableGroundHazard.class, UnstableGroundHazard::new);
			this.register("void_floor", VoidFloorHazard.class, VoidFloorHazard::new);
			this.register("raining_fire", RainingFireHazard.class, RainingFireHazard::new);
			this.register("soul_burn", SoulBurnHazard.class, SoulBurnHazard::new);
			this.register("lava_echoes", LavaEchoesHazard.class, LavaEchoesHazard::new);
			this.register("void_fatigue", VoidFatigueHazard.class, VoidFatigueHazard::new);
			this.register("echo_steps", EchoStepsHazard.class, EchoStepsHazard::new);
			this.register("harmonic_lock", HarmonicLockHazard.class, HarmonicLockHazard::new);
			this.register("sound_aggro", SoundAggroHazard.class, SoundAggroHazard::new);
			this.register("ambient_mobs", AmbientMobsHazard.class, AmbientMobsHazard::new);
		}
	}

	/**
	 * A single shared instance, so the registrations above run only once.
	 */
	public static final Adapter ADAPTER = new Adapter();
	
}
