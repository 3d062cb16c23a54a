package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.MonolithTileEntity;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.ClassicInfiniteCrystalLayout;
import selnenor.vault.item.crystal.theme.ValueCrystalTheme;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Issue 35.7: with the shipped monolith config, lighting a greed event brazier starts its hold and spawns its first wave. */
class BrazierHoldWaveTest {

    @Test
    void usingAnEventBrazierSpawnsItsWave() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();
        CrystalData crystal = CrystalData.empty().setLayout(new ClassicInfiniteCrystalLayout(1))
                .setTheme(new ValueCrystalTheme(VaultMod.id("classic_vault_plain")));
        Vault vault = VaultFactory.create(Version.latest(), crystal, player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        Runner runner = new Runner();
        runner.set(Runner.ID, player.m_142081_());
        try {
            vault.get(Vault.LISTENERS).add(world, vault, runner);
            player.m_8999_(world, 23.5, 23, 23.5, 0, 0);
            // A brazier in the middle of the start room, whose floor reaches past the wave's ring.
            BlockPos pos = new BlockPos(23, 23, 23);
            world.m_7731_(pos, ModBlocks.MONOLITH.m_49966_(), 3);
            MonolithTileEntity tile = (MonolithTileEntity) world.m_7702_(pos);

            GreedBrazierEvent.start(new GreedSeal(), 0, spot -> true).use(world, vault, tile, pos);

            assertTrue(tile.isHolding());
            assertFalse(world.m_143280_(EntityTypeTest.m_156916_(Mob.class), mob -> mob.m_19880_().contains("the_vault_greed_event_mob")).isEmpty());
        } finally {
            vault.get(Vault.LISTENERS).remove(world, vault, runner);
            player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
