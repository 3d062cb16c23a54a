/*
 * Pushes the server's max level to the client. The network handler queues work on the main thread,
 * and the client-only overload writes the value into the local level's LEVEL_LOCK game rule and
 * into VaultBarOverlay.maxLevel.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.init.ModGameRules;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundSyncMaxLevelMessage {
    private final int maxLevel;

    public ClientboundSyncMaxLevelMessage(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public static void encode(ClientboundSyncMaxLevelMessage message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.maxLevel);
    }

    public static ClientboundSyncMaxLevelMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundSyncMaxLevelMessage(buffer.readInt());
    }

    public static void handle(ClientboundSyncMaxLevelMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();

        // Calls the private one-argument overload below, not this method again.
        context.enqueueWork(() -> handle(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handle(ClientboundSyncMaxLevelMessage message) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;

        // Without a local player there is no level to read game rules from, so the update is
        // skipped and the overlay keeps its old value.
        if (player == null) {
            return;
        }

        GameRules.IntegerValue levelLock = player.m_183503_().m_46469_().m_46170_(ModGameRules.LEVEL_LOCK);
        // Writes the synced value into the client's copy of the LEVEL_LOCK rule, with null passed
        // as the second argument.
        levelLock.m_151489_(message.maxLevel, null);
        // This static field is set after the rule, and only when a player exists.
        VaultBarOverlay.maxLevel = message.maxLevel;
    }
}
