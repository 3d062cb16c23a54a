package selnenor.vault.network.message;

import selnenor.vault.item.MagnetItem;
import selnenor.vault.world.data.MagnetKeepListData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The magnet key was pressed: the server moves the sender's magnet on to its next pickup mode,
 * which also tells the client the new mode.
 */
public class ServerboundMagnetToggleMessage {
    public static final ServerboundMagnetToggleMessage INSTANCE = new ServerboundMagnetToggleMessage();

    public static void encode(ServerboundMagnetToggleMessage message, FriendlyByteBuf buffer) {
    }

    public static ServerboundMagnetToggleMessage decode(FriendlyByteBuf buffer) {
        return INSTANCE;
    }

    public static void handle(ServerboundMagnetToggleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            MagnetItem.PickupState[] modes = MagnetItem.PickupState.values();
            // A player with no stored mode starts from ALL, the state of a magnet never switched.
            MagnetItem.PickupState current = MagnetKeepListData.get(sender.f_8924_, sender.m_142081_()).mode().orElse(MagnetItem.PickupState.ALL);
            MagnetItem.setState(sender, modes[(current.ordinal() + 1) % modes.length]);
        });
        context.setPacketHandled(true);
    }
}
