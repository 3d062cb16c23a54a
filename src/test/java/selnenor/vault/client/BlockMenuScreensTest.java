/*
 * Each test places a block through the kit, opens it with kit.use, and then drives the screen that
 * appears on the joined client, clicking buttons by their label or slots by their position. The
 * wardrobe test swaps the worn and hotbar sets through its tabs and toggles solid render. The
 * spirit extractor test checks that only the extractor whose stored profile is the player's gives
 * back its items. The tool vise test takes the pickaxe out through the screen and the coal through
 * a server-side shift-click. Setup and teardown run in a fixed order so that each test starts
 * joined and leaves no screen or game mode behind.
 */
package selnenor.vault.client;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.entity.SpiritExtractorTileEntity;
import selnenor.vault.block.entity.ToolViseTile;
import selnenor.vault.block.entity.WardrobeTileEntity;
import selnenor.vault.client.gui.screen.block.SpiritExtractorScreen;
import selnenor.vault.client.gui.screen.block.ToolViseScreen;
import selnenor.vault.client.gui.screen.block.WardrobeScreen;
import selnenor.vault.container.WardrobeContainer;
import selnenor.vault.init.ModBlocks;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The wardrobe, spirit extractor and tool vise, clicked by the player, show their screens on the joined client, which act. */
class BlockMenuScreensTest {

    private BlockTestKit kit;

    /**
     * Client setup comes first, then the kit is made, and the local player joins last.
     */
    @BeforeEach
    void join() {
        ClientSide.clientSetup();
        kit = new BlockTestKit();
        ClientSide.joinLocalPlayer();
    }

    @AfterEach
    void leave() {
        // The tool vise test installs its own game mode, and it is set back to null here before
        // the screen closes.
        Minecraft.m_91087_().f_91072_ = null;
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
        kit.clear();
    }

    /**
     * The screen is read right after kit.use, so the test expects opening to have shown it by
     * then.
     */
    private Screen open(BlockPos pos) {
        kit.use(pos);
        return Minecraft.m_91087_().f_91080_;
    }

    private static Button button(Screen screen, String label) {
        // The first button whose message text exactly equals label is taken, and orElseThrow fails
        // the test if none matches.
        return ClientSide.elements(screen, Button.class).stream().filter(b -> b.m_6035_().getString().equals(label)).findFirst().orElseThrow();
    }

    private static void press(Screen screen, String label) {
        Button button = button(screen, label);
        // The click lands 2 pixels right of and below the button's corner, which puts the point
        // inside the button.
        ClientSide.click(screen, button.f_93620_ + 2, button.f_93621_ + 2);
    }

