/*
 * Feeds a booster pack to the unboxing station, ticks it once, and checks that the three cards it
 * produced each carry exactly one colour and that no two share a colour.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.UnboxingStationTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CardItem;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A booster pack fed to the unboxing station rolls cards of a colour each, as one opened in hand does. */
class StationPackColoursTest {

    @Test
    void aStationOpenedPacksCardsEachCarryAColourOfTheirOwn() {
        BlockTestKit kit = new BlockTestKit();
        try {
            BlockPos pos = kit.place(ModBlocks.UNBOXING_STATION);
            kit.hold(new ItemStack(ModItems.BOOSTER_PACK));
            kit.use(pos);
            // One tick of the station after the use is what produces the pack's cards here.
            kit.tick(pos);
            List<ItemStack> cards = ((UnboxingStationTileEntity) kit.tile(pos)).getCurrentPackCards();

            assertEquals(3, cards.size());
            assertTrue(cards.stream().allMatch(card -> CardItem.getCard(card).getColors().size() == 1), cards.toString());
            // Collecting the single-colour sets into a Set gives 3 only when all three colours
            // differ.
            assertEquals(3, cards.stream().map(card -> CardItem.getCard(card).getColors()).collect(Collectors.toSet()).size());
        } finally {
            kit.clear();
        }
    }
}
