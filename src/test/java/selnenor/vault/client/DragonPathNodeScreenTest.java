/*
 * Places a dragon path node with BlockTestKit and uses it as a creative server player. It then
 * builds the client screen around the same menu id and position and drives it with clicks and key
 * presses. Save sends the typed key, the index and the visualise toggle to the node's block
 * entity, which is read back through node(). close() returns the player to survival, then clears
 * the blocks, the screen and the local player.
 */
package selnenor.vault.client;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.entity.challenge.DragonPathNodeBlockEntity;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.NineSliceTextInputElement;
import selnenor.vault.client.gui.framework.element.ToggleButtonElement;
import selnenor.vault.client.gui.screen.block.DragonPathNodeScreen;
import selnenor.vault.container.DragonPathNodeContainer;
import selnenor.vault.init.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Gui job 37: a builder in creative edits a dragon path node in its screen; Save sends the edit to the server. */
class DragonPathNodeScreenTest {

    private BlockTestKit kit;
    private BlockPos pos;
    private DragonPathNodeScreen screen;

    private ServerPlayer player() {
        return kit.player();
    }

    /** The node is used on the server, and the client builds its screen from the node's position, as the game does. */
    @BeforeEach
    void openNode() {
        ClientSide.clientSetup();
        kit = new BlockTestKit();
        pos = kit.place(ModBlocks.DRAGON_PATH_NODE);
        // Creative is set before the use, and the use must answer CONSUME.
        player().m_143403_(GameType.CREATIVE);
        assertEquals(InteractionResult.CONSUME, kit.use(pos));
        var inventory = ClientSide.joinLocalPlayer().m_150109_();
        // The client menu takes its id from the player's server-side menu, so both sides share one
        // id.
        DragonPathNodeContainer menu = new DragonPathNodeContainer(player().f_36096_.f_38840_, ClientSide.mc().f_91073_, pos, inventory);
        screen = ClientSide.open(new DragonPathNodeScreen(menu, inventory, new TextComponent("Dragon Path Node")));
    }

    @AfterEach
    void close() {
        player().m_143403_(GameType.SURVIVAL);
        kit.clear();
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
    }

    private DragonPathNodeBlockEntity node() {
        return (DragonPathNodeBlockEntity) kit.tile(pos);
    }

    /** Save and Close: the first plain button under the Visualise toggle. */
    private static NineSliceButtonElement<?> saveButton(DragonPathNodeScreen screen) {
        // Takes the first button that is not a toggle, in the order ClientSide.buttons lists them.
        return ClientSide.buttons(screen).stream().filter(button -> !(button instanceof ToggleButtonElement)).findFirst().orElseThrow();
    }

    /** Clicks into the field, clears it and types the text, as a player would. */
    private void typeInto(NineSliceTextInputElement<?> input, String text) {
        ClientSide.click(screen, input);
        // Moves the cursor to the end, then eight backspaces clear the field; longer text would
        // not be fully erased.
        screen.m_7933_(GLFW.GLFW_KEY_END, 0, 0);
        for (int i = 0; i < 8; i++) {
            screen.m_7933_(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        }
        ClientSide.type(screen, text);
    }

    @Test
    void savedKeyIndexAndVisualiseReachTheNode() {
        // Index 1 is the path index field and index 0 the path key field, in the order elements
        // lists them.
        List<NineSliceTextInputElement> inputs = ClientSide.elements(screen, NineSliceTextInputElement.class);
        typeInto(inputs.get(1), "3");
        // The spaces around the key are trimmed on save: " north " is stored as north.
        typeInto(inputs.get(0), " north ");
        // The first toggle is Visualise; one click turns it on.
        ClientSide.click(screen, ClientSide.elements(screen, ToggleButtonElement.class).get(0));
        ClientSide.click(screen, saveButton(screen));

        assertEquals("north", node().getPathKey());
        assertEquals(3, node().getPathIndex());
        assertTrue(node().isVisualising());
        // Save also closes the screen.
        assertNull(ClientSide.mc().f_91080_);
    }

    @Test
    void unreadableIndexSavesZeroAndSurvivalPlayersCannotEdit() {
        // Starts at 5, so a saved 0 shows the field was read rather than left unchanged.
        node().setPathIndex(5);
        List<NineSliceTextInputElement> inputs = ClientSide.elements(screen, NineSliceTextInputElement.class);
        // A lone minus cannot be read as a number, so the index saves as 0.
        typeInto(inputs.get(1), "-");
        typeInto(inputs.get(0), "east");
        ClientSide.click(screen, saveButton(screen));
        assertEquals("east", node().getPathKey());
        assertEquals(0, node().getPathIndex());

        // Back in survival, a second screen is opened with menu id 1; its save leaves the key at
        // east, so a survival edit is refused.
        player().m_143403_(GameType.SURVIVAL);
        DragonPathNodeScreen again = ClientSide.open(new DragonPathNodeScreen(
                new DragonPathNodeContainer(1, ClientSide.mc().f_91073_, pos, ClientSide.mc().f_91074_.m_150109_()),
                ClientSide.mc().f_91074_.m_150109_(), new TextComponent("Dragon Path Node")));
        // typeInto acts on the screen field, so the field must point at the new screen before
        // typing.
        screen = again;
        typeInto(ClientSide.elements(again, NineSliceTextInputElement.class).get(0), "west");
        ClientSide.click(again, saveButton(again));
        assertEquals("east", node().getPathKey());
    }
}
