package selnenor.vault.network.message;

import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.stat.VaultSnapshot;
import selnenor.vault.util.scheduler.EndScreenScheduler;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.VaultPartyExpData;
import selnenor.vault.world.data.VaultSnapshots;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The exit screen of a finished vault and its rewards. S2C hands the client the snapshot to show
 * on the exit screen; C2S is sent when the player closes that screen and claims the rewards the
 * vault holds for them.
 */
public class VaultPlayerStatsMessage {
    /**
     * Persistent player data key remembering which vaults' rewards were handed out, so closing the
     * exit screen again gives nothing twice.
     */
    private static final String CLAIMED_KEY = "the_vault_claimed_vault_rewards";

    public static class S2C {
        private final VaultSnapshot snapshot;

        public S2C(VaultSnapshot snapshot) {
            this.snapshot = snapshot;
        }

        public static void encode(S2C message, FriendlyByteBuf buffer) {
            buffer.m_130091_(message.snapshot.getCache());
        }

        public static S2C decode(FriendlyByteBuf buffer) {
            return new S2C(new VaultSnapshot(ArrayBitBuffer.backing(buffer.m_178381_(), 0)));
        }

        public static void handle(S2C message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> handleClient(message));
            context.setPacketHandled(true);
        }

        /**
         * The scheduler opens the exit screen as soon as no other screen is in the way.
         */
        @OnlyIn(Dist.CLIENT)
        private static void handleClient(S2C message) {
            EndScreenScheduler.getInstance().snapshot = message.snapshot;
        }
    }

    public static class C2S {
        private final UUID vaultId;

        public C2S(UUID vaultId) {
            this.vaultId = vaultId;
        }

        public static void encode(C2S message, FriendlyByteBuf buffer) {
            buffer.m_130077_(message.vaultId);
        }

        public static C2S decode(FriendlyByteBuf buffer) {
            return new C2S(buffer.m_130259_());
        }

        public static void handle(C2S message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (sender != null) {
                    claimRewards(sender, message.vaultId);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Gives the sender the reward items their stats in the finished vault hold and the run's
     * experience, once per vault. Items that do not fit are dropped at the player's feet.
     */
    private static void claimRewards(ServerPlayer player, UUID vaultId) {
        CompoundTag claimed = player.getPersistentData().m_128469_(CLAIMED_KEY);
        if (claimed.m_128471_(vaultId.toString())) {
            return;
        }
        VaultSnapshot snapshot = VaultSnapshots.get(vaultId);
        if (snapshot == null || snapshot.getEnd() == null || !snapshot.getEnd().has(Vault.STATS)) {
            return;
        }
        StatCollector stats = snapshot.getEnd().get(Vault.STATS).get(player.m_142081_());
        if (stats == null) {
            return;
        }
        claimed.m_128379_(vaultId.toString(), true);
        player.getPersistentData().m_128365_(CLAIMED_KEY, claimed);
        for (ItemStack reward : stats.get(StatCollector.REWARD)) {
            ItemStack given = reward.m_41777_();
            if (!player.m_150109_().m_36054_(given)) {
                player.m_36176_(given, false);
            }
        }
        // The run's experience recorded when the vault ended is paid here, so the exit screen's bar runs from
        // where the player stood before the run to where the claim takes him.
        VaultPartyExpData partyExp = VaultPartyExpData.get(player.m_20194_());
        PlayerVaultStatsData.get(player.m_20194_()).addVaultExp(player, partyExp.getVaultXpMap(vaultId).getOrDefault(player.m_142081_(), 0));
        partyExp.removeFullyClaimedVaults();
    }
}
