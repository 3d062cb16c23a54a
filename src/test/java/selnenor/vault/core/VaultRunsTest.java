/*
 * Drives whole runs through the real entry path. stepIn builds a 5x5 frame at CENTRE in the home
 * level, uses an altar crystal on its edge, waits 101 ticks and then calls the portal block at the
 * centre with the host's player. It returns the vault id read from the portal's tile entity. Each
 * test then checks where the player ended up and what the vault recorded. Every test hands that id
 * to cleanUp in a finally block, and the id is still null there when stepIn threw before
 * returning.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.VaultPortalTileEntity;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.VaultRoyaleObjective;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.ClassicVaultRoyaleCrystalLayout;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.item.crystal.objective.VaultRoyaleCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Runs: who a lit portal takes in, leaving a run through the start room's portal, and the royale boss room. */
class VaultRunsTest {

    /**
     * Centre of the 5x5 frame, 700 blocks along both x and z from the 0.5, 70, 0.5 spot where
     * cleanUp leaves the player.
     */
    private static final BlockPos CENTRE = new BlockPos(700, 70, 700);

    @Test
    void aRunnerTheVaultRefusesStaysWhereTheyAre() {
        VaultRoyaleCrystalObjective royale = new VaultRoyaleCrystalObjective();
        CompoundTag nbt = new CompoundTag();
        // A minimum level of 1000 puts the vault above the host's player, so the portal must turn
        // them away; the vault is still registered, because its id is looked up below.
        nbt.m_128405_("min_level", 1000);
        royale.readNbt(nbt);
        ServerPlayer player = TestHost.get().getPlayer();
        // Stays null until stepIn returns, so if the run never opened, cleanUp only resets the
        // player and the frame.
        UUID id = null;
        try {
            id = stepIn(crystal -> crystal.setObjective(royale));
            // orElseThrow: a refused runner must still leave a registered vault behind, or the
            // test fails here.
            Vault vault = ServerVaults.get(id).orElseThrow();
            assertSame(home(), player.m_183503_(), "the runner under the vault's level is not sent in");
            // Not being a listener is the vault's side of the refusal, next to the player staying
            // in the home level.
            assertFalse(vault.get(Vault.LISTENERS).contains(player.m_142081_()));
        } finally {
            cleanUp(id);
        }
    }

    @Test
    void aSneakingRunnerLeavesThroughTheStartPortal() {
        ServerPlayer player = TestHost.get().getPlayer();
        UUID id = null;
        player.m_20331_(true); // the monolith vault's mobs could kill him before he leaves
        try {
            id = stepIn(crystal -> crystal.setObjective(new MonolithCrystalObjective()));
            Vault vault = ServerVaults.get(id).orElseThrow();
            VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
            assertSame(world, player.m_183503_());
            // The start room's portal is the first VaultPortalTileEntity among the vault world's
            // block entities; the test fails if there is none.
            BlockPos portal = world.blockEntities().stream().filter(VaultPortalTileEntity.class::isInstance)
                    .findFirst().orElseThrow().m_58899_();
            // Waits the same 101 ticks that stepIn waits before it calls a portal.
            for (int i = 0; i < 101; i++) {
                TestHost.get().tick();
            }
            // Set just before the portal call, because the test's premise is a sneaking runner;
            // finally resets it together with the flag set above.
            player.m_20260_(true);
            BlockState state = world.m_8055_(portal);
            // Calls the portal block's m_7892_ directly with the player, as stepIn does, rather
            // than moving the player into it.
            state.m_60734_().m_7892_(state, world, portal, player);

            assertSame(home(), player.m_183503_(), "the runner is sent home");
            // Leaving this way must be recorded as BAILED in the runner's stats, which are looked
            // up by the player's id.
            assertEquals(Completion.BAILED, vault.get(Vault.STATS).get(player.m_142081_()).getCompletion());
        } finally {
            // Both flags are reset even when an assertion failed, so later tests do not inherit
            // them.
            player.m_20260_(false);
            player.m_20331_(false);
            cleanUp(id);
        }
    }

    @Test
    void theRoyaleBossRoomIsBuiltBeforeTheRunnersArrive() {
        VaultRoyaleCrystalObjective royale = new VaultRoyaleCrystalObjective();
        CompoundTag level = new CompoundTag();
        // min_level 0 lets any runner in, unlike the refusal test.
        level.m_128405_("min_level", 0);
        royale.readNbt(level);
        ClassicVaultRoyaleCrystalLayout layout = new ClassicVaultRoyaleCrystalLayout();
        CompoundTag grid = new CompoundTag();
        // A small grid, tunnel_span 1 and radius 3, with the boss room drawn from the named pool.
        grid.m_128405_("tunnel_span", 1);
        grid.m_128405_("radius", 3);
        grid.m_128359_("boss_room_pool", "the_vault:vault/rooms/special/boss");
        layout.readNbt(grid);
        ServerPlayer player = TestHost.get().getPlayer();
        UUID id = null;
        try {
            id = stepIn(crystal -> crystal.setObjective(royale).setLayout(layout));
            Vault vault = ServerVaults.get(id).orElseThrow();
            VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
            VaultRoyaleObjective objective = vault.get(Vault.OBJECTIVES).getAll(VaultRoyaleObjective.class).get(0);
            objective.set(VaultRoyaleObjective.DUST_PROGRESS, objective.get(VaultRoyaleObjective.DUST_TARGET)); // the crown fragments fed
            // The pillar is placed by hand at x + 1 from the player's position, then used with the
            // f_41583_ stack in the main hand, hitting its UP face.
            BlockPos pillar = player.m_142538_().m_142082_(1, 0, 0);
            world.m_7731_(pillar, ModBlocks.VAULT_ROYALE_PILLAR.m_49966_(), 3);
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.f_8941_.m_7179_(player, world, ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pillar), Direction.UP, pillar, false));

