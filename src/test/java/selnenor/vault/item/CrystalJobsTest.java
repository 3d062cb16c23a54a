/*
 * Drives vault crystals through the calls a player's actions make: a crystal workbench block is
 * placed, opened through its block's m_6227_ call and filled through its slots, and then its
 * result slot is clicked. Other tests build vaults from Time Trial crystal data through
 * VaultFactory, and round-trip a pool template preset through NBT. Every test shares the one
 * player and level from TestHost, and clear() resets that player's open menu and inventory after
 * each test. The workbench tests each place the block at their own position and set it back to
 * Blocks.f_50016_ in a finally block, whatever the outcome.
 */
package selnenor.vault.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.block.entity.CrystalWorkbenchWorkspace;
import selnenor.vault.container.CrystalWorkbenchContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.VaultCrystalItem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Vault crystals (job 8 of items-gear-skills): customised at the crystal workbench as the player does it. */
class CrystalJobsTest {

    /**
     * Calls TestHost.get() once before any test runs; the helpers below call it again on each
     * access instead of caching the player or level.
     */
    @BeforeAll
    static void start() {
        TestHost.get();
    }

    static ServerPlayer player() {
        return TestHost.get().getPlayer();
    }

    static ServerLevel level() {
        return TestHost.get().getServer().m_129783_();
    }

    /**
     * Runs after every test. m_6915_ is called only when f_36096_ is not the inventory menu
     * f_36095_, that is, when a test left another menu current. After that, m_6211_ is called on
     * the inventory, so stacks from one test are not counted by the next.
     */
    @AfterEach
    void clear() {
        if (player().f_36096_ != player().f_36095_) {
            player().m_6915_();
        }
        player().m_150109_().m_6211_();
    }

    /**
     * Stores the given id on a new sigil stack through SigilItem.setSigilId; the workbench tests
     * read that id back from the crystal with CrystalData.read(...).getSigil().
     */
    static ItemStack sigil(String id) {
        ItemStack sigil = new ItemStack(selnenor.vault.init.ModItems.SIGIL);
        SigilItem.setSigilId(sigil, id);
        return sigil;
    }

