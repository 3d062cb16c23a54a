/*
 * Carries one ability's cooldown and activity from the server to the client. encode writes the id,
 * the two tick counts and the flag in that order, and decode reads them back in the same order.
 * handle queues the result onto the game thread, where ClientAbilityData records it.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientAbilityData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The state of one ability of the player: its cooldown left and in total, in ticks, and whether it
 * is active now (held or toggled on).
 */
public class AbilityActivityMessage {
    private final String abilityId;
    private final int cooldownTicks;
    private final int maxCooldownTicks;
    private final boolean active;

    public AbilityActivityMessage(String abilityId, int cooldownTicks, int maxCooldownTicks, boolean active) {
        this.abilityId = abilityId;
        this.cooldownTicks = cooldownTicks;
        this.maxCooldownTicks = maxCooldownTicks;
        this.active = active;
    }

    /**
     * This write order is the wire format. The two int fields use the same writer, so if decode
     * swapped them, cooldown and max cooldown would trade places with no error.
     */
    public static void encode(AbilityActivityMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.abilityId);
        buffer.m_130130_(message.cooldownTicks);
        buffer.m_130130_(message.maxCooldownTicks);
        buffer.writeBoolean(message.active);
    }

    public static AbilityActivityMessage decode(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the first int read becomes cooldownTicks and
        // the second becomes maxCooldownTicks, matching encode.
        return new AbilityActivityMessage(buffer.m_130277_(), buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean());
    }

    public static void handle(AbilityActivityMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued rather than run here, so the client data changes on the game thread and not on
        // the network thread that calls handle.
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(AbilityActivityMessage message) {
        ClientAbilityData.updateActivity(message.abilityId, message.cooldownTicks, message.maxCooldownTicks, message.active);
    }
}
