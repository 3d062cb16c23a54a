/*
 * Checks, through a placed void crucible and the server-bound keep-list message, that the player's
 * magnet keep list gains an item when it is kept, loses it when it is forgotten, and ignores an id
 * that names no registered item. Each test builds a fresh BlockTestKit. tearDown removes the
 * tested item from the stored list so that saved data does not carry into the next test.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.container.MagnetKeepListContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundMagnetKeepListMessage;
import selnenor.vault.world.data.MagnetKeepListData;

import static org.junit.jupiter.api.Assertions.*;

/** Job 4: the void crucible opens the magnet keep list, where the player adds and removes kept items. */
class VoidCrucibleTest {

    private BlockTestKit kit;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
    }

    @AfterEach
    void tearDown() {
        // This runs before kit.clear() because keepList() reads its level and player from the kit.
        keepList().remove(Items.f_42415_.getRegistryName());
        kit.clear();
    }

    private MagnetKeepListData keepList() {
        // The list is fetched again on every call rather than cached, so each assertion sees the
        // stored state after the last message was handled.
        return MagnetKeepListData.get(kit.level().m_142572_(), kit.player().m_142081_());
    }

    @Test
    void keepListRemembersChosenItemsUntilForgotten() {
        BlockPos pos = kit.place(ModBlocks.VOID_CRUCIBLE);
        kit.use(pos);
        assertInstanceOf(MagnetKeepListContainer.class, kit.player().f_36096_);
        assertFalse(keepList().keeps(Items.f_42415_));

        // The item is sent as an id string. The next assertion expects the keep to be applied by
        // the time sendToServer returns.
        ModNetwork.sendToServer(ServerboundMagnetKeepListMessage.keep("minecraft:diamond"));
        assertTrue(keepList().keeps(Items.f_42415_));

        ModNetwork.sendToServer(ServerboundMagnetKeepListMessage.forget("minecraft:diamond"));
        assertFalse(keepList().keeps(Items.f_42415_));
    }

    @Test
    void unknownItemIdsAreNotKept() {
        BlockPos pos = kit.place(ModBlocks.VOID_CRUCIBLE);
        kit.use(pos);
        // The test compares the size before and after instead of expecting zero, because the
        // player's list may already hold other ids.
        int before = keepList().keptItemIds().size();
        ModNetwork.sendToServer(ServerboundMagnetKeepListMessage.keep("minecraft:no_such_item"));
        assertEquals(before, keepList().keptItemIds().size());
    }
}
