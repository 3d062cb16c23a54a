/*
 * Simulates a chunk reload on a vault altar by reading a new block entity from the old one's saved
 * tag. It then checks that items fed afterwards stay on the owner's recipe through an empty-handed
 * withdraw and a restart with the rock. It also checks that completing every line and running the
 * infusion drops a vault crystal. Anything kept only in the old block entity would be lost at the
 * reload. The finally block removes the stored recipe so it does not carry into other tests.
 */
package selnenor.vault.block;

import selnenor.vault.altar.AltarRecipeKind;
import selnenor.vault.altar.RequiredItems;
import selnenor.vault.block.entity.VaultAltarTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.PlayerVaultAltarData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Items fed to an altar after its chunk reloaded are kept in the owner's recipe and lead to the crystal. */
class AltarReloadTest {

    @Test
    void itemsFedAfterAReloadSurviveAWithdrawAndMakeTheCrystal() {
        BlockTestKit kit = new BlockTestKit();
        ItemStack rock = new ItemStack(ModItems.VAULT_ROCK);
        BlockPos pos = kit.place(ModBlocks.VAULT_ALTAR);
        try {
            kit.hold(rock.m_41777_());
            kit.use(pos);
            // The chunk unloads and loads again: a new block entity is read from the saved tag.
            BlockEntity loaded = BlockEntity.m_155241_(pos, kit.level().m_8055_(pos), kit.tile(pos).m_187482_());
            // These two steps swap the old block entity for the reloaded one, so every later
            // kit.tile(pos) returns the new instance.
            kit.level().m_46747_(pos);
            kit.level().addFreshBlockEntities(List.of(loaded));
            // Five of the first wanted item. The line is looked up again because the block entity
            // at pos is now the reloaded one.
            kit.hold(new ItemStack(line(kit, pos).getItems().get(0).m_41720_(), 5));
            kit.use(pos);
            int fed = line(kit, pos).getCurrentAmount();
            assertTrue(fed > 0);

            // This flag is set only around the empty-handed use below, the withdraw in the test's
            // name, and cleared before the rock restarts the recipe.
            kit.player().m_20260_(true);
            kit.hold(ItemStack.f_41583_);
            kit.use(pos);
            kit.player().m_20260_(false);
            kit.hold(rock.m_41777_());
            kit.use(pos);
            assertEquals(fed, line(kit, pos).getCurrentAmount(), "the fed items are still on the line");

            VaultAltarTileEntity altar = (VaultAltarTileEntity) kit.tile(pos);
            for (RequiredItems line : altar.getRecipe().getRequiredItems()) {
                // At most 50 uses of 64 items per line, so a line that never completes ends the
                // loop and fails at the crystal check instead of looping forever.
                for (int i = 0; i < 50 && !line.isComplete(); i++) {
                    kit.hold(new ItemStack(line.getItems().get(0).m_41720_(), 64));
                    kit.use(pos);
                }
            }
            altar.onAltarPowered();
            // The bound is inclusive, so the loop runs INFUSION_TIME * 20 + 1 ticks; for example,
            // a time of 5 gives 101 ticks.
            for (int t = 0; t <= ModConfigs.VAULT_ALTAR.INFUSION_TIME * 20; t++) {
                kit.tick(pos);
            }
            assertTrue(kit.drops(pos).stream().anyMatch(s -> s.m_150930_(ModItems.VAULT_CRYSTAL)));
        } finally {
            AltarRecipeKind.of(rock).removeStoredRecipe(PlayerVaultAltarData.get(kit.level()), kit.player().m_142081_(), rock);
            kit.clear();
        }
    }

    /**
     * Reads the first required line from whatever block entity is at pos at call time, so it
     * follows the altar across the reload.
     */
    private static RequiredItems line(BlockTestKit kit, BlockPos pos) {
        return ((VaultAltarTileEntity) kit.tile(pos)).getRecipe().getRequiredItems().get(0);
    }
}
