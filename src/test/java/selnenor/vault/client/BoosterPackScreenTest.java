/*
 * Checks the booster-pack pick screen against the hosted server player's inventory. Before each
 * test every slot is copied aside and overwritten, and a stack of two packs carrying three set
 * outcomes is put in the main hand. After each test the screen is closed and the saved slots are
 * written back to the same indexes. count sums an item's stack sizes over all slots, so the tests
 * can see which outcome a pick granted and how many packs remain.
 */
package selnenor.vault.client;

import selnenor.vault.client.gui.screen.BoosterPackSelectionScreen;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.BoosterPackItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Gui job 13: the player picks one card of an opened booster pack; closing without a pick takes nothing. */
class BoosterPackScreenTest {

    /**
     * Holds one saved stack per slot index, so restoreInventory can put each one back where it
     * came from.
     */
    private final List<ItemStack> inventoryBefore = new ArrayList<>();
    private ItemStack pack;

    private static ServerPlayer player() {
        return ClientSide.player();
    }

    @BeforeEach
    void holdAnOpenedPack() {
        ClientSide.host();
        Inventory inventory = player().m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            inventoryBefore.add(inventory.m_8020_(i).m_41777_());
            inventory.m_6836_(i, ItemStack.f_41583_);
        }
        // Two packs, so using one leaves a count of 1 that the test can still read from the main
        // hand.
        pack = new ItemStack(ModItems.BOOSTER_PACK, 2);
        // The outcomes are set in column order; the middle one is the card the centre click is
        // expected to grant.
        BoosterPackItem.setOutcomes(pack, List.of(new ItemStack(Items.f_42415_), new ItemStack(Items.f_42416_), new ItemStack(Items.f_42417_)));
        player().m_21008_(InteractionHand.MAIN_HAND, pack);
    }

    @AfterEach
    void restoreInventory() {
        ClientSide.closeScreen();
        Inventory inventory = player().m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            inventory.m_6836_(i, inventoryBefore.get(i));
        }
    }

    /**
     * Adds up the stack sizes of every slot that holds the item, so stacks split across slots
     * count together.
     */
    private static int count(Item item) {
        Inventory inventory = player().m_150109_();
        int n = 0;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            if (inventory.m_8020_(i).m_150930_(item)) {
                n += inventory.m_8020_(i).m_41613_();
            }
        }
        return n;
    }

    @Test
    void clickedColumnGivesThatCardAndUsesOnePack() {
        BoosterPackSelectionScreen screen = ClientSide.open(new BoosterPackSelectionScreen(pack.m_41777_()));
        // Three 56-wide columns with 10 between, centred: the middle one is centred on the screen.
        ClientSide.click(screen, screen.f_96543_ / 2.0, screen.f_96544_ / 2.0);

        // Only the middle outcome is granted: one of it and none of the first.
        assertEquals(1, count(Items.f_42416_));
        assertEquals(0, count(Items.f_42415_));
        // The held stack drops from 2 to 1, so exactly one pack is used per pick.
        assertEquals(1, player().m_21205_().m_41613_());
        assertNull(ClientSide.mc().f_91080_);
    }

    @Test
    void closingWithoutAPickTakesNothing() {
        BoosterPackSelectionScreen screen = ClientSide.open(new BoosterPackSelectionScreen(pack.m_41777_()));
        // The Escape key code is sent to the screen with no column picked.
        screen.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);

        assertNull(ClientSide.mc().f_91080_);
        // Nothing is consumed: still two packs, still all three outcomes, and no middle card
        // granted.
        assertEquals(2, player().m_21205_().m_41613_());
        assertEquals(3, BoosterPackItem.getOutcomes(player().m_21205_()).size());
        assertEquals(0, count(Items.f_42416_));
    }
}
