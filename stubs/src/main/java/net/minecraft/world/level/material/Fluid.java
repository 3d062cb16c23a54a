// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.material.Fluid (only what the mod uses).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraftforge.fluids.FluidAttributes;
import net.minecraftforge.registries.ForgeRegistryEntry;

public abstract class Fluid extends ForgeRegistryEntry<Fluid> {
    protected final StateDefinition<Fluid, FluidState> f_76108_;
    private FluidState defaultFluidState;
    private FluidAttributes forgeFluidAttributes;

    protected Fluid() {
        StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        this.m_7180_(builder);
        this.f_76108_ = builder.m_61101_(FluidState::new);
        this.m_76142_(this.f_76108_.m_61090_());
    }

    protected void m_7180_(StateDefinition.Builder<Fluid, FluidState> builder) {
    }

    public StateDefinition<Fluid, FluidState> m_76144_() {
        return this.f_76108_;
    }

    protected final void m_76142_(FluidState state) {
        this.defaultFluidState = state;
    }

    public final FluidState m_76145_() {
        return this.defaultFluidState;
    }

    public abstract Item m_6859_();

    protected abstract boolean m_5486_(FluidState state, BlockGetter level, BlockPos pos, Fluid fluid, Direction direction);

    public abstract int m_6718_(LevelReader level);

    protected boolean m_6685_() {
        return false;
    }

    protected boolean m_6759_() {
        return false;
    }

    protected abstract float m_6752_();

    public abstract float m_6098_(FluidState state, BlockGetter level, BlockPos pos);

    public abstract float m_7427_(FluidState state);

    protected abstract BlockState m_5804_(FluidState state);

    public abstract boolean m_7444_(FluidState state);

    public abstract int m_7430_(FluidState state);

    public boolean m_6212_(Fluid fluid) {
        return fluid == this;
    }

    protected FluidAttributes createAttributes() {
        return FluidAttributes.builder(null, null).build(this);
    }

    public final FluidAttributes getAttributes() {
        if (this.forgeFluidAttributes == null) {
            this.forgeFluidAttributes = this.createAttributes();
        }
        return this.forgeFluidAttributes;
    }
}