    /**
     * Sets the workbench block state at pos with flag 3 and reads the state back from the level.
     * It then calls that block's m_6227_ with the player, the main hand and a hit on the top face
     * at the block's centre. The menu is taken from f_36096_ and cast, so the test fails here if
     * no CrystalWorkbenchContainer was opened. Callers must close the menu and clear the block
     * themselves.
     */
    static CrystalWorkbenchContainer openWorkbench(BlockPos pos) {
        level().m_7731_(pos, ModBlocks.CRYSTAL_WORKBENCH.m_49966_(), 3);
        BlockState state = level().m_8055_(pos);
        state.m_60734_().m_6227_(state, level(), pos, player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        return (CrystalWorkbenchContainer) player().f_36096_;
    }

    // Job 8: a crystal and a sigil in the workbench show the sigilled crystal; taking it uses up crystal and sigil.
    @Test
    void workbenchPutsASigilOnTheCrystal() {
        // Each workbench test uses its own position (x 340 here, x 344 in the next test), so the
        // blocks they place never overlap.
        BlockPos pos = new BlockPos(340, 64, 340);
        try {
            CrystalWorkbenchContainer bench = openWorkbench(pos);
            // The crystal is given level 20 so that the preview check can show the level survives
            // the sigil being added.
            bench.getCrystalSlot().m_5852_(VaultCrystalItem.create(data -> data.getProperties().setLevel(20)));
            bench.getSocketSlot(CrystalWorkbenchWorkspace.Socket.SIGIL).m_5852_(sigil("test_sigil"));
            // Called once both inputs are in place and before the preview is read; the asserts
            // rely on getModifyResult reflecting the current slots after this call.
            bench.m_38946_();

            ItemStack preview = bench.getModifyResult();
            assertFalse(preview.m_41619_());
            assertEquals("test_sigil", CrystalData.read(preview).getSigil());
            assertEquals(20, CrystalData.read(preview).getProperties().getLevel().orElse(0));

            // A PICKUP click on the result slot puts the result on the carried stack read back by
            // m_142621_. The asserts then check that both the crystal and the sigil socket were
            // emptied.
            bench.m_150399_(CrystalWorkbenchContainer.MODIFY_RESULT_SLOT_INDEX, 0, ClickType.PICKUP, player());
            ItemStack taken = bench.m_142621_();
            assertEquals("test_sigil", CrystalData.read(taken).getSigil());
            assertTrue(bench.getCrystal().m_41619_());
            assertTrue(bench.getSocketItem(CrystalWorkbenchWorkspace.Socket.SIGIL).m_41619_());
            // Resets the carried stack to ItemStack.f_41583_ before the finally block closes the
            // menu.
            bench.m_142503_(ItemStack.f_41583_);
        } finally {
            // Runs even when an assert failed: m_6915_ is called and the position is set back to
            // Blocks.f_50016_, so later tests see the level unchanged.
            player().m_6915_();
            level().m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    // Job 8: a crystal takes one sigil only, and an unmodifiable crystal takes none.
    @Test
    void workbenchRefusesASecondSigil() {
        BlockPos pos = new BlockPos(344, 64, 340);
        try {
            CrystalWorkbenchContainer bench = openWorkbench(pos);
            // The crystal already carries sigil "first". With "second" in the socket, the preview
            // must be empty and m_8010_ on the result slot must refuse the player.
            bench.getCrystalSlot().m_5852_(VaultCrystalItem.create(data -> data.setSigil("first")));
            bench.getSocketSlot(CrystalWorkbenchWorkspace.Socket.SIGIL).m_5852_(sigil("second"));
            bench.m_38946_();
            assertTrue(bench.getModifyResult().m_41619_());
            assertFalse(bench.getModifyResultSlot().m_8010_(player()));
        } finally {
            player().m_6915_();
            level().m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /**
     * Builds a crystal whose objective is a TimeTrialCrystalObjective wrapping
     * NullCrystalObjective.INSTANCE. Nothing claims it here, which is why the unclaimed test can
     * use it as returned.
     */
    static ItemStack timeTrialCrystal() {
        return VaultCrystalItem.create(data -> data.setObjective(
                new selnenor.vault.item.crystal.objective.TimeTrialCrystalObjective(selnenor.vault.item.crystal.objective.NullCrystalObjective.INSTANCE)));
    }

    // Job 9: a Time Trial crystal is claimed by the player who first carries it, and the vault built from it runs the
    // Time Trial objective for that player on its own clock.
    @Test
    void timeTrialCrystalBuildsATimeTrialVault() {
        ItemStack crystal = timeTrialCrystal();
        // The crystal is put in slot 0 and m_41666_ is called for that slot. This is the step that
        // claims it for the player, and it must happen before VaultFactory reads the crystal's
        // data.
        player().m_150109_().m_6836_(0, crystal);
        crystal.m_41666_(level(), player(), 0, false);

        // The vault built from the claimed data must hold exactly one TimeTrialObjective and use a
        // TimeTrialTimer as its CLOCK.
        var vault = selnenor.vault.core.vault.VaultFactory.create(selnenor.vault.core.Version.latest(), CrystalData.read(crystal), player());
        assertEquals(1, vault.get(selnenor.vault.core.vault.Vault.OBJECTIVES)
                .getAll(selnenor.vault.core.vault.objective.TimeTrialObjective.class).size());
        assertTrue(vault.get(selnenor.vault.core.vault.Vault.CLOCK) instanceof selnenor.vault.core.vault.time.TimeTrialTimer);
    }

    // Job 9: an unclaimed Time Trial crystal cannot build a vault.
    @Test
    void unclaimedTimeTrialCrystalIsRefused() {
        // Read straight from a fresh stack that never sat in an inventory, so the crystal has no
        // claim and create must throw IllegalStateException.
        CrystalData unclaimed = CrystalData.read(timeTrialCrystal());
        org.junit.jupiter.api.Assertions.assertThrows(IllegalStateException.class,
                () -> selnenor.vault.core.vault.VaultFactory.create(selnenor.vault.core.Version.latest(), unclaimed, player()));
    }

    // Job 9: a personal vault preset's region pool that has a key is saved and read back with that key.
    @Test
    void aPresetPoolComesBackWithItsKey() {
        // The key is looked up from TEMPLATE_POOL for the plain room id. The assertNotNull below
        // makes sure the final equality is not simply two null keys.
        var key = selnenor.vault.core.vault.VaultRegistry.TEMPLATE_POOL.getKey(selnenor.vault.VaultMod.id("vault/rooms/plain"));
        var preset = new selnenor.vault.item.crystal.layout.preset.PoolTemplatePreset(selnenor.vault.core.world.generator.layout.VaultLayout.PieceType.ROOM,
                new selnenor.vault.core.world.template.data.TemplatePool().setKey(key));

        var read = new selnenor.vault.item.crystal.layout.preset.PoolTemplatePreset();
        // Round trip: the Optional from writeNbt must be present, and a preset built with the
        // no-argument constructor must read it back with the same pool key.
        read.readNbt(preset.writeNbt().orElseThrow());

        org.junit.jupiter.api.Assertions.assertNotNull(key);
        assertEquals(key, read.getPool().getKey());
    }
}
