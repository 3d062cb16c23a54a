package selnenor.vault.network.message;

import selnenor.vault.entity.entity.EternalEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The sender tells an eternal near them to follow them or to stay where it is.
 */
public class EternalInteractionMessage {
    private final int entityId;
    private final Interaction interaction;

    public EternalInteractionMessage(int entityId, Interaction interaction) {
        this.entityId = entityId;
        this.interaction = interaction;
    }

    /**
     * Persistent entity data flag; true while the eternal is told to stay.
     */
    public static final String STAY_KEY = "the_vault_eternal_stay";

    public enum Interaction {
        FOLLOW,
        STAY
    }

    public static void encode(EternalInteractionMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
        buffer.m_130068_(message.interaction);
    }

    public static EternalInteractionMessage decode(FriendlyByteBuf buffer) {
        return new EternalInteractionMessage(buffer.m_130242_(), buffer.m_130066_(Interaction.class));
    }

    public static void handle(EternalInteractionMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            // Only an eternal within reach can be changed.
            if (!(sender.f_19853_.m_6815_(message.entityId) instanceof EternalEntity eternal) || sender.m_20280_(eternal) > 64.0D) {
                return;
            }
            eternal.getPersistentData().m_128379_(STAY_KEY, message.interaction == Interaction.STAY);
        });
        context.setPacketHandled(true);
    }
}
