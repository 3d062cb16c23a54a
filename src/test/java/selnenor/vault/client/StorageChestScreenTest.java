/*
 * Tests the storage chest's client screen against a live server-side chest placed by the block
 * test kit. Each test places a chest with VaultChestBlock.STORAGE set, opens it as the server
 * player, and moves a stack from the player's inventory into the chest's per-player storage with a
 * quick-move click. The first test clicks the screen's only glyph button twice and reads the slot
 * filters straight from the server storage. The second types into the search box while the pointer
 * hovers a stored item and checks that the item stays in storage.
 */
package selnenor.vault.client;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.VaultChestBlock;
import selnenor.vault.block.entity.VaultStorageChestTileEntity;
import selnenor.vault.block.storage.VaultStorageChestInventory;
import selnenor.vault.client.gui.framework.element.GlyphButtonElement;
import selnenor.vault.client.gui.framework.element.NineSliceTextInputElement;
import selnenor.vault.client.gui.screen.block.VaultStorageChestScreen;
import selnenor.vault.container.VaultStorageChestContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;

import io.netty.buffer.Unpooled;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Gui job 17: the storage chest's slot-filter button records the stored items as slot filters, and clears them again. */
class StorageChestScreenTest {

    private BlockTestKit kit;

    /**
     * Runs after each test: calls m_6915_ on the player, closes the screen, drops the local
     * player, then clears the kit, so each test must assign kit before it can fail.
     */
    @AfterEach
    void close() {
        ClientSide.player().m_6915_();
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
        kit.clear();
    }

    @Test
    void slotFilterButtonRecordsAndClearsFilters() {
        ClientSide.clientSetup();
        kit = new BlockTestKit();
        // The kit returns the position it placed the block at; later calls use it to open the
        // chest and fetch its tile.
        BlockPos pos = kit.place(ModBlocks.LIVING_CHEST.m_49966_().m_61124_(VaultChestBlock.STORAGE, true));
        kit.use(pos);
        // Using the block left the server player with the chest's menu open, and the cast expects
        // that menu to be a VaultStorageChestContainer.
        VaultStorageChestContainer served = (VaultStorageChestContainer) kit.player().f_36096_;
        VaultStorageChestTileEntity chest = (VaultStorageChestTileEntity) kit.tile(pos);
        // Inventory slot 9 is the first main-inventory slot after the hotbar.
        kit.player().m_150109_().m_6836_(9, new ItemStack(Items.f_42415_, 64));
        // Menu indexes below getSlotCount() belong to the chest, so this index is the first player
        // slot; the test relies on it showing inventory slot 9, and the quick move should send the
        // stack to storage slot 0.
        served.m_150399_(served.getKind().getSlotCount(), 0, ClickType.QUICK_MOVE, kit.player());
        // Storage is kept per player, so the chest is asked for the kit player's own inventory.
        VaultStorageChestInventory storage = chest.getStorageFor(kit.player());
        assertEquals(Items.f_42415_, storage.m_8020_(0).m_41720_());

        // The client builds its copy of the menu from the open data the server wrote.
        Inventory inventory = ClientSide.joinLocalPlayer().m_150109_();
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // readFromOpenData must read the fields in the order writeOpenData wrote them, or the
        // client menu is built from misread data.
        VaultStorageChestContainer.writeOpenData(buf, chest, true);
        VaultStorageChestContainer menu = VaultStorageChestContainer.readFromOpenData(served.f_38840_, inventory, buf);
        VaultStorageChestScreen screen = ClientSide.open(new VaultStorageChestScreen(menu, inventory, new TextComponent("Living Chest")));

        // Exactly one glyph button is expected, so index 0 is the slot-filter button.
        List<GlyphButtonElement> glyphs = ClientSide.elements(screen, GlyphButtonElement.class);
        assertEquals(1, glyphs.size());
        // Storage slot 0 holds the stack, so its filter becomes that item; slot 1 is empty and
        // gets no filter.
        ClientSide.click(screen, glyphs.get(0));
        assertEquals(Items.f_42415_, storage.getSlotFilter(0));
        assertNull(storage.getSlotFilter(1));

        // A second click on the same button clears every filter, so the button toggles.
        ClientSide.click(screen, glyphs.get(0));
        assertFalse(storage.hasSlotFilters());
    }

    @Test
    void typingTheDropKeyIntoTheSearchBoxThrowsNothing() {
        ClientSide.clientSetup();
        kit = new BlockTestKit();
        BlockPos pos = kit.place(ModBlocks.GILDED_CHEST.m_49966_().m_61124_(VaultChestBlock.STORAGE, true));
        ClientSide.joinLocalPlayer();
        kit.use(pos);
        VaultStorageChestContainer served = (VaultStorageChestContainer) kit.player().f_36096_;
        kit.player().m_150109_().m_6836_(9, new ItemStack(ModItems.JEWEL));
        served.m_150399_(served.getKind().getSlotCount(), 0, ClickType.QUICK_MOVE, kit.player());
        served.m_38946_();
        VaultStorageChestInventory storage = ((VaultStorageChestTileEntity) kit.tile(pos)).getStorageFor(kit.player());
        // Here the screen is not built by hand: the local player joined before the block was used,
        // and the open screen is read from the client.
        VaultStorageChestScreen screen = (VaultStorageChestScreen) ClientSide.mc().f_91080_;
        Minecraft mc = ClientSide.mc();
        // A game mode is installed only for the key presses below; the finally block sets it back
        // to null so later tests find none.
        mc.f_91072_ = new MultiPlayerGameMode(mc, mc.f_91074_.f_108617_);
        try {
            // Clicking the first text input gives the search box focus, so the key press and
            // character go to it.
            ClientSide.click(screen, ClientSide.elements(screen, NineSliceTextInputElement.class).get(0));
            // The pointer rests over the stored jewel while "q" is typed into the search box.
            Slot slot = screen.m_6262_().m_38853_(0);
            // One render with the pointer at the slot's origin plus 8 on both axes puts it over
            // that slot before the keys arrive.
            screen.m_6305_(new PoseStack(), screen.getGuiLeft() + slot.f_40220_ + 8, screen.getGuiTop() + slot.f_40221_ + 8, 0.0F);
            screen.m_7933_(81, 0, 0);
            screen.m_5534_('q', 0);
        } finally {
            mc.f_91072_ = null;
        }
        // The jewel is still in storage slot 0, so the key typed into the search box did not act
        // on the hovered slot.
        assertEquals(ModItems.JEWEL, storage.m_8020_(0).m_41720_());
    }
}
