/*
 * Defines a totem block with a BASE or GLOW type in its state and full light for GLOW, ticking its
 * block entity through TotemPlayerDamageTileEntity.serverTick. The default state and placement
 * always give BASE.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.TotemPlayerDamageTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

public class TotemPlayerDamageBlock extends TotemBlock {
    /**
     * The property values are named by Type's own labels, "base" and "glow".
     */
    public static final EnumProperty<Type> TYPE = EnumProperty.m_61587_("type", Type.class);

    public TotemPlayerDamageBlock() {
        // TYPE works here only because m_7926_ below adds it; WATERLOGGED is inherited from
        // TotemBlock and starts false.
        this.m_49959_(this.m_49966_().m_61124_(WATERLOGGED, false).m_61124_(TYPE, Type.BASE));
    }

    @Override
    @ParametersAreNonnullByDefault
    @Nullable
    public BlockEntity m_142194_(BlockPos blockPos, BlockState blockState) {
        // The entity comes from the ModBlocks type that the ticker also checks against.
        return ModBlocks.TOTEM_PLAYER_DAMAGE_TILE_ENTITY.m_155264_(blockPos, blockState);
    }

    @Override
    @ParametersAreNonnullByDefault
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level, BlockState blockState, BlockEntityType<T> blockEntityType) {
        // No ticker is handed out while level.f_46443_ is true, so serverTick only sees levels
        // where it is false.
        return level.f_46443_
                ? null
                : BlockHelper.getTicker(
                        blockEntityType,
                        ModBlocks.TOTEM_PLAYER_DAMAGE_TILE_ENTITY,
                        (tickLevel, tickPos, tickState, tickEntity) ->
                                TotemPlayerDamageTileEntity.serverTick(tickLevel, tickPos, tickState,
                                        tickEntity));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Parent properties come first; without this call the state would lose WATERLOGGED.
        super.m_7926_(builder);
        builder.m_61104_(new Property[] {TYPE});
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockState blockState = super.m_5573_(context);
        // The parent's null, meaning no placement, is returned as is; any other state is reset to
        // BASE.
        return blockState == null ? null : blockState.m_61124_(TYPE, Type.BASE);
    }

    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        // GLOW maps to 15 and BASE to 0, whatever the level or position.
        return state.m_61143_(TYPE) == Type.GLOW ? 15 : 0;
    }

    public enum Type implements StringRepresentable {
        BASE("base"),
        GLOW("glow");

        private final String name;

        Type(String name) {
            this.name = name;
        }

        @Override
        @Nonnull
        public String m_7912_() {
            // Gives back the label passed to the constructor, used as the value name in TYPE.
            return this.name;
        }
    }
}
