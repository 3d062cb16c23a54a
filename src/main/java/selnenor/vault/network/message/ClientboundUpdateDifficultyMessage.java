/*
 * Both difficulties travel as integer ids, global first and player second, and decode maps each
 * back through VaultDifficulty.byId. On the client's main thread both are written into the
 * WorldSettings for the client level: the global value as it is, and the player value under the
 * local player's m_142081_(). No player is named in the message, so the player value is always
 * stored for whoever is playing on the receiving client.
 */
package selnenor.vault.network.message;

import selnenor.vault.world.VaultDifficulty;
import selnenor.vault.world.data.WorldSettings;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The world-wide vault difficulty and this player's own difficulty, copied into the client's world
 * settings so screens can read them.
 */
public class ClientboundUpdateDifficultyMessage {
    private final VaultDifficulty globalDifficulty;
    private final VaultDifficulty playerDifficulty;

    public ClientboundUpdateDifficultyMessage(VaultDifficulty globalDifficulty, VaultDifficulty playerDifficulty) {
        this.globalDifficulty = globalDifficulty;
        this.playerDifficulty = playerDifficulty;
    }

    public static void encode(ClientboundUpdateDifficultyMessage message, FriendlyByteBuf buffer) {
        // Each id takes four bytes through writeInt, so decode has to use readInt for both, and in
        // the same order.
        buffer.writeInt(message.globalDifficulty.getId());
        buffer.writeInt(message.playerDifficulty.getId());
    }

    public static ClientboundUpdateDifficultyMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundUpdateDifficultyMessage(VaultDifficulty.byId(buffer.readInt()), VaultDifficulty.byId(buffer.readInt()));
    }

    public static void handle(ClientboundUpdateDifficultyMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundUpdateDifficultyMessage message) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The level is needed to find the settings and the player to key the player difficulty;
        // until both exist, the update is dropped.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        // Settings are fetched from the level on every message rather than kept, so a new world
        // gets its own settings.
        WorldSettings settings = WorldSettings.get(minecraft.f_91073_);
        settings.setGlobalVaultDifficulty(message.globalDifficulty);
        settings.setPlayerDifficulty(minecraft.f_91074_.m_142081_(), message.playerDifficulty);
    }
}
