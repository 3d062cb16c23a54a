/*
 * Places a survival spawner, records its trigger, empties the main hand and sets a flag on the
 * player. It then sends a use on the block's top face through the player's game-mode handler. The
 * test checks the returned result and that the trigger changed. Teardown unsets the flag before
 * clearing the kit.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.SurvivalSpawnerTileEntity;
import selnenor.vault.core.vault.wave.SpawnerSetup;
import selnenor.vault.init.ModBlocks;

import static org.junit.jupiter.api.Assertions.*;

/** Job 51: a player's sneaking right click (the game's use action) with an empty hand cycles a survival spawner's trigger. */
class BlockUseTest {

    private final BlockTestKit kit = new BlockTestKit();

    @AfterEach
    void tearDown() {
        // Undoes the flag set in the test, even when an assertion failed, since an @AfterEach
        // method still runs.
        kit.player().m_20260_(false);
        kit.clear();
    }

    @Test
    void sneakClickCyclesTheSpawnersTrigger() {
        BlockPos pos = kit.place(ModBlocks.SURVIVAL_SPAWNER);
        SurvivalSpawnerTileEntity spawner = (SurvivalSpawnerTileEntity) kit.tile(pos);
        // Captured before the use, so the assertion only needs the trigger to differ, not to equal
        // a particular next value.
        SpawnerSetup.Trigger before = spawner.getTrigger();
        kit.hold(ItemStack.f_41583_);
        kit.player().m_20260_(true);

        // The hit aims at the block's centre on its up face; the final false marks the hit as not
        // inside the block.
        InteractionResult result = kit.player().f_8941_.m_7179_(kit.player(), kit.level(), kit.held(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));

        assertEquals(InteractionResult.SUCCESS, result);
        assertNotEquals(before, spawner.getTrigger());
    }
}
