/*
 * Looks up a player's game profile by id in the client's own player list, so it only finds players
 * the current connection knows about. A null id, no connection or an unknown id all give an empty
 * result.
 */
package selnenor.vault.util;

import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;

public class McClientHelper {

    /**
     * The profile of the player with the id if they are online on the client's server.
     */
    public static Optional<GameProfile> getOnlineProfile(@Nullable UUID playerId) {
        if (playerId == null) {
            return Optional.empty();
        }

        // There is no connection when the client is not in a world, so this check keeps the lookup
        // from failing outside a game.
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();

        if (connection == null) {
            return Optional.empty();
        }

        PlayerInfo info = connection.m_104949_(playerId);
        return info == null ? Optional.empty() : Optional.of(info.m_105312_());
    }
}
