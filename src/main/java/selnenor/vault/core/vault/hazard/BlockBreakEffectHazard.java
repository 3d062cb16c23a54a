/*
 * Applies configured effects to a player who breaks a block matching one of the tile predicates,
 * subject to a random chance and a per-player cooldown. initServer registers a mining handler that
 * tests predicates and starts cooldowns, and an end-of-tick handler that counts each player's
 * cooldown down by one. Both handlers share the cooldowns map. The settings round-trip through
 * JSON, NBT and a bit buffer.
 */
package selnenor.vault.core.vault.hazard;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.SerializableAdapter;
import selnenor.vault.core.data.adapter.list.ListAdapter;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.data.tile.TilePredicate;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;

public class BlockBreakEffectHazard extends Hazard {

	private static final ListAdapter<TilePredicate> BLOCKS = new ListAdapter<>(
			ArrayList::new,
			Adapters.TILE_PREDICATE,
			() -> TilePredicate.FALSE,
			true
	);
	private static final SerializableAdapter<HazardEffect, CompoundTag, JsonObject> EFFECT = new SerializableAdapter<>(HazardEffect::new, false);
	private static final ListAdapter<HazardEffect> EFFECTS = new ListAdapter<>(
			ArrayList::new,
			EFFECT,
			HazardEffect::new,
			true
	);

	private List<TilePredicate> blocks = List.of();
	private List<HazardEffect> effects = List.of();
	private float chance = 1.0F;
	private int cooldownTicks;

	/**
	 * Remaining cooldown ticks per player UUID; entries that reach 0 stay in the map rather than
	 * being removed.
	 */
	private final ConcurrentHashMap<UUID, Integer> cooldowns = new ConcurrentHashMap<>();

	@Override
	public void initServer(VirtualWorld world, Vault vault) {
		CommonEvents.PLAYER_MINE.register(vault, event -> {
			if (event.getPlayer().f_19853_ != world) {
				return;
			}
			if (!(event.getPlayer() instanceof ServerPlayer player)) {
				return;
			}
			// A positive remaining cooldown blocks the whole handler, so no predicate is tested.
			if (this.cooldowns.getOrDefault(player.m_142081_(), 0) > 0) {
				return;
			}

			// Only the first matching predicate matters: the handler returns after it whether the
			// roll passes or not.
			for (TilePredicate predicate : this.blocks) {
				if (predicate.test(player.m_183503_(), event.getPos())) {
					// nextFloat is in [0, 1), so chance 1.0 always passes and chance 0.25 passes
					// about one break in four; a failed roll starts no cooldown.
					if (player.m_21187_().nextFloat() > this.chance) {
						return;
					}

					this.effects.forEach(effect -> effect.applyTo(player));

					// A cooldownTicks of 0 or below starts no cooldown.
					if (this.cooldownTicks > 0) {
						this.cooldowns.put(player.m_142081_(), this.cooldownTicks);
					}
					return;
				}
			}
		});

		CommonEvents.PLAYER_TICK.at(TickEvent.Phase.END).register(vault, event -> {
			if (event.player.f_19853_ != world) {
				return;
			}
			// Skips the lookup until some player has triggered a cooldown.
			if (this.cooldowns.isEmpty()) {
				return;
			}

			UUID playerId = event.player.m_142081_();
			int remaining = this.cooldowns.getOrDefault(playerId, 0);
			// Example: cooldownTicks 40 takes 40 of this player's end ticks in this world to reach
			// 0, after which breaks can trigger again.
			if (remaining > 0) {
				this.cooldowns.put(playerId, remaining - 1);
			}
		});
	}

	@Override
	public Optional<JsonObject> writeJson() {
		return super.writeJson().map(json -> {
			BLOCKS.writeJson(this.blocks).ifPresent(data -> json.add("blocks", data));
			EFFECTS.writeJson(this.effects).ifPresent(data -> json.add("effects", data));
			Adapters.FLOAT.writeJson(this.chance).ifPresent(data -> json.add("chance", data));
			Adapters.INT.writeJson(this.cooldownTicks).ifPresent(data -> json.add("cooldown_ticks", data));
			return json;
		});
	}

	@Override
	public void readJson(JsonObject json) {
		super.readJson(json);
		// Absent block or effect lists reset to empty, while absent chance and cooldown keep their
		// current values; neither chance nor cooldownTicks is clamped.
		this.blocks = BLOCKS.readJson(json.get("blocks")).orElse(List.of());
		this.effects = EFFECTS.readJson(json.get("effects")).orElse(List.of());
		this.chance = Adapters.FLOAT.readJson(json.get("chance")).orElse(this.chance);
		this.cooldownTicks = Adapters.INT.readJson(json.get("cooldown_ticks")).orElse(this.cooldownTicks);
	}

	@Override
	public Optional<CompoundTag> writeNbt() {
		return super.writeNbt().map(nbt -> {
			BLOCKS.writeNbt(this.blocks).ifPresent(data -> nbt.m_128365_("blocks", data));
			EFFECTS.writeNbt(this.effects).ifPresent(data -> nbt.m_128365_("effects", data));
			Adapters.FLOAT.writeNbt(this.chance).ifPresent(data -> nbt.m_128365_("chance", data));
			Adapters.INT.writeNbt(this.cooldownTicks).ifPresent(data -> nbt.m_128365_("cooldown_ticks", data));
			return nbt;
		});
	}

	@Override
	public void readNbt(CompoundTag nbt) {
		super.readNbt(nbt);
		// Same defaults as readJson.
		this.blocks = BLOCKS.readNbt(nbt.m_128423_("blocks")).orElse(List.of());
		this.effects = EFFECTS.readNbt(nbt.m_128423_("effects")).orElse(List.of());
		this.chance = Adapters.FLOAT.readNbt(nbt.m_128423_("chance")).orElse(this.chance);
		this.cooldownTicks = Adapters.INT.readNbt(nbt.m_128423_("cooldown_ticks")).orElse(this.cooldownTicks);
	}

	@Override
	public void writeBits(BitBuffer buffer) {
		// Field order must match readBits, after the base class's data.
		super.writeBits(buffer);
		BLOCKS.writeBits(this.blocks, buffer);
		EFFECTS.writeBits(this.effects, buffer);
		buffer.writeFloat(this.chance);
		buffer.writeInt(this.cooldownTicks);
	}

	@Override
	public void readBits(BitBuffer buffer) {
		super.readBits(buffer);
		// A list with no readable value becomes empty; chance and cooldownTicks are taken as
		// written.
		this.blocks = BLOCKS.readBits(buffer).orElse(List.of());
		this.effects = EFFECTS.readBits(buffer).orElse(List.of());
		this.chance = buffer.readFloat();
		this.cooldownTicks = buffer.readInt();
	}
}
