/*
 * Lets a client ask the server to change the world-wide vault difficulty. The message carries only
 * the difficulty's int id, which decode turns back into a value through VaultDifficulty.byId. On
 * the server, handle runs as queued work and applies a chain of refusals: no sending player, a
 * sender other than the single-player host where m_20310_(2) is false, or a sender inside a vault. After that it stores
 * the difficulty in WorldSettings and sends every player in the m_11314_ list an update with the
 * new global value.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.world.VaultDifficulty;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.WorldSettings;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class ServerboundChangeDifficultyMessage {
    private final VaultDifficulty vaultDifficulty;

    public ServerboundChangeDifficultyMessage(VaultDifficulty vaultDifficulty) {
        this.vaultDifficulty = vaultDifficulty;
    }

    public static void encode(ServerboundChangeDifficultyMessage message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.vaultDifficulty.getId());
    }

    public static ServerboundChangeDifficultyMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundChangeDifficultyMessage(VaultDifficulty.byId(buffer.readInt()));
    }

    /**
     * Each refusal sends the sender a red translated message and returns before WorldSettings is
     * written, so a refused request leaves the setting unchanged. setPacketHandled runs outside
     * the queued task, so the packet counts as handled even when the task later returns early.
     */
    public static void handle(ServerboundChangeDifficultyMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();

            if (sender == null) {
                return;
            }

            // SERVER NEEDS PERMISSION, SP HOST DOES NOT
            if ((FMLEnvironment.dist == Dist.DEDICATED_SERVER || !sender.m_20194_().m_7779_(sender.m_36316_()))
                    && !sender.m_20310_(2)) {
                sender.m_6352_(new TranslatableComponent("message.the_vault.no_permission_change_difficulty").m_130940_(ChatFormatting.RED), Util.f_137441_);
                return;
            }

            if (ServerVaults.isInVault(sender.m_183503_())) {
                sender.m_6352_(new TranslatableComponent("commands.the_vault.player_difficulty.failure.in_vault").m_130940_(ChatFormatting.RED), Util.f_137441_);
                return;
            }

            WorldSettings worldSettings = WorldSettings.get(sender.m_183503_());
            worldSettings.setGlobalVaultDifficulty(message.vaultDifficulty);

            // Each recipient gets its own message because the second value is looked up per player
            // by p.m_142081_(). The global value is read back from worldSettings after the set, so
            // it is the same for every recipient.
            sender.m_20194_().m_6846_().m_11314_()
                    .forEach(p -> ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                            new ClientboundUpdateDifficultyMessage(worldSettings.getGlobalVaultDifficulty(), worldSettings.getPlayerDifficulty(p.m_142081_()))));
        });

        ctx.setPacketHandled(true);
    }

}
