/*
 * Places two block states in turn, a wooden chest with STORAGE false and a wooden barrel, puts a
 * diamond in slot 0 of its tile entity and calls m_7179_ on the server player's f_8941_ with a hit
 * on the block. The screen the client then holds must be a ContainerScreen whose first slot shows
 * the diamond and whose slot count equals that of the server player's open menu. ClientSide is
 * reached by name through reflection in client; leave closes the screen, leaves and clears the
 * kit's blocks after the test.
 */
package selnenor.vault.client;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.VaultChestBlock;
import selnenor.vault.block.entity.VaultChestTileEntity;
import selnenor.vault.init.ModBlocks;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Vault chests and barrels open the game's chest menus, whose screen the joined client shows with the chest's slots. */
class VaultChestScreenTest {

    /**
     * One kit serves both states in the loop, and its blocks are cleared only in leave.
     */
    private final BlockTestKit kit = new BlockTestKit();

    @AfterEach
    void leave() {
        client("closeScreen");
        client("leaveLocalPlayer");
        kit.clear();
    }

    @Test
    void aClickedVaultChestOrBarrelShowsItsSlotsOnTheClient() {
        for (BlockState state : new BlockState[]{ModBlocks.WOODEN_CHEST.m_49966_().m_61124_(VaultChestBlock.STORAGE, false), ModBlocks.WOODEN_BARREL.m_49966_()}) {
            ContainerScreen screen = assertInstanceOf(ContainerScreen.class, click(state));
            // Slot 0 of the screen's menu must hold the diamond that click put into the tile's
            // slot 0.
            assertTrue(screen.m_6262_().m_38853_(0).m_7993_().m_150930_(Items.f_42415_), "the chest's diamond shows in its first slot");
            // The client menu must have as many slots as the server player's f_36096_ menu, so
            // both sides share one layout.
            assertEquals(kit.player().f_36096_.f_38839_.size(), screen.m_6262_().f_38839_.size());
        }
    }

    private Object click(BlockState state) {
        // Runs for each state, so the client is set up and joined again before every placement.
        client("clientSetup");
        client("joinLocalPlayer");
        BlockPos pos = kit.place(state);
        ((VaultChestTileEntity) kit.tile(pos)).m_6836_(0, new ItemStack(Items.f_42415_));
        // The hit targets the UP face of pos and passes false as its final argument.
        kit.player().f_8941_.m_7179_(kit.player(), kit.level(), kit.player().m_21205_(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        // Returns whatever screen the client holds at this point, possibly null; the caller checks
        // its type.
        return Minecraft.m_91087_().f_91080_;
    }

    /** The client tests' shared client half (selnenor.vault.client.ClientSide). */
    private static void client(String name) {
        try {
            // Finds a no-argument method by name; setAccessible lets non-public ClientSide methods
            // be invoked with a null receiver, as they are static.
            Method method = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(null);
        } catch (ReflectiveOperationException e) {
            // Lookup failures and exceptions thrown inside the invoked method alike arrive here
            // and surface unchecked.
            throw new IllegalStateException(e);
        }
    }
}
