/*
 * Keeps DEACTIVATED in step with redstone power. Placement takes the power present at the spot. On
 * the server, any neighbour change schedules a one-tick check that copies the current signal into
 * the state. The block's tile is created from the mod's ender anchor tile type, and the state is
 * the only link between the two shown here.
 */
package selnenor.vault.block;

import java.util.Random;

import net.minecraft.server.level.ServerLevel;

import selnenor.vault.init.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Material;

/**
 * Stops endermen near it from teleporting while it is not DEACTIVATED; a redstone signal
 * deactivates it.
 */
public class EnderAnchorBlock extends Block implements EntityBlock {
    public static final BooleanProperty DEACTIVATED = BooleanProperty.m_61465_("deactivated");

    public EnderAnchorBlock() {
        // Hardness 1.5 and blast resistance 6.0; the last call turns off occlusion so neighbouring
        // faces still render.
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(1.5F, 6.0F).m_60918_(SoundType.f_56742_).m_60955_());
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(DEACTIVATED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(DEACTIVATED);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // A block placed where it already receives a redstone signal starts out deactivated.
        return this.m_49966_().m_61124_(DEACTIVATED, context.m_43725_().m_46753_(context.m_8083_()));
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean isMoving) {
        if (!level.m_5776_()) {
            // Only the server schedules; the signal is read one tick later in the scheduled tick,
            // not during the neighbour update itself.
            level.m_186460_(pos, this, 1);
        }
    }

    @Override
    public void m_7458_(BlockState state, ServerLevel level, BlockPos pos, Random random) {
        boolean powered = level.m_46753_(pos);
        // Writes only on a real change: DEACTIVATED false with power now present becomes true.
        // Flag 2 sends the new state to clients without notifying neighbours.
        if (state.m_61143_(DEACTIVATED) != powered) {
            level.m_7731_(pos, state.m_61124_(DEACTIVATED, powered), 2);
        }
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.ENDER_ANCHOR_TILE_ENTITY.m_155264_(pos, state);
    }
}
