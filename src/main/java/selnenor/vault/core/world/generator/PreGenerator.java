/*
 * Adds a chunk ticket for the chunk at the minimum corner of each grid cell in a square centred on
 * cell 0,0 of a vault's world. Vaults with no world, a negative radius or a non-grid generator are
 * skipped.
 */
package selnenor.vault.core.world.generator;

import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.server.level.TicketType;
import net.minecraft.util.Unit;
import net.minecraft.world.level.ChunkPos;

public final class PreGenerator {
	private PreGenerator() {
	}

	public static void preloadSpawn(Vault vault, int cellRadius) {
		VirtualWorld world = ServerVaults.getWorld(vault).orElse(null);
		if (world == null || cellRadius < 0) {
			return;
		}
		VaultGenerator generator = vault.get(Vault.WORLD).get(WorldManager.GENERATOR);
		if (!(generator instanceof GridGenerator gridGenerator)) {
			return;
		}

		int cellX = gridGenerator.get(GridGenerator.CELL_X).intValue();
		int cellZ = gridGenerator.get(GridGenerator.CELL_Z).intValue();
		// A radius r visits (2r+1)² cells, so r = 1 adds 9 tickets and r = 0 adds only cell 0,0.
		for (int x = -cellRadius; x <= cellRadius; x++) {
			for (int z = -cellRadius; z <= cellRadius; z++) {
				RegionPos region = RegionPos.of(x, z, cellX, cellZ);
				// The shift floors block coordinates to chunk coordinates, so block -1 lands in
				// chunk -1, not 0.
				ChunkPos chunkPos = new ChunkPos(region.toBlockPos().m_123341_() >> 4, region.toBlockPos().m_123343_() >> 4);
				world.m_7726_().m_8387_(TicketType.f_9442_, chunkPos, 1, Unit.INSTANCE);
			}
		}
	}
}
