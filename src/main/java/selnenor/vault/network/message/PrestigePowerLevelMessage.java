/*
 * Client request to raise a named prestige power, applied on the server through
 * PlayerPrestigePowersData.learnPowers for the sending player. The wire format is the power name
 * followed by the isUpgrade flag.
 */
package selnenor.vault.network.message;

import selnenor.vault.world.data.PlayerPrestigePowersData;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PrestigePowerLevelMessage {

    private final String prestigePowerName;
    private final boolean isUpgrade;

    public PrestigePowerLevelMessage(String prestigePowerName, boolean isUpgrade) {
        this.prestigePowerName = prestigePowerName;
        this.isUpgrade = isUpgrade;
    }

    public static void encode(PrestigePowerLevelMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.prestigePowerName);
        buffer.writeBoolean(message.isUpgrade);
    }

    public static PrestigePowerLevelMessage decode(FriendlyByteBuf buffer) {
        return new PrestigePowerLevelMessage(buffer.m_130277_(), buffer.readBoolean());
    }

    public static void handle(PrestigePowerLevelMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(()-> {
            ServerPlayer player = ctx.getSender();
            // A message with isUpgrade false does nothing; this handler has no path for lowering a
            // power.
            if (player == null || !message.isUpgrade) {
                return;
            }
            // The single name is wrapped in a one-element list; learnPowers receives the player
            // along with the data for the player's level.
            PlayerPrestigePowersData.get(player.m_183503_()).learnPowers(player, List.of(message.prestigePowerName));

        });
        ctx.setPacketHandled(true);
    }

}
