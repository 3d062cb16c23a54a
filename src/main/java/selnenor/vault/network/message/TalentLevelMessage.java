package selnenor.vault.network.message;

import selnenor.vault.world.data.PlayerTalentsData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the server to spend a point on the named talent (upgrade true) or take one back (upgrade
 * false); the server checks the points and the tree and syncs the result.
 */
public class TalentLevelMessage {
    private final String name;
    private final boolean upgrade;

    public TalentLevelMessage(String name, boolean upgrade) {
        this.name = name;
        this.upgrade = upgrade;
    }

    public static void encode(TalentLevelMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.name);
        buffer.writeBoolean(message.upgrade);
    }

    public static TalentLevelMessage decode(FriendlyByteBuf buffer) {
        return new TalentLevelMessage(buffer.m_130277_(), buffer.readBoolean());
    }

    public static void handle(TalentLevelMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            PlayerTalentsData data = PlayerTalentsData.get(sender.m_183503_());
            if (message.upgrade) {
                data.upgradeTalent(sender, message.name);
            } else {
                data.downgradeTalent(sender, message.name);
            }
        });
        context.setPacketHandled(true);
    }
}