            // The centre is read only after the pillar is used; the test expects the room to be in
            // place by then.
            BlockPos centre = objective.get(VaultRoyaleObjective.BOSS_ROOM_CENTER);
            // The check is made on the player's block position, within 50.0 of the room's centre.
            assertTrue(player.m_142538_().m_123314_(centre, 50.0), "the runners are sent to the boss room");
            // The runner's feet are level with the boss's: on the floor found at the room's centre, not in it.
            BlockPos feet = new BlockPos(centre.m_123341_(), player.m_142538_().m_123342_(), centre.m_123343_());
            assertTrue(world.m_8055_(feet.m_7495_()).m_60767_().m_76333_() && world.m_8055_(feet).m_60795_(), "the runner stands on the boss room's floor");
        } finally {
            cleanUp(id);
        }
    }

    /**
     * The server's m_129783_ level, where the frame is built and where a refused or leaving runner
     * is expected to be.
     */
    private static ServerLevel home() {
        return TestHost.get().getServer().m_129783_();
    }

    /** Lights a floor frame with an altar crystal (given the objective and so on), and walks the host's player into it. */
    private static UUID stepIn(Consumer<CrystalData> crystalData) {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = home();
        // Altar output for a vault rock, asked for on the player's id; orElseThrow fails the test
        // if the config gives nothing.
        ItemStack crystal = ModConfigs.VAULT_ALTAR.getOutput(new ItemStack(ModItems.VAULT_ROCK), player.m_142081_()).orElseThrow().m_41777_();
        // Read, changed by the caller, then written back in that order, so the stack carries the
        // caller's objective and layout when it is used on the frame.
        CrystalData data = CrystalData.read(crystal);
        crystalData.accept(data);
        data.write(crystal);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // A cell is on the ring when either offset is ±2: for (-2, 0) the dx test holds,
                // so it gets polished vault stone, while the 3x3 from -1 to 1 gets
                // Blocks.f_50016_.
                boolean ring = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                home.m_7731_(CENTRE.m_142082_(dx, 0, dz), ring ? ModBlocks.POLISHED_VAULT_STONE.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
            }
        }
        // (-2, 0, 0) is the middle of the ring's west edge; the click aims at its centre raised by
        // 0.5, on the UP face.
        BlockPos frame = CENTRE.m_142082_(-2, 0, 0);
        player.m_21008_(InteractionHand.MAIN_HAND, crystal);
        player.f_8941_.m_7179_(player, home, crystal, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(frame).m_82520_(0, 0.5, 0), Direction.UP, frame, false));
        for (int i = 0; i < 101; i++) {
            TestHost.get().tick(); // the portal's entry cooldown
        }
        // Puts the player on the middle of the frame, CENTRE plus 0.5 on x and z, before the
        // portal block is called.
        player.m_8999_(home, CENTRE.m_123341_() + 0.5, CENTRE.m_123342_(), CENTRE.m_123343_() + 0.5, 0, 0);
        BlockState portal = home.m_8055_(CENTRE);
        portal.m_60734_().m_7892_(portal, home, CENTRE, player);
        // The cast fails the test if lighting left no VaultPortalTileEntity at CENTRE.
        return ((VaultPortalTileEntity) home.m_7702_(CENTRE)).getVaultId();
    }

    private static void cleanUp(UUID id) {
        ServerPlayer player = TestHost.get().getPlayer();
        // The kick runs only for a vault that still exists and still lists the player, so a
        // refused or already returned runner is skipped.
        if (id != null && ServerVaults.get(id).map(vault -> vault.get(Vault.LISTENERS).contains(player.m_142081_())).orElse(false)) {
            TestHost.run("/the_vault vault kick"); // the runner leaves as a runner does (a royale hands back the skills it took)
        }
        ServerLevel home = home();
        // Whatever happened in the vault, the player ends at 0.5, 70, 0.5 in the home level.
        player.m_8999_(home, 0.5, 70, 0.5, 0, 0);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // The whole 5x5, ring included, is overwritten, so no frame or portal block stays
                // at CENTRE into the next test.
                home.m_7731_(CENTRE.m_142082_(dx, 0, dz), Blocks.f_50016_.m_49966_(), 3);
            }
        }
        if (id != null) {
            // Only a vault that still exists has its world marked for deletion, and one host tick
            // follows the marking.
            ServerVaults.get(id).flatMap(ServerVaults::getWorld).ifPresent(VirtualWorld::markForDeletion);
            TestHost.get().tick();
        }
    }
}
