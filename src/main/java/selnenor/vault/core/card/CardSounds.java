package selnenor.vault.core.card;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * The sounds of the card stations, played to everyone near the player.
 */
public final class CardSounds {
    private CardSounds() {
    }

    /** A booster pack torn open. */
    public static void packOpened(ServerPlayer player) {
        player.f_19853_.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12490_, SoundSource.PLAYERS, 0.8F, 1.2F);
    }

    /** Cards pressed into juice, or juice spent on an upgrade. */
    public static void juiced(ServerPlayer player) {
        player.f_19853_.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11912_, SoundSource.PLAYERS, 0.7F, 1.4F);
    }
}
