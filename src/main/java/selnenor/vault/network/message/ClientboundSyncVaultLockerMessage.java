/*
 * Sends the server's locker game rule value to the client so the client's copy of the rule
 * matches. handle queues handleMessage on the main thread. handleMessage looks up the
 * ModGameRules.LOCKER rule on the local player's level and sets it to the boolean that was sent.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModGameRules;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundSyncVaultLockerMessage {

    private final boolean lockerEnabled;

    public ClientboundSyncVaultLockerMessage(boolean lockerEnabled) {
        this.lockerEnabled = lockerEnabled;
    }

    public static void encode(ClientboundSyncVaultLockerMessage message, FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.lockerEnabled);
    }

    public static ClientboundSyncVaultLockerMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundSyncVaultLockerMessage(buffer.readBoolean());
    }

    public static void handle(ClientboundSyncVaultLockerMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleMessage(message));
        context.setPacketHandled(true);
    }

    /**
     * Marked client-only because it uses Minecraft and LocalPlayer. When no local player exists
     * yet, it returns and changes nothing.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleMessage(ClientboundSyncVaultLockerMessage message) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }
        player.m_183503_().m_46469_().m_46170_(ModGameRules.LOCKER)
                .m_46246_(message.lockerEnabled, null);
    }
}
