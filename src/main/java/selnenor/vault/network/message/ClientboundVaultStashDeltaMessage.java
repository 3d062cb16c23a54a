/*
 * Carries an incremental update to a client's open stash view. encode and decode write and read
 * the fields in one fixed order, and a boolean presence flag guards each nullable piece. handle
 * queues applyOnClient on the client thread. applyOnClient passes the pieces to the view's
 * applyDelta only when the open VaultStashContainer's id equals containerId, so a delta meant for
 * a closed or replaced screen is dropped. A null locks, log, crateLooks or sharing is never put on
 * the wire and reaches applyDelta as null.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.VaultStashContainer;
import selnenor.vault.stash.StashLogLine;
import selnenor.vault.stash.VaultStashView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Changes to an open stash view. Each nullable payload is preceded by a presence flag on the wire
 * and omitted when null.
 */
public record ClientboundVaultStashDeltaMessage(int containerId, Map<String, Long> changedCounts,
                                                @Nullable Set<String> locks, Map<UUID, Map<String, Long>> changedTeamCounts,
                                                @Nullable List<StashLogLine> log,
                                                @Nullable VaultStashView.CrateLooks crateLooks,
                                                @Nullable VaultStashView.Sharing sharing,
                                                List<VaultStashView.Event> events) {

    /**
     * The write order here must match decode field for field. changedCounts, changedTeamCounts and
     * events are written without a null guard, so they must be non-null; an empty map or list is
     * fine.
     */
    public static void encode(ClientboundVaultStashDeltaMessage msg, FriendlyByteBuf buffer) {
        buffer.m_130130_(msg.containerId);
        VaultStashView.writeCounts(buffer, msg.changedCounts);
        // A false flag means decode reads no locks at all and rebuilds the field as null, which is
        // distinct from an empty set.
        buffer.writeBoolean(msg.locks != null);
        if (msg.locks != null) {
            buffer.m_178352_(msg.locks, FriendlyByteBuf::m_130070_);
        }
        // Each UUID key maps to its own counts map, written with the same writeCounts helper as
        // the top-level changedCounts.
        buffer.m_178355_(msg.changedTeamCounts, FriendlyByteBuf::m_130077_, VaultStashView::writeCounts);
        buffer.writeBoolean(msg.log != null);
        if (msg.log != null) {
            buffer.m_178352_(msg.log, (buf, l) -> l.write(buf));
        }
        buffer.writeBoolean(msg.crateLooks != null);
        if (msg.crateLooks != null) {
            msg.crateLooks.write(buffer);
        }
        buffer.writeBoolean(msg.sharing != null);
        if (msg.sharing != null) {
            msg.sharing.write(buffer);
        }
        buffer.m_178352_(msg.events, (buf, e) -> e.write(buf));
    }

    /**
     * Reads in exactly the order encode wrote. A false presence flag restores that field as null,
     * and nothing more is consumed for it.
     */
    public static ClientboundVaultStashDeltaMessage decode(FriendlyByteBuf buffer) {
        int containerId = buffer.m_130242_();
        Map<String, Long> changedCounts = VaultStashView.readCounts(buffer);
        // Set.copyOf yields an unmodifiable set, and any duplicate strings in the list collapse
        // into one entry.
        Set<String> locks = buffer.readBoolean() ? Set.copyOf(buffer.m_178366_(FriendlyByteBuf::m_130277_)) : null;
        Map<UUID, Map<String, Long>> changedTeamCounts =
                buffer.m_178374_(HashMap::new, FriendlyByteBuf::m_130259_, VaultStashView::readCounts);
        List<StashLogLine> log = buffer.readBoolean() ? buffer.m_178366_(StashLogLine::read) : null;
        VaultStashView.CrateLooks crateLooks = buffer.readBoolean() ? VaultStashView.CrateLooks.read(buffer) : null;
        VaultStashView.Sharing sharing = buffer.readBoolean() ? VaultStashView.Sharing.read(buffer) : null;
        List<VaultStashView.Event> events = buffer.m_178366_(VaultStashView.Event::read);
        return new ClientboundVaultStashDeltaMessage(containerId, changedCounts, locks, changedTeamCounts, log,
                crateLooks, sharing, events);
    }

    /**
     * handle is called on the network thread, so the apply step is deferred to the client main
     * thread. The packet is marked handled at once, whether or not the later apply finds a
     * matching container.
     */
    public static void handle(ClientboundVaultStashDeltaMessage msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> applyOnClient(msg));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void applyOnClient(ClientboundVaultStashDeltaMessage msg) {
        // Each guard returns silently, so a delta that arrives when no VaultStashContainer is open
        // is simply discarded.
        if (Minecraft.m_91087_().f_91074_ == null) {
            return;
        }
        if (!(Minecraft.m_91087_().f_91074_.f_36096_ instanceof VaultStashContainer container)) {
            return;
        }
        // The id check rejects a delta addressed to an earlier container instance even if the one
        // now open is also a VaultStashContainer.
        if (container.f_38840_ != msg.containerId) {
            return;
        }
        container.getView().applyDelta(msg.changedCounts, msg.locks, msg.changedTeamCounts, msg.log,
                msg.crateLooks, msg.sharing, msg.events);
    }
}
