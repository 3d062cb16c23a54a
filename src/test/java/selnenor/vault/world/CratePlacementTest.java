/*
 * Checks that a block item used against the top face of a champion vault crate fails and leaves
 * the space above empty. The same item used against stone three blocks away places its block.
 * Placement goes through the item's own use-on path with a hand-built hit, so the player's aim and
 * reach play no part. The finally block clears both blocks and the spaces above them.
 */
package selnenor.vault.world;

import selnenor.vault.TestHost;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 42 (cmd-net-world, through the host's mixins): no block may be placed against a vault crate, while the same
 * block goes down against any other block.
 */
class CratePlacementTest {

    /**
     * Builds a hit on the UP face of the given block and passes it to the stack's item as a
     * main-hand use, returning the item's result. The stack does not have to be in the player's
     * hand.
     */
    static InteractionResult placeOnTop(ServerPlayer player, ItemStack stack, BlockPos against) {
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(against), Direction.UP, against, false);
        return stack.m_41720_().m_6225_(new UseOnContext(player.m_183503_(), player, InteractionHand.MAIN_HAND, stack, hit));
    }

    @Test
    void blocksAreNotPlacedAgainstAVaultCrate() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel level = player.m_183503_();
        BlockPos crate = new BlockPos(200, 70, 200);
        // The stone is three blocks along x from the crate, so the two placements cannot touch
        // each other.
        BlockPos stone = crate.m_142082_(3, 0, 0);
        level.m_7731_(crate, ModBlocks.VAULT_CRATE_CHAMPION.m_49966_(), 3);
        level.m_7731_(stone, Blocks.f_50069_.m_49966_(), 3);

        try {
            assertEquals(InteractionResult.FAIL, placeOnTop(player, new ItemStack(ModBlocks.VAULT_GOLD), crate));
            assertTrue(level.m_8055_(crate.m_7494_()).m_60795_(), "nothing above the crate");

            // This result is not checked; the block now above the stone is what the assertion
            // tests.
            placeOnTop(player, new ItemStack(ModBlocks.VAULT_GOLD), stone);
            assertTrue(level.m_8055_(stone.m_7494_()).m_60713_(((net.minecraft.world.item.BlockItem) ModBlocks.VAULT_GOLD).m_40614_()));
        } finally {
            // The spaces above are cleared too, since the second placement leaves a block there.
            for (BlockPos pos : new BlockPos[]{crate, stone, crate.m_7494_(), stone.m_7494_()}) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }
}
