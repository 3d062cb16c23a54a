package selnenor.vault.network.message;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The angel flight key was pressed: the server turns the sender's angel flight off or back on.
 * While it is off the player is taken out of the air, unless creative or spectator lets them fly
 * anyway.
 */
public class AngelToggleMessage {
    public static final AngelToggleMessage INSTANCE = new AngelToggleMessage();

    /**
     * Persistent player data flag; true while the player has switched angel flight off.
     */
    public static final String DISABLED_KEY = "the_vault_angel_flight_disabled";

    public static void encode(AngelToggleMessage message, FriendlyByteBuf buffer) {
    }

    public static AngelToggleMessage decode(FriendlyByteBuf buffer) {
        return INSTANCE;
    }

    public static void handle(AngelToggleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            boolean disabled = !sender.getPersistentData().m_128471_(DISABLED_KEY);
            sender.getPersistentData().m_128379_(DISABLED_KEY, disabled);
            if (disabled && !sender.m_7500_() && !sender.m_5833_()) {
                sender.m_150110_().f_35935_ = false;
                sender.m_150110_().f_35936_ = false;
                sender.m_6885_();
            }
        });
        context.setPacketHandled(true);
    }
}
