/*
 * A variant of the gem glass block that keeps the same stored gem and beacon dye colour. It copies
 * its properties from a different vanilla block constant and overrides two per-position queries
 * with fixed answers.
 */
package selnenor.vault.block.glass;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.BeaconBeamBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class VaultGemTintedGlassBlock extends AbstractGlassBlock implements BeaconBeamBlock {

    private final Item gem;
    private final DyeColor beaconColor;

    public VaultGemTintedGlassBlock(Item gem, DyeColor beaconColor) {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_152498_));
        this.gem = gem;
        this.beaconColor = beaconColor;
    }

    public Item getGem() {
        return gem;
    }

    public DyeColor m_7988_() {
        return beaconColor;
    }

    /**
     * Answers false for every state and position and ignores all three arguments.
     */
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return false;
    }

    /**
     * Takes its value from the level getter rather than from the state, so every placement in one
     * level gets the same number.
     */
    public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
        return level.m_7469_();
    }
}
