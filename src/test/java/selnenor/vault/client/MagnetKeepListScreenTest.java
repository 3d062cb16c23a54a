/*
 * Drives the magnet keep list through both sides in one process. The BeforeEach opens the list on
 * the server and writes its MagnetKeepListView into a byte buffer. It then reads the view back to
 * build the client container and screen, the same round trip the open-screen data makes. Each test
 * drops a diamond on the screen's first ghost drop area, then compares the server's kept set with
 * the set held by the screen menu's view. The diamond is forgotten before and after each test, so
 * every test starts without it.
 */
package selnenor.vault.client;

import io.netty.buffer.Unpooled;
import selnenor.vault.client.gui.screen.GhostItemDropScreen;
import selnenor.vault.client.gui.screen.magnet.MagnetKeepListScreen;
import selnenor.vault.container.MagnetKeepListContainer;
import selnenor.vault.item.magnet.MagnetKeepListAccess;
import selnenor.vault.item.magnet.MagnetKeepListView;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Gui job 15: items dropped on the magnet keep list screen go to the server, whose reply updates the open screen. */
class MagnetKeepListScreenTest {

    /**
     * Registry id of the item dropped in every test: its string form goes to forget, and the
     * ResourceLocation is used for set lookups.
     */
    private static final ResourceLocation DIAMOND = Items.f_42415_.getRegistryName();

    private MagnetKeepListScreen screen;

    private static ServerPlayer player() {
        return ClientSide.player();
    }

    /** Opens the list on the server and builds the client's copy from the open-screen data, as the game does. */
    @BeforeEach
    void open() {
        ClientSide.clientSetup();
        // Clears a diamond left by an earlier test before the view is written, so the client copy
        // starts without it.
        MagnetKeepListAccess.forget(player(), DIAMOND.toString());
        MagnetKeepListAccess.open(player());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        MagnetKeepListView.of(player()).write(buf);
        var inventory = ClientSide.joinLocalPlayer().m_150109_();
        // The client container is built from the view decoded out of the buffer, not from the
        // server's object.
        MagnetKeepListContainer menu = new MagnetKeepListContainer(player().f_36096_.f_38840_, inventory, MagnetKeepListView.read(buf));
        // Released right after the read; nothing reads from the buffer later.
        buf.release();
        screen = ClientSide.open(new MagnetKeepListScreen(menu, inventory, new TextComponent(MagnetKeepListAccess.TITLE)));
    }

    @AfterEach
    void close() {
        MagnetKeepListAccess.forget(player(), DIAMOND.toString());
        player().m_6915_();
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
    }

    /**
     * Builds a fresh view of the player's server-side list on each call, so it reflects edits made
     * after the screen opened.
     */
    private static boolean keptOnServer() {
        return MagnetKeepListView.of(player()).keptItemIdSet().contains(DIAMOND);
    }

    @Test
    void droppedItemIsKeptAndTheOpenScreenShowsTheServersList() {
        GhostItemDropScreen.DropArea area = screen.ghostItemDropAreas().get(0);
        area.onDrop().accept(new ItemStack(Items.f_42415_));
        // Drawing the screen after the drop lets it take in the server's reply before the client
        // view is checked.
        ClientSide.draw(screen);

        assertTrue(keptOnServer());
        assertTrue(screen.m_6262_().view().keptItemIdSet().contains(DIAMOND));
    }

    @Test
    void editsWhileAnotherMenuIsOpenAreStoredButNotSent() {
        // Called on the server player before the drop. The test then expects the edit to be stored
        // on the server but not shown in the screen's view.
        player().m_6915_();
        screen.ghostItemDropAreas().get(0).onDrop().accept(new ItemStack(Items.f_42415_));
        assertTrue(keptOnServer());
        // The screen's view still lacks the diamond, because no reply reached it.
        assertFalse(screen.m_6262_().view().keptItemIdSet().contains(DIAMOND));
    }
}
