/*
 * Defines a lootable box block whose state holds a horizontal facing, an open flag and a colour
 * from 1 to 5. Placement takes the facing from the placement context, reversed, and picks the open
 * flag and the colour at random from the level's random source. Rotating and mirroring change only
 * the facing. Loot arrives through dropLoot, which LootableBlock declares: on a ServerLevel every
 * non-empty stack is copied and handed to ServerScheduler with delays 7 ticks apart, while on
 * other levels the base class drops it.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.LootableBlock;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModSounds;
import selnenor.vault.util.ServerScheduler;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CardboardBoxBlock extends LootableBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty OPEN = BooleanProperty.m_61465_("open");
    public static final IntegerProperty COLOR = IntegerProperty.m_61631_("color", 1, 5);

    public CardboardBoxBlock() {
        super(Properties.m_60926_(Blocks.f_50618_)
                .m_60918_(ModSounds.CARDBOARD_BOX)
                .m_60913_(0.6F, 0.5F)
                .m_60955_());

        // The default state faces north, is closed and uses colour 1.
        this.m_49959_(((BlockState) (Object) this.f_49792_.m_61090_())
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(OPEN, false)
                .m_61124_(COLOR, 1));
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        Direction direction = ctx.m_8125_().m_122424_();
        // nextInt(5) yields 0 to 4, and adding 1 maps that onto COLOR's range of 1 to 5; a raw 0
        // would lie outside the property.
        int randomColor = ctx.m_43725_().m_5822_().nextInt(5) + 1;
        boolean randomOpen = ctx.m_43725_().m_5822_().nextBoolean();

        return this.m_49966_().m_61124_(FACING, direction)
                .m_61124_(OPEN, randomOpen)
                .m_61124_(COLOR, randomColor);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rot) {
        // Rotation turns only the stored facing; OPEN and COLOR are kept.
        return state.m_61124_(FACING,
                rot.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is turned into a value derived from the current facing and then applied to
        // the whole state.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, OPEN, COLOR);
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(@Nonnull BlockPos pos, @Nonnull BlockState state) {
        return ModBlocks.CARDBOARD_BOX_TILE_ENTITY.m_155264_(pos, state);
    }

    @Override
    protected void dropLoot(Level world, BlockPos pos, List<ItemStack> loot) {
        if (world instanceof ServerLevel serverWorld) {
            // Drops are spread out, one every 7 ticks
            AtomicInteger tick = new AtomicInteger();
            loot.stream()
                    .filter(stack -> !stack.m_41619_())
                    .forEach(stack -> {
                        // Each scheduled task holds its own copy, which does not change when the
                        // stacks in the loot list change before the task runs.
                        ItemStack copy = stack.m_41777_();
                        ServerScheduler.INSTANCE.schedule(tick.getAndAdd(7), () -> {
                            m_49840_(serverWorld, pos, copy);
                        });
                    });
        } else {
            // Other level types skip the staggered drops and use the base behaviour.
            super.dropLoot(world, pos, loot);
        }
    }
}
