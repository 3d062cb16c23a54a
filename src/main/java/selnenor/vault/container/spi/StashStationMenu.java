package selnenor.vault.container.spi;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * A stash station container, identified by the block that owns the station.
 */
public interface StashStationMenu {
	String getStashStationKey();

	/** The description id of the block at the position, or "" without a level or position. */
	static String stationKeyAt(@Nullable Level level, @Nullable BlockPos pos) {
		// Keyed by block type, so every station of the same block shares one key.
		return level == null || pos == null ? "" : level.m_8055_(pos).m_60734_().m_7705_();
	}
}
