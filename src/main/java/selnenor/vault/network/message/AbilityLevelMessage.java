package selnenor.vault.network.message;

import selnenor.vault.world.data.PlayerAbilitiesData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the server to spend a point on the named ability (upgrade true) or take one back (upgrade
 * false); the server checks the points and the tree and syncs the result.
 */
public class AbilityLevelMessage {
    private final String name;
    private final boolean upgrade;

    public AbilityLevelMessage(String name, boolean upgrade) {
        this.name = name;
        this.upgrade = upgrade;
    }

    public static void encode(AbilityLevelMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.name);
        buffer.writeBoolean(message.upgrade);
    }

    public static AbilityLevelMessage decode(FriendlyByteBuf buffer) {
        return new AbilityLevelMessage(buffer.m_130277_(), buffer.readBoolean());
    }

    public static void handle(AbilityLevelMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            PlayerAbilitiesData data = PlayerAbilitiesData.get(sender.m_183503_());
            if (message.upgrade) {
                data.upgradeAbility(sender, message.name);
            } else {
                data.downgradeAbility(sender, message.name);
            }
        });
        context.setPacketHandled(true);
    }
}
