package selnenor.vault.world.data;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.stat.VaultSnapshot;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.VaultPlayerStatsMessage;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Whether a player still has a finished vault's rewards to claim from its exit screen.
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class VaultPlayerStats {
    /** The persistent player data key the exit screen's claim writes (see VaultPlayerStatsMessage). */
    public static final String CLAIMED_KEY = "the_vault_claimed_vault_rewards";

    /**
     * True while the vault's snapshot holds stats for the player and the player has not claimed
     * them. An offline player's claims can't be read, so their stats count as unclaimed.
     */
    public static boolean hasUnclaimedVault(UUID playerId, UUID vaultId) {
        VaultSnapshot snapshot = VaultSnapshots.get(vaultId);
        if (snapshot == null || snapshot.getEnd() == null || !snapshot.getEnd().has(Vault.STATS)
                || snapshot.getEnd().get(Vault.STATS).get(playerId) == null) {
            return false;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(playerId);
        return player == null || !player.getPersistentData().m_128469_(CLAIMED_KEY).m_128471_(vaultId.toString());
    }

    /**
     * The claims go with the player to the body he respawns in (after a death or the End's exit), as the rest of his
     * persistent data does not, so a claimed vault is not shown or paid again.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        CompoundTag claimed = event.getOriginal().getPersistentData().m_128469_(CLAIMED_KEY);
        if (!claimed.m_128456_()) {
            event.getPlayer().getPersistentData().m_128365_(CLAIMED_KEY, claimed.m_6426_());
        }
    }

    /**
     * A player who left before claiming his newest vault is shown its exit screen again when he logs in, so its
     * rewards and experience are never lost.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            List<VaultSnapshot> newest = VaultSnapshots.keepClientReadable(VaultSnapshots.getNewestFinished(
                    PlayerVaultHistoryData.get(player.f_8924_).getVaultIds(player.m_142081_()), 1));
            if (!newest.isEmpty() && hasUnclaimedVault(player.m_142081_(), newest.get(0).getEnd().get(Vault.ID))) {
                ModNetwork.sendTo(new VaultPlayerStatsMessage.S2C(newest.get(0)), player);
            }
        }
    }
}
