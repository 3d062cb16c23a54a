/*
 * Spawns configured ambient entities around players in one vault world and, optionally, removes
 * them after a set age. initServer registers a player-tick handler that periodically counts tagged
 * entities near the player and calls trySpawn for the allowed number, plus an entity-tick handler
 * that discards aged tagged entities. When maxPerRoom is positive, getRoom ties each spawn to a
 * grid room and a map inside initServer tracks per-room totals. Settings round-trip through JSON,
 * NBT and a bit buffer.
 */
package selnenor.vault.core.vault.hazard;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.layout.VaultGridLayout;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class AmbientMobsHazard extends Hazard {

	/**
	 * Marks spawned entities; the nearby count and the lifetime handler only consider entities
	 * carrying it.
	 */
	public static final String AMBIENT_TAG = "vault_ambient";

	private ResourceLocation entityId = new ResourceLocation("minecraft", "bat");
	private int maxCount = 12;
	private int spawnIntervalTicks = 80;
	private int spawnCount = 2;
	private float minRange = 8.0F;
	private float maxRange = 22.0F;
	private float minYOffset = 2.0F;
	private float maxYOffset = 8.0F;
	private int lifetimeTicks = 600;
	private float checkRadius = 32.0F;
	/**
	 * 0 disables room tracking, leaving maxCount as the only cap.
	 */
	private int maxPerRoom = 0;

	@Override
	public void initServer(VirtualWorld world, Vault vault) {
		// Shared by all players in this world; counts only ever grow, so a room's cap bounds total
		// spawns, not live ones.
		Map<RegionPos, Integer> roomSpawns = new HashMap<>();

		CommonEvents.PLAYER_TICK.at(TickEvent.Phase.END).register(vault, event -> {
			if (event.player.f_19853_ != world) {
				return;
			}
			if (!(event.player instanceof ServerPlayer player)) {
				return;
			}
			// The JSON and NBT readers keep spawnIntervalTicks at least 1, so this modulo does not
			// divide by zero for values they load.
			if (player.f_19797_ % this.spawnIntervalTicks != 0) {
				return;
			}

			EntityType<?> type = ForgeRegistries.ENTITIES.getValue(this.entityId);
			if (type == null) {
				return;
			}

			RegionPos room = null;
			// MAX_VALUE makes the later min a no-op when no room cap applies.
			int roomLeft = Integer.MAX_VALUE;

			if (this.maxPerRoom > 0) {
				room = getRoom(vault, player.m_142538_());
				// With a cap set, a player not standing in a grid ROOM piece gets no spawns.
				if (room == null) {
					return;
				}
				int spawned = roomSpawns.getOrDefault(room, 0);
				roomLeft = this.maxPerRoom - spawned;
				if (roomLeft <= 0) {
					return;
				}
			}

			// Counts entities of the configured type that carry AMBIENT_TAG and pass m_6084_, so
			// untagged entities of that type never count toward maxCount.
			int nearby = world.m_142425_(
					type,
					player.m_142469_().m_82400_(this.checkRadius),
					entity -> entity.m_6084_() && entity.m_19880_().contains(AMBIENT_TAG)
			).size();

			if (nearby >= this.maxCount) {
				return;
			}

			// Example: maxCount 12, nearby 11, spawnCount 2 gives min(2, 1) = 1; a room with cap 3
			// and 2 already counted also allows 1.
			int toSpawn = Math.min(this.spawnCount, this.maxCount - nearby);
			toSpawn = Math.min(toSpawn, roomLeft);

			for (int i = 0; i < toSpawn; ++i) {
				// Only successful attempts count toward the room; failures are not retried until
				// the next interval.
				if (trySpawn(world, vault, player, type, room) && room != null) {
					roomSpawns.merge(room, 1, Integer::sum);
				}
			}
		});

		// With lifetimeTicks 0 no despawn handler is registered.
		if (this.lifetimeTicks > 0) {
			CommonEvents.ENTITY_TICK.register(vault, event -> {
				if (event.getEntity().f_19853_ != world) {
					return;
				}
				if (!event.getEntity().m_19880_().contains(AMBIENT_TAG)) {
					return;
				}
				// Matches the current entityId, so tagged entities of another type are left alone.
				if (!this.entityId.equals(event.getEntity().m_6095_().getRegistryName())) {
					return;
				}
				// With 600, the entity is discarded on the first tick its f_19797_ is 600 or more.
				if (event.getEntity().f_19797_ < this.lifetimeTicks) {
					return;
				}
				event.getEntity().m_146870_();
			});
		}
	}

	/**
	 * Null unless the vault uses a GridGenerator with a VaultGridLayout and the region holding pos
	 * is a ROOM piece.
	 */
	private static RegionPos getRoom(Vault vault, BlockPos pos) {
		if (vault.get(Vault.WORLD).get(WorldManager.GENERATOR) instanceof GridGenerator generator) {
			if (generator.get(GridGenerator.LAYOUT) instanceof VaultGridLayout layout) {
				RegionPos region = RegionPos.ofBlockPos(
						pos,
						generator.get(GridGenerator.CELL_X),
						generator.get(GridGenerator.CELL_Z)
				);
				return layout.getType(vault, region) == VaultLayout.PieceType.ROOM ? region : null;
			}
		}
		return null;
	}

	/**
	 * Returns true only when m_7967_ accepts the entity; every earlier failure returns false and
	 * discards any entity already created.
	 */
	private boolean trySpawn(VirtualWorld world, Vault vault, ServerPlayer player, EntityType<?> type, RegionPos room) {
		// Range is uniform in [minRange, maxRange); e.g. 8 and 22 with a roll of 0.5 gives 8 + 0.5
		// * 14 = 15.
		float range = this.minRange;
		if (this.maxRange > this.minRange) {
			range += player.m_21187_().nextFloat() * (this.maxRange - this.minRange);
		}

		float angle = player.m_21187_().nextFloat() * ((float) Math.PI * 2F);
		double x = player.m_20185_() + Mth.m_14089_(angle) * range;
		// x and z lie on a circle of that radius at a random angle around the player.
		double z = player.m_20189_() + Mth.m_14031_(angle) * range;
		// E.g. offsets 2 and 8 with a roll of 0.5 add 5 to the player's y; the max with zero keeps
		// the spread non-negative even for values from readBits, which does not clamp.
		double y = player.m_20186_() + this.minYOffset + player.m_21187_().nextFloat() * Math.max(0.0F, this.maxYOffset - this.minYOffset);

		BlockPos pos = new BlockPos(x, y, z);
		if (!world.m_46749_(pos)) {
			return false;
		}

		Entity entity = type.m_20615_(world);
		if (entity == null) {
			return false;
		}

		// Placed half a block off the sampled x and z, with a random yaw and zero pitch.
		entity.m_7678_(x + 0.5D, y, z + 0.5D, player.m_21187_().nextFloat() * 360F, 0.0F);
		if (!world.m_45786_(entity)) {
			entity.m_146870_();
			return false;
		}
		// Discarded if its final position lies outside the player's room, so room counts include
		// only spawns inside that room.
		if (room != null && !room.equals(getRoom(vault, entity.m_142538_()))) {
			entity.m_146870_();
			return false;
		}

		entity.m_20049_(AMBIENT_TAG);
		entity.m_20049_("no_drops");

		if (entity instanceof Mob mob) {
			mob.m_21530_();
			// Mobs are finalized with spawn type NATURAL after m_21530_.
			mob.m_6518_(world, world.m_6436_(mob.m_142538_()), MobSpawnType.NATURAL, null, null);
		}

		return world.m_7967_(entity);
	}

	@Override
	public Optional<JsonObject> writeJson() {
		// If the base class writes nothing, the mapped Optional stays empty and none of these keys
		// are written.
		return super.writeJson().map(json -> {
			Adapters.IDENTIFIER.writeJson(this.entityId).ifPresent(data -> json.add("entity", data));
			Adapters.INT.writeJson(this.maxCount).ifPresent(data -> json.add("max_count", data));
			Adapters.INT.writeJson(this.spawnIntervalTicks).ifPresent(data -> json.add("spawn_interval_ticks", data));
			Adapters.INT.writeJson(this.spawnCount).ifPresent(data -> json.add("spawn_count", data));
			Adapters.FLOAT.writeJson(this.minRange).ifPresent(data -> json.add("min_range", data));
			Adapters.FLOAT.writeJson(this.maxRange).ifPresent(data -> json.add("max_range", data));
			Adapters.FLOAT.writeJson(this.minYOffset).ifPresent(data -> json.add("min_y_offset", data));
			Adapters.FLOAT.writeJson(this.maxYOffset).ifPresent(data -> json.add("max_y_offset", data));
			Adapters.INT.writeJson(this.lifetimeTicks).ifPresent(data -> json.add("lifetime_ticks", data));
			Adapters.FLOAT.writeJson(this.checkRadius).ifPresent(data -> json.add("check_radius", data));
			Adapters.INT.writeJson(this.maxPerRoom).ifPresent(data -> json.add("max_per_room", data));
			return json;
		});
	}

	@Override
	public void readJson(JsonObject json) {
		super.readJson(json);
		// An absent key keeps the current value; counts and interval are clamped to at least 1,
		// checkRadius to 1, and minRange, lifetimeTicks and maxPerRoom to 0.
		this.entityId = Adapters.IDENTIFIER.readJson(json.get("entity")).orElse(this.entityId);
		this.maxCount = Math.max(1, Adapters.INT.readJson(json.get("max_count")).orElse(this.maxCount));
		this.spawnIntervalTicks = Math.max(1, Adapters.INT.readJson(json.get("spawn_interval_ticks")).orElse(this.spawnIntervalTicks));
		this.spawnCount = Math.max(1, Adapters.INT.readJson(json.get("spawn_count")).orElse(this.spawnCount));
		this.minRange = Math.max(0.0F, Adapters.FLOAT.readJson(json.get("min_range")).orElse(this.minRange));
		// Reading minRange first lets maxRange clamp to it: min 10 with max 6 stores max 10.
		this.maxRange = Math.max(this.minRange, Adapters.FLOAT.readJson(json.get("max_range")).orElse(this.maxRange));
		// Not clamped, so negative offsets spawn below the player's y.
		this.minYOffset = Adapters.FLOAT.readJson(json.get("min_y_offset")).orElse(this.minYOffset);
		this.maxYOffset = Math.max(this.minYOffset, Adapters.FLOAT.readJson(json.get("max_y_offset")).orElse(this.maxYOffset));
		this.lifetimeTicks = Math.max(0, Adapters.INT.readJson(json.get("lifetime_ticks")).orElse(this.lifetimeTicks));
		this.checkRadius = Math.max(1.0F, Adapters.FLOAT.readJson(json.get("check_radius")).orElse(this.checkRadius));
		this.maxPerRoom = Math.max(0, Adapters.INT.readJson(json.get("max_per_room")).orElse(this.maxPerRoom));
	}

	@Override
	public Optional<CompoundTag> writeNbt() {
		return super.writeNbt().map(nbt -> {
			Adapters.IDENTIFIER.writeNbt(this.entityId).ifPresent(data -> nbt.m_128365_("entity", data));
			Adapters.INT.writeNbt(this.maxCount).ifPresent(data -> nbt.m_128365_("max_count", data));
			Adapters.INT.writeNbt(this.spawnIntervalTicks).ifPresent(data -> nbt.m_128365_("spawn_interval_ticks", data));
			Adapters.INT.writeNbt(this.spawnCount).ifPresent(data -> nbt.m_128365_("spawn_count", data));
			Adapters.FLOAT.writeNbt(this.minRange).ifPresent(data -> nbt.m_128365_("min_range", data));
			Adapters.FLOAT.writeNbt(this.maxRange).ifPresent(data -> nbt.m_128365_("max_range", data));
			Adapters.FLOAT.writeNbt(this.minYOffset).ifPresent(data -> nbt.m_128365_("min_y_offset", data));
			Adapters.FLOAT.writeNbt(this.maxYOffset).ifPresent(data -> nbt.m_128365_("max_y_offset", data));
			Adapters.INT.writeNbt(this.lifetimeTicks).ifPresent(data -> nbt.m_128365_("lifetime_ticks", data));
			Adapters.FLOAT.writeNbt(this.checkRadius).ifPresent(data -> nbt.m_128365_("check_radius", data));
			Adapters.INT.writeNbt(this.maxPerRoom).ifPresent(data -> nbt.m_128365_("max_per_room", data));
			return nbt;
		});
	}

	@Override
	public void readNbt(CompoundTag nbt) {
		super.readNbt(nbt);
		// Same defaults and clamps as readJson.
		this.entityId = Adapters.IDENTIFIER.readNbt(nbt.m_128423_("entity")).orElse(this.entityId);
		this.maxCount = Math.max(1, Adapters.INT.readNbt(nbt.m_128423_("max_count")).orElse(this.maxCount));
		this.spawnIntervalTicks = Math.max(1, Adapters.INT.readNbt(nbt.m_128423_("spawn_interval_ticks")).orElse(this.spawnIntervalTicks));
		this.spawnCount = Math.max(1, Adapters.INT.readNbt(nbt.m_128423_("spawn_count")).orElse(this.spawnCount));
		this.minRange = Math.max(0.0F, Adapters.FLOAT.readNbt(nbt.m_128423_("min_range")).orElse(this.minRange));
		this.maxRange = Math.max(this.minRange, Adapters.FLOAT.readNbt(nbt.m_128423_("max_range")).orElse(this.maxRange));
		this.minYOffset = Adapters.FLOAT.readNbt(nbt.m_128423_("min_y_offset")).orElse(this.minYOffset);
		this.maxYOffset = Math.max(this.minYOffset, Adapters.FLOAT.readNbt(nbt.m_128423_("max_y_offset")).orElse(this.maxYOffset));
		this.lifetimeTicks = Math.max(0, Adapters.INT.readNbt(nbt.m_128423_("lifetime_ticks")).orElse(this.lifetimeTicks));
		this.checkRadius = Math.max(1.0F, Adapters.FLOAT.readNbt(nbt.m_128423_("check_radius")).orElse(this.checkRadius));
		this.maxPerRoom = Math.max(0, Adapters.INT.readNbt(nbt.m_128423_("max_per_room")).orElse(this.maxPerRoom));
	}

	@Override
	public void writeBits(BitBuffer buffer) {
		// Field order must match readBits, after the base class's data.
		super.writeBits(buffer);
		Adapters.IDENTIFIER.writeBits(this.entityId, buffer);
		buffer.writeInt(this.maxCount);
		buffer.writeInt(this.spawnIntervalTicks);
		buffer.writeInt(this.spawnCount);
		buffer.writeFloat(this.minRange);
		buffer.writeFloat(this.maxRange);
		buffer.writeFloat(this.minYOffset);
		buffer.writeFloat(this.maxYOffset);
		buffer.writeInt(this.lifetimeTicks);
		buffer.writeFloat(this.checkRadius);
		buffer.writeInt(this.maxPerRoom);
	}

	@Override
	public void readBits(BitBuffer buffer) {
		super.readBits(buffer);
		this.entityId = Adapters.IDENTIFIER.readBits(buffer).orElse(this.entityId);
		// No clamping here; only a missing identifier falls back to the current entityId.
		this.maxCount = buffer.readInt();
		this.spawnIntervalTicks = buffer.readInt();
		this.spawnCount = buffer.readInt();
		this.minRange = buffer.readFloat();
		this.maxRange = buffer.readFloat();
		this.minYOffset = buffer.readFloat();
		this.maxYOffset = buffer.readFloat();
		this.lifetimeTicks = buffer.readInt();
		this.checkRadius = buffer.readFloat();
		this.maxPerRoom = buffer.readInt();
	}
}
