/*
 * A shared block kit puts a chromatic iron pick in the player's hand, breaks a placed stone block,
 * and checks both the drop and the wear. A second part opens a tool station and sends a
 * shift-craft jewel message, then counts single jewels in the inventory. The kit is cleared after
 * each test.
 */
package selnenor.vault.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.VaultMod;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.tool.ToolItem;
import selnenor.vault.item.tool.ToolMaterial;
import selnenor.vault.item.tool.ToolType;
import selnenor.vault.network.message.ServerboundToolStationActionMessage;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A made pick breaking stone through the game mode drops cobblestone and wears; shift-crafted jewels land one a slot. */
class MadeToolMiningTest {

    private final BlockTestKit kit = new BlockTestKit();

    @AfterEach
    void tearDown() {
        kit.clear();
    }

    /**
     * Shared setup for both mining tests: the pick is put in hand before the break because the
     * drop and the wear are both read against that held tool.
     */
    private BlockPos mineStone() {
        kit.hold(ToolItem.create(ToolMaterial.CHROMATIC_IRON_INGOT, ToolType.PICK));
        BlockPos pos = kit.place(Blocks.f_50069_.m_49966_());
        kit.player().f_8941_.m_9280_(pos);
        return pos;
    }

    @Test
    void aMadePickDropsCobblestoneFromStone() {
        BlockPos pos = mineStone();
        assertEquals(Items.f_41837_, kit.drops(pos).get(0).m_41720_());
    }

    @Test
    void aMadePickWearsAsItMines() {
        mineStone();
        assertEquals(1, kit.held().m_41773_());
    }

    @Test
    void shiftCraftedJewelsLandOneASlot() {
        // Empties the inventory first, so every jewel counted afterwards comes from this craft.
        kit.player().m_150109_().m_6211_();
        kit.use(kit.place(ModBlocks.TOOL_STATION));
        kit.player().m_150109_().m_36054_(new ItemStack(ModItems.VAULT_DIAMOND, 40));
        ModNetwork.sendToServer(ServerboundToolStationActionMessage.craftJewel(VaultMod.id("jewel_durability"), true));
        int slots = 0;
        for (ItemStack stack : kit.player().m_150109_().f_35974_) {
            slots += stack.m_150930_(ModItems.JEWEL) && stack.m_41613_() == 1 ? 1 : 0;
        }
        // With forty diamonds given, twenty slots must each hold exactly one jewel; a slot holding
        // several jewels does not count.
        assertEquals(20, slots);
    }
}
