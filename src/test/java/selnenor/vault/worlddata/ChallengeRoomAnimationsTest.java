/*
 * Places each challenge controller in a fresh plain vault world, gives it a room tag in the
 * GENERATING state with a fixed zone, and moves the host player inside. It then ticks the
 * controller and ChallengeData together for the generating ticks plus a per-room number of
 * animation ticks, and checks that each expected gate position holds a block. The rooms differ
 * only in their controller block, their tick counts and where their gates are. The finally block
 * puts the player back, clears the controller, ticks ChallengeData and ServerVaults once each, and
 * marks the world for deletion.
 */
package selnenor.vault.worlddata;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.ClassicInfiniteCrystalLayout;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.item.crystal.theme.ValueCrystalTheme;
import selnenor.vault.world.data.ChallengeData;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Challenge rooms close their gates through frames they load from the shipped generation data by
 * name (vault/animations/...) once a player stands in the started room.
 */
class ChallengeRoomAnimationsTest {

    /**
     * Every gate offset below is relative to this controller position.
     */
    private static final BlockPos POS = new BlockPos(400, 70, 400);

    @Test
    void aProtectVillagerRoomWallsItsFourSidesInWithItsBarriers() {
        // 50 ticks to generate, then four barrier frames 20 ticks apart.
        assertGatesClose(ModBlocks.PROTECT_VILLAGER_CONTROLLER, 90,
                POS.m_142082_(0, 3, 12), POS.m_142082_(-1, 0, -12), POS.m_142082_(12, 3, 1), POS.m_142082_(-12, 0, 0));
    }

    /**
     * The gates sit 21 blocks out along each horizontal axis and are checked at heights 0 and 3.
     */
    @Test
    void aHordeRushRoomClosesItsFourGates() {
        assertGatesClose(ModBlocks.HORDERUSH_CONTROLLER, 90,
                POS.m_142082_(21, 3, 0), POS.m_142082_(-21, 0, 1), POS.m_142082_(1, 3, 21), POS.m_142082_(0, 0, -21));
    }

    /**
     * This room needs only 40 extra ticks, and its gates are checked 15 to 17 blocks above the
     * controller.
     */
    @Test
    void aDragonRoomBreathesFireAcrossItsFourGates() {
        assertGatesClose(ModBlocks.DRAGON_ROOM_CONTROLLER, 40,
                POS.m_142082_(0, 15, 20), POS.m_142082_(1, 17, 9), POS.m_142082_(-20, 15, 0), POS.m_142082_(9, 16, 1));
    }

    @Test
    void aWildWestRoomClosesTheGatesItsRoomNames() {
        // The room names its own gates: one entry at (0, 0, 10) with rotation 0, stored in a list
        // under "gates".
        CompoundTag gate = new CompoundTag();
        gate.m_128365_("pos", Adapters.BLOCK_POS.writeNbt(new BlockPos(0, 0, 10)).orElseThrow());
        gate.m_128405_("rotation", 0);
        ListTag gates = new ListTag();
        gates.add(gate);
        CompoundTag room = new CompoundTag();
        room.m_128365_("gates", gates);
        // It closes while it generates: five frames 10 ticks apart, red concrete turned to sandstone.
        assertGatesClose(ModBlocks.WILD_WEST_CONTROLLER, room, 0, POS.m_142082_(0, 4, 9), POS.m_142082_(-1, 0, 9));
    }

    /**
     * Uses an empty room tag, so the only entries the controller reads are the zone and state that
     * the main helper adds.
     */
    private static void assertGatesClose(Block block, int animationTicks, BlockPos... gates) {
        assertGatesClose(block, new CompoundTag(), animationTicks, gates);
    }

    /**
     * Starts the room (its tag with the given entries) in a plain vault with the host's player
     * inside it and checks that after the generating ticks and the given animation ticks every
     * gate position holds a block (the frames' stone goes through the room's palette too, which
     * turns it into planks).
     */
    private static void assertGatesClose(Block block, CompoundTag room, int animationTicks, BlockPos... gates) {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();
        // A monolith objective, a ClassicInfiniteCrystalLayout with 1 and the plain classic theme
        // make up the vault; it is registered with ServerVaults so that getWorld can find its
        // world.
        CrystalData crystal = CrystalData.empty().setObjective(new MonolithCrystalObjective())
                .setLayout(new ClassicInfiniteCrystalLayout(1)).setTheme(new ValueCrystalTheme(VaultMod.id("classic_vault_plain")));
        Vault vault = VaultFactory.create(Version.latest(), crystal, player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();

        try {
            world.m_7731_(POS, block.m_49966_(), 3);
            ChallengeControllerBlockEntity<?> controller = (ChallengeControllerBlockEntity<?>) world.m_7702_(POS);
            // The zone, -8 to 8 on x and z and -2 to 8 on y, and the state are written into the
            // caller's tag, so a gates entry from the caller stays beside them.
            room.m_128365_("zone", Adapters.BLOCK_CUBOID.writeNbt(BlockCuboid.of(-8, -2, -8, 8, 8, 8)).orElseThrow());
            room.m_128359_("state", "GENERATING");
            controller.m_142466_(room);
            // An offset of +2.5 on x and +0.5 on z puts the player inside the -8..8 zone, so the
            // room sees a player standing in it.
            player.m_8999_(world, POS.m_123341_() + 2.5, POS.m_123342_(), POS.m_123343_() + 0.5, 0, 0);

            // Each pass ticks the controller and then ChallengeData's end-of-tick handler; for the
            // horde rush room that is GENERATING_TICKS + 90 passes.
            for (int i = 0; i < ChallengeControllerBlockEntity.GENERATING_TICKS + animationTicks; i++) {
                ChallengeControllerBlockEntity.tick(world, POS, world.m_8055_(POS), controller);
                ChallengeData.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            }

            for (BlockPos gate : gates) {
                assertFalse(world.m_46859_(gate), "gate at " + gate);
            }
        } finally {
            // The player is returned home before the world is marked, so no player is left in a
            // world that is going away.
            player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.m_7731_(POS, Blocks.f_50016_.m_49966_(), 3);
            // ChallengeData ticks once more after the controller is replaced with air and before
            // the vault world is marked for deletion.
            ChallengeData.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
