package selnenor.vault.core.vault.objective;

import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The herald fight brings its own music: while the client is in a vault with a herald objective,
 * the vanilla music manager is kept silent.
 */
@OnlyIn(Dist.CLIENT)
public final class HeraldMusicHandler {
    private HeraldMusicHandler() {
    }

    public static boolean shouldDisableVanillaMusicManager() {
        return ClientVaults.getActive()
                .filter(vault -> vault.has(Vault.OBJECTIVES))
                .map(vault -> !vault.get(Vault.OBJECTIVES).getAll(HeraldObjective.class).isEmpty())
                .orElse(false);
    }
}
