/*
 * Sends ClientboundSpawnerGhostMessage packets that turn a spawner's ghost on for chosen players
 * or off for the whole level. Because hiding reaches every player in the level, it needs no record
 * of who saw the show packet.
 */
package selnenor.vault.core.vault.wave;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundSpawnerGhostMessage;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Tells clients where a spawner's ghost should be shown or hidden.
 *
 * <p>Stateless on purpose: it keeps no record of who was told.
 */
public final class SpawnerGhosts {
    private SpawnerGhosts() {
    }

    /** Shows the ghost over a spawner to the given players. */
    public static void show(final BlockPos spawner, final List<ServerPlayer> audience) {
        // Built once with an immutable copy of the position and reused for every recipient.
        ClientboundSpawnerGhostMessage packet =
                new ClientboundSpawnerGhostMessage(spawner.m_7949_(), true);
        audience.forEach(player -> ModNetwork.sendTo(packet, player));
    }

    /**
     * Hides the ghost over a spawner for every player in the level, so no one who was shown it
     * is left with it open.
     */
    public static void hideForEveryone(final ServerLevel level, final BlockPos spawner) {
        ClientboundSpawnerGhostMessage packet =
                new ClientboundSpawnerGhostMessage(spawner.m_7949_(), false);
        // Sent to every player in the level, including any who never got the show packet.
        level.m_6907_().forEach(player -> ModNetwork.sendTo(packet, player));
    }
}
