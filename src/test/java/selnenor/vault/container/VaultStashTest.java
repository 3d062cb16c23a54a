/*
 * Drives the stash crate through ServerboundVaultStashActionMessage: open places and uses the
 * block, and send wraps an action, a key and an amount together with the menu's f_38840_. Deposits
 * are checked against the stash's count under a form's base key, scaled by the form's factor, and
 * withdrawals are checked against inventory counts. The stash NBT is saved before each test and
 * read back after it, then the kit is cleared.
 */
package selnenor.vault.container;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundVaultStashActionMessage;
import selnenor.vault.network.message.ServerboundVaultStashActionMessage.Action;
import selnenor.vault.stash.PlayerStash;
import selnenor.vault.stash.StashCatalogue;
import selnenor.vault.stash.StashForm;
import selnenor.vault.stash.VaultStash;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 25: at the stash crate the player deposits a stack of a material into the stash and withdraws part of it again;
 * items that are no material stay with the player.
 */
class VaultStashTest {

    private BlockTestKit kit;
    private CompoundTag stashBefore;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
        stashBefore = stash().toNbt();
    }

    @AfterEach
    void tearDown() {
        stash().readNbt(stashBefore);
        kit.clear();
    }

    private PlayerStash stash() {
        return VaultStash.of(kit.player());
    }

    private VaultStashContainer open() {
        BlockPos pos = kit.place(ModBlocks.VAULT_STASH);
        kit.use(pos);
        return (VaultStashContainer) kit.player().f_36096_;
    }

    private void send(VaultStashContainer menu, Action action, String key, int amount) {
        ModNetwork.sendToServer(new ServerboundVaultStashActionMessage(menu.f_38840_, action, key, amount));
    }

    @Test
    void depositAStackThenWithdrawPart() {
        VaultStashContainer menu = open();
        // orElseThrow fails the test if the catalogue has no form for this item.
        StashForm diamond = StashCatalogue.get().formOf(new ItemStack(Items.f_42415_)).orElseThrow();
        // The starting count lets the checks tolerate an existing stash balance.
        long before = stash().count(diamond.baseKey());
        kit.player().m_150109_().m_6836_(9, new ItemStack(Items.f_42415_, 40));

        // The message carries an empty key and 0, and the assertions below expect the stack set in
        // inventory slot 9 to be the one moved.
        send(menu, Action.PUT_STACK_FROM_SLOT, "", 0);
        assertEquals(0, kit.count(Items.f_42415_));
        // The base-key count grows by the item count times the factor: with a factor of 1, 40
        // items add 40; with a factor of 9, they would add 360.
        assertEquals(before + 40L * diamond.factor(), stash().count(diamond.baseKey()));

        // The withdrawal names the form's key rather than its base key and asks for 10 items,
        // leaving 30 * factor above the starting count.
        send(menu, Action.TAKE_TO_INVENTORY, diamond.key(), 10);
        assertEquals(10, kit.count(Items.f_42415_));
        assertEquals(before + 30L * diamond.factor(), stash().count(diamond.baseKey()));
    }

    @Test
    void nonMaterialStaysInTheInventory() {
        VaultStashContainer menu = open();
        ItemStack notMaterial = new ItemStack(Items.f_42476_);
        // Confirms that the catalogue really rejects this item, so the deposit check below means
        // something.
        assertFalse(StashCatalogue.get().isMaterial(notMaterial));
        kit.player().m_150109_().m_6836_(9, notMaterial);

        send(menu, Action.PUT_STACK_FROM_SLOT, "", 0);

        assertEquals(1, kit.count(Items.f_42476_));
    }
}
