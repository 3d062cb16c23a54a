/*
 * Opens a vault enchanter from the server player, stocks its tile with one item in the main slot
 * and 64 of another in the emerald slot, sets the player's f_36078_ to 0 and passes one purchase's
 * level cost to m_6756_. After a host tick, a screen tick and a draw, a click at the centre of the
 * first row must put enchantment f_44986_ at level 1 on the item and bring f_36078_ back to 0. The
 * row must then be disabled, and enabled again once the player is in CREATIVE. close resets the
 * game mode and f_36078_, then the client, then the kit's blocks.
 */
package selnenor.vault.client;

import selnenor.vault.TestHost;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.entity.VaultEnchanterTileEntity;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.VerticalScrollClipContainer;
import selnenor.vault.client.gui.screen.block.VaultEnchanterScreen;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.EnchantmentEntry;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The enchanter's screen reads the levels and game mode the server sent the client, and buys with them. */
class VaultEnchanterScreenTest {

    private final BlockTestKit kit = new BlockTestKit();
    /**
     * Read when the test instance is built, before the test changes it, so close can put it back.
     */
    private final int levels = kit.player().f_36078_;

    @AfterEach
    void close() {
        kit.player().m_143403_(GameType.SURVIVAL);
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
        kit.player().f_36078_ = levels;
        kit.clear();
    }

    @Test
    void theScreenBuysWithTheClientPlayersLevels() {
        ClientSide.clientSetup();
        ClientSide.joinLocalPlayer();
        ServerPlayer player = kit.player();
        BlockPos pos = kit.place(ModBlocks.VAULT_ENCHANTER);
        player.f_8941_.m_7179_(player, kit.level(), player.m_21205_(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        VaultEnchanterScreen screen = assertInstanceOf(VaultEnchanterScreen.class, Minecraft.m_91087_().f_91080_);
        VaultEnchanterTileEntity tile = (VaultEnchanterTileEntity) kit.tile(pos);
        // The tile is stocked only after the screen is open; a host tick, m_96624_ and a draw
        // follow before the screen is used.
        tile.getInventory().m_6836_(0, new ItemStack(Items.f_42430_));
        tile.getEmeraldInventory().m_6836_(0, new ItemStack(Items.f_42616_, 64));
        player.f_36078_ = 0;
        // The amount passed is the cost of level 1 of the same enchantment, which pays for exactly
        // one purchase.
        player.m_6756_(new EnchantmentEntry(Enchantments.f_44986_, 1).getCost().levels());
        TestHost.get().tick();
        screen.m_96624_();
        ClientSide.draw(screen);

        // The first row, Unbreaking I, at its place in the list (padded by 2).
        VerticalScrollClipContainer<?> list = ClientSide.elements(screen, VerticalScrollClipContainer.class).get(0);
        NineSliceButtonElement<?> row = ClientSide.buttons(screen).get(0);
        // Row coordinates are inside the scroll list, so the list origin and its 2-unit padding
        // are added, then half the row's size to hit its centre; a list at (100, 40) and a row at
        // (0, 0) of 80 by 20 give a click at (142, 52).
        ClientSide.click(screen, list.x() + 2 + row.x() + row.width() / 2.0, list.y() + 2 + row.y() + row.height() / 2.0);
        assertEquals(1, EnchantmentHelper.m_44843_(Enchantments.f_44986_, tile.getInventory().m_8020_(0)));
        // The purchase spends every level given, leaving none.
        assertEquals(0, player.f_36078_);

        // With no levels left, a creative player still may buy.
        TestHost.get().tick();
        screen.m_96624_();
        ClientSide.draw(screen);
        // Another tick, screen tick and draw refresh the row; with 0 levels it must be disabled.
        assertTrue(ClientSide.buttons(screen).get(0).isDisabled());
        player.m_143403_(GameType.CREATIVE);
        // Switching to CREATIVE must enable the same button with no further tick or draw.
        assertFalse(ClientSide.buttons(screen).get(0).isDisabled());
    }
}
