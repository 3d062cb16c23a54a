/*
 * Creates a vault from the altar's output for a vault rock, gives it a monolith objective and
 * places a MONOLITH block in its world. The player is registered as a Runner among the vault's
 * listeners. Teleported far away, one tick leaves the brazier not holding. Standing beside it,
 * ticking until lit must light it and add its position to the objective's LIT set. setUp saves the
 * player's level and position so tearDown can send the player back before the vault world is
 * marked for deletion.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.MonolithTileEntity;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.MonolithObjective;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import net.minecraft.world.item.ItemStack;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import static org.junit.jupiter.api.Assertions.*;

/** Job 40: a monolith brazier in a monolith vault is lit by a runner holding its ring, and counts toward the objective. */
class MonolithBrazierTest {

    private BlockTestKit kit;
    private VirtualWorld world;
    private ServerLevel home;
    private Vec3 at;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
        home = kit.player().m_183503_();
        at = kit.player().m_20182_();
    }

    @AfterEach
    void tearDown() {
        kit.player().m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        if (world != null) {
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
        kit.clear();
    }

    @Test
    void aRunnerHoldingTheRingLightsTheBrazier() {
        // If the altar config yields nothing for a vault rock, orElseThrow fails the test here.
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.read(ModConfigs.VAULT_ALTAR.getOutput(new ItemStack(ModItems.VAULT_ROCK), kit.player().m_142081_()).orElseThrow())
                .setObjective(new MonolithCrystalObjective()), kit.player());
        ServerVaults.add(vault);
        world = ServerVaults.getWorld(vault).orElseThrow();
        MonolithObjective monolith = MonolithObjective.findInVault(vault).orElseThrow();
        BlockPos pos = new BlockPos(4, 70, 4);
        world.m_7731_(pos, ModBlocks.MONOLITH.m_49966_(), 3);
        MonolithTileEntity brazier = (MonolithTileEntity) world.m_7702_(pos);
        Runner runner = new Runner();
        runner.set(Runner.ID, kit.player().m_142081_());
        vault.get(Vault.LISTENERS).add(world, vault, runner);

        // From (200.5, 70, 200.5) to the brazier at (4, 70, 4) is 196.5 blocks in both x and z,
        // about 278 blocks away.
        kit.player().m_8999_(world, 200.5, 70, 200.5, 0, 0);
        MonolithTileEntity.tick(world, pos, world.m_8055_(pos), brazier);
        assertFalse(brazier.isHolding(), "nobody in the ring");

        // One block east of the brazier's centre, which is at x + 0.5.
        kit.player().m_8999_(world, pos.m_123341_() + 1.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0, 0);
        // Stops as soon as the brazier is lit, with a cap of 20 * 600 = 12000 ticks, ten minutes
        // of game time at 20 ticks a second.
        for (int i = 0; i < 20 * 600 && !brazier.isLit(); i++) {
            MonolithTileEntity.tick(world, pos, world.m_8055_(pos), brazier);
        }
        assertTrue(brazier.isLit());
        assertTrue(monolith.get(MonolithObjective.LIT).contains(pos));
    }
}
