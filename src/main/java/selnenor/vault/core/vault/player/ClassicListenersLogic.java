/*
 * Decides whether a listener may join a vault and offers a helper that lifts forced adventure
 * mode. Non-runners pass at once; a runner is refused by the player cap only when it is new, and
 * by the level floor only when its online player's vault level is too low. Both limits are
 * optional fields kept on disk and sent to the client.
 */
package selnenor.vault.core.vault.player;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * The usual rules: runners may join while there is room (MAX_PLAYERS, no limit when unset) and
 * while their vault level reaches MIN_LEVEL (no minimum when unset). Anyone else may always
 * watch.
 */
public class ClassicListenersLogic extends ListenersLogic {
    public static final SupplierKey<ListenersLogic> KEY = SupplierKey.of("classic", ListenersLogic.class)
            .with(Version.v1_0, (Supplier<ListenersLogic>) ClassicListenersLogic::new);

    public static final FieldRegistry FIELDS = new FieldRegistry();

    public static final FieldKey<Integer> MAX_PLAYERS = FieldKey.of("max_players", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> MIN_LEVEL = FieldKey.of("min_level", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    @Override
    public SupplierKey<ListenersLogic> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    @Override
    public boolean canJoin(VirtualWorld world, Vault vault, Listener listener) {
        if (!(listener instanceof Runner)) {
            return true;
        }

        Listeners listeners = vault.get(Vault.LISTENERS);

        // A runner already listed is not counted as new. Example: MAX_PLAYERS 4 with four runners
        // present refuses a fifth id but lets any of the four pass. Without a listeners object the
        // cap is skipped.
        if (listeners != null && !listeners.contains(listener.getId()) && this.has(MAX_PLAYERS)
                && listeners.getAll(Runner.class).size() >= this.get(MAX_PLAYERS)) {
            return false;
        }

        if (this.has(MIN_LEVEL)) {
            ServerPlayer player = listener.getPlayer().orElse(null);
            // A runner whose player is not online passes, since no level can be read; otherwise
            // the level comes from the stats data of the player's own level.
            return player == null || PlayerVaultStatsData.get(player.m_183503_()).getVaultStats(player).getVaultLevel() >= this.get(MIN_LEVEL);
        }

        return true;
    }

    /**
     * Runners of the vault that are left in adventure mode (the mode some vault phases force)
     * get survival back.
     */
    public static void releaseForcedAdventure(VirtualWorld world, Vault vault) {
        vault.ifPresent(Vault.LISTENERS, listeners -> {
            for (Runner runner : listeners.getAll(Runner.class)) {
                runner.getPlayer().ifPresent(player -> {
                    // Only players standing in this vault's world and in adventure mode are
                    // switched; runners elsewhere or in other modes are left alone.
                    if (player.f_19853_ == world && player.f_8941_.m_9290_() == GameType.ADVENTURE) {
                        player.m_143403_(GameType.SURVIVAL);
                    }
                });
            }
        });
    }
}
