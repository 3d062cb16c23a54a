/*
 * Drives the unboxing station as its owner and as a stranger. The owner's use takes one pouch from
 * a held stack of two. A tick then queues the pouch and rolls the current pack's cards. After the
 * station's menu is opened, a claim message for index 0 empties the queue and drops a jewel at the
 * station. A station given a random owner id must take nothing from a held stack of packs and open
 * no menu.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.UnboxingStationTileEntity;
import selnenor.vault.container.UnboxingStationContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.UnboxingStationClaimMessage;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Job 23: the owner feeds a jewel pouch into the unboxing station, it is queued and rolled, and a claim pays out. */
class UnboxingStationTest {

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
    void ownerInsertsAJewelPouchThenClaimsAJewel() {
        BlockPos pos = kit.place(ModBlocks.UNBOXING_STATION);
        UnboxingStationTileEntity station = (UnboxingStationTileEntity) kit.tile(pos);
        // The placer becomes the owner, which is what lets this player feed and open the station.
        assertEquals(kit.player().m_142081_(), station.getOwnerId());

        kit.hold(new ItemStack(ModItems.JEWEL_POUCH, 2));
        kit.use(pos);
        // Only one of the two held pouches is taken per use.
        assertEquals(1, kit.held().m_41613_());
        // Queuing and rolling happen on a tick, not on use, so the queue is checked only after
        // this tick.
        kit.tick(pos);
        assertEquals(1, station.getQueueSize());
        assertFalse(station.getCurrentPackCards().isEmpty());
        assertEquals(1, kit.count(ModItems.JEWEL_POUCH));

        kit.hold(ItemStack.f_41583_);
        kit.use(pos);
        assertInstanceOf(UnboxingStationContainer.class, kit.player().f_36096_);
        // The claim goes through the network layer, and the checks right after it expect it to be
        // handled before this call returns in the test setup.
        ModNetwork.sendToServer(new UnboxingStationClaimMessage(0, false));

        assertEquals(0, station.getQueueSize());
        assertTrue(kit.drops(pos).stream().anyMatch(s -> s.m_150930_(ModItems.JEWEL)), kit.drops(pos).toString());
    }

    @Test
    void strangerCanNeitherFeedNorOpenIt() {
        BlockPos pos = kit.place(ModBlocks.UNBOXING_STATION);
        UnboxingStationTileEntity station = (UnboxingStationTileEntity) kit.tile(pos);
        // A random owner id makes the test player a stranger to this station.
        station.setOwnerId(UUID.randomUUID());

        kit.hold(new ItemStack(ModItems.BOOSTER_PACK, 2));
        kit.use(pos);
        assertEquals(2, kit.held().m_41613_());
        kit.hold(ItemStack.f_41583_);
        kit.use(pos);
        // f_36096_ still being the same object as f_36095_ shows that no station menu was opened.
        assertSame(kit.player().f_36095_, kit.player().f_36096_);
    }
}
