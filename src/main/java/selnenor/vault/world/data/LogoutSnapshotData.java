/*
 * Takes a timestamped inventory snapshot of each server player when they log out, kept in
 * server-wide saved data, and logs slow saves when a game rule asks for it.
 */
package selnenor.vault.world.data;

import selnenor.vault.VaultMod;
import selnenor.vault.init.ModGameRules;

import java.io.File;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber
public class LogoutSnapshotData extends TimestampedInventorySnapshotData {

    protected static final String DATA_NAME = "the_vault_LogoutSnapshots";

    private static LogoutSnapshotData create(CompoundTag tag) {
        LogoutSnapshotData data = new LogoutSnapshotData();
        data.load(tag);
        return data;
    }

    /**
     * Any level leads to the same server-wide storage under DATA_NAME, so all snapshots share one
     * instance.
     */
    public static LogoutSnapshotData get(ServerLevel serverLevel) {
        DimensionDataStorage storage = serverLevel.m_142572_().m_129783_().m_8895_();
        return storage.m_164861_(LogoutSnapshotData::create, LogoutSnapshotData::new, DATA_NAME);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logouts of anything but a server player are ignored.
        if (!(event.getPlayer() instanceof ServerPlayer player))
            return;

        LogoutSnapshotData.get(player.m_183503_()).createSnapshot(player);
    }

    @Override
    public void m_77757_(File file) {
        long timeMs = System.currentTimeMillis();
        super.m_77757_(file);
        // Logs only when a save took over 50 ms and the timing game rule is on; there may be no
        // current server, hence the null check.
        if (System.currentTimeMillis() - timeMs > 50) {
            MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
            if (srv != null && srv.m_129900_().m_46207_(ModGameRules.PRINT_SAVE_DATA_TIMING)) {
                VaultMod.LOGGER.info("LogoutSnapshots saving took %s ms".formatted(System.currentTimeMillis() - timeMs));
            }

        }
    }

}
