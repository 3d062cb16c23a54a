/*
 * Declares a present block that has a single boolean GENERATED state property. The property is
 * registered through the state builder and is false both in the default state and on player
 * placement. Its outline is a full 16-unit cube, its collision shape is empty so entities pass
 * through it, and it renders as an ordinary model.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.material.MaterialColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class OmegaPresentBlock extends Block {

    public static final BooleanProperty GENERATED = BooleanProperty.m_61465_("generated");

    public OmegaPresentBlock() {
        super(Block.Properties.m_60944_(Material.f_76279_, MaterialColor.f_76422_)
                .m_60913_(3.0F, 6.0F)
                .m_60955_()
        );
        // Setting GENERATED on the default state relies on the state definition built below
        // already containing the property. Without that registration, setValue would have no such
        // property to set.
        this.m_49959_(this.m_49965_().m_61090_().m_61124_(GENERATED, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext pContext) {
        // Placement always yields GENERATED false, so a placed present never starts out as
        // generated.
        return this.m_49966_().m_61124_(GENERATED, false);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
        pBuilder.m_61104_(GENERATED);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Block.m_49796_(0, 0, 0, 16, 16, 16);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.m_83040_();
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

}
