/*
 * The four lists travel one after another, each written with m_178352_ through every scroll's
 * writeForClient and read back with m_178366_ through BountyScroll.readForClient. Their order in
 * encode and decode must therefore stay active, available, completed, legendary. handle passes the
 * decoded message to ClientBountyBoardData.receiveRefresh on the client's main thread.
 */
package selnenor.vault.network.message.bounty;

import selnenor.vault.bounty.board.BountyScroll;
import selnenor.vault.client.data.ClientBountyBoardData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client refresh of a player's bounties, one list per kind: active, available,
 * completed and legendary picks. The client puts them on the board it holds.
 */
public record ClientboundRefreshBountiesMessage(List<BountyScroll> active, List<BountyScroll> available,
                                                List<BountyScroll> completed, List<BountyScroll> legendary) {

    /** Every listed bounty once, the first listing of an id winning. */
    public List<BountyScroll> allScrolls() {
        // LinkedHashMap keeps insertion order, so the result runs active, available, completed,
        // legendary, each list in its own order.
        Map<UUID, BountyScroll> byId = new LinkedHashMap<>();
        for (List<BountyScroll> list : List.of(this.active, this.available, this.completed, this.legendary)) {
            // putIfAbsent keeps the first scroll seen for an id. If one id is in both active and
            // completed, the active instance is kept and the completed copy is skipped.
            list.forEach(scroll -> byId.putIfAbsent(scroll.getId(), scroll));
        }
        // A new list is returned, so changing it does not touch the map or the record's lists.
        return new ArrayList<>(byId.values());
    }

    public static void encode(ClientboundRefreshBountiesMessage msg, FriendlyByteBuf buf) {
        buf.m_178352_(msg.active, (b, scroll) -> scroll.writeForClient(b));
        buf.m_178352_(msg.available, (b, scroll) -> scroll.writeForClient(b));
        buf.m_178352_(msg.completed, (b, scroll) -> scroll.writeForClient(b));
        buf.m_178352_(msg.legendary, (b, scroll) -> scroll.writeForClient(b));
    }

    public static ClientboundRefreshBountiesMessage decode(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the four reads fill active, available,
        // completed and legendary in the order encode wrote them.
        return new ClientboundRefreshBountiesMessage(
                buf.m_178366_(BountyScroll::readForClient),
                buf.m_178366_(BountyScroll::readForClient),
                buf.m_178366_(BountyScroll::readForClient),
                buf.m_178366_(BountyScroll::readForClient));
    }

    public static void handle(ClientboundRefreshBountiesMessage msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> ClientBountyBoardData.receiveRefresh(msg));
        context.setPacketHandled(true);
    }
}
