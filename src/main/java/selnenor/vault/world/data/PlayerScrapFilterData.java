/*
 * Keeps each player's scrap filter rules on the server, writes them into an NBT compound keyed by
 * the player's UUID string, and rebuilds them from that compound in load. get returns the stored
 * instance, built by load or by the no-argument constructor; the server-started hook calls get
 * once, and the login hook sends the player their stored rules. setRules and load both drop rules
 * that are off, so the map holds only rules that are on.
 */
package selnenor.vault.world.data;

import selnenor.vault.gear.scrap.ScrapFilterRules;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundScrapFilterRulesMessage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Stores each player's gear scrap filter on the server. Players with the filter off have no
 * entry -- only filters that are on are persisted.
 */
@Mod.EventBusSubscriber
public class PlayerScrapFilterData extends SavedData {

    private static final String DATA_NAME = "the_vault_PlayerScrapFilters";
    private static final String PLAYERS_KEY = "Players";

    /**
     * A player with no entry reads as ScrapFilterRules.NOTHING through getOrDefault in getRules.
     */
    private final Map<UUID, ScrapFilterRules> rulesByPlayer = new ConcurrentHashMap<>();

    public ScrapFilterRules getRules(UUID playerId) {
        return this.rulesByPlayer.getOrDefault(playerId, ScrapFilterRules.NOTHING);
    }

    public void setRules(UUID playerId, ScrapFilterRules rules) {
        // Rules that are off remove the entry instead of being stored, so later getRules calls
        // fall back to NOTHING.
        if (rules.isOn()) {
            this.rulesByPlayer.put(playerId, rules);
        } else {
            this.rulesByPlayer.remove(playerId);
        }
        this.m_77762_(); // setDirty
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        CompoundTag players = new CompoundTag();
        this.rulesByPlayer.forEach(
                (playerId, rules) -> players.m_128365_(playerId.toString(), rules.toNbt()));
        nbt.m_128365_(PLAYERS_KEY, players);
        return nbt;
    }

    private static PlayerScrapFilterData load(CompoundTag nbt) {
        PlayerScrapFilterData data = new PlayerScrapFilterData();
        CompoundTag players = nbt.m_128469_(PLAYERS_KEY);
        // Each key is the UUID string written by the save method; if a key's rules are on and the
        // key is not a valid UUID string, UUID.fromString throws. Rules that are off are skipped,
        // as in setRules.
        for (String key : players.m_128431_()) {
            ScrapFilterRules rules = ScrapFilterRules.fromNbt(players.m_128469_(key));
            if (rules.isOn()) {
                data.rulesByPlayer.put(UUID.fromString(key), rules);
            }
        }
        return data;
    }

    public static PlayerScrapFilterData get(MinecraftServer server) {
        return server.m_129783_()
                .m_8895_()
                .m_164861_(PlayerScrapFilterData::load, PlayerScrapFilterData::new, DATA_NAME);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        get(event.getServer()); // load the data once the server has started
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The client keeps no rules of its own across sessions: it gets the stored ones on login.
        if (event.getPlayer() instanceof ServerPlayer player) {
            // A player with no stored entry is sent NOTHING.
            ModNetwork.sendTo(new ClientboundScrapFilterRulesMessage(get(player.f_8924_).getRules(player.m_142081_())), player);
        }
    }
}
