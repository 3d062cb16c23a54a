/*
 * Records which tunnel regions a player has entered during a vault, keyed by region coordinates
 * and mapped to a map icon id. onTick resolves the player's region from the grid generator's cell
 * sizes, asks the grid layout for that region's piece type, and stores an entry only the first
 * time a tunnel region is reached. Keys encode as three ints and icon ids as identifiers.
 */
package selnenor.vault.core.vault.stat;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.adapter.vault.DirectAdapter;
import selnenor.vault.core.random.ChunkRandom;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.layout.VaultGridLayout;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.core.world.processor.ProcessorContext;
import selnenor.vault.core.world.template.PlacementSettings;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class DiscoveredTunnelStat extends DataMap<DiscoveredTunnelStat, BlockPos, ResourceLocation> {

    public DiscoveredTunnelStat() {
        super(
            new HashMap<>(),
            new DirectAdapter<>(
				(blockPos, buf, ctx) -> {
					// A null position is written as three zeros and decodes as 0, 0, 0.
					if (blockPos == null) {
						buf.writeInt(0);
						buf.writeInt(0);
						buf.writeInt(0);
					} else {
						buf.writeInt(blockPos.m_123341_());
						buf.writeInt(blockPos.m_123342_());
						buf.writeInt(blockPos.m_123343_());
					}
				},
                (buf, ctx) -> Optional.of(new BlockPos(buf.readInt(), buf.readInt(), buf.readInt()))
			),
			new DirectAdapter<>(
				(resourceLocation, buf, context) -> buf.writeIdentifier(resourceLocation == null ? VaultMod.id("empty") : resourceLocation),
				(buf, context) -> Optional.of(buf.readIdentifier())
			)
		);
	}

    /**
     * Returns the newly discovered region key and icon id, or null when the vault does not use a
     * GridGenerator with a VaultGridLayout, the region is already stored, or the piece is not a
     * tunnel; callers should treat null as nothing new.
     */
    public Map.Entry<BlockPos, ResourceLocation> onTick(ServerPlayer player, Vault vault) {
        if (!(vault.get(Vault.WORLD).get(WorldManager.GENERATOR) instanceof GridGenerator gridGenerator)) {
            return null;
        }

        if (!(gridGenerator.get(GridGenerator.LAYOUT) instanceof VaultGridLayout vaultLayout)) {
            return null;
        }

        RegionPos playerRegion = RegionPos.ofBlockPos(player.m_142538_(),
                gridGenerator.get(GridGenerator.CELL_X),
                gridGenerator.get(GridGenerator.CELL_Z));

        // Y is fixed at 0 and x, z are region coordinates, so every block in one region maps to
        // the same key and a region is reported once.
        BlockPos regionKey = new BlockPos(playerRegion.m_123341_(), 0, playerRegion.m_123343_());

        // Already discovered
        if (this.containsKey(regionKey)) {
            return null;
        }
        // Seed the random for this region
        ChunkRandom random = ChunkRandom.any();
        random.setRegionSeed(vault.get(Vault.SEED), playerRegion.m_123341_(), playerRegion.m_123343_(), 987654321L);

        VaultLayout.PieceType pieceType = vaultLayout.getType(vault, playerRegion);

        // Only process tunnels
        if (pieceType != VaultLayout.PieceType.TUNNEL_X && pieceType != VaultLayout.PieceType.TUNNEL_Z) {
            return null;
        }

        PlacementSettings settings = new PlacementSettings(new ProcessorContext(vault, random))
                .setFlags(272);

        // Get discovered tunnel texture/id
        ResourceLocation tunnelId;
        if (pieceType == VaultLayout.PieceType.TUNNEL_X) {
            tunnelId = VaultMod.id("gui/map/tunnel_x");
        } else {
            tunnelId = VaultMod.id("gui/map/tunnel_z");
        }

        // Put the discovered tunnel
        this.put(regionKey, tunnelId);

        return new AbstractMap.SimpleEntry<>(regionKey, tunnelId);
    }

    public int getTotalDiscoveredTunnels() {
        return this.size();
    }
}
