/*
 * Opens a vanilla anvil placed from an item stack through the server player's game mode and checks
 * that the client shows an AnvilScreen. It fills the two input slots with an "omega" prefix title
 * scroll and 16 of a second item, then shift-clicks the result from the client. The client's game
 * mode is replaced by a MultiPlayerGameMode so that the click goes through it. The fields save the
 * player's f_36078_ and the client's previous game mode so that close can restore both.
 */
package selnenor.vault.client;

import selnenor.vault.TestHost;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.config.PlayerTitlesConfig;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.TitleScrollItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A placed anvil opens its screen on the client, and a shift-click takes a title scroll dyed by the mod's anvil recipe for its level. */
class AnvilScreenTest {

    /**
     * Field initialisers run when JUnit builds the test instance, so these values are captured
     * before the test changes anything.
     */
    private final BlockTestKit kit = new BlockTestKit();
    private final int levels = kit.player().f_36078_;
    private final MultiPlayerGameMode gameModeBefore = Minecraft.m_91087_().f_91072_;

    @AfterEach
    void close() {
        Minecraft.m_91087_().f_91072_ = gameModeBefore;
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
        kit.player().f_36078_ = levels;
        kit.clear();
    }

    @Test
    void aPlacedAnvilDyesATitleScrollForALevel() {
        ClientSide.clientSetup();
        ClientSide.joinLocalPlayer();
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91072_ = new MultiPlayerGameMode(mc, mc.f_91074_.f_108617_);
        ServerPlayer player = kit.player();
        BlockPos pos = kit.placeFrom(new ItemStack(Items.f_42146_));
        player.f_8941_.m_7179_(player, kit.level(), player.m_21205_(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        AnvilMenu menu = assertInstanceOf(AnvilScreen.class, mc.f_91080_).m_6262_();

        ItemStack scroll = new ItemStack(ModItems.TITLE_SCROLL);
        TitleScrollItem.setTitle(scroll, "omega", PlayerTitlesConfig.Affix.PREFIX);
        player.f_36096_.m_38853_(0).m_5852_(scroll);
        player.f_36096_.m_38853_(1).m_5852_(new ItemStack(Items.f_42497_, 16));
        // f_36078_ is set to 0 and then raised by m_6756_(1). The expected 0 after the shift-click
        // therefore shows that the cost of 1 was paid.
        player.f_36078_ = 0;
        player.m_6756_(1);
        // One server tick passes before the menu's value is read, and that value must equal 1.
        TestHost.get().tick();
        assertEquals(1, menu.m_39028_());

        // The client game mode sends a QUICK_MOVE on slot 2, the result slot, using the client
        // menu's f_38840_.
        mc.f_91072_.m_171799_(menu.f_38840_, 2, 0, ClickType.QUICK_MOVE, mc.f_91074_);
        assertEquals(0, player.f_36078_);
        assertTrue(player.f_36096_.m_38853_(0).m_7993_().m_41619_());
        ItemStack dyed = player.m_150109_().f_35974_.stream().filter(stack -> stack.m_150930_(ModItems.TITLE_SCROLL)).findFirst().orElseThrow();
        assertEquals("#B02E26", dyed.m_41783_().m_128461_("color"));
        // The client menu's own result slot must also read empty, not just the server state.
        assertTrue(menu.m_38853_(2).m_7993_().m_41619_(), "the client's anvil shows the result taken");
    }
}
