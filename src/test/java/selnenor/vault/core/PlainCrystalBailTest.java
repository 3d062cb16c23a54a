/*
 * Builds a vault from the altar's crystal output unchanged, adds the player as its runner, and
 * finds the start portal as the first VaultPortalTileEntity among the world's block entities. The
 * player's m_20260_ flag is set true around a direct call of the portal block's m_7892_ with the
 * player, then five ticks run. The player must then be in another level, and their stats must read
 * BAILED. The finally block returns the player to the home level, marks the world for deletion and
 * runs ServerVaults' end-of-tick handler once.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.VaultPortalTileEntity;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A vault from an altar crystal used as it comes can be left by sneaking into its start portal. */
class PlainCrystalBailTest {

    @Test
    void sneakingIntoTheStartPortalLeavesAPlainCrystalsVault() {
        ServerPlayer player = TestHost.get().getPlayer();
        Vec3 at = player.m_20182_();
        CrystalData crystal = CrystalData.read(ModConfigs.VAULT_ALTAR.getOutput(new ItemStack(ModItems.VAULT_ROCK), player.m_142081_()).orElseThrow());
        Vault vault = VaultFactory.create(Version.latest(), crystal, player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            for (int i = 0; i < 100; i++) TestHost.get().tick(); // past the portal's entry cooldown of an earlier run
            vault.get(Vault.LISTENERS).add(world, vault, new Runner().set(Runner.ID, player.m_142081_()));
            // One tick after the runner joins, before the portal is looked up.
            TestHost.get().tick();
            // The first portal tile entity found; orElseThrow fails the test if the world holds
            // none.
            BlockPos portal = world.blockEntities().stream().filter(VaultPortalTileEntity.class::isInstance).findFirst().orElseThrow().m_58899_();
            player.m_20260_(true);
            BlockState state = world.m_8055_(portal);
            state.m_60734_().m_7892_(state, world, portal, player);
            // The flag is cleared right after the call, so only this one entry counts as sneaking.
            player.m_20260_(false);
            for (int i = 0; i < 5; i++) TestHost.get().tick();
            // Reads the host's player afresh and compares levels by identity with the vault world.
            assertNotSame(world, TestHost.get().getPlayer().m_183503_(), "the runner is still in the vault");
            assertEquals(Completion.BAILED, vault.get(Vault.STATS).get(player.m_142081_()).getCompletion());
        } finally {
            player.m_8999_(TestHost.get().getServer().m_129783_(), at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.markForDeletion();
            // One END tick after marking the world, so ServerVaults' end-of-tick handler runs on
            // it inside this test.
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
