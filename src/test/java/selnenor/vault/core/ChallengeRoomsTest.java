/*
 * Tests challenge rooms inside one vault run shared by all tests. place sets a controller block
 * and loads a tag with a zone and a state; tick alternates a controller tick with a ChallengeData
 * tick; breakController sets air and runs one ChallengeData tick. The tests cover a room's life
 * from GENERATING to ACTIVE and teardown, a tag round trip for nine controllers' managers, and
 * merging and applying of result actions.
 */
package selnenor.vault.core;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.Modifiers;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.modifier.modifier.EmptyModifier;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.ChallengeData;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Challenge rooms as a placed room starts them: the controller block entity (loaded from the
 * room's tag) builds its manager on its server tick and registers it in ChallengeData, which
 * ticks it and drops it once the controller is gone.
 */
class ChallengeRoomsTest {

    private static final BlockPos FAR = new BlockPos(400, 70, 400);

    private static VaultRuns.Run vault;

    /** Rooms stand in vaults: one vault holds the rooms of these tests. */
    @BeforeAll
    static void start() {
        vault = VaultRuns.open(new MonolithCrystalObjective());
    }

    @AfterAll
    static void stop() {
        vault.close();
    }

    static ServerLevel level() {
        return vault.world();
    }

    static ChallengeControllerBlockEntity<?> place(Block controller, BlockPos pos, String state) {
        level().m_7731_(pos, controller.m_49966_(), 3);
        ChallengeControllerBlockEntity<?> entity = (ChallengeControllerBlockEntity<?>) level().m_7702_(pos);
        CompoundTag room = new CompoundTag();
        // The zone is a cuboid from (-8, -2, -8) to (8, 8, 8), stored under "zone" in the
        // adapter's NBT form.
        room.m_128365_("zone", Adapters.BLOCK_CUBOID.writeNbt(BlockCuboid.of(-8, -2, -8, 8, 8, 8)).orElseThrow());
        room.m_128359_("state", state);
        // Loading this tag is how a placed room gets its zone and starting state.
        entity.m_142466_(room);
        return entity;
    }

    static void tick(ChallengeControllerBlockEntity<?> entity, int ticks) {
        for (int i = 0; i < ticks; i++) {
            ChallengeControllerBlockEntity.tick(level(), entity.m_58899_(), level().m_8055_(entity.m_58899_()), entity);
            // Each controller tick is followed by a ChallengeData tick, so a manager registered by
            // the controller is also ticked in the same step.
            ChallengeData.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    static void breakController(BlockPos pos) {
        level().m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        ChallengeData.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    @Test
    void controllerBuildsItsRoomOnceActivatesAndTearsItDownWhenBroken() {
        ChallengeControllerBlockEntity<?> controller = place(ModBlocks.PROTECT_VILLAGER_CONTROLLER, FAR, "GENERATING");
        ChallengeData data = ChallengeData.get(level().m_142572_());

        try {
            tick(controller, 1);
            // One tick is enough for the controller to build and register its manager.
            ChallengeManager manager = data.get(controller.getUuid()).orElseThrow();
            assertEquals(FAR, manager.getPos());
            // Building the room also fills the block above the controller.
            assertTrue(level().m_8055_(FAR.m_7494_()).m_60713_(ModBlocks.PROTECT_VILLAGER_CONTROLLER), "upper half filled");

            // After GENERATING_TICKS more ticks the room is ACTIVE, and the same manager instance
            // shows it was not rebuilt.
            tick(controller, ChallengeControllerBlockEntity.GENERATING_TICKS);
            assertEquals(ChallengeControllerBlockEntity.State.ACTIVE, controller.getState());
            assertSame(manager, data.get(controller.getUuid()).orElseThrow());
        } finally {
            breakController(FAR);
        }

        // Breaking the lower half both drops the manager and removes the upper half.
        assertTrue(data.get(controller.getUuid()).isEmpty());
        assertTrue(level().m_8055_(FAR.m_7494_()).m_60795_(), "upper half removed with the lower");
    }

    /** Rooms reach clients (and disk) as tags: every room's manager must come back as itself. */
    @Test
    void everyRoomsManagerSurvivesItsTag() {
        List<Block> controllers = List.of(ModBlocks.DRAGON_ROOM_CONTROLLER, ModBlocks.ELITE_CONTROLLER, ModBlocks.HORDERUSH_CONTROLLER,
                ModBlocks.MEMORY_ROOM_CONTROLLER, ModBlocks.PROTECT_VILLAGER_CONTROLLER, ModBlocks.RAID_CONTROLLER,
                ModBlocks.TEMPLE_CONTROLLER, ModBlocks.WILD_WEST_CONTROLLER, ModBlocks.X_MARK_CONTROLLER);

        for (Block block : controllers) {
            // Every controller reuses the same position, which the finally block frees before the
            // next iteration.
            BlockPos pos = FAR.m_142082_(0, 0, 40);
            ChallengeControllerBlockEntity<?> controller = place(block, pos, "IDLE");
            try {
                // The manager is built directly, so nothing is registered in ChallengeData.
                ChallengeManager manager = controller.createManager();
                Tag tag = Adapters.CHALLENGE_MANAGER.writeNbt(manager).orElseThrow();
                ChallengeManager copy = Adapters.CHALLENGE_MANAGER.readNbt(tag).orElseThrow();

                // The block's name is the failure message, so a failing controller can be told
                // apart.
                assertEquals(manager.getClass(), copy.getClass(), block.toString());
                assertEquals(manager.getUuid(), copy.getUuid(), block.toString());
                assertEquals(pos, copy.getPos(), block.toString());
                assertEquals(manager.getZone(), copy.getZone(), block.toString());
            } finally {
                breakController(pos);
            }
        }
    }

    @Test
    void aRoomsResultActionsMergeAndAddTheirModifierToTheVault() {
        // The registry is reloaded with an extra empty modifier, test_room_curse; the finally
        // block reloads the original list.
        List<VaultModifier<?>> before = VaultModifierRegistry.getAll().collect(Collectors.toList());
        EmptyModifier cursed = new EmptyModifier(VaultMod.id("test_room_curse"), new EmptyModifier.Properties(),
                new VaultModifier.Display("Curse", TextColor.m_131268_("#FF0000"), "test"));
        List<VaultModifier<?>> with = new ArrayList<>(before);
        with.add(cursed);
        VaultModifierRegistry.reload(with);
        BlockPos pos = FAR.m_142082_(40, 0, 0);
        ChallengeControllerBlockEntity<?> controller = place(ModBlocks.DRAGON_ROOM_CONTROLLER, pos, "IDLE");

        try {
            tick(controller, 1);
            ChallengeManager manager = ChallengeData.get(level().m_142572_()).get(controller.getUuid()).orElseThrow();
            // Two actions of 30 and 20 ticks; computeActions must move them all out of scheduled
            // into a single live action.
            List<ChallengeAction<?>> scheduled = new ArrayList<>(List.of(action(30), action(20)));
            List<ChallengeAction<?>> live = new ArrayList<>();
            manager.computeActions(scheduled, live, level());

            assertTrue(scheduled.isEmpty());
            assertEquals(1, live.size(), "alike actions merge");
            // Activation uses a random seeded with 5, so the run repeats.
            live.get(0).onActivate(level(), manager, JavaRandom.ofInternal(5L));

            Modifiers modifiers = vault.vault().get(Vault.MODIFIERS);
            assertEquals(1, modifiers.countLiveEntries(cursed));
            // The merged action's time is the sum of both: 30 + 20 = 50.
            assertEquals(50, modifiers.getEntriesOf(cursed).get(0).getContext().getTimeLeft().orElseThrow());
        } finally {
            breakController(pos);
            VaultModifierRegistry.reload(before);
        }
    }

    static ChallengeAction<?> action(int ticks) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("type", "add_modifier");
        tag.m_128359_("modifierId", "#the_vault:test_room_curse");
        // Stored under "time" as a tick count; action(30) and action(20) differ only here.
        tag.m_128405_("time", ticks);
        return Adapters.CHALLENGE_ACTION.readNbt(tag).orElseThrow();
    }
}
