/*
 * Checks that a challenge room cursed with disable_dash makes DashAbility fail for the player, and
 * that dashing works again once the room is gone. A protect-villager controller is placed at
 * offset (2, 0, 0) from the player and loaded with a room tag holding a zone cuboid and a curse
 * list. One controller tick followed by one ChallengeData server tick puts the room in force. The
 * finally block removes the controller and nearby villagers and ticks ChallengeData again before
 * an uncursed dash is tried.
 */
package selnenor.vault.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.skill.ability.effect.DashAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.world.data.ChallengeData;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;

class AbilityCurseRoomTest {

    /** A room cursed with "disable dash" stops its players' dashes until the room is gone. */
    @Test
    void aDisableDashRoomStopsDashesInside() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel world = player.m_183503_();
        player.m_146926_(0.0F);
        player.m_146922_(0.0F);
        BlockPos pos = player.m_142538_().m_142082_(2, 0, 0);
        world.m_7731_(pos, ModBlocks.PROTECT_VILLAGER_CONTROLLER.m_49966_(), 3);
        ChallengeControllerBlockEntity<?> controller = (ChallengeControllerBlockEntity<?>) world.m_7702_(pos);
        CompoundTag room = new CompoundTag();
        // The zone cuboid runs from (-4, -2, -4) to (4, 4, 4), and the test expects the player's
        // position to lie inside it.
        room.m_128365_("zone", Adapters.BLOCK_CUBOID.writeNbt(BlockCuboid.of(-4, -2, -4, 4, 4, 4)).orElseThrow());
        ListTag curses = new ListTag();
        curses.add(StringTag.m_129297_("the_vault:disable_dash"));
        room.m_128365_("curses", curses);
        controller.m_142466_(room);

        try {
            // The controller tick comes first and ChallengeData's end-of-tick handler second,
            // after which the curse is expected to apply.
            ChallengeControllerBlockEntity.tick(world, pos, world.m_8055_(pos), controller);
            ChallengeData.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            // The dash is built fresh, so no earlier cooldown can explain a refusal.
            DashAbility cursed = new DashAbility(0, 1, 1, 100, 10.0F, 1);
            cursed.setId("curse_room_dash");
            assertFalse(cursed.onAction(SkillContext.of(player)).isSuccess());
            // A refused dash must not start a cooldown.
            assertFalse(cursed.isOnCooldown());
        } finally {
            world.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            // The search box is the controller's block box grown by 2 on each side.
            world.m_45976_(Villager.class, new AABB(pos).m_82400_(2)).forEach(Villager::m_146870_); // the room's villager
            // Ticking ChallengeData again after removal lets it drop the room before the free dash
            // is tried.
            ChallengeData.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }

        DashAbility free = new DashAbility(0, 1, 1, 100, 10.0F, 1);
        free.setId("curse_room_dash");
        assertTrue(free.onAction(SkillContext.of(player)).isSuccess(), "the curse lifts with the room");
    }
}
