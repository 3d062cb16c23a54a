/*
 * Carries a full Card Binder listing to the client, possibly split over several messages. The
 * first and last flags mark where the sequence begins and ends. Each part repeats the header
 * (owner name, whether the viewer owns the binder, card limit and an optional migration error)
 * along with a batch of entries. On the client, each part is handed to the open binder view's
 * applySnapshotPart, and only when the open menu's container id matches.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.CardBinderContainer;
import selnenor.vault.core.card.binder.CardBinderView;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client snapshot of the Card Binder. May be split into several parts, marked by first / last.
 */
public class ClientboundCardBinderSnapshotMessage {

    private final int containerId;
    /**
     * Together with last, this tells the view when to start collecting parts and when the listing
     * is complete. A single-part snapshot has both flags set.
     */
    private final boolean first;
    private final boolean last;
    private final String ownerName;
    private final boolean viewerIsOwner;
    private final int cardLimit;
    /**
     * Null when there is no migration error, and it is sent behind a boolean presence flag.
     */
    @Nullable
    private final String migrationError;
    private final java.util.List<CardBinderView.EntryData> entries;

    public ClientboundCardBinderSnapshotMessage(
            int containerId, boolean first, boolean last,
            String ownerName, boolean viewerIsOwner, int cardLimit,
            @Nullable String migrationError,
            java.util.List<CardBinderView.EntryData> entries) {
        this.containerId = containerId;
        this.first = first;
        this.last = last;
        this.ownerName = ownerName;
        this.viewerIsOwner = viewerIsOwner;
        this.cardLimit = cardLimit;
        this.migrationError = migrationError;
        this.entries = entries;
    }

    /**
     * The field order here is the contract with decode, so any new field must be added to both at
     * the same point.
     */
    public static void encode(ClientboundCardBinderSnapshotMessage msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.containerId);
        buf.writeBoolean(msg.first);
        buf.writeBoolean(msg.last);
        buf.m_130070_(msg.ownerName);
        buf.writeBoolean(msg.viewerIsOwner);
        buf.m_130130_(msg.cardLimit);
        buf.writeBoolean(msg.migrationError != null);
        if (msg.migrationError != null) buf.m_130070_(msg.migrationError);
        buf.m_130130_(msg.entries.size());
        msg.entries.forEach(e -> e.write(buf));
    }

    public static ClientboundCardBinderSnapshotMessage decode(FriendlyByteBuf buf) {
        int containerId = buf.m_130242_();
        boolean first = buf.readBoolean();
        boolean last = buf.readBoolean();
        String name = buf.m_130277_();
        boolean viewer = buf.readBoolean();
        int limit = buf.m_130242_();
        // The presence flag decides whether a string follows, and without it the result is null.
        String migration = buf.readBoolean() ? buf.m_130277_() : null;
        // Reads the entry count and then that many entries, presizing the list to the count.
        int size = buf.m_130242_();
        java.util.List<CardBinderView.EntryData> entries = new java.util.ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            entries.add(CardBinderView.EntryData.read(buf));
        }
        return new ClientboundCardBinderSnapshotMessage(containerId, first, last, name, viewer, limit, migration, entries);
    }

    public static void handle(ClientboundCardBinderSnapshotMessage msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> applyOnClient(msg));
        context.setPacketHandled(true);
    }

    /**
     * Parts that arrive when no binder is open, or when a binder with another container id is
     * open, are dropped without being applied.
     */
    @OnlyIn(Dist.CLIENT)
    private static void applyOnClient(ClientboundCardBinderSnapshotMessage msg) {
        if (Minecraft.m_91087_().f_91074_ == null) return;
        if (!(Minecraft.m_91087_().f_91074_.f_36096_ instanceof CardBinderContainer container)) return;
        if (container.f_38840_ != msg.containerId) return;
        container.getView().applySnapshotPart(
                msg.first, msg.last, msg.ownerName, msg.viewerIsOwner, msg.cardLimit,
                msg.migrationError, msg.entries);
    }
}
