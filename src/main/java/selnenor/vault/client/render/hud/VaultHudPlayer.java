package selnenor.vault.client.render.hud;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/**
 * The single point of "who is the local player" for the objective HUDs.
 * The default resolves the client's local player; {@link #setOverride}
 * can supply a different player instead.
 */
public final class VaultHudPlayer {

    @Nullable private static Supplier<? extends Player> override;

    private VaultHudPlayer() {
    }

    /** Installs (or clears) the override player supplier. */
    public static void setOverride(@Nullable Supplier<? extends Player> playerSupplier) {
        // Passing null restores the local-player default.
        override = playerSupplier;
    }

    /** The overridden player when the override supplies one, else the local player. */
    @Nullable
    public static Player get() {

        if (override != null) {

            Player overridden = override.get();
            // An override whose supplier returns null falls back to the local player.
            if (overridden != null)
                return overridden;
        }

        // This is null while no local player exists, so callers must handle null.
        return Minecraft.m_91087_().f_91074_;
    }
} // class end
