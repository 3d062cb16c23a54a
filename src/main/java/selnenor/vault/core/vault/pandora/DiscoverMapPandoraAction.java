/*
 * Reveals the map of the current vault to the activating player. It walks every grid cell within
 * the vault's radius and records rooms, optionally only those of one configured room type, into
 * that player's discovery stats. When no type is set it records tunnels as well. It then plays a
 * sound if anything new was recorded and sends a summary message. The walk only runs for vaults
 * whose generator is a GridGenerator with a VaultGridLayout; other vaults still get the base
 * activation but no reveal and no message. The Config's single nullable room type is stored by
 * enum name, and null means all rooms plus tunnels.
 */
package selnenor.vault.core.vault.pandora;

import com.google.gson.JsonObject;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.event.common.DiscoverVaultRoomEvent;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.RoomCache;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.stat.DiscoveredRoomStat;
import selnenor.vault.core.vault.stat.DiscoveredTunnelStat;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.VaultGenerator;
import selnenor.vault.core.world.generator.layout.VaultGridLayout;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.world.data.ServerVaults;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.jetbrains.annotations.Nullable;

public class DiscoverMapPandoraAction extends PandoraAction<DiscoverMapPandoraAction.Config> {
    public DiscoverMapPandoraAction() {
        super(new DiscoverMapPandoraAction.Config());
    }

    public DiscoverMapPandoraAction(Config config) {
        super(config);
    }

    @Override
    public boolean onMerge(PandoraAction<?> action) {
        return false;
    }

