package selnenor.vault.client.data;

import selnenor.vault.greed.house.HouseTerms;
import selnenor.vault.init.ModConfigs;

import javax.annotation.Nullable;

/**
 * Client-side store for house terms sent by the server. Falls back to the full base config
 * when no server sync has happened yet.
 */
public final class ClientGreedHouseTerms {
    /**
     * Null until the server sends terms. This class never clears it.
     */
    @Nullable
    private static HouseTerms received;

    private ClientGreedHouseTerms() {
    }

    /**
     * Stores the set of terms sent by the server.
     *
     * @param terms the current set of offered terms
     */
    public static void set(HouseTerms terms) {
        received = terms;
    }

    /**
     * Returns the set of terms last received from the server, written via {@link #set},
     * falling back to the full base config when no server sync has happened yet.
     *
     * @return the current set of offered terms
     */
    public static HouseTerms get() {
        // The fallback is rebuilt from ModConfigs.GREED_TRADER on every call until set() is first
        // called.
        return received != null ? received : HouseTerms.of(ModConfigs.GREED_TRADER);
    }
}
