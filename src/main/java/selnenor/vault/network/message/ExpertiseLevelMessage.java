package selnenor.vault.network.message;

import selnenor.vault.world.data.PlayerExpertisesData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the server to spend a point on the named expertise (upgrade true) or take one back (upgrade
 * false); the server checks the points and the tree and syncs the result.
 */
public class ExpertiseLevelMessage {
    private final String name;
    private final boolean upgrade;

    public ExpertiseLevelMessage(String name, boolean upgrade) {
        this.name = name;
        this.upgrade = upgrade;
    }

    public static void encode(ExpertiseLevelMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.name);
        buffer.writeBoolean(message.upgrade);
    }

    public static ExpertiseLevelMessage decode(FriendlyByteBuf buffer) {
        return new ExpertiseLevelMessage(buffer.m_130277_(), buffer.readBoolean());
    }

    public static void handle(ExpertiseLevelMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            PlayerExpertisesData data = PlayerExpertisesData.get(sender.m_183503_());
            if (message.upgrade) {
                data.upgradeExpertise(sender, message.name);
            } else {
                data.downgradeExpertise(sender, message.name);
            }
        });
        context.setPacketHandled(true);
    }
}
