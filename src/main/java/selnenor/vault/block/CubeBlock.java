/*
 * Defines a block whose state holds one of four colours. The default state is BLUE, but placing
 * the block picks a random colour from the level's random source. Its properties are copied from
 * Blocks.f_50505_ and then given the values -1 and 3600000.
 */
package selnenor.vault.block;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubeBlock extends Block {

    public static final EnumProperty<CubeColor> COLOR = EnumProperty.m_61587_("color", CubeColor.class);

    public CubeBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50505_).m_60913_(-1, 3600000));
        // BLUE is used only when no placement context applies, because m_5573_ always overrides
        // it.
        m_49959_(f_49792_.m_61090_().m_61124_(COLOR, CubeColor.BLUE));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(COLOR);
    }

    @Nullable
    @Override
    public BlockState m_5573_(@NotNull BlockPlaceContext context) {
        // nextInt(4) returns an index from 0 to 3 into values(), so for example a roll of 2
        // selects RED.
        CubeColor randomColor = CubeColor.values()[context.m_43725_().f_46441_.nextInt(CubeColor.values().length)];
        return m_49966_().m_61124_(COLOR, randomColor);
    }

    /**
     * The lowercase name returned by m_7912_ is the string EnumProperty uses for each value.
     */
    public enum CubeColor implements StringRepresentable {

        BLUE("blue"),
        GREEN("green"),
        RED("red"),
        YELLOW("yellow");

        private final String name;

        CubeColor(String name) {
            this.name = name;
        }

        @Override
        public @NotNull String m_7912_() {
            return name;
        }

    }

}
