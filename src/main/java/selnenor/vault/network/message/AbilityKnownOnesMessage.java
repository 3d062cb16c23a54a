/*
 * Sends the player's whole AbilityTree to the client. writeTree lets the tree write itself into an
 * empty ArrayBitBuffer and sends that buffer as a long array. readTree wraps the received array in
 * a bit buffer that starts at bit 0 and lets a fresh tree read itself from it. readBits must
 * consume the bits in the order writeBits produced them. On the client, the decoded tree goes
 * whole to ClientAbilityData.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientAbilityData;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.skill.tree.AbilityTree;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player's whole ability tree (learned abilities, their levels and specializations), bit-
 * packed; replaces the client's copy.
 */
public class AbilityKnownOnesMessage {
    private final AbilityTree tree;

    public AbilityKnownOnesMessage(AbilityTree tree) {
        this.tree = tree;
    }

    private static AbilityTree readTree(FriendlyByteBuf buffer) {
        AbilityTree tree = new AbilityTree();
        // Reading starts at offset 0, the first bit writeBits wrote. A new tree is filled each
        // time, so nothing from an earlier sync carries over into the decoded copy.
        tree.readBits(ArrayBitBuffer.backing(buffer.m_178381_(), 0));
        return tree;
    }

    private static void writeTree(FriendlyByteBuf buffer, AbilityTree tree) {
        ArrayBitBuffer bits = ArrayBitBuffer.empty();
        tree.writeBits(bits);
        buffer.m_130091_(bits.toLongArray());
    }

    public static void encode(AbilityKnownOnesMessage message, FriendlyByteBuf buffer) {
        writeTree(buffer, message.tree);
    }

    public static AbilityKnownOnesMessage decode(FriendlyByteBuf buffer) {
        return new AbilityKnownOnesMessage(readTree(buffer));
    }

    public static void handle(AbilityKnownOnesMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(AbilityKnownOnesMessage message) {
        ClientAbilityData.updateAbilities(message.tree);
    }
}
