/*
 * Places a vault recycler before each test, and after each test calls the player's m_6915_ before
 * clearing the kit. sword gives an identified sword of a roll pool. recycle feeds a copy into the
 * input slot, ticks the block RECYCLE_TICKS times and returns the three outputs in slot order. The
 * tests check which stacks shift-move into the input, that wear lowers the main output, and that
 * the Omega pool raises the third output over many runs.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.VaultRecyclerTileEntity;
import selnenor.vault.container.VaultRecyclerContainer;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The recycler takes only valid recyclables, gives less for worn gear, and rarity raises the extras' chance. */
class RecyclerInputsWearRarityTest {

    private BlockTestKit kit;
    private BlockPos pos;

    @BeforeEach
    void place() {
        kit = new BlockTestKit();
        pos = kit.place(ModBlocks.VAULT_RECYCLER);
    }

    @AfterEach
    void clear() {
        kit.player().m_6915_();
        kit.clear();
    }

    /** A sword of the pool, identified in hand. */
    private ItemStack sword(String pool) {
        ItemStack sword = new ItemStack(ModItems.SWORD);
        VaultGearData data = VaultGearData.read(sword);
        data.setItemLevel(20);
        data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_ROLL_TYPE, pool);
        data.write(sword);
        kit.hold(sword);
        // Using the sword in the main hand identifies it, so the held stack is copied afterwards
        // and the hand is emptied for the next call.
        sword.m_41682_(kit.level(), kit.player(), InteractionHand.MAIN_HAND); // identifies it
        ItemStack identified = kit.held().m_41777_();
        kit.hold(ItemStack.f_41583_);
        return identified;
    }

    /** The recycler breaks the piece down and its three outputs are taken. */
    private List<ItemStack> recycle(ItemStack piece) {
        VaultRecyclerTileEntity tile = (VaultRecyclerTileEntity) kit.tile(pos);
        // A copy goes in so the same piece can be recycled again and again, which the 300-run loop
        // below relies on.
        tile.getInventory().m_6836_(VaultRecyclerTileEntity.INPUT_SLOT, piece.m_41777_());
        for (int tick = 0; tick < VaultRecyclerTileEntity.RECYCLE_TICKS; tick++) {
            kit.tick(pos);
        }
        List<ItemStack> outputs = new ArrayList<>();
        for (int slot = VaultRecyclerTileEntity.FIRST_OUTPUT_SLOT; slot < VaultRecyclerTileEntity.FIRST_OUTPUT_SLOT + 3; slot++) {
            // Outputs are read in slot order, so index 0 is the main output and index 2 is the
            // extra that the rarity test counts.
            outputs.add(tile.getInventory().m_8016_(slot));
        }
        return outputs;
    }

    @Test
    void onlyValidRecyclablesGoIn() {
        kit.player().m_150109_().m_6836_(0, new ItemStack(ModItems.VAULT_PLATING, 4));
        kit.player().m_150109_().m_6836_(1, new ItemStack(Items.f_42417_, 4));
        kit.player().m_150109_().m_6836_(2, sword("Common"));
        kit.use(pos);
        VaultRecyclerContainer menu = (VaultRecyclerContainer) kit.player().f_36096_;
        // The hotbar is taken as the menu's last nine slots, so hotbar, hotbar + 1 and hotbar + 2
        // address inventory slots 0, 1 and 2 as filled above.
        int hotbar = menu.f_38839_.size() - 9;
        menu.m_7648_(kit.player(), hotbar);
        menu.m_7648_(kit.player(), hotbar + 1);
        assertTrue(menu.m_38853_(VaultRecyclerTileEntity.INPUT_SLOT).m_7993_().m_41619_(), "plating or gold went in");
        menu.m_7648_(kit.player(), hotbar + 2);
        assertSame(ModItems.SWORD, menu.m_38853_(VaultRecyclerTileEntity.INPUT_SLOT).m_7993_().m_41720_());
    }

    @Test
    void aWornSwordGivesLessThanAWholeOne() {
        ItemStack whole = sword("Common");
        ItemStack worn = whole.m_41777_();
        // Damage is set to three quarters of the maximum; with a maximum of 1000 this is 750,
        // leaving a quarter of the durability.
        worn.m_41721_(worn.m_41776_() * 3 / 4);
        // The whole sword must give at least the default main output's minimum count, and the worn
        // one less than that.
        int wholeLeast = ModConfigs.VAULT_RECYCLER.getDefaultRecyclingOutput().getMainOutput().getMinCount();
        assertTrue(recycle(whole).get(0).m_41613_() >= wholeLeast);
        assertTrue(recycle(worn).get(0).m_41613_() < wholeLeast, "a sword worn to 25 % gave as much as a whole one");
    }

    @Test
    void rarityRaisesTheExtraOutputsChance() {
        ItemStack omega = sword("Omega");
        ItemStack common = sword("Common");
        int omegaPlating = 0;
        int commonPlating = 0;
        // Each run recycles both swords once, and the third outputs are summed over 300 runs so
        // that chance evens out.
        for (int i = 0; i < 300; i++) {
            omegaPlating += recycle(omega).get(2).m_41613_();
            commonPlating += recycle(common).get(2).m_41613_();
        }
        // Plating's 10 % chance: about 30 of 300 for common gear, about 90 with omega's 20 % more.
        assertTrue(omegaPlating - commonPlating > 30, omegaPlating + " vs " + commonPlating);
    }
}
