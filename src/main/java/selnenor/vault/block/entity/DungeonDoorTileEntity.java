/*
 * Tracks a treasure door's difficulty and room bounds, and shows a difficulty overlay to players
 * standing inside the room. On each server tick, tick first runs the parent tick. It then gets the
 * room box from getDungeonBounds and lists the server players in it. It sends a show message to
 * each player who just entered, and a hide message to each tracked player who has left;
 * playersInside carries this state between ticks. The box stays cached until setGeneratedBounds
 * clears it, and resolveBasePos gives the door's lower half, used both to widen the box and as the
 * position in every message.
 */
package selnenor.vault.block.entity;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.PacketDistributor;

public class DungeonDoorTileEntity extends TreasureDoorTileEntity
{
	@Getter
	private DungeonDoorTileEntity.Difficulty difficulty;
	/**
	 * Box made from the generated room plus the door cell; null means it has not been built yet or
	 * was cleared by setGeneratedBounds.
	 */
	@Nullable
	private AABB cachedDungeonBounds;
	/**
	 * UUIDs of players who were sent the show message but not yet the hide message; it is never
	 * written to NBT, so it starts empty after a load.
	 */
	private final Set<UUID> playersInside = new HashSet<>();
	@Getter
	private ResourceLocation bossLootTable;
	@Nullable
	private BlockPos imbuementAltarPos;

	public DungeonDoorTileEntity(BlockPos pos, BlockState state) {
		super(ModBlocks.DUNGEON_DOOR_TILE_ENTITY, pos, state);
	}

	@Override
	public void m_142466_(CompoundTag nbt) {
		super.m_142466_(nbt);
		// Each of these keys is read only when a compound tag (NBT type 10) is stored under it, so
		// an absent entry leaves the field as it was.
		if (nbt.m_128425_("Difficulty", 10))
			this.difficulty = DungeonDoorTileEntity.Difficulty.fromNBT(nbt.m_128469_("Difficulty"));
		if (nbt.m_128425_("ImbuementAltarPos", 10)) {
			this.imbuementAltarPos = NbtUtils.m_129239_(nbt.m_128469_("ImbuementAltarPos"));
		}
		// Unlike the other fields, the loot table is always reassigned, and it becomes null when
		// no identifier can be read.
		this.bossLootTable = Adapters.IDENTIFIER.asNullable().readNbt(nbt.m_128423_("BossLootTable")).orElse(null);
	}

	@Override
	protected void m_183515_(CompoundTag nbt) {
		super.m_183515_(nbt);
		// Null fields are skipped rather than written, which matches the conditional reads in the
		// load method.
		if (this.difficulty != null)
			nbt.m_128365_("Difficulty", this.difficulty.toNBT());
		if (this.imbuementAltarPos != null) {
			nbt.m_128365_("ImbuementAltarPos", NbtUtils.m_129224_(this.imbuementAltarPos));
		}
		if (this.bossLootTable != null) {
			Adapters.IDENTIFIER.writeNbt(this.bossLootTable).ifPresent(tag -> nbt.m_128365_("BossLootTable", tag));
		}
	}

	public void setImbuementAltarPos(@Nullable BlockPos pos) {
		this.imbuementAltarPos = pos == null ? null : pos.m_7949_();
		this.m_6596_();
	}

	@Nullable
	public BlockPos getImbuementAltarPos() {
		return this.imbuementAltarPos;
	}

