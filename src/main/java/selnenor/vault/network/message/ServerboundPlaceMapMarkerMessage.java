/*
 * Places or replaces a map marker for the sending player inside a vault and tells everyone
 * listening to that vault. The client sends only a slot index. On the server, handle requires the
 * sender to be in a vault level and accepts slots 0 to 8. It stores a marker at the sender's
 * position in the vault's MAP_MARKERS, and each present listener gets a coloured message and three
 * rising sounds.
 */
package selnenor.vault.network.message;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.WaypointMarkers;
import selnenor.vault.util.ServerScheduler;
import selnenor.vault.world.data.ServerVaults;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundPlaceMapMarkerMessage {

    private final int slotIndex;

    public ServerboundPlaceMapMarkerMessage(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    public static void encode(ServerboundPlaceMapMarkerMessage message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.slotIndex);
    }

    public static ServerboundPlaceMapMarkerMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundPlaceMapMarkerMessage(buffer.readInt());
    }

    public static void handle(ServerboundPlaceMapMarkerMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();

            if (sender == null) {
                return;
            }

            // Outside a vault level there is no vault to hold markers, so the request is dropped
            // before the slot check.
            if (!VaultUtils.isVaultLevel(sender.f_19853_)) {
                return;
            }

            // Only slot indices 0 through 8 are acted on; -1 or 9 skips the whole block and does
            // nothing.
            if (!(message.slotIndex < 0) && !(message.slotIndex >= 9)) {
                Optional<Vault> vaultOpt = ServerVaults.get(sender.f_19853_);
                if (vaultOpt.isEmpty()) {
                    return;
                }
                Vault vault = vaultOpt.get();

                // The colour is looked up once from the slot, so every listener's message uses the
                // same colour.
                int colour = WaypointMarkers.getColorForSlot(message.slotIndex);

                vault.modifyIfPresent(Vault.MAP_MARKERS, waypoints -> {
                    // The boolean from addMarker picks the wording, " replaced a marker" when true
                    // and " placed a marker" when false, appended to the sender's name.
                    boolean replacedMarker = waypoints.addMarker(sender.m_142538_(), sender.m_142081_(), message.slotIndex, sender.f_19853_.m_46467_());

                    vault.get(Vault.LISTENERS).getAll().forEach(listener -> {
                        // Listeners with no present player are skipped by ifPresent.
                        Optional<ServerPlayer> playerOpt = listener.getPlayer();
                        playerOpt.ifPresent(player -> {
                            player.m_5661_(sender.m_7755_().m_6881_().m_7220_(new TextComponent(replacedMarker ? " replaced a marker" : " placed a marker")).m_130948_(Style.f_131099_.m_178520_(colour)), true);

                            // Three sounds with rising pitch: i = 0, 1, 2 gives scheduler delays
                            // 0, 3, 6 and pitches 0.5, 0.6, 0.7.
                            for (int i = 0; i < 3; i++) {
                                float pitch = 0.5f + i * 0.1f;
                                int delay = i * 3;

                                ServerScheduler.INSTANCE.schedule(delay, () -> player.m_6330_(SoundEvents.f_12210_, SoundSource.BLOCKS, 0.5f, pitch));
                            }
                        });
                    });

                    // Returning the same waypoints object hands the updated markers back to
                    // modifyIfPresent.
                    return waypoints;
                });
            }
        });
        context.setPacketHandled(true);
    }
}
