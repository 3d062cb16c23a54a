/*
 * Carries a research tree as an NBT compound from server to client, where it replaces the static
 * research tree held by StageManager. encode serializes the tree. decode starts from an empty tree
 * and fills it from the received compound.
 */
package selnenor.vault.network.message;

import selnenor.vault.research.ResearchTree;
import selnenor.vault.research.StageManager;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player's research tree as NBT; it becomes the client's research tree, which gates client-
 * side features (map, compass, deck crafting).
 */
public class ResearchTreeMessage {
    private final ResearchTree tree;

    public ResearchTreeMessage(ResearchTree tree) {
        this.tree = tree;
    }

    private static ResearchTree readTree(FriendlyByteBuf buffer) {
        ResearchTree tree = ResearchTree.empty();
        CompoundTag tag = buffer.m_130260_();
        // When the received tag is null the decoded tree stays empty, so the client gets an empty
        // tree rather than a null one.
        if (tag != null) {
            tree.deserializeNBT(tag);
        }
        return tree;
    }

    public static void encode(ResearchTreeMessage message, FriendlyByteBuf buffer) {
        buffer.m_130079_(message.tree.serializeNBT());
    }

    public static ResearchTreeMessage decode(FriendlyByteBuf buffer) {
        return new ResearchTreeMessage(readTree(buffer));
    }

    public static void handle(ResearchTreeMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ResearchTreeMessage message) {
        // The static field is overwritten as a whole on the client thread. Anything still holding
        // the earlier tree object keeps that old object.
        StageManager.RESEARCH_TREE = message.tree;
    }
}
