/*
 * Carries a finished vault's snapshot and a player id from server to client, where the client
 * opens the vault exit screen on them. The snapshot travels as its cached bytes and is rebuilt on
 * decode from a bit buffer over those bytes. The handler queues the screen opening with
 * enqueueWork so it runs on the client's main thread, and marks the packet handled at once.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.gui.screen.summary.VaultEndScreen;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.vault.stat.VaultSnapshot;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Shows a finished vault's exit screen for looking only (reached from a shared link): no rewards
 * are claimed when it closes.
 */
public class OpenVaultSnapshotMessage {

    /**
     * The one direction this message has: it holds the snapshot to show and the id of the runner
     * whose view is shown.
     */
    public static class S2C {
        private final VaultSnapshot snapshot;
        private final UUID asPlayer;

        /**
         * asPlayer is the runner whose view of the vault is shown.
         */
        public S2C(VaultSnapshot snapshot, UUID asPlayer) {
            this.snapshot = snapshot;
            this.asPlayer = asPlayer;
        }

        public static void encode(S2C message, FriendlyByteBuf buffer) {
            // The snapshot bytes go first and the player id second; decode must read them in the
            // same order.
            buffer.m_130091_(message.snapshot.getCache());
            buffer.m_130077_(message.asPlayer);
        }

        public static S2C decode(FriendlyByteBuf buffer) {
            // The bit buffer wraps the received byte array starting at position 0, so the snapshot
            // reads the same bytes that getCache gave on the sending side.
            VaultSnapshot snapshot = new VaultSnapshot(ArrayBitBuffer.backing(buffer.m_178381_(), 0));
            return new S2C(snapshot, buffer.m_130259_());
        }

        public static void handle(S2C message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> handleClient(message));
            context.setPacketHandled(true);
        }

        @OnlyIn(Dist.CLIENT)
        private static void handleClient(S2C message) {
            // Runs only on the client; the title is a translation key that is resolved there.
            Minecraft.m_91087_().m_91152_(new VaultEndScreen(message.snapshot,
                    new TranslatableComponent("screen.the_vault.vault_exit"), message.asPlayer, true, true));
        }
    }
}
