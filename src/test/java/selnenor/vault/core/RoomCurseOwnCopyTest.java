/*
 * Places two protect-villager challenge controllers twenty blocks apart in the host player's level
 * and loads each with room data naming the same curse id. Each controller is ticked once so it
 * registers a challenge manager. The test then checks that the two managers hold distinct curse
 * objects and that the configured curse is still unpopulated. Cleanup clears both positions first
 * and then runs ChallengeData's server-tick handler.
 */
package selnenor.vault.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.challenge.curse.ChallengeCurse;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.world.data.ChallengeData;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;

class RoomCurseOwnCopyTest {

    /** Each room gets its own roll of a configured curse; the config's curse stays as authored. */
    @Test
    void twoRoomsWithOneCurseIdGetTheirOwnCurses() {
        ServerLevel world = TestHost.get().getPlayer().m_183503_();
        BlockPos a = new BlockPos(920, 70, 900);
        BlockPos b = new BlockPos(940, 70, 900);

        try {
            ChallengeCurse<?> first = cursed(world, a);
            ChallengeCurse<?> second = cursed(world, b);
            // assertNotSame compares identity: two equal copies pass, but one shared instance
            // handed to both rooms fails.
            assertNotSame(first, second);
            // The config entry must still report isPopulated false after both rooms rolled their
            // curses, so rolling did not fill in the shared config object.
            assertFalse(ModConfigs.CHALLENGE_CURSES.getCurse(new ResourceLocation("the_vault", "reduced_damage")).orElseThrow().isPopulated());
        } finally {
            world.m_7731_(a, Blocks.f_50016_.m_49966_(), 3);
            world.m_7731_(b, Blocks.f_50016_.m_49966_(), 3);
            ChallengeData.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    /**
     * Places a controller, feeds it room NBT whose curses list holds the one id, ticks it once,
     * and returns the single curse that its manager then holds; the manager is found in
     * ChallengeData by the controller's UUID.
     */
    private static ChallengeCurse<?> cursed(ServerLevel world, BlockPos pos) {
        world.m_7731_(pos, ModBlocks.PROTECT_VILLAGER_CONTROLLER.m_49966_(), 3);
        ChallengeControllerBlockEntity<?> controller = (ChallengeControllerBlockEntity<?>) world.m_7702_(pos);
        CompoundTag room = new CompoundTag();
        ListTag curses = new ListTag();
        curses.add(StringTag.m_129297_("the_vault:reduced_damage"));
        room.m_128365_("curses", curses);
        // The room tag is loaded before the first tick below, and the one-curse assertion relies
        // on that tick seeing the listed id.
        controller.m_142466_(room);
        ChallengeControllerBlockEntity.tick(world, pos, world.m_8055_(pos), controller);
        ChallengeManager manager = ChallengeData.get(world.m_142572_()).get(controller.getUuid()).orElseThrow();
        // Exactly one id was listed, so exactly one curse is expected; the get(0) on the next line
        // relies on this.
        assertEquals(1, manager.getCurses().size());
        return manager.getCurses().get(0);
    }
}
