/*
 * Client-to-server input for the ability key. One Action value travels. On the server thread it is
 * routed to the matching PlayerAbilitiesData call for the sending player. The packet is dropped
 * when there is no sending player, and it is marked handled either way.
 */
package selnenor.vault.network.message;

import selnenor.vault.world.data.PlayerAbilitiesData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The ability key changed state on the client: pressed, released, a cast cancelled, or the
 * selection scrolled; the server casts or moves the selection.
 */
public class ServerboundAbilityKeyMessage {
    /**
     * The only payload. encode writes it with m_130068_, and decode reads it back through
     * m_130066_ with Action.class.
     */
    private final Action action;

    public ServerboundAbilityKeyMessage(Action action) {
        this.action = action;
    }

    /**
     * Each constant maps to one PlayerAbilitiesData call in handle. The switch has no default, so
     * a new constant needs its own case there or it is silently ignored.
     */
    public enum Action {
        KEY_DOWN,
        KEY_UP,
        CANCEL,
        SCROLL_UP,
        SCROLL_DOWN
    }

    public static void encode(ServerboundAbilityKeyMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.action);
    }

    public static ServerboundAbilityKeyMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundAbilityKeyMessage(buffer.m_130066_(Action.class));
    }

    public static void handle(ServerboundAbilityKeyMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // getSender gives no player when the packet did not come from a client, so there is no
            // one to act for.
            if (sender == null) {
                return;
            }
            PlayerAbilitiesData data = PlayerAbilitiesData.get(sender.m_183503_());
            switch (message.action) {
                case KEY_DOWN -> data.onKeyDown(sender);
                case KEY_UP -> data.onKeyUp(sender);
                case CANCEL -> data.cancelKeyDown(sender);
                // Scroll up passes -1 and scroll down passes +1 as the step handed to
                // scrollSelection.
                case SCROLL_UP -> data.scrollSelection(sender, -1);
                case SCROLL_DOWN -> data.scrollSelection(sender, 1);
            }
        });
        context.setPacketHandled(true);
    }
}
