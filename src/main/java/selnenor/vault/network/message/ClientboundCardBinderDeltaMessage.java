/*
 * Sends incremental Card Binder changes to a client that has the binder menu open. A delta holds
 * changed entries, removed entry ids and events. Each list is written as a count followed by its
 * items. On the client the delta is applied to the open CardBinderContainer's view only when the
 * player exists, the open menu is a binder and its container id matches.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.CardBinderContainer;
import selnenor.vault.core.card.binder.CardBinderView;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundCardBinderDeltaMessage {

    /**
     * Identifies the menu instance, so a delta meant for a menu that has since closed or been
     * replaced is ignored.
     */
    private final int containerId;
    private final java.util.List<CardBinderView.EntryData> changed;
    /**
     * Ids of entries to drop, each sent as an 8-byte long.
     */
    private final java.util.List<Long> removed;
    private final java.util.List<CardBinderView.Event> events;

    public ClientboundCardBinderDeltaMessage(int containerId,
                                             java.util.List<CardBinderView.EntryData> changed,
                                             java.util.List<Long> removed,
                                             java.util.List<CardBinderView.Event> events) {
        this.containerId = containerId;
        this.changed = changed;
        this.removed = removed;
        this.events = events;
    }

    /**
     * Each list is preceded by its size, so an empty list costs only a zero count.
     */
    public static void encode(ClientboundCardBinderDeltaMessage msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.containerId);
        buf.m_130130_(msg.changed.size());
        msg.changed.forEach(e -> e.write(buf));
        buf.m_130130_(msg.removed.size());
        msg.removed.forEach(buf::writeLong);
        buf.m_130130_(msg.events.size());
        msg.events.forEach(ev -> ev.write(buf));
    }

    /**
     * Each list is read with its size first and in the same order as encode, and the list is
     * presized to that count.
     */
    public static ClientboundCardBinderDeltaMessage decode(FriendlyByteBuf buf) {
        int containerId = buf.m_130242_();
        int changedSize = buf.m_130242_();
        java.util.List<CardBinderView.EntryData> changed = new java.util.ArrayList<>(changedSize);
        for (int i = 0; i < changedSize; i++) changed.add(CardBinderView.EntryData.read(buf));
        int removedSize = buf.m_130242_();
        java.util.List<Long> removed = new java.util.ArrayList<>(removedSize);
        for (int i = 0; i < removedSize; i++) removed.add(buf.readLong());
        int eventSize = buf.m_130242_();
        java.util.List<CardBinderView.Event> events = new java.util.ArrayList<>(eventSize);
        for (int i = 0; i < eventSize; i++) events.add(CardBinderView.Event.read(buf));
        return new ClientboundCardBinderDeltaMessage(containerId, changed, removed, events);
    }

    public static void handle(ClientboundCardBinderDeltaMessage msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> applyOnClient(msg));
        context.setPacketHandled(true);
    }

    /**
     * The three checks discard the delta if there is no local player, if a different menu is open,
     * or if the open binder belongs to another container id.
     */
    @OnlyIn(Dist.CLIENT)
    private static void applyOnClient(ClientboundCardBinderDeltaMessage msg) {
        if (Minecraft.m_91087_().f_91074_ == null) return;
        if (!(Minecraft.m_91087_().f_91074_.f_36096_ instanceof CardBinderContainer container)) return;
        if (container.f_38840_ != msg.containerId) return;
        container.getView().applyDelta(msg.changed, msg.removed, msg.events);
    }
}
