/*
 * Announces that a room of a vault was discovered, bundling the vault, world, player, discovery
 * context, room id and the room's region into a Data. invoke builds that Data and passes it to the
 * inherited invoke. Data has no setters, so listeners only read it.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Fired when a room of a vault is discovered, by a player walking into it, shared with a player
 * from another, or revealed by the system (a map, a globe, a command).
 */
public class DiscoverVaultRoomEvent extends Event<DiscoverVaultRoomEvent, DiscoverVaultRoomEvent.Data> {

    public DiscoverVaultRoomEvent() {
    }

    protected DiscoverVaultRoomEvent(DiscoverVaultRoomEvent parent) {
        super(parent);
    }

    @Override
    public DiscoverVaultRoomEvent createChild() {
        return new DiscoverVaultRoomEvent(this);
    }

    public Data invoke(Vault vault, Level world, Player player, Context context, ResourceLocation roomId, RegionPos region) {
        return this.invoke(new Data(vault, world, player, context, roomId, region));
    }

    /**
     * Three values; this class offers no filter for them, so a listener that wants only one kind
     * of discovery checks getContext itself.
     */
    public enum Context {
        PLAYER_DISCOVERED,
        SHARED,
        SYSTEM
    }

    public static class Data {
        private final Vault vault;
        private final Level world;
        private final Player player;
        private final Context context;
        private final ResourceLocation roomId;
        private final RegionPos region;

        public Data(Vault vault, Level world, Player player, Context context, ResourceLocation roomId, RegionPos region) {
            this.vault = vault;
            this.world = world;
            this.player = player;
            this.context = context;
            this.roomId = roomId;
            this.region = region;
        }

        public Vault getVault() {
            return this.vault;
        }

        public Level getWorld() {
            return this.world;
        }

        public Player getPlayer() {
            return this.player;
        }

        public Context getContext() {
            return this.context;
        }

        public ResourceLocation getRoomId() {
            return this.roomId;
        }

        public RegionPos getRegion() {
            return this.region;
        }
    }
}
