package selnenor.vault.fixes5.tools;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.item.tool.ToolItem;
import selnenor.vault.item.tool.ToolMaterial;
import selnenor.vault.item.tool.ToolType;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A made pick breaking stone through the game mode drops cobblestone and wears. */
class MadeToolMiningTest {

    private final BlockTestKit kit = new BlockTestKit();

    @AfterEach
    void tearDown() {
        kit.clear();
    }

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
}
