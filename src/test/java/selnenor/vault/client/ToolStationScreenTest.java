/*
 * Tests the tool station screen against a server menu from the block test kit. Each test opens the
 * station as the server player, builds the client menu from a buffer filled by hand with the
 * position, a starting tab and a boolean, and opens the screen over it. The first test checks that
 * a shift-clicked tool is taken into the station only after the client clicks the Apply Jewels
 * tab; the second drags a jewel list row and reads the new tray order from the server. Canvas
 * targets are hit by id through CanvasHits.
 */
package selnenor.vault.client;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.client.gui.screen.block.toolstation.ToolStationScreen;
import selnenor.vault.container.ToolStationContainer;
import selnenor.vault.container.ToolStationTab;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Gui job 24: opening the tool station's Apply Jewels tab tells the server, which then takes a shift-clicked tool into the station. */
class ToolStationScreenTest {

    private BlockTestKit kit;

    @AfterEach
    void close() {
        ClientSide.player().m_6915_();
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
        kit.clear();
    }

    /**
     * Quick-moves the first menu slot, from index 0 up, whose item is the tool, then stops; if
     * none holds one it does nothing, so callers check the result themselves.
     */
    private static void shiftClickTool(ToolStationContainer menu, BlockTestKit kit) {
        for (int index = 0; index < menu.f_38839_.size(); index++) {
            if (menu.m_38853_(index).m_7993_().m_41720_() == ModItems.TOOL) {
                menu.m_150399_(index, 0, ClickType.QUICK_MOVE, kit.player());
                return;
            }
        }
    }

    @Test
    void applyTabLetsTheServerTakeTheTool() {
        ClientSide.clientSetup();
        kit = new BlockTestKit();
        BlockPos pos = kit.place(ModBlocks.TOOL_STATION);
        kit.player().m_150109_().m_6836_(9, new ItemStack(ModItems.TOOL));
        kit.use(pos);
        ToolStationContainer served = (ToolStationContainer) kit.player().f_36096_;
        Inventory inventory = ClientSide.joinLocalPlayer().m_150109_();
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The buffer is filled in the order fromNetwork reads it: position, tab, then the boolean;
        // another order would misread the data.
        buf.m_130064_(pos);
        buf.m_130068_(ToolStationTab.MAKE_A_TOOL);
        buf.writeBoolean(false);
        ToolStationContainer menu = ToolStationContainer.fromNetwork(served.f_38840_, inventory, buf);
        ToolStationScreen screen = ClientSide.open(new ToolStationScreen(menu, inventory, new TextComponent("Tool Station")));
        ClientSide.draw(screen);

        // On the Make a Tool tab a shift-clicked tool only moves within the inventory.
        shiftClickTool(served, kit);
        assertTrue(served.getTool().m_41619_());

        // Clicking the tab's hit area changes the tab on the server, after which the same
        // shift-click lands the tool in the station.
        CanvasHits.click(screen, "tab:APPLY_JEWELS");
        shiftClickTool(served, kit);
        assertEquals(ModItems.TOOL, served.getTool().m_41720_());
    }

    @Test
    void draggingAPlanRowPastAnEmptyTraySlotReordersTheStacks() {
        ClientSide.clientSetup();
        kit = new BlockTestKit();
        BlockPos pos = kit.place(ModBlocks.TOOL_STATION);
        kit.use(pos);
        ToolStationContainer served = (ToolStationContainer) kit.player().f_36096_;
        Inventory inventory = ClientSide.joinLocalPlayer().m_150109_();
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130064_(pos);
        buf.m_130068_(ToolStationTab.APPLY_JEWELS);
        buf.writeBoolean(false);
        ToolStationContainer menu = ToolStationContainer.fromNetwork(served.f_38840_, inventory, buf);
        // Tray slot 0 is empty; the two stacks sit in slots 1 and 2, so they are the list's rows 0 and 1.
        for (ToolStationContainer held : new ToolStationContainer[] {served, menu}) {
            // Sizes 1 and 2 tell the two stacks apart after the drag.
            held.m_38853_(trayMenuSlot(held, 1)).m_5852_(new ItemStack(ModItems.JEWEL, 1));
            held.m_38853_(trayMenuSlot(held, 2)).m_5852_(new ItemStack(ModItems.JEWEL, 2));
        }
        ToolStationScreen screen = ClientSide.open(new ToolStationScreen(menu, inventory, new TextComponent("Tool Station")));
        CanvasHits.click(screen, "tab:APPLY_JEWELS");

        // The first row is dragged one row down, below the second.
        CanvasHits.drag(screen, "row:1", 17.0);
        // The stacks end in tray slots 0 and 1 in swapped order: the size-2 stack first, the
        // size-1 stack second, and slot 0 no longer empty.
        assertEquals(2, served.getTray().get(0).m_41613_());
        assertEquals(1, served.getTray().get(1).m_41613_());
    }

    /** The menu slot that shows the given tray slot (workspace slot 1 + tray index). */
    private static int trayMenuSlot(ToolStationContainer menu, int trayIndex) {
        // Scans in menu order for the first slot whose m_150661_ is 1 + trayIndex and whose
        // container is not the player's Inventory; tray index 2 looks for 3. No match fails the
        // test with an AssertionError.
        for (int index = 0; index < menu.f_38839_.size(); index++) {
            if (menu.m_38853_(index).m_150661_() == 1 + trayIndex && !(menu.m_38853_(index).f_40218_ instanceof Inventory)) {
                return index;
            }
        }
        throw new AssertionError("no tray slot " + trayIndex);
    }
}
