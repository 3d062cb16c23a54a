/*
 * Defines the pyrite flow fluid. A shared abstract base links the still and flowing variants, the
 * bucket item and the block, fixes the behaviour values and builds the Forge attributes. The
 * nested Flowing and Source subclasses differ only in how they report m_7430_ and m_7444_. Both
 * variants reach each other through ModFluids registry suppliers, so those entries must be
 * registered before these methods run.
 */
package selnenor.vault.fluid;

import selnenor.vault.VaultMod;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModFluids;
import selnenor.vault.init.ModItems;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.fluids.FluidAttributes;

public abstract class PyriteFluid extends FlowingFluid {

    @Nonnull
    @Override
    public Fluid m_5615_() {
        return ModFluids.FLOWING_PYRITE.get();
    }

    @Nonnull
    @Override
    public Fluid m_5613_() {
        return ModFluids.PYRITE.get();
    }

    @Nonnull
    @Override
    public Item m_6859_() {
        return ModItems.PYRITE_FLOW_BUCKET;
    }

    @Override
    protected boolean m_6760_() {
        return false;
    }

    @Override
    protected void m_7456_(@Nonnull LevelAccessor world, @Nonnull BlockPos pos, @Nonnull BlockState state) {
    }

    @Override
    protected int m_6719_(@Nonnull LevelReader world) {
        return 3;
    }

    @Override
    protected int m_6713_(@Nonnull LevelReader world) {
        return 2;
    }

    @Override
    protected boolean m_5486_(FluidState fluidState, @Nonnull BlockGetter blockReader, @Nonnull BlockPos pos, @Nonnull Fluid fluid, @Nonnull Direction direction) {
        return false;
    }

    @Override
    public int m_6718_(@Nonnull LevelReader world) {
        return 15;
    }

    @Override
    protected float m_6752_() {
        return 100.0f;
    }

    @Override
    public int m_6886_(@Nonnull Level world, BlockPos pos, FluidState currentState, FluidState newState) {
        // Starts from m_6718_, which is 15 here; only the branch below can change it.
        int i = m_6718_(world);
        // If either state is empty, the base value is returned unchanged.
        if (!currentState.m_76178_() && !newState.m_76178_()) {
            // Quadruples the value only when all of these hold: neither state has f_75947_ set,
            // the new state's m_76155_ value is higher than the current one, and nextInt(4) is not
            // 0, which is a three-in-four chance. In that case 15 becomes 60; otherwise 15 is
            // returned.
            if (!currentState.m_61143_(f_75947_) && !newState.m_61143_(f_75947_) && newState.m_76155_(world, pos) > currentState.m_76155_(world, pos) && world.m_5822_().nextInt(4) != 0) {
                i *= 4;
            }
        }

        return i;
    }

    @Override
    public boolean m_6212_(Fluid fluid) {
        // Treats the still and flowing variants as the same fluid, so each one matches the other.
        return fluid == ModFluids.PYRITE.get() || fluid == ModFluids.FLOWING_PYRITE.get();
    }

    @Nonnull
    @Override
    protected BlockState m_5804_(@Nonnull FluidState state) {
        // Maps a fluid state to PYRITE_FLOW's default block state, with LiquidBlock.f_54688_ set
        // from m_76092_ of that fluid state.
        return ModBlocks.PYRITE_FLOW.m_49966_().m_61124_(LiquidBlock.f_54688_, m_76092_(state));
    }

    @Nonnull
    @Override
    protected FluidAttributes createAttributes() {
        // The textures, translation key and physical values built here are shared by both
        // variants, because they come from the common base.
        return FluidAttributes.builder(
                VaultMod.id("block/fluid/pyrite_flow_still"),
                VaultMod.id("block/fluid/pyrite_flow_flowing"))
                .translationKey("block.the_vault.pyrite_flow")
                .density(2500)
                .viscosity(4000)
                .temperature(1500)
                .luminosity(7)
                .color(0xCCFFCC44)
                .sound(SoundEvents.f_11783_, SoundEvents.f_11780_)
                .build(this);
    }

    public static class Flowing extends PyriteFluid {

        @Override
        protected void m_7180_(StateDefinition.Builder<Fluid, FluidState> builder) {
            super.m_7180_(builder);
            // Registers f_75948_ on the flowing variant only; without this, m_7430_ below could
            // not read it from the state.
            builder.m_61104_(f_75948_);
        }

        @Override
        public int m_7430_(FluidState state) {
            return state.m_61143_(f_75948_);
        }

        @Override
        public boolean m_7444_(FluidState state) {
            return false;
        }
    }

    public static class Source extends PyriteFluid {

        @Override
        public int m_7430_(FluidState state) {
            // The source reports a fixed 8 instead of reading a state property, because it
            // registers no property of its own.
            return 8;
        }

        @Override
        public boolean m_7444_(FluidState state) {
            return true;
        }
    }
}
