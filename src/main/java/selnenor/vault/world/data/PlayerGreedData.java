/*
 * Keeps two boolean milestones per player UUID in saved data and pushes them to that player's
 * client. Entries are created on demand by get(UUID). Their setters store the flag, call m_77762_
 * on the owner, then send a SyncGreedDataMessage through sync, which does nothing when the player
 * is offline. m_7176_ writes one compound per player keyed by UUID string, and load reads that
 * same layout back. The static get overloads all reach one instance through m_129783_ storage
 * under DATA_NAME, and onLogin uses it to send the stored flags when a player joins.
 */
package selnenor.vault.world.data;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.SyncGreedDataMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Per-player greed milestones: whether the player has completed all artifacts and defeated the
 * Herald (which opens prestige and rebirth). Sent to the player on login and on every change.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerGreedData extends SavedData {
    /**
     * Storage key passed to m_164861_; data written under an earlier key would no longer be looked
     * up if this changed.
     */
    protected static final String DATA_NAME = "the_vault_PlayerGreed";
    private final Map<UUID, GreedData> playerMap = new HashMap<>();

    public GreedData get(UUID playerId) {
        // An unknown player gets an entry with both flags false, which m_7176_ then writes out
        // even if never set.
        return this.playerMap.computeIfAbsent(playerId, id -> new GreedData(this, id));
    }

    private void sync(UUID playerId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Null when no server is running or the player is offline; in either case no message is
        // sent.
        ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(playerId);
        if (player != null) {
            GreedData data = this.get(playerId);
            ModNetwork.sendTo(new SyncGreedDataMessage(data.completedArtifacts, data.completedHerald), player);
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Writes, for example, a UUID string key holding completedArtifacts true and
        // completedHerald false; load parses the key back with UUID.fromString, so it must stay a
        // UUID string.
        this.playerMap.forEach((playerId, data) -> {
            CompoundTag playerTag = new CompoundTag();
            playerTag.m_128379_("completedArtifacts", data.completedArtifacts);
            playerTag.m_128379_("completedHerald", data.completedHerald);
            tag.m_128365_(playerId.toString(), playerTag);
        });
        return tag;
    }

    private static PlayerGreedData load(CompoundTag tag) {
        PlayerGreedData data = new PlayerGreedData();
        for (String key : tag.m_128431_()) {
            CompoundTag playerTag = tag.m_128469_(key);
            // Goes through get so the entry is bound to this owner and its setters sync through
            // it; a key that is not a UUID string makes UUID.fromString throw.
            GreedData entry = data.get(UUID.fromString(key));
            entry.completedArtifacts = playerTag.m_128471_("completedArtifacts");
            entry.completedHerald = playerTag.m_128471_("completedHerald");
        }
        return data;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are sent their flags.
        if (event.getPlayer() instanceof ServerPlayer player) {
            get(player.m_20194_()).sync(player.m_142081_());
        }
    }

    public static PlayerGreedData get() {
        return get(ServerLifecycleHooks.getCurrentServer());
    }

    public static PlayerGreedData get(ServerLevel level) {
        return get(level.m_142572_());
    }

    public static PlayerGreedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(PlayerGreedData::load, PlayerGreedData::new, DATA_NAME);
    }

    /**
     * Mutable view of one player's flags; setters write back through the owner so each change is
     * saved and sent.
     */
    public static class GreedData {
        private final PlayerGreedData owner;
        private final UUID playerId;
        private boolean completedArtifacts;
        private boolean completedHerald;

        private GreedData(PlayerGreedData owner, UUID playerId) {
            this.owner = owner;
            this.playerId = playerId;
        }

        public boolean hasCompletedArtifacts() {
            return this.completedArtifacts;
        }

        public boolean hasCompletedHerald() {
            return this.completedHerald;
        }

        /** For the artifact and Herald objectives: records the milestone, saves and syncs. */
        public void setCompletedArtifacts(boolean completed) {
            this.completedArtifacts = completed;
            this.owner.m_77762_();
            this.owner.sync(this.playerId);
        }

        /**
         * Same store, m_77762_, sync order as setCompletedArtifacts; sync reads both flags, so
         * each message carries the pair.
         */
        public void setCompletedHerald(boolean completed) {
            this.completedHerald = completed;
            this.owner.m_77762_();
            this.owner.sync(this.playerId);
        }
    }
}
