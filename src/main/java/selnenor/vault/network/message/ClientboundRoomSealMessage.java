/*
 * Tells the client to seal or open the room tied to an owner string. The sealed and opened
 * factories build the two cases. encode writes the owner, the flag and six box coordinates, and
 * decode rebuilds the box from them in the same order. handle queues applyClient, which records
 * the seal against the current client level or clears it.
 */
package selnenor.vault.network.message;

import selnenor.vault.world.SealedRooms;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/** Seals or opens an owner's room on the client. */
public record ClientboundRoomSealMessage(String owner, boolean sealed, AABB interior) {

    /** Seal a room around {@code interior}. */
    public static ClientboundRoomSealMessage sealed(String owner, AABB interior) {
        return new ClientboundRoomSealMessage(owner, true, interior);
    }

    /** Open the room again. */
    public static ClientboundRoomSealMessage opened(String owner) {
        // An opened message still needs a box because encode always writes six doubles. This zero
        // box is never used, since applyClient reads interior only when sealed is true.
        return new ClientboundRoomSealMessage(owner, false, new AABB(0, 0, 0, 0, 0, 0));
    }

    public static void encode(ClientboundRoomSealMessage msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.owner);
        buf.writeBoolean(msg.sealed);
        // decode passes these six doubles to the AABB constructor in the order they are written
        // here, so this order and that constructor's argument order must agree.
        buf.writeDouble(msg.interior.f_82288_);
        buf.writeDouble(msg.interior.f_82289_);
        buf.writeDouble(msg.interior.f_82290_);
        buf.writeDouble(msg.interior.f_82291_);
        buf.writeDouble(msg.interior.f_82292_);
        buf.writeDouble(msg.interior.f_82293_);
    }

    public static ClientboundRoomSealMessage decode(FriendlyByteBuf buf) {
        String owner = buf.m_130277_();
        boolean sealed = buf.readBoolean();
        AABB interior = new AABB(
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble()
        );
        return new ClientboundRoomSealMessage(owner, sealed, interior);
    }

    public static void handle(ClientboundRoomSealMessage msg, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> applyClient(msg));
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void applyClient(ClientboundRoomSealMessage msg) {
        Minecraft mc = Minecraft.m_91087_();
        // A sealed message that arrives while there is no client level falls to the else branch,
        // which clears the owner's seal instead of setting one.
        if (msg.sealed && mc.f_91073_ != null) {
            SealedRooms.setClientSeal(msg.owner, mc.f_91073_.m_46472_(), msg.interior);
        } else {
            SealedRooms.clearClientSeal(msg.owner);
        }
    }
}
