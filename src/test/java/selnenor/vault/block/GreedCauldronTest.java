/*
 * Places a greed cauldron and compares its block entity with the placing player's entry in
 * PlayerGreedCauldronData. The demanded item must be set, and it and the remaining amount must
 * match that entry.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.GreedCauldronTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.world.data.PlayerGreedCauldronData;

import static org.junit.jupiter.api.Assertions.*;

/** Job 41: a placed greed cauldron is joined to its owner's shared demand and shows it. */
class GreedCauldronTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own kit, and tearDown
     * clears what it placed.
     */
    private final BlockTestKit kit = new BlockTestKit();

    @AfterEach
    void tearDown() {
        kit.clear();
    }

    @Test
    void placedCauldronShowsTheOwnersDemand() {
        BlockPos pos = kit.place(ModBlocks.GREED_CAULDRON);
        PlayerGreedCauldronData data = PlayerGreedCauldronData.get(kit.level());
        GreedCauldronTileEntity cauldron = (GreedCauldronTileEntity) kit.tile(pos);

        assertNotNull(cauldron.getDemandedItem());
        assertEquals(data.getDemandedItem(kit.player().m_142081_()), cauldron.getDemandedItem());
        assertEquals(data.getRemainingAmount(kit.player().m_142081_()), cauldron.getRemainingAmount());
    }
}
