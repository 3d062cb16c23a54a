/*
 * Tests that the artisan station's menu crosses from server to client, and that an open station
 * counts its stock on the next tick. The first test builds a client by hand: it runs the mod's
 * client setup through reflection, then puts a client level and local player into the Minecraft
 * singleton so that the server's open can end in a screen on that client; its finally clears them
 * again. The second test stays server-side, using the kit to open the station and ticking once.
 */
package selnenor.vault.host;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.host.HostExample;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.client.gui.screen.block.artisan.ArtisanStationScreen;
import selnenor.vault.container.VaultArtisanStationContainer;
import selnenor.vault.container.spi.CurrencyStockMenu;
import selnenor.vault.init.ModBlocks;

import java.lang.reflect.Method;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Menus the host opens: the open reaches the player's client, and an open menu syncs each tick. */
class HostMenusTest {

    @Test
    void clickedStationOpensItsScreenOnTheClient() throws Exception {
        BlockTestKit kit = new BlockTestKit();
        // clientSetup is private and static, so it is looked up by name, made accessible and
        // invoked with a null receiver, before the station is clicked.
        Method clientSetup = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod("clientSetup");
        clientSetup.setAccessible(true);
        clientSetup.invoke(null);
        Minecraft mc = Minecraft.m_91087_();
        ClientPacketListener connection = new ClientPacketListener(mc, HostExample.PLAYER);
        // The client level uses the overworld key and a dimension type spanning y -64 with height
        // 384.
        mc.f_91073_ = new ClientLevel(connection, Level.f_46428_, new DimensionType(-64, 384, false));
        // The chained assignment installs the local player on Minecraft and keeps a reference for
        // the later check of its container.
        LocalPlayer client = mc.f_91074_ = new LocalPlayer(mc, mc.f_91073_, connection);
        try {
            BlockPos pos = kit.place(ModBlocks.VAULT_ARTISAN_STATION);
            ServerPlayer player = kit.player();
            // Calls the game mode's block use directly with a hit at the block's centre on its top
            // face, the path a player's click takes.
            player.f_8941_.m_7179_(player, kit.level(), player.m_21205_(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            VaultArtisanStationContainer server = (VaultArtisanStationContainer) player.f_36096_;
            ArtisanStationScreen screen = assertInstanceOf(ArtisanStationScreen.class, mc.f_91080_);
            VaultArtisanStationContainer menu = screen.m_6262_();
            // The screen's menu must be the client's own copy built from the open message, not the
            // server's object.
            assertNotSame(server, menu);
            assertEquals(menu, client.f_36096_);
            // Matching container ids and start tabs show the client copy was built from what the
            // server sent.
            assertEquals(server.f_38840_, menu.f_38840_);
            assertEquals(server.getStartTab(), menu.getStartTab());
        } finally {
            // Clearing the screen and client fields returns the Minecraft singleton to server-only
            // state for later tests.
            mc.m_91152_(null);
            mc.f_91074_ = null;
            mc.f_91073_ = null;
            kit.player().m_6915_();
            kit.clear();
        }
    }

    @Test
    void openStationCountsItsStockOnTheNextTick() {
        BlockTestKit kit = new BlockTestKit();
        try {
            kit.use(kit.place(ModBlocks.VAULT_ARTISAN_STATION));
            VaultArtisanStationContainer menu = (VaultArtisanStationContainer) kit.player().f_36096_;
            // The stock is expected to be filled only once a tick has passed; on failure the
            // message prints the whole stock map.
            TestHost.get().tick();
            assertTrue(menu.getStock().containsKey(CurrencyStockMenu.stockKey(ModBlocks.VAULT_BRONZE)), menu.getStock().toString());
        } finally {
            kit.player().m_6915_();
            kit.clear();
        }
    }
}
