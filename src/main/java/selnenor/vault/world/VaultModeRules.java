package selnenor.vault.world;

import selnenor.vault.init.ModGameRules;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundVaultModePickMessage;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.WorldSettings;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The vault mode that applies to a player. The vaultMode rule sets it for the world; in a MIXED
 * world every player picks CASUAL, NORMAL or HARDCORE once they reach level 20 (until then, and
 * without a pick, NORMAL applies). Picks are kept in WorldSettings. A player who is due to pick is
 * told so on login, and again after each pick.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VaultModeRules {
    public static final int PICK_LEVEL = 20;

    private VaultModeRules() {
    }

    public static VaultMode getServerMode(MinecraftServer server) {
        return server.m_129900_().m_46170_(ModGameRules.MODE).get();
    }

    public static Optional<VaultMode> getPick(MinecraftServer server, UUID player) {
        return WorldSettings.get(server).getModePick(player);
    }

    public static void setPick(MinecraftServer server, UUID player, @Nullable VaultMode mode) {
        WorldSettings.get(server).setModePick(player, mode);
        ServerPlayer online = server.m_6846_().m_11259_(player);
        if (online != null) {
            sendPickState(online);
        }
    }

    public static VaultMode getPlayerMode(MinecraftServer server, UUID player) {
        VaultMode serverMode = getServerMode(server);
        if (serverMode != VaultMode.MIXED) {
            return serverMode;
        }

        return getPick(server, player).orElse(VaultMode.NORMAL);
    }

    /** Whether a vault death gives back the inventory the player entered with (the vaultDeathRestore rule). */
    public static boolean restoresEntryInventory(MinecraftServer server) {
        return server.m_129900_().m_46170_(ModGameRules.DEATH_RESTORE).get() == VaultDeathRestore.ENTRY;
    }

    /** A player's own pick from the picker screen; only the three pickable modes, only in a MIXED world, once. */
    public static void pick(ServerPlayer player, VaultMode mode) {
        MinecraftServer server = player.m_20194_();
        boolean pickable = mode == VaultMode.CASUAL || mode == VaultMode.NORMAL || mode == VaultMode.HARDCORE;
        if (pickable && isPickPending(player)) {
            WorldSettings.get(server).setModePick(player.m_142081_(), mode);
        }

        sendPickState(player);
    }

    private static boolean isPickPending(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        return getServerMode(server) == VaultMode.MIXED
            && getPick(server, player.m_142081_()).isEmpty()
            && PlayerVaultStatsData.get(server).getVaultStats(player).getVaultLevel() >= PICK_LEVEL;
    }

    private static void sendPickState(ServerPlayer player) {
        ModNetwork.sendTo(new ClientboundVaultModePickMessage(isPickPending(player)), player);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            sendPickState(player);
        }
    }
}
