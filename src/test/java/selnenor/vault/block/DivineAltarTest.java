/*
 * Exercises the divine altar through the kit by using the block with a held stack, ticking it, and
 * saving and loading a god altar's task. After each use the tests read both the altar's held item
 * and the player's held stack, so the swap is seen from both sides. The last test builds anonymous
 * GodAltarTileEntity subclasses directly and loads each of two written tags into a fresh one.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.base.GodAltarTileEntity;
import selnenor.vault.block.entity.DivineAltarTileEntity;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.task.GodAltarTask;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 36: the divine altar swaps the held item for its offering; an offering left on it is consumed after its time, and
 * an empty altar with empty hands does nothing.
 */
class DivineAltarTest {

    private BlockTestKit kit;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
    }

    @AfterEach
    void tearDown() {
        kit.clear();
    }

    @Test
    void offeringIsSwappedWithTheHeldItem() {
        BlockPos pos = kit.place(ModBlocks.DIVINE_ALTAR);
        DivineAltarTileEntity altar = (DivineAltarTileEntity) kit.tile(pos);
        kit.hold(new ItemStack(Items.f_42415_, 3));
        kit.use(pos);
        // The whole stack of 3 moves onto the altar, leaving the hand empty.
        assertEquals(3, altar.getHeldItem().m_41613_());
        assertTrue(kit.held().m_41619_());

        // A second use with a different item puts that item on the altar and hands back the
        // earlier 3.
        kit.hold(new ItemStack(Items.f_42455_));
        kit.use(pos);
        assertTrue(altar.getHeldItem().m_150930_(Items.f_42455_));
        assertTrue(kit.held().m_150930_(Items.f_42415_));
        assertEquals(3, kit.held().m_41613_());
    }

    @Test
    void offeringLeftOnTheAltarIsConsumed() {
        BlockPos pos = kit.place(ModBlocks.DIVINE_ALTAR);
        DivineAltarTileEntity altar = (DivineAltarTileEntity) kit.tile(pos);
        kit.hold(new ItemStack(Items.f_42415_));
        kit.use(pos);
        // Forty ticks must leave the offering in place and the 41st removes it, so the offering is
        // consumed exactly on tick 41.
        for (int t = 0; t < 40; t++) {
            kit.tick(pos);
        }
        assertFalse(altar.getHeldItem().m_41619_());
        kit.tick(pos);
        assertTrue(altar.getHeldItem().m_41619_());
    }

    @Test
    void emptyHandsOnAnEmptyAltarPass() {
        BlockPos pos = kit.place(ModBlocks.DIVINE_ALTAR);
        // With nothing held and nothing on the altar, the use reports PASS.
        assertEquals(InteractionResult.PASS, kit.use(pos));
    }

    @Test
    void aGodAltarKeepsItsTaskWhenSavedAndSendsItToClients() {
        BlockPos pos = kit.place(ModBlocks.DIVINE_ALTAR);
        GodAltarTileEntity altar = new GodAltarTileEntity(ModBlocks.DIVINE_ALTAR_TILE_ENTITY, pos, kit.level().m_8055_(pos)) {};
        UUID altarId = UUID.randomUUID();
        // 1200 ticks left and a random altar id give values the reload must bring back unchanged;
        // the task's third argument is null.
        altar.setTask(new GodAltarTask(VaultGod.IDONA, altarId, null, 1200));

        // Each of the two tags, from m_187480_ and m_5995_, is loaded into its own fresh altar and
        // must carry the god, the altar id and the ticks left.
        for (var tag : new CompoundTag[] {altar.m_187480_(), altar.m_5995_()}) {
            GodAltarTileEntity loaded = new GodAltarTileEntity(ModBlocks.DIVINE_ALTAR_TILE_ENTITY, pos, kit.level().m_8055_(pos)) {};
            loaded.m_142466_(tag);
            assertNotNull(loaded.getTask());
            assertEquals(VaultGod.IDONA, loaded.getTask().getGod());
            assertEquals(altarId, loaded.getTask().getAltarUuid());
            assertEquals(1200, loaded.getTask().getTicksLeft());
        }
    }
}
