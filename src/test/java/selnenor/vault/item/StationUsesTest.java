/*
 * Exercises four station blocks through a shared BlockTestKit that places a block, uses it to open
 * its menu, and is cleared after each test. The tool station is asked for the first config recipe
 * by message and its result slot is checked for type, material and capacity. The schematic
 * terminal gets an inscription whose cost the player can pay, and the blocks it places above are
 * counted and cleared. The imbuement altar takes a rolled rare sword and must reach READY with
 * options, and the diffuser takes three items by quick-move and uses one per DIFFUSE_TICKS.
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
import selnenor.vault.block.entity.ImbuementAltarTileEntity;
import selnenor.vault.block.entity.SchematicTerminalBlockEntity;
import selnenor.vault.block.entity.VaultDiffuserTileEntity;
import selnenor.vault.container.ImbuementAltarContainer;
import selnenor.vault.container.ToolStationContainer;
import selnenor.vault.container.VaultDiffuserContainer;
import selnenor.vault.gear.GearRollHelper;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.crafting.recipe.ToolForgeRecipe;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.tool.ToolItem;
import selnenor.vault.item.tool.ToolType;
import selnenor.vault.network.message.ImbuementConfirmMessage;
import selnenor.vault.network.message.SchematicTerminalPlaceMessage;
import selnenor.vault.network.message.ServerboundToolStationActionMessage;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The tool station offers a typed tool; an inscription is placed; imbuement offers options; the diffuser takes items. */
class StationUsesTest {

    private final BlockTestKit kit = new BlockTestKit();

    @AfterEach
    void tearDown() {
        kit.clear();
    }

    @Test
    void theToolStationOffersATypedTool() {
        BlockPos pos = kit.place(ModBlocks.TOOL_STATION);
        kit.use(pos);
        // The first config recipe is used, so at least one tool recipe must be configured.
        ToolForgeRecipe recipe = ModConfigs.TOOL_RECIPES.getConfigRecipes().get(0).makeRecipe();
        ModNetwork.sendToServer(ServerboundToolStationActionMessage.selectTool(recipe.getId()));
        // The open menu is the tool station's; no inputs were given, yet the result slot must hold
        // the selected tool.
        ItemStack tool = ((ToolStationContainer) kit.player().f_36096_).getToolResultSlot().m_7993_();
        assertEquals(recipe.getToolType(), ToolType.of(tool));
        assertEquals(recipe.getToolMaterial(), ToolItem.getMaterial(tool));
        assertTrue(ToolItem.getCapacityTotal(tool) > 0);
    }

    @Test
    void anOverworldInscriptionIsPlaced() {
        BlockPos pos = kit.place(ModBlocks.SCHEMATIC_TERMINAL);
        kit.use(pos);
        ItemStack card = new ItemStack(ModItems.OVERWORLD_INSCRIPTION);
        OverworldInscriptionItem.setStructureId(card, VaultMod.id("vault/objectives/monolith"));
        // The cost is one stack of a single item, the same item the player is given next, so
        // placing can spend it.
        OverworldInscriptionItem.setPlacementCost(card, List.of(new ItemStack(Items.f_42415_)));
        ((SchematicTerminalBlockEntity) kit.tile(pos)).getInventory().setStackInSlot(0, card);
        kit.player().m_150109_().m_36054_(new ItemStack(Items.f_42415_));

        ModNetwork.sendToServer(new SchematicTerminalPlaceMessage(pos, 0, 40, 0, 0, false, false, false));

        // The cost was paid: none of that item is left.
        assertEquals(0, kit.count(Items.f_42415_));
        int placed = 0;
        // The scanned box starts 41 above the terminal and reaches 15 across and 56 up; each block
        // found there is counted and replaced, so later tests start from the same ground.
        for (BlockPos at : BlockPos.m_121940_(pos.m_6630_(41), pos.m_142082_(15, 56, 15))) {
            if (!kit.level().m_8055_(at).m_60795_()) {
                placed++;
                kit.level().m_7731_(at.m_7949_(), Blocks.f_50016_.m_49966_(), 3);
            }
        }
        assertTrue(placed > 0);
    }

    @Test
    void imbuementOffersOptionsForIdentifiedGear() {
        BlockPos pos = kit.place(ModBlocks.IMBUEMENT_ALTAR);
        kit.use(pos);
        ItemStack sword = new ItemStack(ModItems.SWORD);
        VaultGearData data = VaultGearData.read(sword);
        data.setItemLevel(50);
        data.setRarity(VaultGearRarity.RARE);
        data.write(sword);
        // Rolling the gear after its level and rarity are set gives imbuement something to offer.
        GearRollHelper.initializeGear(sword);
        ((ImbuementAltarContainer) kit.player().f_36096_).getGearSlotSlot().m_5852_(sword);

        ModNetwork.sendToServer(new ImbuementConfirmMessage(pos));

        ImbuementAltarTileEntity altar = (ImbuementAltarTileEntity) kit.tile(pos);
        // State and options are kept per player, so they are looked up by his id.
        assertEquals(ImbuementAltarTileEntity.ImbuementState.READY, altar.getState(kit.player().m_142081_()));
        assertFalse(altar.getOptions(kit.player().m_142081_()).isEmpty());
    }

    @Test
    void theDiffuserTakesItemsThroughItsMenu() {
        BlockPos pos = kit.place(ModBlocks.VAULT_DIFFUSER);
        kit.use(pos);
        VaultDiffuserContainer menu = (VaultDiffuserContainer) kit.player().f_36096_;
        kit.player().m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 3));
        // The hotbar's first slot is the menu's last.
        menu.m_7648_(kit.player(), menu.f_38839_.size() - 9);
        VaultDiffuserTileEntity diffuser = (VaultDiffuserTileEntity) kit.tile(pos);
        // All 3 items reached input slot 0.
        assertEquals(3, diffuser.getInputInventory().getOverSizedStack(0).amount());
        for (int i = 0; i < VaultDiffuserTileEntity.DIFFUSE_TICKS; i++) {
            kit.tick(pos);
        }
        // One full cycle of DIFFUSE_TICKS uses up one item, 3 down to 2.
        assertEquals(2, diffuser.getInputInventory().getOverSizedStack(0).amount());
    }
}
