/*
 * Places a protect-villager controller in the player's own level and loads it from a tag that
 * holds only a one-block zone. Its static tick is then driven by hand. The controller must be IDLE
 * after one tick and ACTIVE after an empty-hand use followed by GENERATING_TICKS + 1 ticks. Each
 * tick also runs ChallengeData's END tick handler, and finally sets the block back to air.
 */
package selnenor.vault.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.world.data.ChallengeData;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

class ControllerClickWakesRoomTest {

    /** A room waits on its controller being ACTIVE; a player's click on the ready pillar wakes it. */
    @Test
    void clickingAReadyControllerActivatesIt() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel world = player.m_183503_();
        // The controller sits at a fixed spot in the player's current level, not in a vault world.
        BlockPos pos = new BlockPos(900, 70, 900);
        world.m_7731_(pos, ModBlocks.PROTECT_VILLAGER_CONTROLLER.m_49966_(), 3);
        ChallengeControllerBlockEntity<?> controller = (ChallengeControllerBlockEntity<?>) world.m_7702_(pos);
        CompoundTag room = new CompoundTag();
        // The zone is the single cuboid 0,0,0 to 0,0,0. It is written through the adapter and
        // loaded into the controller before any tick.
        room.m_128365_("zone", Adapters.BLOCK_CUBOID.writeNbt(BlockCuboid.of(0, 0, 0, 0, 0, 0)).orElseThrow());
        controller.m_142466_(room);

        try {
            // With no click yet, one tick must leave the controller IDLE.
            tick(world, controller, 1);
            assertEquals(ChallengeControllerBlockEntity.State.IDLE, controller.getState());
            player.f_8941_.m_7179_(player, world, ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            // The tick count is one past GENERATING_TICKS, so the state is read only after the
            // whole generating span has been ticked.
            tick(world, controller, ChallengeControllerBlockEntity.GENERATING_TICKS + 1);
            assertEquals(ChallengeControllerBlockEntity.State.ACTIVE, controller.getState());
        } finally {
            // Air replaces the controller and ChallengeData gets one more END tick even when an
            // assert failed.
            world.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            ChallengeData.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    /**
     * Calls the block entity's static tick with the controller's own position and the state read
     * there, then ChallengeData's END handler, once for each tick asked for. The level's own
     * ticking is not relied on.
     */
    private static void tick(ServerLevel world, ChallengeControllerBlockEntity<?> controller, int ticks) {
        for (int i = 0; i < ticks; i++) {
            ChallengeControllerBlockEntity.tick(world, controller.m_58899_(), world.m_8055_(controller.m_58899_()), controller);
            ChallengeData.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
