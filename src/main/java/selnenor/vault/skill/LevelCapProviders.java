/*
 * Gathers pluggable vault level caps. register adds providers at any time, and lowestCap asks each
 * one for a player's cap and returns the smallest cap given.
 */
package selnenor.vault.skill;

import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

public final class LevelCapProviders {

    /**
     * CopyOnWriteArrayList lets register run while lowestCap iterates without failing.
     */
    private static final List<LevelCapProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private LevelCapProviders() {
    }

    public static void register(LevelCapProvider provider) {
        PROVIDERS.add(provider);
    }

    public static int lowestCap(net.minecraft.server.MinecraftServer server, UUID playerUuid) {
        // With no providers, or none giving a cap, the result is Integer.MAX_VALUE. Caps of 50 and
        // 30 yield 30.
        int cap = Integer.MAX_VALUE;
        for (LevelCapProvider provider : PROVIDERS) {
            OptionalInt limit = provider.getMaxVaultLevel(server, playerUuid);
            if (limit.isPresent()) cap = Math.min(cap, limit.getAsInt());
        }
        return cap;
    }

    @FunctionalInterface
    public interface LevelCapProvider {

        /**
         * The highest vault level allowed for the player, or empty if this provider sets no cap.
         */
        OptionalInt getMaxVaultLevel(net.minecraft.server.MinecraftServer server, UUID playerUuid);
    }
}
