/*
 * Carries an expertise tree across the network as a bit-packed long array. encode has the tree
 * write its bits into a growable ArrayBitBuffer and sends the resulting array; decode wraps the
 * received array and has a fresh tree read from it. handle defers to the game thread, where the
 * decoded tree replaces the client's copy in ClientExpertiseData. ExpertiseTree.writeBits and
 * readBits must stay mirror images, because nothing else in the payload marks where one field ends
 * and the next begins.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientExpertiseData;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.skill.tree.ExpertiseTree;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player's whole expertise tree, bit-packed; replaces the client's copy.
 */
public class KnownExpertisesMessage {
    private final ExpertiseTree tree;

    public KnownExpertisesMessage(ExpertiseTree tree) {
        this.tree = tree;
    }

    private static ExpertiseTree readTree(FriendlyByteBuf buffer) {
        ExpertiseTree tree = new ExpertiseTree();
        // Reading starts at bit 0, which matches writeTree: it always fills a buffer that began
        // empty.
        tree.readBits(ArrayBitBuffer.backing(buffer.m_178381_(), 0));
        return tree;
    }

    private static void writeTree(FriendlyByteBuf buffer, ExpertiseTree tree) {
        ArrayBitBuffer bits = ArrayBitBuffer.empty();
        tree.writeBits(bits);
        buffer.m_130091_(bits.toLongArray());
    }

    public static void encode(KnownExpertisesMessage message, FriendlyByteBuf buffer) {
        writeTree(buffer, message.tree);
    }

    public static KnownExpertisesMessage decode(FriendlyByteBuf buffer) {
        return new KnownExpertisesMessage(readTree(buffer));
    }

    public static void handle(KnownExpertisesMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    /**
     * Kept apart from handle and limited to the client, so the common path never has to load
     * ClientExpertiseData.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(KnownExpertisesMessage message) {
        ClientExpertiseData.updateExpertises(message.tree);
    }
}
