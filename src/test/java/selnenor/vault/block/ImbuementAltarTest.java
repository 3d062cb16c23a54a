/*
 * Covers three ways that using an imbuement altar can go. Placing the block gives an unlocked
 * altar that opens an ImbuementAltarContainer and starts the player at EMPTY. Placing its default
 * state gives a LOCKED altar, and using it leaves the player's own menu in place. An altar whose
 * saved data lists the player as ALREADY_IMBUED sends a refusal message and opens nothing.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.ImbuementAltarTileEntity;
import selnenor.vault.container.ImbuementAltarContainer;
import selnenor.vault.init.ModBlocks;

import static org.junit.jupiter.api.Assertions.*;

/** Job 9: a placed imbuement altar opens for the player; a locked altar, or one the player already used, refuses. */
class ImbuementAltarTest {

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
    void placedAltarOpensAndStartsTheSessionEmpty() {
        BlockPos pos = kit.place(ModBlocks.IMBUEMENT_ALTAR);
        assertFalse(kit.level().m_8055_(pos).m_61143_(ImbuementAltarBlock.LOCKED));
        kit.use(pos);
        assertInstanceOf(ImbuementAltarContainer.class, kit.player().f_36096_);
        assertEquals(ImbuementAltarTileEntity.ImbuementState.EMPTY,
                ((ImbuementAltarTileEntity) kit.tile(pos)).getState(kit.player().m_142081_()));
    }

    @Test
    void lockedAltarDoesNothing() {
        // Placing the default state rather than the block gives the LOCKED variant, as the next
        // line checks.
        BlockPos pos = kit.place(ModBlocks.IMBUEMENT_ALTAR.m_49966_());
        assertTrue(kit.level().m_8055_(pos).m_61143_(ImbuementAltarBlock.LOCKED));
        kit.use(pos);
        // f_36096_ still being the same object as f_36095_ shows that no new menu was opened.
        assertSame(kit.player().f_36095_, kit.player().f_36096_);
    }

    @Test
    void playerAlreadyImbuedIsToldOffInsteadOfGettingTheMenu() {
        BlockPos pos = kit.place(ModBlocks.IMBUEMENT_ALTAR);
        // Edits the block entity's saved tag, adding one Entries record for this player, and loads
        // it back. The state is stored by ordinal, so the entry's meaning follows the order of
        // ImbuementState.
        CompoundTag saved = kit.tile(pos).m_187480_();
        CompoundTag entry = new CompoundTag();
        entry.m_128362_("Player", kit.player().m_142081_());
        entry.m_128405_("State", ImbuementAltarTileEntity.ImbuementState.ALREADY_IMBUED.ordinal());
        ListTag entries = new ListTag();
        entries.add(entry);
        saved.m_128365_("Entries", entries);
        kit.tile(pos).m_142466_(saved);

        kit.use(pos);
        assertTrue(kit.output().contains("You may not use this imbuement altar again"), kit.output());
        assertSame(kit.player().f_36095_, kit.player().f_36096_);
    }
}
