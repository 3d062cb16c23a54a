// Stand-in for Forge 1.18.2: net.minecraftforge.common.capabilities.ICapabilityProviderImpl.
package net.minecraftforge.common.capabilities;

public interface ICapabilityProviderImpl<B extends ICapabilityProviderImpl<B>> extends ICapabilityProvider {
    boolean areCapsCompatible(CapabilityProvider<B> other);

    boolean areCapsCompatible(CapabilityDispatcher other);

    void invalidateCaps();

    void reviveCaps();
}
