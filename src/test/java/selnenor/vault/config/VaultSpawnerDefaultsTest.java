package selnenor.vault.config;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.VaultSpawnerTileEntity;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.ClassicInfiniteCrystalLayout;
import selnenor.vault.item.crystal.theme.ValueCrystalTheme;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The shipped generic spawner palette is found where the gen data lies, a vault room's spawner spawns its mob, and spawners side by side. */
class VaultSpawnerDefaultsTest {

    @Test
    void aPlainRoomsSpawnerSpawnsItsMobWhenARunnerComesNear() {
        ServerPlayer player = TestHost.get().getPlayer();
        assertTrue(ThemeEntityRegistry.getInstance().getThemesForEntity(new ResourceLocation("zombie")).contains("Plain"));
        CrystalData crystal = CrystalData.empty().setLayout(new ClassicInfiniteCrystalLayout(1))
                .setTheme(new ValueCrystalTheme(VaultMod.id("classic_vault_plain")));
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();
        // The palette places a spawner on about one floor tile in a thousand, so a start cell may hold none.
        for (int tries = 0; tries < 10; tries++) {
            Vault vault = VaultFactory.create(Version.latest(), crystal, player);
            ServerVaults.add(vault);
            VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
            try {
                world.m_8055_(new BlockPos(23, 22, 23));
                VaultSpawnerTileEntity spawner = world.getSpawnerRegistry().hosts().stream()
                        .filter(VaultSpawnerTileEntity.class::isInstance).map(VaultSpawnerTileEntity.class::cast).findFirst().orElse(null);
                if (spawner == null) {
                    continue;
                }
                BlockPos pos = spawner.m_58899_();
                player.m_8999_(world, pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, 0, 0);
                for (int i = 0; i < 5; i++) {
                    TestHost.get().tick();
                }
                assertFalse(world.m_143280_(EntityTypeTest.m_156916_(Zombie.class), zombie -> true).isEmpty());
                return;
            } finally {
                player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
                world.markForDeletion();
                ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            }
        }
        fail("no start cell with a spawner");
    }

    // Two spawners side by side in a room: a spawner that hears its neighbour saves, and its save reaches no neighbour's
    // neighborChanged (the game tells only comparators), so a block set beside them doesn't recurse without end.
    @Test
    void twoSpawnersSideBySideHearABlockSetBesideThem() {
        ServerLevel home = TestHost.get().getPlayer().m_183503_();
        BlockPos pos = new BlockPos(300, 90, 300);
        try {
            home.m_7731_(pos, ModBlocks.VAULT_SPAWNER.m_49966_(), 3);
            home.m_7731_(pos.m_142126_(), ModBlocks.VAULT_SPAWNER.m_49966_(), 3);
            assertDoesNotThrow(() -> home.m_7731_(pos.m_142125_(), Blocks.f_50069_.m_49966_(), 3));
        } finally {
            for (int dx = -1; dx <= 1; dx++) {
                home.m_7731_(pos.m_142082_(dx, 0, 0), Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }
}
