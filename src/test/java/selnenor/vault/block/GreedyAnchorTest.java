/*
 * Tests the greedy anchor at two tiers. Below greed tier 1, placing it from a stack leaves the
 * spot empty, returns the anchor item and sends a message naming the tier. At tier 1, the anchor's
 * block entity spawns a trader on its sixtieth tick and keeps its id. Using the block then moves
 * that trader onto the anchor. setUp saves the player's tier and tearDown restores it and removes
 * any spawned trader.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.GreedyAnchorTileEntity;
import selnenor.vault.entity.entity.GreedTraderEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.world.data.PlayerGreedTreeData;

import static org.junit.jupiter.api.Assertions.*;

/** Job 42: a greedy anchor needs greed tier 1; placed, it summons the owner's Greed Trader after 60 ticks and a click calls it back. */
class GreedyAnchorTest {

    private BlockTestKit kit;
    private int tierBefore;
    private Entity trader;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
        tierBefore = PlayerGreedTreeData.get(kit.level()).getGreedTier(kit.player());
    }

    @AfterEach
    void tearDown() {
        // Only the summoning test sets a trader; the tier test leaves it null.
        if (trader != null) {
            trader.m_146870_();
        }
        PlayerGreedTreeData.get(kit.level()).setGreedTier(kit.player(), tierBefore);
        kit.clear();
    }

    @Test
    void belowTierOneTheAnchorIsTakenBack() {
        PlayerGreedTreeData.get(kit.level()).setGreedTier(kit.player(), 0);
        int anchors = kit.count(ModBlocks.GREEDY_ANCHOR.m_5456_());
        // The placement runs inside captured so that the messages it sends can be read from
        // kit.output() below.
        BlockPos pos = kit.captured(() -> kit.placeFrom(new net.minecraft.world.item.ItemStack(ModBlocks.GREEDY_ANCHOR)));
        assertTrue(kit.level().m_46859_(pos));
        assertEquals(anchors + 1, kit.count(ModBlocks.GREEDY_ANCHOR.m_5456_()));
        assertTrue(kit.output().contains("Greed Tier 1"), kit.output());
    }

    @Test
    void theSummonedTraderIsCalledBackToTheAnchor() {
        PlayerGreedTreeData.get(kit.level()).setGreedTier(kit.player(), 1);
        BlockPos pos = kit.place(ModBlocks.GREEDY_ANCHOR);
        GreedyAnchorTileEntity anchor = (GreedyAnchorTileEntity) kit.tile(pos);
        // After 59 ticks there must still be no trader; the tick below is the 60th and must spawn
        // it, which pins the delay at exactly 60.
        for (int i = 0; i < 59; i++) kit.tick(pos);
        assertNull(anchor.getTraderUuid());
        kit.tick(pos);
        trader = kit.level().m_8791_(anchor.getTraderUuid());
        assertInstanceOf(GreedTraderEntity.class, trader);

        // Moves the trader 20 blocks east of the anchor so the checks below show a real move back.
        trader.m_6027_(pos.m_123341_() + 20.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        assertEquals(InteractionResult.SUCCESS, kit.use(pos));
        // Centred on the block in x and one block up in y, so the trader stands on top of the
        // anchor.
        assertEquals(pos.m_123341_() + 0.5, trader.m_20185_(), 1e-6);
        assertEquals(pos.m_123342_() + 1.0, trader.m_20186_(), 1e-6);
    }
}
