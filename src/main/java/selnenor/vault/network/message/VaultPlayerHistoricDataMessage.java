/*
 * Server-to-client history packet whose S2C part carries a list of vault snapshots and a Career
 * summary, and opens VaultHistoryScreen with them on the client. The snapshots travel as a count
 * followed by each one's cache. Decoding rebuilds each VaultSnapshot over an ArrayBitBuffer backed
 * by the received data, starting at position 0. Career is written after all snapshots and read
 * back last, field by field in declaration order.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.gui.screen.summary.VaultHistoryScreen;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.vault.stat.StatTotals;
import selnenor.vault.core.vault.stat.VaultSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * A player's vault history: the newest finished runs as snapshots and the career totals over every
 * run, which open the history screen.
 */
public class VaultPlayerHistoricDataMessage {

    /**
     * The career line of the history screen. While the one-time count of old runs is still going,
     * counting is true and countedPercent says how far it got.
     */
    public record Career(boolean counting, int countedPercent, int vaults, int completed, int survived, int defeated,
                         long experience, long mobsKilled, long chestsLooted) {

        /**
         * Completed, survived and defeated are the completed, bailed and failed counts.
         */
        public static Career of(boolean counting, int countedPercent, StatTotals totals) {
            // The three long totals are read from the serialized tag under the keys shown, while
            // the four counts come from the getters.
            CompoundTag tag = totals.serializeNBT();
            return new Career(counting, countedPercent, totals.getVaults(), totals.getCompleted(), totals.getBailed(),
                    totals.getFailed(), tag.m_128454_("experience"), tag.m_128454_("mobsKilled"), tag.m_128454_("chests"));
        }

        /**
         * Layout is one boolean, five ints and then three longs; read must consume exactly this
         * sequence.
         */
        private void write(FriendlyByteBuf buffer) {
            buffer.writeBoolean(this.counting);
            buffer.m_130130_(this.countedPercent);
            buffer.m_130130_(this.vaults);
            buffer.m_130130_(this.completed);
            buffer.m_130130_(this.survived);
            buffer.m_130130_(this.defeated);
            buffer.writeLong(this.experience);
            buffer.writeLong(this.mobsKilled);
            buffer.writeLong(this.chestsLooted);
        }

        /**
         * Arguments are evaluated left to right, so each read fills the record component in the
         * same order write sent it.
         */
        private static Career read(FriendlyByteBuf buffer) {
            return new Career(buffer.readBoolean(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                    buffer.m_130242_(), buffer.m_130242_(), buffer.readLong(), buffer.readLong(), buffer.readLong());
        }
    }

    public static class S2C {
        /**
         * Kept in the order received and handed to the screen in that order.
         */
        private final List<VaultSnapshot> snapshots;
        private final Career career;

        public S2C(List<VaultSnapshot> snapshots, Career career) {
            this.snapshots = snapshots;
            this.career = career;
        }

        /**
         * Each snapshot travels as its client cache, which starts with its version.
         */
        public static void encode(S2C message, FriendlyByteBuf buffer) {
            // The count goes first so decode knows how many caches follow; an empty list is sent
            // as the count zero alone, followed directly by the career.
            buffer.m_130130_(message.snapshots.size());
            for (VaultSnapshot snapshot : message.snapshots) {
                buffer.m_130091_(snapshot.getCache());
            }
            message.career.write(buffer);
        }

        public static S2C decode(FriendlyByteBuf buffer) {
            int count = buffer.m_130242_();
            List<VaultSnapshot> snapshots = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // Each snapshot gets its own backing buffer, read from position 0.
                snapshots.add(new VaultSnapshot(ArrayBitBuffer.backing(buffer.m_178381_(), 0)));
            }
            // Career is read only after every snapshot, matching encode, which writes it last.
            return new S2C(snapshots, Career.read(buffer));
        }

        public static void handle(S2C message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> handleClient(message));
            context.setPacketHandled(true);
        }

        @OnlyIn(Dist.CLIENT)
        private static void handleClient(S2C message) {
            // The screen is built from the decoded list and career, with a translatable title
            // under the key shown.
            Minecraft.m_91087_().m_91152_(new VaultHistoryScreen(message.snapshots, message.career,
                    new TranslatableComponent("screen.the_vault.vault_history")));
        }
    }
}
