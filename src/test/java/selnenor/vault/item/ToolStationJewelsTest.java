/*
 * Drives the tool station menu through its network messages and shift-clicks to test jewel
 * crafting, tool making and applying jewels. open empties the inventory, places and uses a station
 * and switches to its apply tab. slotOf finds an item's first inventory slot in the menu, shiftIn
 * quick-moves it and returns a copy taken before the move, craftJewel gives diamonds and sends a
 * craft message, and makePick feeds a recipe's inputs and takes the made pick. The tests call open
 * first and pass its menu to each of these.
 */
package selnenor.vault.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.VaultMod;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.config.entry.recipe.ConfigJewelCraftingRecipe;
import selnenor.vault.container.ToolStationContainer;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.crafting.recipe.ToolForgeRecipe;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.tool.JewelApplication;
import selnenor.vault.item.tool.ToolItem;
import selnenor.vault.item.tool.ToolMaterial;
import selnenor.vault.item.tool.ToolType;
import selnenor.vault.network.message.ServerboundToolStationActionMessage;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Crafted jewels, made tools, jewel capacity and a jewel set twice, at the tool station. */
class ToolStationJewelsTest {

    private final BlockTestKit kit = new BlockTestKit();

    @AfterEach
    void tearDown() {
        kit.clear();
    }

    private ToolStationContainer open() {
        kit.player().m_150109_().m_6211_();
        kit.use(kit.place(ModBlocks.TOOL_STATION));
        ModNetwork.sendToServer(ServerboundToolStationActionMessage.showApplyTab(true));
        return (ToolStationContainer) kit.player().f_36096_;
    }

    /** The inventory's first stack of the item, as the menu's slot index. */
    private int slotOf(ToolStationContainer menu, Object item) {
        // Only the first INVENTORY_SLOT_COUNT menu slots are searched, and -1 comes back when none
        // holds the item.
        for (int index = 0; index < ToolStationContainer.INVENTORY_SLOT_COUNT; index++) {
            if (menu.m_38853_(index).m_7993_().m_41720_() == item) {
                return index;
            }
        }
        return -1;
    }

    private ItemStack shiftIn(ToolStationContainer menu, Object item) {
        int index = slotOf(menu, item);
        // The copy is taken before the click, because the click moves the slot's stack away.
        ItemStack moved = menu.m_38853_(index).m_7993_().m_41777_();
        menu.m_150399_(index, 0, ClickType.QUICK_MOVE, kit.player());
        return moved;
    }

    private ItemStack craftJewel(ToolStationContainer menu, String attribute, int diamonds, boolean full) {
        // The diamonds are given before the message so the craft can spend them.
        kit.player().m_150109_().m_36054_(new ItemStack(ModItems.VAULT_DIAMOND, diamonds));
        ModNetwork.sendToServer(ServerboundToolStationActionMessage.craftJewel(VaultMod.id("jewel_" + attribute), full));
        // The crafted jewel is looked for among the inventory slots, so it must have landed there.
        return menu.m_38853_(slotOf(menu, ModItems.JEWEL)).m_7993_();
    }

    /** A pick of the material, made on the Make a Tool tab and shift-clicked out of its result slot. */
    private ItemStack makePick(ToolStationContainer menu, ToolMaterial material) {
        // The first config recipe making a pick of this material is used, and orElseThrow fails
        // the test if there is none.
        ToolForgeRecipe recipe = ModConfigs.TOOL_RECIPES.getConfigRecipes().stream().map(config -> config.makeRecipe())
                .filter(made -> made.getToolMaterial() == material && made.getToolType() == ToolType.PICK).findFirst().orElseThrow();
        // Every input is given before the tool is selected, and the made pick is quick-moved from
        // the result slot into the inventory.
        recipe.getInputs().forEach(input -> kit.player().m_150109_().m_36054_(input));
        ModNetwork.sendToServer(ServerboundToolStationActionMessage.selectTool(recipe.getId()));
        menu.m_150399_(ToolStationContainer.TOOL_RESULT_SLOT_INDEX, 0, ClickType.QUICK_MOVE, kit.player());
        return menu.m_38853_(slotOf(menu, ModItems.TOOL)).m_7993_();
    }

