/*
 * Creates a royale vault, marks its boss as unlocked and sets the reward multiplier target to 64.
 * It then places a royale pillar in the vault's world and has the host player use it while holding
 * 64 crown fragments. The pillar is ticked one more time than MAX_CONSUME_TICKS, after which the
 * multiplier must be 2 and the pillar must hold nothing. The player's main-hand item is copied
 * first and restored in finally, and the world is marked for deletion.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.VaultRoyalePillarTileEntity;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.VaultRoyaleObjective;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.VaultRoyaleCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Crown fragments fed to the pillar after the boss unlock raise the royale reward multiplier. */
class RoyaleRewardMultiplierTest {

    @Test
    void crownFragmentsAfterTheBossUnlockRaiseTheMultiplier() {
        ServerPlayer player = TestHost.get().getPlayer();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new VaultRoyaleCrystalObjective()), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        // A copy is kept because the main hand is overwritten with fragments below; putting the
        // copy back leaves the host player as later tests expect to find him.
        ItemStack held = player.m_21205_().m_41777_();
        try {
            VaultRoyaleObjective royale = vault.get(Vault.OBJECTIVES).getAll(VaultRoyaleObjective.class).get(0);
            // Both values are set directly instead of playing the run up to the boss, so the
            // pillar sees the post-unlock state from its first use.
            royale.set(VaultRoyaleObjective.BOSS_UNLOCKED);
            royale.set(VaultRoyaleObjective.REWARD_MULTIPLIER_TARGET, 64);
            BlockPos pos = new BlockPos(8, 70, 8);
            world.m_7731_(pos, ModBlocks.VAULT_ROYALE_PILLAR.m_49966_(), 3);
            BlockState state = world.m_8055_(pos);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CROWN_FRAGMENT, 64));
            state.m_60664_(world, player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));

            VaultRoyalePillarTileEntity pillar = (VaultRoyalePillarTileEntity) world.m_7702_(pos);
            // Runs MAX_CONSUME_TICKS + 1 times because i goes from 0 through the constant
            // inclusive; a constant of 20 would give 21 ticks.
            for (int i = 0; i <= VaultRoyalePillarTileEntity.MAX_CONSUME_TICKS; i++) {
                VaultRoyalePillarTileEntity.tickServer(world, pos, state, pillar);
            }
            // The test pins the result at 2 for 64 fragments fed against a target of 64.
            assertEquals(2, royale.get(VaultRoyaleObjective.REWARD_MULTIPLIER));
            assertTrue(pillar.getHeldItem().m_41619_(), "the fragments are fed");
        } finally {
            player.m_21008_(InteractionHand.MAIN_HAND, held);
            world.markForDeletion();
        }
    }
}