	public static void tick(Level level, BlockPos pos, BlockState state, DungeonDoorTileEntity tile)
	{
		boolean hadBounds = tile.getGeneratedBounds() != null;
		TreasureDoorTileEntity.tick(level, pos, state, tile);

		// Overlay tracking runs only on the server, and only once both a difficulty and room
		// bounds exist.
		if (level instanceof ServerLevel serverLevel) {
			Difficulty difficulty = tile.getDifficulty();
			if (difficulty == null) {
				return;
			}
			AABB bounds = tile.getDungeonBounds(level, pos, state);
			if (bounds == null) {
				return;
			}
			BlockPos doorPos = tile.resolveBasePos(level, pos, state);
			List<ServerPlayer> players = serverLevel.m_45976_(ServerPlayer.class, bounds);
			Set<UUID> insideIds = new HashSet<>();
			Component display = difficulty.getDisplay();
			for (ServerPlayer player : players) {
				insideIds.add(player.m_142081_());
				// Set.add returns true only for a UUID not already tracked, so a player who stays
				// inside gets the show message once, on the tick they enter.
				if (tile.playersInside.add(player.m_142081_())) {
					ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
							selnenor.vault.network.message.DungeonDifficultyOverlayMessage.show(display, doorPos));
				}
			}
			// Any tracked UUID missing from this tick's list has left. The hide message goes out
			// only if the player can still be found in this level, but the UUID is dropped either
			// way.
			tile.playersInside.removeIf(uuid -> {
				if (!insideIds.contains(uuid)) {
					Player p = serverLevel.m_46003_(uuid);
					if (p instanceof ServerPlayer serverPlayer) {
						ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> serverPlayer),
								selnenor.vault.network.message.DungeonDifficultyOverlayMessage.hide(doorPos));
					}
					return true;
				}
				return false;
			});
		}
	}

	@Override
	protected void setGeneratedBounds(@Nullable BlockCuboid bounds) {
		super.setGeneratedBounds(bounds);
		// Clearing the cache makes the next getDungeonBounds call rebuild the box from the new
		// cuboid.
		this.cachedDungeonBounds = null;
	}

	@Nullable
	public AABB getDungeonBounds(Level level, BlockPos pos, BlockState state) {
		if (this.cachedDungeonBounds != null) {
			return this.cachedDungeonBounds;
		}
		BlockCuboid raw = this.getGeneratedBounds();
		if (raw == null) {
			return null;
		}
		// Cuboid maxima are inclusive block coordinates, so one is added to reach the far faces: a
		// cuboid from 0 to 4 on X gives an AABB from 0 to 5, five blocks wide.
		AABB roomBounds = new AABB(
				raw.getMinX(),
				raw.getMinY(),
				raw.getMinZ(),
				raw.getMaxX() + 1,
				raw.getMaxY() + 1,
				raw.getMaxZ() + 1
		);
		BlockPos basePos = this.resolveBasePos(level, pos, state);
		BlockState baseState = level.m_8055_(basePos);
		// The door cell is added only when a door block sits at the resolved base, so that a
		// player standing in the doorway counts as inside.
		if (!(baseState.m_60734_() instanceof net.minecraft.world.level.block.DoorBlock)) {
			this.cachedDungeonBounds = roomBounds;
			return this.cachedDungeonBounds;
		}
		AABB doorBounds = new AABB(basePos);
		this.cachedDungeonBounds = union(roomBounds, doorBounds);
		return this.cachedDungeonBounds;
	}

	/**
	 * Follows the same rule as getDungeonBounds, but works in block coordinates and is not cached;
	 * if combine yields nothing, the room cuboid alone is returned.
	 */
	public BlockCuboid getDungeonGeneratedBounds(Level level, BlockPos pos, BlockState state) {
		BlockCuboid raw = this.getGeneratedBounds();
		if (raw == null) {
			return null;
		}
		BlockPos basePos = this.resolveBasePos(level, pos, state);
		BlockState baseState = level.m_8055_(basePos);
		if (!(baseState.m_60734_() instanceof net.minecraft.world.level.block.DoorBlock)) {
			return raw;
		}
		return raw.combine(BlockCuboid.of(basePos)).orElse(raw);
	}

	/**
	 * Smallest box holding both inputs, taken axis by axis: boxes spanning X 0..5 and 7..8 merge
	 * to 0..8.
	 */
	private static AABB union(AABB first, AABB second) {
		double minX = Math.min(first.f_82288_, second.f_82288_);
		double minY = Math.min(first.f_82289_, second.f_82289_);
		double minZ = Math.min(first.f_82290_, second.f_82290_);
		double maxX = Math.max(first.f_82291_, second.f_82291_);
		double maxY = Math.max(first.f_82292_, second.f_82292_);
		double maxZ = Math.max(first.f_82293_, second.f_82293_);
		return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
	}

	@Override
	public void m_7651_() {
		super.m_7651_();
		// On removal, players tracked on the server get a hide message so their overlay does not
		// stay on screen, and tracking is then reset.
		if (!(this.f_58857_ instanceof ServerLevel serverLevel)) {
			return;
		}
			if (this.playersInside.isEmpty()) {
				return;
			}
			BlockPos doorPos = this.resolveBasePos(serverLevel, this.m_58899_(), this.m_58900_());
			for (UUID uuid : this.playersInside) {
				Player player = serverLevel.m_46003_(uuid);
				if (player instanceof ServerPlayer p) {
					ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
							selnenor.vault.network.message.DungeonDifficultyOverlayMessage.hide(doorPos));
				}
			}
			this.playersInside.clear();
	}

	// Finds the lower half of the door this entity belongs to
	private BlockPos resolveBasePos(Level level, BlockPos pos, BlockState state) {
		// With no level, neighbouring states cannot be read, so the given position is returned
		// unchanged.
		if (level == null) {
			return pos;
		}
		BlockPos basePos = pos;
		BlockState baseState = state;
		// An upper door half steps down one block. If the block reached is not a door, the block
		// below it is tried and used only if it is a door; otherwise the position reached so far
		// is returned.
		if (baseState.m_61138_(net.minecraft.world.level.block.DoorBlock.f_52730_)
				&& baseState.m_61143_(net.minecraft.world.level.block.DoorBlock.f_52730_) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER) {
			basePos = pos.m_7495_();
			baseState = level.m_8055_(basePos);
		}
		if (!(baseState.m_60734_() instanceof net.minecraft.world.level.block.DoorBlock)) {
			BlockPos below = basePos.m_7495_();
			BlockState belowState = level.m_8055_(below);
			if (belowState.m_60734_() instanceof net.minecraft.world.level.block.DoorBlock) {
				basePos = below;
			}
		}
		return basePos;
	}

	/**
	 * Difficulty name and packed colour as saved under the Difficulty tag; fromNBT reads back the
	 * same two keys that toNBT writes.
	 */
	@Getter
	public static class Difficulty
	{
		public String name;
		public int color;

		public Difficulty(String name, int color)
		{
			this.name = name;
			this.color = color;
		}

		public CompoundTag toNBT()
		{
			CompoundTag nbt = new CompoundTag();

			nbt.m_128359_("Name", this.name);
			nbt.m_128405_("Color", this.color);

			return nbt;
		}

		public static DungeonDoorTileEntity.Difficulty fromNBT(CompoundTag nbt)
		{
			return new DungeonDoorTileEntity.Difficulty(
				nbt.m_128461_("Name"),
				nbt.m_128451_("Color")
			);
		}

		/**
		 * Builds text such as "Difficulty: Hard", styled in this difficulty's colour.
		 */
		public Component getDisplay()
		{
			return new TextComponent("Difficulty: %s".formatted(this.getName()))
				.m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(this.getColor())));
		}
	}
}
