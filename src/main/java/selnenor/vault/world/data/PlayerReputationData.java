/*
 * Holds each player's integer reputation per VaultGod in saved data, reached only through static
 * methods that find the instance via the private get on the current server. Reads return 0 and
 * writes are dropped when no server is running. addReputation merges the amount, calls m_77762_
 * and, when the player is online, sends their whole per-god map through sync; onLogin sends it on
 * join. m_7176_ writes each god under its m_7912_ name, and load reads back only names of current
 * VaultGod constants.
 */
package selnenor.vault.world.data;

import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.PlayerStatisticsMessage;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Each player's reputation with each vault god, earned at god altars. Read and changed through
 * static helpers on the running server; with no server every reputation reads 0.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerReputationData extends SavedData {
    protected static final String DATA_NAME = "the_vault_PlayerReputation";
    /**
     * An EnumMap per player keeps gods in declaration order; a god with no entry counts as 0.
     */
    private final Map<UUID, Map<VaultGod, Integer>> reputations = new HashMap<>();

    public static int getReputation(UUID playerId, VaultGod god) {
        PlayerReputationData data = get();
        if (data == null) {
            return 0;
        }

        Map<VaultGod, Integer> gods = data.reputations.get(playerId);
        // A player with only one god stored reads 0 for every other god, and an unknown player
        // reads 0 for all.
        return gods == null ? 0 : gods.getOrDefault(god, 0);
    }

    /** The sum over all gods. */
    public static int getTotalReputation(UUID playerId) {
        int total = 0;
        for (VaultGod god : VaultGod.values()) {
            // Each call repeats the server lookup in get; reputations of 3 and -1 on two gods and
            // nothing else total 2.
            total += getReputation(playerId, god);
        }
        return total;
    }

    /** Adds (or, with a negative amount, takes) reputation with the god. */
    public static void addReputation(UUID playerId, VaultGod god, int amount) {
        PlayerReputationData data = get();
        if (data == null) {
            return;
        }

        // merge adds to any stored value, so 10 plus -4 leaves 6; with no entry the amount is
        // stored as given, negatives included.
        data.reputations.computeIfAbsent(playerId, id -> new EnumMap<>(VaultGod.class)).merge(god, amount, Integer::sum);
        data.m_77762_();
        // Reached only after get found a running server, so getCurrentServer is not null here.
        ServerPlayer player = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(playerId);
        if (player != null) {
            sync(player);
        }
    }

    /** Sends the player's reputation to their client, where charm tooltips and the statistics screen read it. */
    public static void sync(ServerPlayer player) {
        PlayerReputationData data = get();
        Map<VaultGod, Integer> gods = data == null ? null : data.reputations.get(player.m_142081_());
        // Map.copyOf gives the message a snapshot that later merges do not change; a player with
        // no entry, or no data, is sent an empty map.
        ModNetwork.sendTo(new PlayerStatisticsMessage(gods == null ? Map.of() : Map.copyOf(gods)), player);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        this.reputations.forEach((playerId, gods) -> {
            CompoundTag playerTag = new CompoundTag();
            gods.forEach((god, reputation) -> playerTag.m_128405_(god.m_7912_(), reputation));
            tag.m_128365_(playerId.toString(), playerTag);
        });
        return tag;
    }

    private static PlayerReputationData load(CompoundTag tag) {
        PlayerReputationData data = new PlayerReputationData();
        for (String key : tag.m_128431_()) {
            CompoundTag playerTag = tag.m_128469_(key);
            Map<VaultGod, Integer> gods = new EnumMap<>(VaultGod.class);
            for (VaultGod god : VaultGod.values()) {
                // Only names of current constants are looked up, so a saved entry for a god no
                // longer in VaultGod is skipped and is gone after the next save.
                if (playerTag.m_128441_(god.m_7912_())) {
                    gods.put(god, playerTag.m_128451_(god.m_7912_()));
                }
            }
            data.reputations.put(UUID.fromString(key), gods);
        }
        return data;
    }

    private static PlayerReputationData get() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.m_129783_().m_8895_().m_164861_(PlayerReputationData::load, PlayerReputationData::new, DATA_NAME);
    }
}
