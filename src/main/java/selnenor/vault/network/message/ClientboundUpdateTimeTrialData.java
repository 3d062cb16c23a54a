/*
 * Groups two server-to-client messages for time trial results. FullUpdate sends the whole map from
 * objective text to time, and ObjectiveUpdate sends one objective's new time. Each has matching
 * encode, decode and handle methods. Each handle queues a call into ClientTimeTrialData, so the
 * client store changes on the client's work thread. The outer class holds no state of its own.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientTimeTrialData;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundUpdateTimeTrialData {

    public static class FullUpdate {
        private Map<String, Integer> trialData;

        public FullUpdate(Map<String, Integer> trialData) {
            this.trialData = trialData;
        }

        public static void encode(FullUpdate message, FriendlyByteBuf buffer) {
            // The map is written by one call that takes a key writer and a value writer. decode
            // must use the matching readers in the same order: key, then value.
            buffer.m_178355_(message.trialData, FriendlyByteBuf::m_130070_, FriendlyByteBuf::m_130130_);
        }

        public static FullUpdate decode(FriendlyByteBuf buffer) {
            Map<String, Integer> trialData = buffer.m_178368_(FriendlyByteBuf::m_130277_, FriendlyByteBuf::m_130242_);
            return new FullUpdate(trialData);
        }

        public static void handle(FullUpdate message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // The decoded map is passed as it is to receiveUpdate, which gets the whole set of
            // trial times in one call.
            context.enqueueWork(() -> ClientTimeTrialData.receiveUpdate(message.trialData));
            context.setPacketHandled(true);
        }
    }

    public static class ObjectiveUpdate {
        private String objective;
        private int time;

        public ObjectiveUpdate(String objective, int time) {
            this.objective = objective;
            this.time = time;
        }

        public static void encode(ObjectiveUpdate message, FriendlyByteBuf buffer) {
            buffer.m_130070_(message.objective);
            buffer.m_130130_(message.time);
        }

        public static ObjectiveUpdate decode(FriendlyByteBuf buffer) {
            String objective = buffer.m_130277_();
            int time = buffer.m_130242_();
            return new ObjectiveUpdate(objective, time);
        }

        public static void handle(ObjectiveUpdate message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // Only the one named objective is changed here, unlike FullUpdate, which passes the
            // whole map.
            context.enqueueWork(() -> ClientTimeTrialData.updateObjectiveTime(message.objective, message.time));
            context.setPacketHandled(true);
        }
    }

}
