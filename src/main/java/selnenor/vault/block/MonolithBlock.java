/*
 * Keeps a two-valued STATE in the block state, starting EXTINGUISHED, and derives the block's
 * light level from it: 15 while LIT and 0 otherwise. A monolith tile ticks on both sides through
 * MonolithTileEntity.tick. This class never changes STATE itself, so any switch to LIT comes from
 * elsewhere.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.MonolithTileEntity;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Material;

/**
 * The monolith brazier of the monolith objective. Holding still inside it lights it; STATE goes
 * from EXTINGUISHED to LIT, and a lit monolith gives light.
 */
public class MonolithBlock extends Block implements EntityBlock {
    public static final EnumProperty<State> STATE = EnumProperty.m_61587_("state", State.class);

    public MonolithBlock() {
        // The light function is evaluated per state, so switching STATE to LIT relights the block
        // at level 15 with no extra code.
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(-1.0F, 3600000.0F).m_60955_().m_60953_(state -> state.m_61143_(STATE) == State.LIT ? 15 : 0));
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(STATE, State.EXTINGUISHED));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(STATE);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.MONOLITH_TILE_ENTITY.m_155264_(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No side check: client and server both run MonolithTileEntity.tick.
        return BlockHelper.getTicker(type, ModBlocks.MONOLITH_TILE_ENTITY, (tickLevel, tickPos, tickState, tile) -> MonolithTileEntity.tick(tickLevel, tickPos, tickState, tile));
    }

    public enum State implements StringRepresentable {
        EXTINGUISHED,
        LIT;

        @Override
        public String m_7912_() {
            // Serialized names are the lower-case constant names, "extinguished" and "lit", as
            // written in saved block states. Locale.ROOT keeps them the same whatever the system
            // locale.
            return this.name().toLowerCase(Locale.ROOT);
        }
    }
}
