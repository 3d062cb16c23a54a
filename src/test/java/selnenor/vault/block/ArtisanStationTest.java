/*
 * Checks that using an artisan station that holds oversized legacy stacks empties it before the
 * artisan menu opens. The diamonds go to the player's stash and the vorpal foci into the
 * inventory. The stash is saved as NBT before each test and read back after, so the 100 diamonds
 * added here do not stay.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.VaultArtisanStationTileEntity;
import selnenor.vault.container.VaultArtisanStationContainer;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.stash.StashCatalogue;
import selnenor.vault.stash.VaultStash;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 7: opening an artisan station that still holds legacy materials and vorpal foci first moves them out (materials
 * to the stash, the rest to the player), then opens the artisan menu.
 */
class ArtisanStationTest {

    private BlockTestKit kit;
    /**
     * A snapshot of the stash, read back in tearDown because the kit's clear restores only blocks,
     * inventory, position and the open menu.
     */
    private CompoundTag stashBefore;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
        stashBefore = VaultStash.of(kit.player()).toNbt();
    }

    @AfterEach
    void tearDown() {
        VaultStash.of(kit.player()).readNbt(stashBefore);
        kit.clear();
    }

    @Test
    void legacyContentsAreHandedOutBeforeTheMenuOpens() {
        BlockPos pos = kit.place(ModBlocks.VAULT_ARTISAN_STATION);
        VaultArtisanStationTileEntity station = (VaultArtisanStationTileEntity) kit.tile(pos);
        // A count of 100 is above a diamond's normal stack size of 64, which is why an oversized
        // stack holds it.
        station.getInventory().setOverSizedStack(0, new OverSizedItemStack(new ItemStack(Items.f_42415_), 100));
        station.getInventory().setOverSizedStack(1, new OverSizedItemStack(new ItemStack(ModItems.VORPAL_FOCUS), 2));
        // Stash counts are keyed by the catalogue's base key for the diamond form. Reading the
        // count before use lets the check work whatever the stash already held.
        String diamondKey = StashCatalogue.get().formOf(new ItemStack(Items.f_42415_)).orElseThrow().baseKey();
        long diamondsBefore = VaultStash.of(kit.player()).count(diamondKey);

        kit.use(pos);

        assertInstanceOf(VaultArtisanStationContainer.class, kit.player().f_36096_);
        assertTrue(station.getInventory().m_7983_());
        // The stash must grow by exactly 100 and the player must end up with both foci.
        assertEquals(diamondsBefore + 100, VaultStash.of(kit.player()).count(diamondKey));
        assertEquals(2, kit.count(ModItems.VORPAL_FOCUS));
    }
}
