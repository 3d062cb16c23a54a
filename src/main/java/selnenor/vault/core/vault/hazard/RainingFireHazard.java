/*
 * Periodically drops a telegraphed circular floor strike near each eligible player in the vault
 * world. tickServer first advances each player's countdown in tickPlayer, which calls strikeNear
 * when the countdown runs out, and then ticks every pending FloorStrikes in falling, dropping any
 * that report idle. Each strike is centred at a random offset of up to spread from the player and
 * applies to players whose height lies within HIT_HEIGHT of the strike's floor level. The five
 * tuning fields are serialised after the base Hazard fields, and the two tick counts are clamped
 * to at least 1 when read from JSON or NBT.
 */
package selnenor.vault.core.vault.hazard;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorStrikes;
import selnenor.vault.entity.boss.floor.RoomFloorHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class RainingFireHazard extends Hazard {

	/**
	 * Passed to every RoomFloorHost this hazard creates.
	 */
	public static final int FLOOR_OWNER_ID = -7311;

	private static final String DAMAGE_SOURCE = "raining_fire";
	/**
	 * Vertical tolerance around floorY that decides which players count as near the struck floor.
	 */
	private static final double HIT_HEIGHT = 3.0D;

	/**
	 * These defaults stay in force for any key that a JSON or NBT read does not find.
	 */
	private int intervalTicks = 100;
	private int telegraphTicks = 30;
	private float radius = 2.5F;
	private float spread = 1.5F;
	private double damagePercent = 33.0D;

	/**
	 * Countdown per player UUID; a player with no entry starts from intervalTicks.
	 */
	private final Map<UUID, Integer> ticksUntilStrike = new ConcurrentHashMap<>();

	// Pending strikes, ticked until they go idle.
	private final List<FloorStrikes> falling = new ArrayList<>();

	/**
	 * No setup is needed because all the work is driven from tickServer.
	 */
	@Override
	public void initServer(VirtualWorld world, Vault vault) {

	}

	@Override
	public void tickServer(VirtualWorld world, Vault vault) {
		// tickPlayer queues new strikes before tickFalling runs, so a strike created on this tick
		// is also ticked once on this tick.
		for (ServerPlayer player : world.m_6907_()) {
			this.tickPlayer(world, player);
		}
		this.tickFalling();
	}

	public void tickPlayer(ServerLevel world, ServerPlayer player) {
		// A player who fails any of these three checks, or who stands in the start room, is
		// skipped without touching the countdown, so the countdown pauses rather than resets.
		if (player.m_5833_() || player.m_7500_() || !player.m_6084_()) {
			return;
		}
		if (VaultUtils.isInStartRoom(player.m_142538_())) {
			return;
		}

		// Example with intervalTicks 100: the first eligible tick stores 99 and later ticks count
		// down to 1. The hundredth tick computes 0, resets the countdown to 100 and strikes, so
		// strikes repeat every 100 eligible ticks. With intervalTicks 1, every eligible tick
		// strikes.
		int ticksLeft = this.ticksUntilStrike.getOrDefault(player.m_142081_(), this.intervalTicks) - 1;
		if (ticksLeft > 0) {
			this.ticksUntilStrike.put(player.m_142081_(), ticksLeft);
			return;
		}

		this.ticksUntilStrike.put(player.m_142081_(), this.intervalTicks);
		this.strikeNear(world, player);
	}

	public void tickFalling() {
		// An explicit Iterator lets idle strikes be removed while the list is being walked.
		Iterator<FloorStrikes> itr = this.falling.iterator();
		while (itr.hasNext()) {
			FloorStrikes strikes = itr.next();
			strikes.tick();
			if (strikes.isIdle()) {
				itr.remove();
			}
		}
	}

	private void strikeNear(ServerLevel world, ServerPlayer player) {
		// The strike's floor level is one above the y of m_20097_; both the hit filter and the
		// RoomFloorHost use this value.
		double floorY = player.m_20097_().m_123342_() + 1.0D;

		// theta and dist pick a random point in a disc of radius spread. Because dist is uniform
		// rather than square-rooted, the points cluster nearer the player. Example: theta 0 with
		// dist 1.0 moves the centre 1.0 along x and leaves z unchanged.
		double theta = world.f_46441_.nextDouble() * Math.PI * 2.0D;
		double dist  = world.f_46441_.nextDouble() * this.spread;

		// Built as a supplier, so each evaluation re-reads the world's player list and keeps only
		// those within HIT_HEIGHT of floorY; with floorY 65, that means players between 62 and 68.
		Supplier<List<ServerPlayer>> nearFloor = () -> world.m_6907_().stream()
				.filter(p -> Math.abs(p.m_20186_() - floorY) <= HIT_HEIGHT)
				.toList();

		// Each strike gets its own FloorStrikes and host, and it is kept in falling so that
		// tickFalling can advance it until it goes idle.
		FloorStrikes strikes = new FloorStrikes(new RoomFloorHost(world, FLOOR_OWNER_ID, nearFloor, floorY));
		strikes.strike(
				FloorShape.circle(player.m_20185_() + Math.cos(theta) * dist,
						player.m_20189_() + Math.sin(theta) * dist,
						this.radius),
				FloorDamage.flat(this.damagePercent),
				this.telegraphTicks,
				DAMAGE_SOURCE
		);
		this.falling.add(strikes);
	}

	@Override
	public Optional<JsonObject> writeJson() {
		// These keys are added to the object built by Hazard.writeJson, so the base keys and the
		// hazard's own keys share one JSON object.
		return super.writeJson().map(json -> {
			Adapters.INT.writeJson(this.intervalTicks).ifPresent(e -> json.add("interval_ticks", e));
			Adapters.INT.writeJson(this.telegraphTicks).ifPresent(e -> json.add("telegraph_ticks", e));
			Adapters.FLOAT.writeJson(this.radius).ifPresent(e -> json.add("radius", e));
			Adapters.FLOAT.writeJson(this.spread).ifPresent(e -> json.add("spread", e));
			Adapters.DOUBLE.writeJson(this.damagePercent).ifPresent(e -> json.add("damage_percent", e));
			return json;
		});
	}

	@Override
	public void readJson(JsonObject json) {
		super.readJson(json);
		// A missing key keeps the current value; the two tick counts are raised to at least 1, so
		// a configured 0 or negative value becomes 1.
		this.intervalTicks = Math.max(1, Adapters.INT.readJson(json.get("interval_ticks")).orElse(this.intervalTicks));
		this.telegraphTicks = Math.max(1, Adapters.INT.readJson(json.get("telegraph_ticks")).orElse(this.telegraphTicks));
		this.radius = Adapters.FLOAT.readJson(json.get("radius")).orElse(this.radius);
		this.spread = Adapters.FLOAT.readJson(json.get("spread")).orElse(this.spread);
		this.damagePercent = Adapters.DOUBLE.readJson(json.get("damage_percent")).orElse(this.damagePercent);
	}

	@Override
	public Optional<CompoundTag> writeNbt() {
		return super.writeNbt().map(nbt -> {
			Adapters.INT.writeNbt(this.intervalTicks).ifPresent(e -> nbt.m_128365_("interval_ticks", e));
			Adapters.INT.writeNbt(this.telegraphTicks).ifPresent(e -> nbt.m_128365_("telegraph_ticks", e));
			Adapters.FLOAT.writeNbt(this.radius).ifPresent(e -> nbt.m_128365_("radius", e));
			Adapters.FLOAT.writeNbt(this.spread).ifPresent(e -> nbt.m_128365_("spread", e));
			Adapters.DOUBLE.writeNbt(this.damagePercent).ifPresent(e -> nbt.m_128365_("damage_percent", e));
			return nbt;
		});
	}

	@Override
	public void readNbt(CompoundTag nbt) {
		super.readNbt(nbt);
		// Same fallback and clamping rules as readJson.
		this.intervalTicks = Math.max(1, Adapters.INT.readNbt(nbt.m_128423_("interval_ticks")).orElse(this.intervalTicks));
		this.telegraphTicks = Math.max(1, Adapters.INT.readNbt(nbt.m_128423_("telegraph_ticks")).orElse(this.telegraphTicks));
		this.radius = Adapters.FLOAT.readNbt(nbt.m_128423_("radius")).orElse(this.radius);
		this.spread = Adapters.FLOAT.readNbt(nbt.m_128423_("spread")).orElse(this.spread);
		this.damagePercent = Adapters.DOUBLE.readNbt(nbt.m_128423_("damage_percent")).orElse(this.damagePercent);
	}

	@Override
	public void writeBits(BitBuffer buffer) {
		super.writeBits(buffer);
		// Written in this order after the base fields, and readBits reads them back in the same
		// order.
		buffer.writeInt(this.intervalTicks);
		buffer.writeInt(this.telegraphTicks);
		buffer.writeFloat(this.radius);
		buffer.writeFloat(this.spread);
		buffer.writeDouble(this.damagePercent);
	}

	@Override
	public void readBits(BitBuffer buffer) {
		super.readBits(buffer);
		// Must follow the exact order used by writeBits.
		this.intervalTicks = buffer.readInt();
		this.telegraphTicks = buffer.readInt();
		this.radius = buffer.readFloat();
		this.spread = buffer.readFloat();
		this.damagePercent = buffer.readDouble();
	}
}
