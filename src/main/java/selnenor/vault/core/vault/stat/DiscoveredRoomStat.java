/*
 * Tracks which vault grid regions a player has discovered and which room template each one holds,
 * stored as a map that can be written to and read from buffers. On each tick, onTick turns the
 * player's position into a region key and skips regions already recorded. For a new region it
 * calls resolveRoom, which checks the layout piece type and rebuilds the cached template from a
 * region-seeded random. recordDiscovery then stores the entry, optionally forwards it to a
 * DetailedRoomStat, and fires the room discovery event.
 */
package selnenor.vault.core.vault.stat;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.adapter.vault.DirectAdapter;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.DiscoverVaultRoomEvent;
import selnenor.vault.core.random.ChunkRandom;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.RoomCache;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.layout.VaultGridLayout;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.core.world.processor.ProcessorContext;
import selnenor.vault.core.world.template.JigsawTemplate;
import selnenor.vault.core.world.template.PlacementSettings;
import selnenor.vault.core.world.template.Template;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds one entry per region: the key keeps only the region's two horizontal components, and the
 * value is the root template's id.
 */
public class DiscoveredRoomStat extends DataMap<DiscoveredRoomStat, BlockPos, ResourceLocation> {
    public DiscoveredRoomStat() {
        // A null key is written as three zero ints, so the reader, which always reads three ints
        // in the same order, gets back a BlockPos and never null.
        super(new HashMap<>(), new DirectAdapter<>((key, buf, ctx) -> {
            if (key == null) {
                buf.writeInt(0);
                buf.writeInt(0);
                buf.writeInt(0);
                return;
            }

            buf.writeInt(key.m_123341_());
            buf.writeInt(key.m_123342_());
            buf.writeInt(key.m_123343_());
        }, (buf, ctx) -> Optional.of(new BlockPos(
                buf.readInt(),
                buf.readInt(),
                buf.readInt()
        ))), new DirectAdapter<>((value, buf, ctx) -> {
            // A null value is written as the id VaultMod.id("empty"), so it reads back as that id
            // rather than as null.
            if (value == null) {
                buf.writeIdentifier(VaultMod.id("empty"));
                return;
            }

            buf.writeIdentifier(value);
        }, (buf, ctx) -> Optional.of(buf.readIdentifier())));
    }

    /**
     * Returns the new key and room id only when this call recorded a discovery. It returns null
     * when the generator or layout is not grid based, the region is already known, the piece is
     * not a room, or nothing changed.
     */
    public Map.Entry<BlockPos, ResourceLocation> onTick(ServerPlayer player, Vault vault) {
        var world = vault.get(Vault.WORLD);
        var generator = world.get(WorldManager.GENERATOR);

        if (generator instanceof GridGenerator grid) {
            var layout = grid.get(GridGenerator.LAYOUT);

            if (layout instanceof VaultGridLayout gridLayout) {
                RegionPos regionPos = RegionPos.ofBlockPos(
                        player.m_142538_(),
                        grid.get(GridGenerator.CELL_X),
                        grid.get(GridGenerator.CELL_Z)
                );

                // The middle component is fixed at 0, so every block position inside one region
                // collapses to the same key.
                BlockPos key = new BlockPos(regionPos.m_123341_(), 0, regionPos.m_123343_());

                // Checking the map first means a region is resolved at most once per stat, which
                // keeps template rebuilding off most ticks.
                if (this.containsKey(key)) {
                    return null;
                }

                Optional<RoomDiscovery> discovery = resolveRoom(vault, grid, gridLayout, regionPos);
                if (discovery.isEmpty()) {
                    return null;
                }

                // The map is written through recordDiscovery rather than directly, so the event
                // and any detailed stat stay in step with this map.
                if (!recordDiscovery(player, vault, this, discovery.get(), DiscoverVaultRoomEvent.Context.PLAYER_DISCOVERED)) {
                    return null;
                }

                return new AbstractMap.SimpleEntry<>(key, discovery.get().id());
            }
        }

        return null;
    }

    public int getTotalDiscoveredRooms() {
        return this.size();
    }

