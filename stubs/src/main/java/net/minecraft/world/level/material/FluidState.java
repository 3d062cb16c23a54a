// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.material.FluidState (only what the mod uses).
package net.minecraft.world.level.material;

import com.google.common.collect.ImmutableMap;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

public final class FluidState extends StateHolder<Fluid, FluidState> {
    public FluidState(Fluid fluid, ImmutableMap<Property<?>, Comparable<?>> values) {
        super(fluid, values);
    }

    public Fluid m_76152_() {
        return this.f_61112_;
    }

    public boolean m_76170_() {
        return this.f_61112_.m_7444_(this);
    }

    public boolean m_76178_() {
        // Checks identity with the empty fluid, where the game asks the fluid's own m_6759_, so
        // another fluid that reports itself empty isn't empty here.
        return this.f_61112_ == Fluids.f_76191_;
    }

    public int m_76186_() {
        return this.f_61112_.m_7430_(this);
    }

    public float m_76155_(BlockGetter level, BlockPos pos) {
        return this.f_61112_.m_6098_(this, level, pos);
    }

    public float m_76182_() {
        return this.f_61112_.m_7427_(this);
    }

    public BlockState m_76188_() {
        return this.f_61112_.m_5804_(this);
    }

    public boolean m_205070_(TagKey<Fluid> tag) {
        return ForgeRegistries.FLUIDS.tags() != null && ForgeRegistries.FLUIDS.tags().getTag(tag).contains(this.f_61112_);
    }

    public boolean m_192917_(Fluid fluid) {
        return this.f_61112_ == fluid;
    }
}
