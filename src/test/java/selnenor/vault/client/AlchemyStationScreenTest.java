/*
 * Opens an alchemy table on the server through the kit and puts a fresh bottle in slot 0 of the
 * table block entity's left inventory. It then builds a client container and screen for the same
 * position on the joined local player, draws the screen and clicks the effect hit area by name.
 * The assertion reads the stack from the table block entity taken from the kit, so the click has
 * to change that entity's contents.
 */
package selnenor.vault.client;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.entity.AlchemyTableTileEntity;
import selnenor.vault.client.gui.screen.block.alchemy.AlchemyStationScreen;
import selnenor.vault.container.AlchemyTableContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.bottle.BottleItem;
import selnenor.vault.item.bottle.PotionEffect;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Gui job 31: clicking an unlocked effect on the alchemy station puts it into the selected slot of the potion on the table. */
class AlchemyStationScreenTest {

    private BlockTestKit kit;

    /**
     * Teardown runs in this order: the server player's menu is closed, then the screen, then the
     * local player leaves, and finally the kit is cleared.
     */
    @AfterEach
    void close() {
        ClientSide.player().m_6915_();
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
        kit.clear();
    }

    @Test
    void clickedEffectGoesIntoThePotionsSlot() {
        ClientSide.clientSetup();
        kit = new BlockTestKit();
        BlockPos pos = kit.place(ModBlocks.ALCHEMY_TABLE);
        kit.use(pos);
        AlchemyTableTileEntity table = (AlchemyTableTileEntity) kit.tile(pos);
        ItemStack potion = BottleItem.create();
        table.getLeftInside().m_6836_(0, potion);
        Inventory inventory = ClientSide.joinLocalPlayer().m_150109_();
        // The client menu reuses f_38840_ from the server menu that kit.use opened, so both menus
        // carry the same value.
        AlchemyTableContainer menu = new AlchemyTableContainer(kit.player().f_36096_.f_38840_, kit.level(), pos, inventory);
        AlchemyStationScreen screen = ClientSide.open(new AlchemyStationScreen(menu, inventory, new TextComponent("Alchemy Table")));
        ClientSide.draw(screen);

        CanvasHits.click(screen, "alchemy:effect:mana_surge");

        ItemStack onTable = table.getLeftInside().m_8020_(0);
        // Slot 0 of the bottle now on the table must hold MANA_SURGE.
        assertEquals(Optional.of(PotionEffect.MANA_SURGE), BottleItem.getSlotEffect(onTable, 0));
    }
}
