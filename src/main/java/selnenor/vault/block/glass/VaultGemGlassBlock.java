/*
 * A glass block tied to a gem item that can also colour a beacon beam: the constructor stores the
 * gem and a dye colour, getGem returns the gem, and the BeaconBeamBlock colour method returns the
 * stored dye colour.
 */
package selnenor.vault.block.glass;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.BeaconBeamBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class VaultGemGlassBlock extends AbstractGlassBlock implements BeaconBeamBlock {

    private final Item gem;
    private final DyeColor beaconColor;

    public VaultGemGlassBlock(Item gem, DyeColor beaconColor) {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50058_));
        this.gem = gem;
        this.beaconColor = beaconColor;
    }

    public Item getGem() {
        return gem;
    }

    public DyeColor m_7988_() {
        return beaconColor;
    }
}
