/*
 * Sends a prestige tree packed as bits, together with a flag, and on receipt stores it in the
 * client-side prestige data on the main thread.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientPrestigePowersData;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.tree.PrestigeTree;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record KnownPrestigePowersMessage(PrestigeTree tree, boolean answersRequest) {

    public static void encode(KnownPrestigePowersMessage message, FriendlyByteBuf buffer) {
        // The tree writes itself into an empty bit buffer, which goes out as a long array. The
        // receiver must therefore read that array before the boolean.
        ArrayBitBuffer bits = ArrayBitBuffer.empty();
        message.tree.writeBits(bits);
        buffer.m_130091_(bits.toLongArray());
        buffer.writeBoolean(message.answersRequest);
    }

    public static KnownPrestigePowersMessage decode(FriendlyByteBuf buffer) {
        // Reading starts at bit 0 of the received longs. A new tree is filled from them before the
        // flag is read, matching the write order.
        BitBuffer bits = ArrayBitBuffer.backing(buffer.m_178381_(), 0);
        PrestigeTree prestiges = new PrestigeTree();
        prestiges.readBits(bits);
        return new KnownPrestigePowersMessage(prestiges, buffer.readBoolean());
    }

    public static void handle(KnownPrestigePowersMessage message, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> ClientPrestigePowersData.updatePrestigePowers(message));
        ctx.setPacketHandled(true);
    }

}
