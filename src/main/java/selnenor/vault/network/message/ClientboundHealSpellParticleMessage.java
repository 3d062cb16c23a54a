/*
 * Tells the client where a heal pulse happened and which entity ids it reached, so that
 * HealerLook.pulse can draw it. The wire layout is three doubles for the position, then a count,
 * then one value per id through m_130130_. decode reads the same layout and rebuilds the list in
 * the order it was sent. handleClient runs on the game thread and draws nothing when no client
 * level is loaded. Turning the ids into entities happens inside HealerLook.pulse, not here.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.particles.HealerLook;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * A healer's pulse: where it went off and which monsters it healed. The client draws the ring at
 * the healer and the burst on each healed entity it can resolve.
 */
public class ClientboundHealSpellParticleMessage {
    private final double x;
    private final double y;
    private final double z;
    /**
     * An empty list is sent as a count of zero and still reaches HealerLook.pulse with the
     * position.
     */
    private final List<Integer> healedEntityIds;

    public ClientboundHealSpellParticleMessage(double x, double y, double z, List<Integer> healedEntityIds) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.healedEntityIds = healedEntityIds;
    }

    public static void encode(ClientboundHealSpellParticleMessage message, FriendlyByteBuf buffer) {
        buffer.writeDouble(message.x);
        buffer.writeDouble(message.y);
        buffer.writeDouble(message.z);
        buffer.m_130130_(message.healedEntityIds.size());
        // Each id is unboxed to int, so the list must not contain null.
        for (int id : message.healedEntityIds) {
            buffer.m_130130_(id);
        }
    }

    public static ClientboundHealSpellParticleMessage decode(FriendlyByteBuf buffer) {
        // The position is read before the count, matching the order encode writes them.
        double x = buffer.readDouble();
        double y = buffer.readDouble();
        double z = buffer.readDouble();
        int count = buffer.m_130242_();
        List<Integer> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ids.add(buffer.m_130242_());
        }
        return new ClientboundHealSpellParticleMessage(x, y, z, ids);
    }

    public static void handle(ClientboundHealSpellParticleMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundHealSpellParticleMessage message) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            HealerLook.pulse(level, message.x, message.y, message.z, message.healedEntityIds);
        }
    }
}
