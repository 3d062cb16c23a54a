/*
 * Breaks the block under a player who stays on the same block position for spleefTicks consecutive
 * ticks outside the start room. initServer registers an end-of-tick player listener against the
 * vault, and that listener forwards players in this hazard's world to tickPlayer. Two per-UUID
 * maps hold each player's last seen position and the number of ticks spent there, and any move
 * resets the count. The tick threshold is serialised after the base Hazard fields.
 */
package selnenor.vault.core.vault.hazard;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;

public class UnstableGroundHazard extends Hazard {
	/**
	 * Consecutive ticks a player has stayed on the current position; it is reset to 0 on a move
	 * and after each break.
	 */
	private final ConcurrentHashMap<UUID, Integer> blockTicks = new ConcurrentHashMap<>();
	/**
	 * The position seen on the previous handled tick, used to detect movement.
	 */
	private final ConcurrentHashMap<UUID, BlockPos> lastPos = new ConcurrentHashMap<>();
	private int spleefTicks = 40;

	@Override
	public void initServer(VirtualWorld world, Vault vault) {
		CommonEvents.PLAYER_TICK.at(TickEvent.Phase.END).register(vault, e -> {
			// Players in any other level are ignored.
			if (e.player.f_19853_ != world) {
				return;
			}
			if (e.player instanceof ServerPlayer player) {
				this.tickPlayer(player);
			}
		});
	}

	public void tickPlayer(ServerPlayer player) {
		BlockPos currentPos = player.m_142538_();
		if (VaultUtils.isInStartRoom(currentPos)) {
			return;
		}
		// put returns the previous position, so one call both records and compares. A first
		// sighting (null) or any move restarts the count at 0 without breaking anything.
		BlockPos previous = this.lastPos.put(player.m_142081_(), currentPos);
		if (previous == null || !previous.equals(currentPos)) {
			this.blockTicks.put(player.m_142081_(), 0);
			return;
		}
		// Ground that fails the hardness check below returns early and leaves the count unchanged.
		BlockPos groundPos = player.m_20097_();
		BlockState groundState = player.f_19853_.m_8055_(groundPos);
		// Unbreakable blocks never give way.
		if (groundState.m_60800_(player.f_19853_, groundPos) < 0.0f) {
			return;
		}
		// Example with spleefTicks 40: the arrival tick stores 0 and the next 39 stationary ticks
		// store 1 to 39. The 40th reaches 40, breaks the ground and stores 0, so another block can
		// give way 40 ticks later.
		int ticks = this.blockTicks.getOrDefault(player.m_142081_(), 0) + 1;
		if (ticks >= this.spleefTicks) {
			this.giveWay(player.f_19853_, groundPos, groundState);
			ticks = 0;
		}
		this.blockTicks.put(player.m_142081_(), ticks);
	}

	/**
	 * Protected so a subclass can replace how the ground gives way; it receives the block state
	 * that tickPlayer has already read.
	 */
	protected void giveWay(Level level, BlockPos groundPos, BlockState groundState) {
		level.m_46961_(groundPos, false);
	}

	@Override
	public Optional<JsonObject> writeJson() {
		return super.writeJson().map(json -> {
			Adapters.INT.writeJson(this.spleefTicks).ifPresent(e -> json.add("spleef_ticks", e));
			return json;
		});
	}

	@Override
	public void readJson(JsonObject json) {
		super.readJson(json);
		// A missing key keeps the current value, and values below 1 become 1; with 1, the ground
		// breaks on the first stationary tick after arrival.
		this.spleefTicks = Math.max(1, Adapters.INT.readJson(json.get("spleef_ticks")).orElse(this.spleefTicks));
	}

	@Override
	public Optional<CompoundTag> writeNbt() {
		return super.writeNbt().map(nbt -> {
			Adapters.INT.writeNbt(this.spleefTicks).ifPresent(e -> nbt.m_128365_("spleef_ticks", e));
			return nbt;
		});
	}

	@Override
	public void readNbt(CompoundTag nbt) {
		super.readNbt(nbt);
		// Same fallback and clamping as readJson.
		this.spleefTicks = Math.max(1, Adapters.INT.readNbt(nbt.m_128423_("spleef_ticks")).orElse(this.spleefTicks));
	}

	@Override
	public void writeBits(BitBuffer buffer) {
		super.writeBits(buffer);
		// Appended after the base fields, and readBits reads it from the same position.
		buffer.writeInt(this.spleefTicks);
	}

	@Override
	public void readBits(BitBuffer buffer) {
		super.readBits(buffer);
		this.spleefTicks = buffer.readInt();
	}
}
