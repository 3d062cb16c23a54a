/*
 * Sends a talent tree as one long array of packed bits and installs it on the receiving client.
 * writeTree lets the tree serialise itself into an empty ArrayBitBuffer and writes that buffer's
 * longs. readTree builds a new TalentTree and has it consume those longs from the start. Because
 * the payload has no field markers, TalentTree's writeBits and readBits must agree bit for bit.
 * handle queues handleClient on the game thread, which passes the tree to ClientTalentData.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientTalentData;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.skill.tree.TalentTree;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player's whole talent tree, bit-packed like the prestige tree; replaces the client's copy.
 */
public class KnownTalentsMessage {
    private final TalentTree tree;

    public KnownTalentsMessage(TalentTree tree) {
        this.tree = tree;
    }

    private static TalentTree readTree(FriendlyByteBuf buffer) {
        TalentTree tree = new TalentTree();
        // Offset 0 is correct because writeTree never writes anything ahead of the tree's own
        // bits.
        tree.readBits(ArrayBitBuffer.backing(buffer.m_178381_(), 0));
        return tree;
    }

    private static void writeTree(FriendlyByteBuf buffer, TalentTree tree) {
        ArrayBitBuffer bits = ArrayBitBuffer.empty();
        tree.writeBits(bits);
        buffer.m_130091_(bits.toLongArray());
    }

    public static void encode(KnownTalentsMessage message, FriendlyByteBuf buffer) {
        writeTree(buffer, message.tree);
    }

    public static KnownTalentsMessage decode(FriendlyByteBuf buffer) {
        return new KnownTalentsMessage(readTree(buffer));
    }

    public static void handle(KnownTalentsMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    /**
     * Split out and marked client-only so that ClientTalentData is reached only on the client.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(KnownTalentsMessage message) {
        ClientTalentData.updateTalents(message.tree);
    }
}
