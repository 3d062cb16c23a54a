/*
 * Sets the local player's display skin name to a placeholder, places a unique wardrobe from its
 * item, uses it on the server and opens a client UniqueWardrobeScreen on a container sharing the
 * server menu's f_38840_. The skin tab is chosen, the text field emptied, the player's own name
 * typed in lowercase with spaces around it and the last button clicked. Both the collection data
 * and the tile must then hold the profile's exact name. close restores the saved name and calls
 * m_6915_ on the client player before closing, leaving and clearing the kit.
 */
package selnenor.vault.client;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.entity.UniqueWardrobeTileEntity;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.NineSliceTextInputElement;
import selnenor.vault.client.gui.framework.element.TabElement;
import selnenor.vault.client.gui.screen.block.UniqueWardrobeScreen;
import selnenor.vault.container.UniqueWardrobeContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.world.data.UniqueWardrobeCollectionData;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Gui job 26: the owner sets the wardrobe's display skin by name; the server stores the known profile's name. */
class WardrobeSkinScreenTest {

    /**
     * Assigned in the test and read back by close to restore the player's starting skin name.
     */
    private BlockTestKit kit;
    private UniqueWardrobeCollectionData data;
    private UUID id;
    private String before;

    @AfterEach
    void close() {
        data.setDisplaySkinName(id, before);
        ClientSide.player().m_6915_();
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
        kit.clear();
    }

    @Test
    void ownerSetsTheDisplaySkinByName() {
        ClientSide.clientSetup();
        kit = new BlockTestKit();
        id = ClientSide.player().m_142081_();
        data = UniqueWardrobeCollectionData.get(kit.level());
        // The name held before the test, which close writes back.
        before = data.getDisplaySkinName(id);
        String name = ClientSide.player().m_36316_().getName();
        // A different name is stored first, so the assertions pass only if the screen's submit
        // writes the player's own name.
        data.setDisplaySkinName(id, "Nobody");
        BlockPos pos = kit.placeFrom(ModBlocks.UNIQUE_WARDROBE.m_5456_().m_7968_());
        kit.use(pos);
        // Using the block on the server side must leave a UniqueWardrobeContainer as the player's
        // open menu.
        assertTrue(ClientSide.player().f_36096_ instanceof UniqueWardrobeContainer);
        Inventory inventory = ClientSide.joinLocalPlayer().m_150109_();
        // Built with the server menu's f_38840_, the level and pos, and true as the last argument.
        UniqueWardrobeContainer menu = new UniqueWardrobeContainer(ClientSide.player().f_36096_.f_38840_, kit.level(), pos, inventory, true);
        UniqueWardrobeScreen screen = ClientSide.open(new UniqueWardrobeScreen(menu, inventory, new TextComponent("Wardrobe")));

        // The skin tab is the lower of the two tabs on the right edge.
        List<TabElement> tabs = ClientSide.elements(screen, TabElement.class).stream()
                .filter(tab -> tab.x() >= screen.getGuiLeft() + 20).toList();
        // Only tabs at least 20 units right of the gui's left edge are kept; the last of them is
        // taken as the skin tab.
        ClientSide.click(screen, tabs.get(tabs.size() - 1));
        ClientSide.draw(screen);
        NineSliceTextInputElement<?> input = ClientSide.elements(screen, NineSliceTextInputElement.class).get(0);
        ClientSide.click(screen, input);
        // END, then twenty BACKSPACE presses, clear a field of up to twenty characters before
        // typing.
        screen.m_7933_(org.lwjgl.glfw.GLFW.GLFW_KEY_END, 0, 0);
        for (int i = 0; i < 20; i++) {
            screen.m_7933_(org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        }
        // Typed in lowercase with a space on each side, while the assertions expect the profile's
        // exact name back.
        ClientSide.type(screen, " " + name.toLowerCase() + " ");
        List<NineSliceButtonElement<?>> buttons = ClientSide.buttons(screen);
        // The last button on the screen submits the typed name.
        ClientSide.click(screen, buttons.get(buttons.size() - 1));

        assertEquals(name, data.getDisplaySkinName(id));
        // The tile at pos must show the same name as the collection data.
        assertEquals(name, ((UniqueWardrobeTileEntity) kit.tile(pos)).getDisplaySkinName());
    }
}
