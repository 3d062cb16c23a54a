/*
 * Runs the relic crafting table from end to end across a served menu and a client screen. The same
 * dust and fragment stacks go into inventory slots 9 and 10 of both the kit's server player and
 * the joined local player. The client menu reuses the served menu's f_38840_ value, and the result
 * is checked on the served menu. The screen clicks the second tab, the first recipe slot and the
 * craft button in turn.
 */
package selnenor.vault.block;

import selnenor.vault.client.gui.framework.element.ButtonElement;
import selnenor.vault.client.gui.framework.element.CraftingSelectorElement;
import selnenor.vault.client.gui.framework.element.SelectableFakeItemSlotElement;
import selnenor.vault.client.gui.framework.element.TabElement;
import selnenor.vault.client.gui.framework.element.spi.ISpatialElement;
import selnenor.vault.client.gui.screen.block.RelicCraftingTableScreen;
import selnenor.vault.container.RelicCraftingTableContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Gui job 22 / blocks job 20 (relic crafting table): on the Trails tab the table lists the trail recipes the server
 * synced; picking the first and pressing craft makes the trail on the server from the player's dust and fragment.
 */
class RelicCraftingTableScreenTest {

    private static void click(net.minecraft.client.gui.screens.Screen screen, ISpatialElement element) {
        // Clicks the element's centre, at x plus half its width and y plus half its height, then
        // draws the screen again.
        Screens.click(screen, element.x() + element.width() / 2.0, element.y() + element.height() / 2.0);
        Screens.draw(screen);
    }

    @Test
    void theTrailsTabCraftsATrailFromTheInventory() {
        Screens.clientSetup();
        BlockTestKit kit = new BlockTestKit();
        try {
            ItemStack[] materials = {new ItemStack(ModItems.COSMIC_DUST, 5), new ItemStack(ModItems.COMPANION_RELIC_FRAGMENT, 2)};
            for (int i = 0; i < materials.length; i++) {
                kit.player().m_150109_().m_6836_(9 + i, materials[i].m_41777_());
            }
            BlockPos pos = kit.place(ModBlocks.RELIC_CRAFTING_TABLE);
            kit.use(pos);
            RelicCraftingTableContainer served = (RelicCraftingTableContainer) kit.player().f_36096_;
            LocalPlayer local = Screens.joinLocalPlayer();
            for (int i = 0; i < materials.length; i++) {
                local.m_150109_().m_6836_(9 + i, materials[i].m_41777_());
            }
            RelicCraftingTableContainer menu = new RelicCraftingTableContainer(served.f_38840_, kit.level(), pos, local.m_150109_());
            local.f_36096_ = menu;
            RelicCraftingTableScreen screen = Screens.open(new RelicCraftingTableScreen(menu, local.m_150109_(), new TextComponent("Relic Crafting Table")));

            click(screen, Screens.elements(screen, TabElement.class).get(1)); // Trails
            CraftingSelectorElement<?> selector = Screens.elements(screen, CraftingSelectorElement.class).get(0);
            SelectableFakeItemSlotElement<?> first = selector.getSlotElements().get(0); // placed inside the scrolled list
            // The slot's x and y are offsets inside the selector, so the selector's position is
            // added to them, and 9 more is added to land inside the slot.
            Screens.click(screen, selector.x() + first.x() + 9.0, selector.y() + first.y() + 9.0);
            ButtonElement<?> craft = Screens.elements(screen, ButtonElement.class).get(0);
            // The button must be enabled before it is clicked, or the later assertions would fail
            // for the wrong reason.
            assertFalse(craft.isDisabled());
            click(screen, craft);

            assertSame(ModItems.COMPANION_PARTICLE_TRAIL, served.getResultSlot().m_7993_().m_41720_());
            // Dust falls from five to two and fragments from two to one, so the trail took three
            // dust and one fragment.
            assertEquals(2, kit.count(ModItems.COSMIC_DUST));
            assertEquals(1, kit.count(ModItems.COMPANION_RELIC_FRAGMENT));
        } finally {
            // This runs even when an assertion fails: m_6915_ is called on the server player, the
            // client player leaves, and the kit is cleared.
            kit.player().m_6915_();
            Screens.leave();
            kit.clear();
        }
    }
}
