package selnenor.vault.fixes5.catalysts;

import selnenor.vault.VaultMod;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.container.CrystalWorkbenchContainer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.layout.ArchitectVaultLayout;
import selnenor.vault.core.Version;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.InfusedCatalystItem;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.modifiers.CrystalModifiers;
import selnenor.vault.item.data.InscriptionData;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Issue 45 item 1: an inscription and three catalysts dropped on the workbench list of an altar crystal with a level
 * go on; the crystal holds 20, so the last catalyst and a half go past it and each adds a curse. The vault made from
 * the crystal carries the modifiers and the inscription's room.
 */
class WorkbenchListTest {

    @Test
    void listAppliesWithinCapacityCursesPastItAndTheVaultCarriesIt() {
        BlockTestKit kit = new BlockTestKit();
        try {
            kit.use(kit.place(ModBlocks.CRYSTAL_WORKBENCH));
            CrystalWorkbenchContainer bench = (CrystalWorkbenchContainer) kit.player().f_36096_;
            ItemStack crystal = ModConfigs.VAULT_ALTAR.getOutput(new ItemStack(ModItems.VAULT_ROCK), kit.player().m_142081_()).orElseThrow().m_41777_();
            CrystalData level = CrystalData.read(crystal);
            level.getProperties().setLevel(60);
            level.write(crystal);
            bench.getCrystalSlot().m_5852_(crystal);
            ItemStack inscription = new ItemStack(ModItems.INSCRIPTION);
            InscriptionData data = InscriptionData.empty().add(VaultMod.id("vault/rooms/omega"), 1, 0x55FF55);
            data.setTime(600);
            data.write(inscription);
            ItemStack catalysts = InfusedCatalystItem.create(10, List.of(VaultMod.id("wooden_cascade")));
            catalysts.m_41764_(3);
            for (ItemStack row : List.of(inscription, catalysts)) {
                bench.m_142503_(row);
                bench.dropCarriedIntoList();
            }
            bench.m_38946_();

            bench.m_150399_(CrystalWorkbenchContainer.MODIFY_RESULT_SLOT_INDEX, 0, ClickType.PICKUP, kit.player());
            CrystalData out = CrystalData.read(bench.m_142621_());
            assertEquals(3, out.getModifiers().getList().stream().filter(s -> s.getModifierId().equals(VaultMod.id("wooden_cascade"))).findFirst().orElseThrow().getSize());
            assertEquals(2, out.getModifiers().getCurseCount(), "19 left takes one catalyst of 10, the next two go past");
            assertTrue(bench.getListRows().stream().allMatch(ItemStack::m_41619_));

            Vault vault = VaultFactory.create(Version.latest(), out, kit.player());
            List<ResourceLocation> modifiers = vault.get(Vault.MODIFIERS).getModifiers().stream().map(m -> m.getId()).toList();
            assertTrue(modifiers.containsAll(List.of(VaultMod.id("wooden_cascade"), CrystalModifiers.CURSE, CrystalModifiers.EXTENDED)), modifiers.toString());
            ArchitectVaultLayout layout = (ArchitectVaultLayout) ((GridGenerator) vault.get(Vault.WORLD).get(WorldManager.GENERATOR)).get(GridGenerator.LAYOUT);
            assertEquals(1, layout.get(ArchitectVaultLayout.ROOM_ENTRIES).getTotalCount());
        } finally {
            kit.player().m_6915_();
            kit.clear();
        }
    }
}
