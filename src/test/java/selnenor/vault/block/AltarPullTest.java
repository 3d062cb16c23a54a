/*
 * Checks that an altar with a started recipe pulls in an item dropped nearby and counts it toward
 * its first required line. Using the altar with a vault rock starts the recipe stored for the
 * player. The finally block removes that stored recipe and clears the kit, so later tests start
 * without it.
 */
package selnenor.vault.block;

import selnenor.vault.TestHost;
import selnenor.vault.altar.AltarRecipeKind;
import selnenor.vault.block.entity.VaultAltarTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.PlayerVaultAltarData;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** An item dropped two blocks from an accepting altar drifts to it and is fed in. */
class AltarPullTest {

    @Test
    void aDroppedItemIsPulledInAndFed() {
        BlockTestKit kit = new BlockTestKit();
        ItemStack rock = new ItemStack(ModItems.VAULT_ROCK);
        BlockPos pos = kit.place(ModBlocks.VAULT_ALTAR);
        try {
            kit.hold(rock.m_41777_());
            kit.use(pos);
            VaultAltarTileEntity altar = (VaultAltarTileEntity) kit.tile(pos);
            // The dropped item is the first item of the first required line, so the altar wants it
            // whatever recipe was rolled.
            ItemStack wanted = new ItemStack(altar.getRecipe().getRequiredItems().get(0).getItems().get(0).m_41720_());
            // An x offset of 2.5 puts the item two blocks from the altar's centre line, at a
            // height of 1.5 above the block's base.
            ItemEntity dropped = new ItemEntity(kit.level(), pos.m_123341_() + 2.5, pos.m_123342_() + 1.5, pos.m_123343_() + 0.5, wanted);
            kit.level().m_7967_(dropped);
            // Forty host ticks are all the time the item gets to drift in and be fed, so a slower
            // pull fails the assertions below.
            for (int t = 0; t < 40; t++) {
                TestHost.get().tick();
            }
            assertTrue(dropped.m_146910_(), "the item reached the altar");
            assertTrue(altar.getRecipe().getRequiredItems().get(0).getCurrentAmount() > 0);
        } finally {
            AltarRecipeKind.of(rock).removeStoredRecipe(PlayerVaultAltarData.get(kit.level()), kit.player().m_142081_(), rock);
            kit.clear();
        }
    }
}
