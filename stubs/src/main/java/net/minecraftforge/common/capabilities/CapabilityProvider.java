// Stand-in for Forge 1.18.2: net.minecraftforge.common.capabilities.CapabilityProvider (base of objects that carry
// capabilities; gatherCapabilities fires AttachCapabilitiesEvent<base class> on the Forge bus).
package net.minecraftforge.common.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

import javax.annotation.Nullable;

public abstract class CapabilityProvider<B extends ICapabilityProviderImpl<B>> implements ICapabilityProviderImpl<B> {
    private final Class<B> baseClass;
    private @Nullable CapabilityDispatcher capabilities;
    private boolean valid = true;

    protected CapabilityProvider(Class<B> baseClass) {
        this(baseClass, false);
    }

    /**
     * isLazy is ignored: a lazy Forge provider gathers its capabilities on first use, while here
     * only an explicit gatherCapabilities call sets them.
     */
    protected CapabilityProvider(Class<B> baseClass, boolean isLazy) {
        this.baseClass = baseClass;
    }

    protected final void gatherCapabilities() {
        this.gatherCapabilities(null);
    }

    protected final void gatherCapabilities(@Nullable ICapabilityProvider parent) {
        this.capabilities = this.gatherCapabilities(parent, this.baseClass);
    }

    @SuppressWarnings("unchecked")
    private @Nullable CapabilityDispatcher gatherCapabilities(@Nullable ICapabilityProvider parent, Class<B> type) {
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(type, (B) this);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getCapabilities().size() > 0 || parent != null
                ? new CapabilityDispatcher(event.getCapabilities(), event.getListeners(), parent)
                : null;
    }

    protected final @Nullable CapabilityDispatcher getCapabilities() {
        return this.capabilities;
    }

    @Override
    public final boolean areCapsCompatible(CapabilityProvider<B> other) {
        return this.areCapsCompatible(other.getCapabilities());
    }

    @Override
    public final boolean areCapsCompatible(@Nullable CapabilityDispatcher other) {
        CapabilityDispatcher disp = this.getCapabilities();
        if (disp == null) {
            return other == null || other.areCompatible(null);
        }
        return disp.areCompatible(other);
    }

    protected final @Nullable CompoundTag serializeCaps() {
        CapabilityDispatcher disp = this.getCapabilities();
        return disp == null ? null : disp.serializeNBT();
    }

    protected final void deserializeCaps(CompoundTag tag) {
        CapabilityDispatcher disp = this.getCapabilities();
        if (disp != null) {
            disp.deserializeNBT(tag);
        }
    }

    @Override
    public void invalidateCaps() {
        this.valid = false;
        CapabilityDispatcher disp = this.getCapabilities();
        if (disp != null) {
            disp.invalidate();
        }
    }

    @Override
    public void reviveCaps() {
        this.valid = true;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        CapabilityDispatcher disp = this.getCapabilities();
        return !this.valid || disp == null ? LazyOptional.empty() : disp.getCapability(cap, side);
    }
}