    @Override
    public void onActivate(ServerLevel world, @Nullable ServerPlayer player, BlockPos blockPosition, RandomSource random) {
        Vault vault = ServerVaults.get(world).orElse(null);
        // A missing vault or player stops before even the base activation runs.
        if (vault == null || player == null) return;

        super.onActivate(world, player, blockPosition, random);

        VaultGenerator generator = vault.get(Vault.WORLD).get(WorldManager.GENERATOR);
        if (!(generator instanceof GridGenerator)) return;

        GridGenerator gridGenerator = (GridGenerator) generator;
        if (!(gridGenerator.get(GridGenerator.LAYOUT) instanceof VaultGridLayout)) return;
        VaultGridLayout layout = (VaultGridLayout) gridGenerator.get(GridGenerator.LAYOUT);
        // The cell sizes turn each grid coordinate pair into a region position for the layout
        // lookups below.
        int cellAxisX = gridGenerator.get(GridGenerator.CELL_X);
        int cellAxisZ = gridGenerator.get(GridGenerator.CELL_Z);
        int radius = VaultUtils.getVaultRadius(layout, vault);

        boolean discoveredAnything = false;
        // The loop covers a square of (2 * radius + 1) squared cells centred on the grid origin;
        // for example, radius 3 checks 7 by 7 = 49 cells, and empty ones are skipped via NONE.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                RegionPos region = RegionPos.of(x, z, cellAxisX, cellAxisZ);
                VaultLayout.PieceType pieceType = layout.getType(vault, region);
                if (pieceType == VaultLayout.PieceType.NONE) continue;

                // Tunnel discoveries are keyed by a position built from two of the region's
                // coordinates, with y fixed at 0.
                BlockPos key = new BlockPos(region.m_123341_(), 0, region.m_123343_());

                // Start pieces are treated like rooms, so they are revealed through the same path
                // and are subject to the same room type filter.
                if (pieceType == VaultLayout.PieceType.ROOM || pieceType.isStart()) {
                    Optional<DiscoveredRoomStat.RoomDiscovery> discovery = DiscoveredRoomStat.resolveRoom(vault, gridGenerator, layout, region);
                    // A cell whose room cannot be resolved is skipped without any message.
                    if (discovery.isEmpty()) {
                        continue;
                    }
                    if (this.getConfig().roomType == null || discovery.get().type() == this.getConfig().roomType) {
                        StatCollector stats = vault.get(Vault.STATS).get(player.m_142081_());
                        DiscoveredRoomStat rooms = stats.get(StatCollector.ROOMS_DISCOVERED);
                        // Only a true result from recordDiscovery marks this activation as having
                        // found something, which is what later triggers the sound.
                        if (DiscoveredRoomStat.recordDiscovery(player, vault, rooms, stats.getDetailedRoomsDiscovered(), discovery.get(), DiscoverVaultRoomEvent.Context.SYSTEM)) {
                            discoveredAnything = true;
                        }
                    }
                } else if ((pieceType == VaultLayout.PieceType.TUNNEL_X || pieceType == VaultLayout.PieceType.TUNNEL_Z) && this.getConfig().roomType == null) {
                    ResourceLocation image = switch (pieceType) {
                        case TUNNEL_X -> VaultMod.id("gui/map/tunnel_x");
                        // TUNNEL_Z is the only other piece type that reaches this switch, so the
                        // default branch picks its image.
                        default -> VaultMod.id("gui/map/tunnel_z");
                    };
                    StatCollector stats = vault.get(Vault.STATS).get(player.m_142081_());
                    DiscoveredTunnelStat tunnels = stats.get(StatCollector.DISCOVERED_TUNNELS);
                    ResourceLocation oldValue = tunnels.put(key, image);
                    // A tunnel counts as new when put hands back no earlier image or a different
                    // one, so running this again over an already revealed map leaves
                    // discoveredAnything false and plays no sound.
                    if (oldValue == null || !oldValue.equals(image)) {
                        discoveredAnything = true;
                    }
                }
            }
        }

        if (discoveredAnything) {
            this.playDiscoverySound(player);
        }

        // The message is sent even when nothing new was found. With no filter it names rooms and
        // tunnels; otherwise it uses the lower-cased enum name followed by "rooms".
        player.m_5661_(new TextComponent("Pandora shows you all " + (this.getConfig().roomType == null ? "rooms and tunnels" : (this.getConfig().roomType.name().toLowerCase() + " rooms")) + "!"), false);
    }

    /**
     * Plays the same sound four times in one call at rising pitches from 0.9 to 1.2, each at
     * volume 0.6.
     */
    private void playDiscoverySound(ServerPlayer player) {
        SoundEvent sound = SoundEvents.f_12216_;
        float volume = 0.6f;
        float[] pitches = {0.9f, 1.0f, 1.1f, 1.2f};

        for (float pitch : pitches) player.m_6330_(sound, SoundSource.PLAYERS, volume, pitch);
    }

    public static class Config extends PandoraAction.Config {
        /**
         * Room types are stored by enum name; the bit form flags a null type.
         */
        private static final EnumAdapter<RoomCache.RoomType> ROOM_TYPE_ADAPTER = Adapters.ofEnum(RoomCache.RoomType.class, EnumAdapter.Mode.NAME).asNullable();
        public RoomCache.RoomType roomType;

        @Override
        public void writeBits(BitBuffer buffer) {
            ROOM_TYPE_ADAPTER.writeBits(this.roomType, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            // An absent value reads back as null.
            this.roomType = ROOM_TYPE_ADAPTER.readBits(buffer).orElse(null);
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                ROOM_TYPE_ADAPTER.writeNbt(this.roomType).ifPresent(tag -> nbt.m_128365_("roomType", tag));
                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            // A missing or unreadable roomType tag leaves the filter null, so such data reveals
            // all rooms and tunnels.
            this.roomType = ROOM_TYPE_ADAPTER.readNbt(nbt.m_128423_("roomType")).orElse(null);
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                ROOM_TYPE_ADAPTER.writeJson(this.roomType).ifPresent(object -> json.add("roomType", object));
                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            // JSON follows the same rule as NBT: without a readable roomType the filter stays
            // null.
            this.roomType = ROOM_TYPE_ADAPTER.readJson(json.get("roomType")).orElse(null);
        }
    }
}
