/*
 * Places the ascension forge and the royale crate with a block kit, uses each one, and checks the
 * type of the player's open container. The jewel pouch test builds a client level and a local
 * player around a new connection, uses the pouch for the server player, and checks the client's
 * current screen. The tear-down clears the screen, player and level on the shared Minecraft
 * instance so this client state does not carry into other tests.
 */
package selnenor.vault.item;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.host.HostExample;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.client.gui.screen.JewelPouchSelectionScreen;
import selnenor.vault.container.AscensionForgeContainer;
import selnenor.vault.container.inventory.RoyaleLootCrateContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/** The ascension forge and the royale loot crate open their menus; a used jewel pouch shows its picks. */
class OpenersTest {

    private final BlockTestKit kit = new BlockTestKit();

    @AfterEach
    void tearDown() {
        // Clears the screen before the player and level are dropped, because it was opened against
        // them.
        Minecraft.m_91087_().m_91152_(null);
        Minecraft.m_91087_().f_91074_ = null;
        Minecraft.m_91087_().f_91073_ = null;
        kit.clear();
    }

    @Test
    void theAscensionForgeOpensItsMenu() {
        kit.use(kit.place(ModBlocks.ASCENSION_FORGE));
        assertInstanceOf(AscensionForgeContainer.class, kit.player().f_36096_);
    }

    @Test
    void theRoyaleLootCrateOpensItsMenu() {
        BlockPos pos = kit.place(ModBlocks.ROYALE_CRATE);
        kit.use(pos);
        assertInstanceOf(RoyaleLootCrateContainer.class, kit.player().f_36096_);
    }

    @Test
    void aUsedJewelPouchShowsItsPicks() {
        Minecraft mc = Minecraft.m_91087_();
        // A bare connection and client level are enough for the local player to exist, which the
        // screen check needs.
        ClientPacketListener connection = new ClientPacketListener(mc, HostExample.PLAYER);
        mc.f_91073_ = new ClientLevel(connection, Level.f_46428_, new DimensionType(-64, 384, false));
        LocalPlayer local = new LocalPlayer(mc, mc.f_91073_, connection);
        mc.f_91074_ = local;
        ServerPlayer player = kit.player();
        ItemStack pouch = new ItemStack(ModItems.JEWEL_POUCH);
        kit.hold(pouch);
        // What the inventory sync shows the client: the same stack in its hand, in the same hotbar slot.
        local.m_150109_().f_35977_ = player.m_150109_().f_35977_;
        local.m_21008_(InteractionHand.MAIN_HAND, pouch);

        // The pouch is used on the server side only, and the check then reads the screen from the
        // client instance set up above.
        ModItems.JEWEL_POUCH.m_7203_(player.f_19853_, player, InteractionHand.MAIN_HAND);

        assertInstanceOf(JewelPouchSelectionScreen.class, mc.f_91080_);
    }
}
