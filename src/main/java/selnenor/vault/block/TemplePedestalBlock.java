/*
 * Defines a block that cannot be broken and creates a TemplePedestalBlockEntity at each position.
 * The block only sets its material properties; any other behaviour belongs to that entity.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.TemplePedestalBlockEntity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.material.MaterialColor;

public class TemplePedestalBlock extends Block implements EntityBlock
{
    /**
     * A hardness of -1 is Minecraft's marker for a block that players cannot break.
     */
    private static final float UNBREAKABLE = -1.0F;
    private static final float BLAST_PROOF = 3600000.0F;

    public TemplePedestalBlock() {
        super(BlockBehaviour.Properties.m_60944_(Material.f_76278_, MaterialColor.f_76363_)
                .m_60955_()
                .m_60913_(UNBREAKABLE, BLAST_PROOF)
                .m_60993_()
        );
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each placement gets its own new entity, so no state is shared between pedestals.
        return new TemplePedestalBlockEntity(pos, state);
    }
}
