/*
 * Carries one change to the Vessel's hoard visuals to the client: spilling motes, picking some up
 * by id, or clearing all. The three factories fill only what their action needs and use an empty
 * list or the shared empty id array for the rest. encode writes just the action followed by that
 * action's payload. decode reads the action first and rebuilds the message through the same
 * factories, then handle queues it for VesselFightClient on the client.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.render.vessel.VesselFightClient;
import selnenor.vault.entity.boss.vessel.VesselHoardMote;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client visuals for the Vessel's hoard:
 * what spilled onto the floor, and what was picked back up.
 */
public record ClientboundVesselHoardMessage(ClientboundVesselHoardMessage.Action action, List<VesselHoardMote> motes, int[] pickedUpIds) {

    public enum Action {
        SPILL, // spill the given motes
        PICK_UP, // remove motes by id
        CLEAR // drop all motes
    }

    /**
     * Shared by spill and clear, whose encoding never writes the id array.
     */
    private static final int[] NO_IDS = new int[0];

    public static ClientboundVesselHoardMessage spill(List<VesselHoardMote> motes) {
        return new ClientboundVesselHoardMessage(Action.SPILL, motes, NO_IDS);
    }

    public static ClientboundVesselHoardMessage pickUp(int[] pickedUpIds) {
        return new ClientboundVesselHoardMessage(Action.PICK_UP, List.of(), pickedUpIds);
    }

    public static ClientboundVesselHoardMessage clear() {
        return new ClientboundVesselHoardMessage(Action.CLEAR, List.of(), NO_IDS);
    }

    public static void encode(ClientboundVesselHoardMessage msg, FriendlyByteBuf buffer) {
        buffer.m_130068_(msg.action);

        switch (msg.action) {
            case SPILL -> {
                // SPILL writes a count, then each mote through its own write method. decode reads
                // the count and calls VesselHoardMote.read that many times, so write and read must
                // stay in step. For example, two motes give a count of 2 followed by two mote
                // records.
                buffer.m_130130_(msg.motes.size());
                msg.motes.forEach(mote -> mote.write(buffer));
            }
            case PICK_UP -> buffer.m_130089_(msg.pickedUpIds);
            // CLEAR has no payload; the action alone tells the client to drop all motes.
            case CLEAR -> {
            }
        }
    }

    public static ClientboundVesselHoardMessage decode(FriendlyByteBuf buffer) {
        Action action = buffer.m_130066_(Action.class);

        return switch (action) {
            case SPILL -> {
                int size = buffer.m_130242_();
                // The list is sized from the count read, so a count of 0 gives an empty spill
                // message.
                List<VesselHoardMote> motes = new ArrayList<>(size);
                for (int index = 0; index < size; index++) {
                    motes.add(VesselHoardMote.read(buffer));
                }

                yield spill(motes);
            }
            // PICK_UP reads back the id array that encode wrote. pickUp supplies List.of() for the
            // motes.
            case PICK_UP -> pickUp(buffer.m_130100_());
            case CLEAR -> clear();
        };
    }

    public static void handle(ClientboundVesselHoardMessage msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(msg));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundVesselHoardMessage msg) {
        VesselFightClient.onHoardMessage(msg);
    }
}
