// Stand-in for Forge 1.18.2: net.minecraftforge.common.capabilities.ICapabilityProvider.
package net.minecraftforge.common.capabilities;

import net.minecraft.core.Direction;
import net.minecraftforge.common.util.LazyOptional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ICapabilityProvider {
    @Nonnull
    <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side);

    @Nonnull
    default <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap) {
        return this.getCapability(cap, null);
    }
}
