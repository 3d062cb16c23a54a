/*
 * Sends the full state of a stash view for one container. Unlike the delta message it has no
 * presence flags, because every field is required. It also carries the teammate list and the
 * teamSharesStash flag. handle queues applyOnClient on the client thread, and applyOnClient hands
 * everything to the view's applySnapshot only when the open VaultStashContainer's id equals
 * containerId.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.VaultStashContainer;
import selnenor.vault.stash.VaultStashView;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public record ClientboundVaultStashSnapshotMessage(int containerId, Map<String, Long> counts,
                                                   Set<String> locks, List<VaultStashView.Teammate> teammates,
                                                   boolean teamSharesStash, VaultStashView.CrateLooks crateLooks,
                                                   VaultStashView.Sharing sharing) {

    /**
     * Nothing is null-checked here: crateLooks and sharing must be non-null or their write calls
     * throw. Any change to this order needs the same change in decode.
     */
    public static void encode(ClientboundVaultStashSnapshotMessage msg, FriendlyByteBuf buffer) {
        buffer.m_130130_(msg.containerId);
        VaultStashView.writeCounts(buffer, msg.counts);
        buffer.m_178352_(msg.locks, FriendlyByteBuf::m_130070_);
        buffer.m_178352_(msg.teammates, (buf, t) -> t.write(buf));
        buffer.writeBoolean(msg.teamSharesStash);
        msg.crateLooks.write(buffer);
        msg.sharing.write(buffer);
    }

    /**
     * Java evaluates constructor arguments left to right, so these reads happen in exactly the
     * order encode wrote the fields.
     */
    public static ClientboundVaultStashSnapshotMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundVaultStashSnapshotMessage(buffer.m_130242_(),
                VaultStashView.readCounts(buffer),
                Set.copyOf(buffer.m_178366_(FriendlyByteBuf::m_130277_)),
                buffer.m_178366_(VaultStashView.Teammate::read),
                buffer.readBoolean(),
                VaultStashView.CrateLooks.read(buffer),
                VaultStashView.Sharing.read(buffer));
    }

    /**
     * Application is deferred to the client main thread, and the packet counts as handled even if
     * no matching container is open by then.
     */
    public static void handle(ClientboundVaultStashSnapshotMessage msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> applyOnClient(msg));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void applyOnClient(ClientboundVaultStashSnapshotMessage msg) {
        if (Minecraft.m_91087_().f_91074_ == null) {
            return;
        }
        if (!(Minecraft.m_91087_().f_91074_.f_36096_ instanceof VaultStashContainer container)) {
            return;
        }
        // A snapshot for a different container id is ignored, so it can never overwrite the state
        // of a stash screen opened afterwards.
        if (container.f_38840_ != msg.containerId) {
            return;
        }
        container.getView().applySnapshot(msg.counts, msg.locks, msg.teammates, msg.teamSharesStash,
                msg.crateLooks, msg.sharing);
    }
}
