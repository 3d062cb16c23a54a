/*
 * Checks that using a station block on the server opens its screen on the client, and that the
 * screen stays tied to the block entity in the client's level. click joins a client and places the
 * block. It then calls m_7179_ on the server player's f_8941_ at the block's centre, facing up,
 * and returns the screen the Minecraft instance holds afterwards. The tests cover which screen
 * type opens, a treasure container's revealed slot and taking its item, closing when the player
 * walks away, and an owner change reaching the open screen. After each test the client leaves and
 * the placed blocks are cleared.
 */
package selnenor.vault.client;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.TestHost;
import selnenor.vault.block.entity.TreasureContainerTileEntity;
import selnenor.vault.block.entity.UnboxingStationTileEntity;
import selnenor.vault.client.gui.screen.block.EtchingApplicationTableScreen;
import selnenor.vault.client.gui.screen.block.TreasureContainerScreen;
import selnenor.vault.client.gui.screen.block.UnboxingStationScreen;
import selnenor.vault.client.gui.screen.block.cardbinder.CardBinderScreen;
import selnenor.vault.init.ModBlocks;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Stations whose client menu or screen reads the station's block entity in the client's level. */
class StationScreensTest {

    /**
     * One kit per test instance, so the clear in the teardown removes only this test's blocks.
     */
    private final BlockTestKit kit = new BlockTestKit();

    @AfterEach
    void leave() {
        WalkKit.leaveClient();
        kit.clear();
    }

    /**
     * Set by click, so it holds the position of the most recently placed station.
     */
    private BlockPos pos;

    /**
     * Returns Object so that assertInstanceOf can both check the screen's type and cast it.
     */
    private Object click(Block block) {
        WalkKit.joinClient();
        pos = kit.place(block);
        kit.player().f_8941_.m_7179_(kit.player(), kit.level(), kit.player().m_21205_(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        return Minecraft.m_91087_().f_91080_;
    }

    @Test
    void clickedStationsOpenTheirScreensOnTheClient() {
        assertInstanceOf(CardBinderScreen.class, click(ModBlocks.CARD_BINDER));
        WalkKit.draw(assertInstanceOf(EtchingApplicationTableScreen.class, click(ModBlocks.ETCHING_APPLICATION_TABLE)));
    }

    @Test
    void theTreasureContainersRevealReachesItsScreenAndItsTreasureIsTakenThroughIt() {
        TreasureContainerScreen screen = assertInstanceOf(TreasureContainerScreen.class, click(ModBlocks.TREASURE_CONTAINER));
        ((TreasureContainerTileEntity) kit.tile(pos)).m_6836_(0, new ItemStack(Items.f_42415_));
        // The reveal is checked only after twenty host ticks have run.
        for (int tick = 0; tick < 20; tick++) {
            TestHost.get().tick();
        }
        assertTrue(screen.m_6262_().isSlotRevealed(0));
        assertTrue(screen.m_6262_().m_38853_(0).m_7993_().m_150930_(Items.f_42415_));
        // The player takes the diamond out through the screen and closes it: the server's menu does the same.
        Minecraft mc = Minecraft.m_91087_();
        // A client game mode exists only for the click and the close, because the screen sends its
        // slot click through it. finally clears it again.
        mc.f_91072_ = new MultiPlayerGameMode(mc, mc.f_91074_.f_108617_);
        try {
            Slot slot = screen.m_6262_().m_38853_(0);
            // Slot coordinates are relative to the window and a slot is 16 px wide, so adding 8
            // clicks its centre.
            screen.m_6375_(screen.getGuiLeft() + slot.f_40220_ + 8, screen.getGuiTop() + slot.f_40221_ + 8, 0);
            screen.m_7379_();
        } finally {
            mc.f_91072_ = null;
        }
        // The server's slot is empty and the kit counts exactly one of the item, so the item moved
        // to the player rather than being duplicated or lost.
        assertTrue(((TreasureContainerTileEntity) kit.tile(pos)).m_8020_(0).m_41619_());
        assertEquals(1, kit.count(Items.f_42415_));
    }

    @Test
    void aStationsScreenClosesWhenThePlayerWalksAway() {
        assertInstanceOf(TreasureContainerScreen.class, click(ModBlocks.TREASURE_CONTAINER));
        // Moves the server player 50 blocks along x from the station. One tick later the client is
        // expected to show no screen.
        kit.player().m_6027_(pos.m_123341_() + 50.0, pos.m_123342_(), pos.m_123343_());
        TestHost.get().tick();
        assertNull(Minecraft.m_91087_().f_91080_);
    }

    @Test
    void anUpdatedStationReachesTheOpenScreensBlockEntity() {
        UnboxingStationScreen screen = assertInstanceOf(UnboxingStationScreen.class, click(ModBlocks.UNBOXING_STATION));
        UUID owner = UUID.randomUUID();
        ((UnboxingStationTileEntity) kit.tile(pos)).setOwnerId(owner);
        // The owner is set on the server block entity and read back through the client menu's
        // block entity with no tick in between.
        assertEquals(owner, screen.m_6262_().getTileEntity().getOwnerId());
    }
}
