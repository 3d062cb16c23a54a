/*
 * Syncs one caster entity's Crescendo note count and Flashpoint ignition end time to the client.
 * The values are sent as two ints and a long and are stored on receipt through
 * ClientCasterGreedPowers.update.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientCasterGreedPowers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/** Synchronises one caster's Crescendo / Flashpoint state to the client. */
public record ClientboundCasterGreedPowersMessage(int entityId, int crescendoNotes, long flashpointIgnitedUntilGameTime) {

    /**
     * Reset state for an entity: zero notes and an end time of -1.
     */
    public static ClientboundCasterGreedPowersMessage none(int entityId) {
        return new ClientboundCasterGreedPowersMessage(entityId, 0, -1L);
    }

    /**
     * The order is entity id, note count, then the long game time, and decode reads them in that
     * same order.
     */
    public static void encode(ClientboundCasterGreedPowersMessage msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.m_130130_(msg.crescendoNotes);
        buf.writeLong(msg.flashpointIgnitedUntilGameTime);
    }

    public static ClientboundCasterGreedPowersMessage decode(FriendlyByteBuf buf) {
        return new ClientboundCasterGreedPowersMessage(buf.m_130242_(), buf.m_130242_(), buf.readLong());
    }

    public static void handle(ClientboundCasterGreedPowersMessage msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> handleClient(msg));
        context.setPacketHandled(true);
    }

    /**
     * The received values are wrapped in a Look for the given entity id on the main thread.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundCasterGreedPowersMessage msg) {
        ClientCasterGreedPowers.update(msg.entityId(),
                new ClientCasterGreedPowers.Look(msg.crescendoNotes(), msg.flashpointIgnitedUntilGameTime()));
    }
}