    @Test
    void theWardrobesTabsSwapTheShownSet() {
        BlockPos pos = kit.place(ModBlocks.WARDROBE);
        WardrobeTileEntity wardrobe = (WardrobeTileEntity) kit.tile(pos);
        kit.player().m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42476_));
        // The item in inventory slot 1 is later moved by the hotbar tab's Swap into the wardrobe's
        // hotbar slot 1.
        kit.player().m_150109_().m_6836_(1, new ItemStack(Items.f_42430_));

        Screen gear = assertInstanceOf(WardrobeScreen.class, open(pos));
        press(gear, "Swap");
        assertTrue(wardrobe.getEquipment(EquipmentSlot.HEAD).m_150930_(Items.f_42476_));
        assertTrue(kit.player().m_6844_(EquipmentSlot.HEAD).m_41619_());

        // Pressing the Hotbar tab replaces the screen, so the new screen is read from the client
        // instead of reusing gear.
        press(gear, "Hotbar");
        WardrobeScreen hotbar = assertInstanceOf(WardrobeScreen.class, Minecraft.m_91087_().f_91080_);
        assertInstanceOf(WardrobeContainer.Hotbar.class, hotbar.m_6262_());
        press(hotbar, "Swap");
        assertTrue(wardrobe.getHotbarItems().getStackInSlot(1).m_150930_(Items.f_42430_));
        assertTrue(kit.player().m_150109_().m_8020_(1).m_41619_());
        press(hotbar, "Solid Render");
        assertTrue(wardrobe.isSolidRender());
    }

    /**
     * Builds a spirit extractor stack whose BlockEntityTag holds the owner profile under
     * "GameProfile" and one stack of 3 under "Items", so that placing it loads both into the block
     * entity.
     */
    private static ItemStack extractorHolding(GameProfile owner) {
        CompoundTag data = new CompoundTag();
        data.m_128365_("GameProfile", NbtUtils.m_129230_(new CompoundTag(), owner));
        ListTag items = new ListTag();
        items.add(new ItemStack(Items.f_42415_, 3).m_41739_(new CompoundTag()));
        data.m_128365_("Items", items);
        ItemStack stack = new ItemStack(ModBlocks.SPIRIT_EXTRACTOR);
        stack.m_41700_("BlockEntityTag", data);
        return stack;
    }

    @Test
    void theSpiritExtractorRecoversItemsForTheirOwnerOnly() {
        BlockPos others = kit.placeFrom(extractorHolding(new GameProfile(UUID.randomUUID(), "Other")));
        BlockPos own = kit.placeFrom(extractorHolding(kit.player().m_36316_()));

        // Recover items on another player's extractor gives nothing and leaves its profile in
        // place.
        press(assertInstanceOf(SpiritExtractorScreen.class, open(others)), "Recover items");
        assertEquals(0, kit.count(Items.f_42415_));
        assertTrue(((SpiritExtractorTileEntity) kit.tile(others)).getGameProfile().isPresent());

        Screen screen = assertInstanceOf(SpiritExtractorScreen.class, open(own));
        press(screen, "Recover items");
        assertEquals(3, kit.count(Items.f_42415_));
        assertTrue(((SpiritExtractorTileEntity) kit.tile(own)).getGameProfile().isEmpty());
        // The button must be inactive once the owner's items have been recovered.
        assertFalse(button(screen, "Recover items").f_93623_, "the screen is laid out again with nothing left to recover");
    }

    @Test
    void theToolVisesItemsAreTakenThroughItsScreen() {
        // Each stack's saved tag gets a Slot byte equal to the list size before it is added, so
        // the two stacks receive 0 and then 1.
        ListTag items = new ListTag();
        for (ItemStack stack : new ItemStack[]{new ItemStack(Items.f_42385_), new ItemStack(Items.f_42413_, 100)}) {
            CompoundTag item = stack.m_41739_(new CompoundTag());
            item.m_128344_("Slot", (byte) items.size()); // the pickaxe, then the first of the six slots
            items.add(item);
        }
        CompoundTag data = new CompoundTag();
        data.m_128365_("Items", items);
        ItemStack vise = new ItemStack(ModBlocks.TOOL_VISE);
        vise.m_41700_("BlockEntityTag", data);
        BlockPos pos = kit.placeFrom(vise);
        ToolViseTile tile = (ToolViseTile) kit.tile(pos);
        // The player's inventory is emptied so that the counts below see only items that came from
        // the vise.
        kit.player().m_150109_().m_6211_();

        ToolViseScreen screen = assertInstanceOf(ToolViseScreen.class, open(pos));
        Minecraft mc = Minecraft.m_91087_();
        // A client game mode is needed so that slot clicks on the screen are sent to the server
        // menu.
        mc.f_91072_ = new MultiPlayerGameMode(mc, mc.f_91074_.f_108617_);
        // The test clicks menu slot m_6643_() and then the menu's last slot, each 8 pixels in from
        // the slot's corner relative to the screen's left and top.
        for (int index : new int[]{tile.getInventory().m_6643_(), screen.m_6262_().f_38839_.size() - 1}) {
            Slot slot = screen.m_6262_().m_38853_(index);
            ClientSide.click(screen, screen.getGuiLeft() + slot.f_40220_ + 8, screen.getGuiTop() + slot.f_40221_ + 8);
        }
        assertEquals(1, kit.count(Items.f_42385_));
        assertTrue(tile.getPickaxe().m_41619_());

        kit.player().f_36096_.m_150399_(0, 0, ClickType.QUICK_MOVE, kit.player()); // a shift-click on the coal
        // All 100 coal must reach the emptied inventory, and vise slot 0 must be left empty.
        assertEquals(100, kit.count(Items.f_42413_));
        assertTrue(tile.getInventory().m_8020_(0).m_41619_());
    }
}
