/*
 * Counts, per player, how many vault rooms of each template have been entered, keyed by the room
 * template's id. onTick maps the player's position to a grid region and rebuilds that region's
 * template with a region-seeded random. It then raises that template's count once per region. The
 * set of visited regions is saved alongside the counts: write puts the positions ahead of the map,
 * and read takes them back in the same order.
 */
package selnenor.vault.core.vault.stat;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.array.ArrayAdapter;
import selnenor.vault.core.data.adapter.vault.DirectAdapter;
import selnenor.vault.core.data.sync.context.SyncContext;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.ChunkRandom;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.layout.VaultGridLayout;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.core.world.processor.ProcessorContext;
import selnenor.vault.core.world.template.JigsawTemplate;
import selnenor.vault.core.world.template.PlacementSettings;
import selnenor.vault.core.world.template.Template;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class OldRoomStats extends DataMap<OldRoomStats, ResourceLocation, Integer> {

    /**
     * Regions already counted, stored as BlockPos with y fixed at 0. Only room regions are ever
     * added, so other regions are examined again on every tick.
     */
    private Set<BlockPos> discoveredRooms = new HashSet<>();

    public OldRoomStats() {
        // A null key is written as the mod's empty id and a null count as 0, so every entry can be
        // encoded.
        super(new HashMap<>(),
                new DirectAdapter<ResourceLocation>((value, buffer, context) -> buffer.writeIdentifier(value == null ? VaultMod.id("empty") : value),
                        (buffer, context) -> Optional.ofNullable(buffer.readIdentifier())),
                new DirectAdapter<Integer>((value, buffer, context) -> buffer.writeInt(value == null ? 0 : value),
                        (buffer, context) -> Optional.of(buffer.readInt()))
        );
    }

    public void onTick(ServerPlayer player, Vault vault) {
        // Only a grid generator with a grid layout has regions to count; any other world setup
        // leaves the stats untouched.
        if (!(vault.get(Vault.WORLD).get(WorldManager.GENERATOR) instanceof GridGenerator generator)) {
            return;
        }

        if (!(generator.get(GridGenerator.LAYOUT) instanceof VaultGridLayout layout)) {
            return;
        }

        RegionPos region = RegionPos.ofBlockPos(player.m_142538_(), generator.get(GridGenerator.CELL_X), generator.get(GridGenerator.CELL_Z));

        if (this.discoveredRooms.contains(new BlockPos(region.m_123341_(), 0, region.m_123343_()))) {
            return;
        }

        ChunkRandom random = ChunkRandom.any();
        // Seeding from the vault seed and the region coordinates gives the same random sequence
        // for the same region each time, so getAt below gets the same inputs for that region on
        // every call.
        random.setRegionSeed(vault.get(Vault.SEED), region.m_123341_(), region.m_123343_(), 1234567890L);

        PlacementSettings settings = new PlacementSettings(new ProcessorContext(vault, random))
                .setFlags(272);

        VaultLayout.PieceType type = layout.getType(vault, region);

        // Pieces that are not rooms are skipped without being marked, so they cost a layout lookup
        // on every tick the player stays there.
        if (type != VaultLayout.PieceType.ROOM) {
            return;
        }

        Template template = layout.getAt(vault, region, random, settings);

        // For a jigsaw template the root piece's key is counted, so all parts of one jigsaw room
        // share a single tally.
        if (template instanceof JigsawTemplate jigsawTemplate) {
            template = jigsawTemplate.getRoot();
        }

        // Example: the first visit to a room whose id has no entry stores 0 + 1 = 1. A second,
        // different region with the same template raises it to 2.
        this.put(template.getKey().getId(), this.getOrDefault(template.getKey().getId(), 0) + 1);
        this.discoveredRooms.add(new BlockPos(region.m_123341_(), 0, region.m_123343_()));
    }

    public static ArrayAdapter<BlockPos> POSITIONS = Adapters.ofArray(BlockPos[]::new, Adapters.BLOCK_POS);

    @Override
    public OldRoomStats write(BitBuffer buffer, SyncContext context) {
        // The positions must come before the map, because read consumes them in this order.
        POSITIONS.writeBits(this.discoveredRooms.toArray(BlockPos[]::new), buffer, context);
        return super.write(buffer, context);
    }

    @Override
    public OldRoomStats read(BitBuffer buffer, SyncContext context) {
        this.discoveredRooms = new HashSet<>(Arrays.asList(POSITIONS.readBits(buffer, context).orElse(new BlockPos[]{})));
        return super.read(buffer, context);
    }

    public int getTotalDiscoveredRooms() {
        return this.values().stream().mapToInt(value -> value).sum();
    }

}
