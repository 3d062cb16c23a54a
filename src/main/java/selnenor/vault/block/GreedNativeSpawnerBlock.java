/*
 * Stores a GreedNatives.Faction in its FACTION state property and creates a greed native spawner
 * tile. That tile's server-side tick is GreedNativeSpawnerTileEntity.tickServer. The block renders
 * as nothing and has no collision, so players can neither see it nor bump into it. Only the server
 * gets a ticker.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.GreedNativeSpawnerTileEntity;
import selnenor.vault.core.vault.objective.greed.GreedNatives;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Material;

/**
 * An invisible spawner of greed natives of one FACTION.
 */
public class GreedNativeSpawnerBlock extends Block implements EntityBlock {
    public static final EnumProperty<GreedNatives.Faction> FACTION = EnumProperty.m_61587_("faction", GreedNatives.Faction.class);

    public GreedNativeSpawnerBlock() {
        // Besides being unbreakable and blast-proof, the final call removes collision, so entities
        // pass through the block.
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(-1.0F, 3600000.0F).m_60955_().m_60910_());
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACTION);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // INVISIBLE draws neither a block model nor a block entity renderer.
        return RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.GREED_NATIVE_SPAWNER_TILE_ENTITY.m_155264_(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get null, so the spawner tile ticks only on the server.
        return level.m_5776_() ? null : BlockHelper.getTicker(type, ModBlocks.GREED_NATIVE_SPAWNER_TILE_ENTITY, (tickLevel, tickPos, tickState, tile) -> GreedNativeSpawnerTileEntity.tickServer(tickLevel, tickPos, tickState, tile));
    }
}