    public static Optional<RoomDiscovery> resolveRoom(Vault vault, GridGenerator generator, VaultGridLayout layout, RegionPos regionPos) {
        VaultLayout.PieceType pieceType = layout.getType(vault, regionPos);
        // Only ROOM pieces and start pieces count; corridors and other piece types yield empty.
        if (pieceType != VaultLayout.PieceType.ROOM && !pieceType.isStart()) {
            return Optional.empty();
        }

        Template template = getCachedRoomTemplate(vault, generator, regionPos).orElse(null);
        // For jigsaw templates, the root template's key names the room, not the assembled jigsaw.
        if (template instanceof JigsawTemplate jigsaw) {
            template = jigsaw.getRoot();
        }

        // Templates without a key cannot give a room id, so they are treated the same as no
        // template.
        if (template == null || template.getKey() == null) {
            return Optional.empty();
        }

        BlockPos key = new BlockPos(regionPos.m_123341_(), 0, regionPos.m_123343_());
        ResourceLocation roomId = template.getKey().getId();
        RoomCache.RoomType roomType = inferRoomType(roomId);
        return Optional.of(new RoomDiscovery(key, regionPos, roomId, roomType));
    }

    public static Optional<Template> getCachedRoomTemplate(Vault vault, GridGenerator generator, RegionPos regionPos) {
        // The random is seeded only from the vault seed, the region's two values and a fixed
        // constant. Repeated calls for the same region therefore give the generator the same seed
        // input.
        ChunkRandom random = ChunkRandom.any();
        random.setRegionSeed(
                vault.get(Vault.SEED),
                regionPos.m_123341_(),
                regionPos.m_123343_(),
                1234567890L
        );

        PlacementSettings settings = new PlacementSettings(new ProcessorContext(vault, random))
                .setFlags(272);

        return Optional.ofNullable(generator.getCachedTemplate(vault, regionPos, random, settings));
    }

    public static boolean recordDiscovery(ServerPlayer player, Vault vault, DiscoveredRoomStat stat, RoomDiscovery discovery, DiscoverVaultRoomEvent.Context context) {
        return recordDiscovery(player, vault, stat, null, discovery, context);
    }

    /**
     * Returns true only when the stored id for the key actually changed. Writing the same id again
     * returns false and fires no event. A different id overwrites the old one and does fire the
     * event.
     */
    public static boolean recordDiscovery(ServerPlayer player, Vault vault, DiscoveredRoomStat stat, DetailedRoomStat detailedStat, RoomDiscovery discovery, DiscoverVaultRoomEvent.Context context) {
        if (stat == null) {
            return false;
        }

        // put runs before the comparison, so the map is updated even in the case that then returns
        // false. That is harmless, because the value is identical.
        ResourceLocation previous = stat.put(discovery.key(), discovery.id());
        if (previous != null && previous.equals(discovery.id())) {
            return false;
        }

        if (detailedStat != null) {
            detailedStat.record(discovery.key(), discovery.id(), context);
        }
        CommonEvents.DISCOVER_ROOM_EVENT.invoke(vault, player.m_183503_(), player, context, discovery.id(), discovery.region());
        return true;
    }

    /**
     * The checks run in a fixed order and the first match wins. For example, a path containing
     * both "/omega" and "/ore" gives OMEGA. A path like "challenge/x", with no slash before the
     * word, matches nothing and falls through to COMMON.
     */
    public static RoomCache.RoomType inferRoomType(ResourceLocation roomId) {
        String path = roomId.m_135815_();
        if (path.contains("/challenge")) {
            return RoomCache.RoomType.CHALLENGE;
        }
        if (path.contains("/omega")) {
            return RoomCache.RoomType.OMEGA;
        }
        if (path.contains("/ore")) {
            return RoomCache.RoomType.ORE;
        }
        if (path.contains("/special")) {
            return RoomCache.RoomType.SPECIAL;
        }
        if (path.contains("/raw")) {
            return RoomCache.RoomType.RAW;
        }
        return RoomCache.RoomType.COMMON;
    }

    /**
     * Bundles the collapsed map key, the full region, the room id and the inferred type, so
     * callers need not recompute them.
     */
    public record RoomDiscovery(BlockPos key, RegionPos region, ResourceLocation id, RoomCache.RoomType type) {
    }
}