    @Test
    void eachJewelRecipeGivesItsAffixAtItsSizeAndSetsItIntoATool() {
        ToolStationContainer menu = open();
        for (ConfigJewelCraftingRecipe recipe : ModConfigs.JEWEL_CRAFTING_RECIPES.getConfigRecipes()) {
            // Each recipe is crafted with 2 diamonds and full set to false.
            ItemStack jewel = craftJewel(menu, recipe.getJewelAttribute().m_135815_(), 2, false);
            List<VaultGearModifier<?>> suffixes = VaultGearData.read(jewel).getModifiers(VaultGearModifier.AffixType.SUFFIX);
            assertEquals(recipe.getJewelAttribute(), suffixes.get(0).getAttribute().getRegistryName());
            // orElse(0) turns a missing size into 0, which fails against any other crafted size.
            assertEquals(recipe.getCraftedSize(), VaultGearData.read(jewel).getFirstValue(ModGearAttributes.JEWEL_SIZE).orElse(0));

            // A fresh vault alloy pick is given each round and the inventory is emptied at its
            // end, so each jewel goes onto a clean tool.
            kit.player().m_150109_().m_36054_(ToolItem.create(ToolMaterial.VAULT_ALLOY, ToolType.PICK));
            shiftIn(menu, ModItems.TOOL);
            shiftIn(menu, ModItems.JEWEL);
            ModNetwork.sendToServer(ServerboundToolStationActionMessage.applyAndTake(true));
            ItemStack tool = menu.m_38853_(slotOf(menu, ModItems.TOOL)).m_7993_();
            assertEquals(recipe.getJewelAttribute(), VaultGearData.read(tool).getModifiers(VaultGearModifier.AffixType.SUFFIX).get(0).getAttribute().getRegistryName());
            kit.player().m_150109_().m_6211_();
        }
    }

    @Test
    void aMadeToolWearsAndMinesStoneFasterThanAHandByItsMaterial() {
        ToolStationContainer menu = open();
        // Hand speed on stone is the baseline; each material must beat the one before it, so the
        // list runs from slower to faster.
        float hand = kit.player().getDigSpeed(Blocks.f_50069_.m_49966_(), null);
        float last = hand;
        for (ToolMaterial material : List.of(ToolMaterial.CHROMATIC_IRON_INGOT, ToolMaterial.VAULT_ALLOY)) {
            ItemStack tool = makePick(menu, material);
            // The material name labels a failing check.
            assertTrue(tool.m_41763_() && tool.m_41776_() > 0, material.name());
            kit.player().m_150109_().m_6211_();
            // The inventory is emptied before holding so only this pick counts, and again after
            // reading so the next pick starts clean.
            kit.hold(tool);
            float speed = kit.player().getDigSpeed(Blocks.f_50069_.m_49966_(), null);
            kit.player().m_150109_().m_6211_();
            assertTrue(speed > last, material + " mines at " + speed + ", after " + last);
            last = speed;
        }
    }

    @Test
    void aJewelThatDoesNotFitTheCapacityLeftIsRefused() {
        ToolStationContainer menu = open();
        // A chromatic iron pick is made and moved in, then a mining speed jewel is crafted and
        // moved into the tray.
        makePick(menu, ToolMaterial.CHROMATIC_IRON_INGOT);
        shiftIn(menu, ModItems.TOOL);
        craftJewel(menu, "mining_speed", 2, false);
        shiftIn(menu, ModItems.JEWEL);
        kit.hold(new ItemStack(ModItems.JEWEL));
        // The held jewel is used once before being shift-clicked in, and the copy from that move
        // is what is checked against the capacity left.
        kit.held().m_41682_(kit.level(), kit.player(), InteractionHand.MAIN_HAND);

        ItemStack found = shiftIn(menu, ModItems.JEWEL);
        assertEquals(JewelApplication.Refusal.NO_CAPACITY, menu.roomInTray(found).refusal());
        // Exactly one jewel is counted by the kit afterward.
        assertEquals(1, kit.count(ModItems.JEWEL));
    }

    @Test
    void aJewelTheToolCarriesIsRefused() {
        ToolStationContainer menu = open();
        makePick(menu, ToolMaterial.VAULT_ALLOY);
        shiftIn(menu, ModItems.TOOL);
        // A stack of two is used, moved into the tray and applied, and the copy from before the
        // move is then checked as if offered again.
        kit.hold(new ItemStack(ModItems.JEWEL, 2));
        kit.held().m_41682_(kit.level(), kit.player(), InteractionHand.MAIN_HAND);
        ItemStack jewels = shiftIn(menu, ModItems.JEWEL);
        ModNetwork.sendToServer(ServerboundToolStationActionMessage.applyTray());

        assertEquals(JewelApplication.Refusal.ALREADY_ON_TOOL, menu.roomInTray(jewels).refusal());
    }
}
