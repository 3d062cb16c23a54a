/*
 * Sets up a Vessel fight just won by the host's player and passes it to the trial results handler.
 * The test then checks that the points shown by VaultBarOverlay equal his unspent expertise points
 * before the kill plus one. Reflection fills in the fight's private target list and kill result,
 * which its ticks would otherwise set. In the finally block, the greed tier, reputation, every
 * inventory slot and the granted point are rolled back, and the vault world is deleted on an
 * end-phase server tick.
 */
package selnenor.vault.greed;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.VesselTrialResults;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.boss.vessel.VesselFight;
import selnenor.vault.entity.boss.TheVesselEntity;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEntities;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.ServerVaults;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Greed trial first clear: the expertise point it pays reaches the client's points display. */
class GreedTrialExpertiseSyncTest {

    @Test
    void firstClearExpertisePointIsShown() throws Exception {
        ServerPlayer player = TestHost.get().getPlayer();
        PlayerGreedTreeData greed = PlayerGreedTreeData.get(player.m_183503_());
        PlayerVaultStatsData stats = PlayerVaultStatsData.get(player.m_183503_());
        int tierBefore = greed.getGreedTier(player);
        int reputationBefore = greed.getGreedReputation(player);
        List<ItemStack> inventoryBefore = new ArrayList<>();
        // A copy of every slot is kept so whatever the handler puts in the inventory can be
        // undone.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            inventoryBefore.add(player.m_150109_().m_8020_(i).m_41777_());
        }
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            // A fight the boss has just lost, with the player as its one target (set up as the fight's ticks would).
            TheVesselEntity boss = ModEntities.THE_VESSEL.m_20615_(world);
            VesselFight fight = new VesselFight(world, boss, ModConfigs.VESSEL_FIGHT, 1, Vec3.f_82478_, 0, 0);
            Method sync = VesselFight.class.getDeclaredMethod("syncTargets", List.class);
            sync.setAccessible(true);
            // The private syncTargets is given a list holding only the player, making him the
            // fight's one target.
            sync.invoke(fight, List.of(player));
            Field kill = VesselFight.class.getDeclaredField("killResult");
            kill.setAccessible(true);
            // With a kill result present, the fight reads as lost by the boss.
            kill.set(fight, new VesselFight.KillResult(1200, "S", 0, 0.0D));
            // The display is set to -1 first so a stale value can't pass; only a sync during
            // onKill can make it match.
            VaultBarOverlay.unspentExpertisePoints = -1;
            // Computed before the kill. With 3 unspent points, the display must show 4.
            int expected = stats.getVaultStats(player).getUnspentExpertisePoints() + 1;

            VesselTrialResults.onKill(world, vault, fight, false, 1, List.of(player));

            assertEquals(expected, VaultBarOverlay.unspentExpertisePoints);
        } finally {
            greed.setGreedTier(player, tierBefore);
            greed.setGreedReputation(player, reputationBefore);
            for (int i = 0; i < inventoryBefore.size(); i++) {
                player.m_150109_().m_6836_(i, inventoryBefore.get(i));
            }
            // Takes back the one point the first clear paid.
            stats.getVaultStats(player).addExpertisePoints(-1);
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
