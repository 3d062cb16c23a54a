// Stand-in for Forge 1.18.2: net.minecraftforge.common.capabilities.CapabilityDispatcher (the providers attached
// to one object; saves each serializable one under its name).
package net.minecraftforge.common.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CapabilityDispatcher implements ICapabilitySerializable<CompoundTag> {
    private final List<ICapabilityProvider> caps = new ArrayList<>();
    private final List<INBTSerializable<Tag>> writers = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private final List<Runnable> listeners;

    @SuppressWarnings("unchecked")
    public CapabilityDispatcher(Map<ResourceLocation, ICapabilityProvider> list, List<Runnable> listeners, @Nullable ICapabilityProvider parent) {
        this.listeners = listeners;
        if (parent != null) {
            this.caps.add(parent);
            if (parent instanceof INBTSerializable<?> serializable) {
                this.writers.add((INBTSerializable<Tag>) serializable);
                this.names.add("Parent");
            }
        }
        for (Map.Entry<ResourceLocation, ICapabilityProvider> entry : list.entrySet()) {
            ICapabilityProvider provider = entry.getValue();
            this.caps.add(provider);
            if (provider instanceof INBTSerializable<?> serializable) {
                this.writers.add((INBTSerializable<Tag>) serializable);
                this.names.add(entry.getKey().toString());
            }
        }
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        for (ICapabilityProvider provider : this.caps) {
            LazyOptional<T> ret = provider.getCapability(cap, side);
            if (ret == null) {
                throw new IllegalStateException("Provider " + provider.getClass() + " returned null from getCapability");
            }
            if (ret.isPresent()) {
                return ret;
            }
        }
        return LazyOptional.empty();
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag nbt = new CompoundTag();
        for (int i = 0; i < this.writers.size(); i++) {
            Tag tag = this.writers.get(i).serializeNBT();
            if (tag != null) {
                nbt.m_128365_(this.names.get(i), tag);
            }
        }
        return nbt;
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        for (int i = 0; i < this.writers.size(); i++) {
            if (nbt.m_128441_(this.names.get(i))) {
                this.writers.get(i).deserializeNBT(nbt.m_128423_(this.names.get(i)));
            }
        }
    }

    public boolean areCompatible(@Nullable CapabilityDispatcher other) {
        if (other == null) {
            return this.writers.isEmpty();
        }
        // When this holds no serializable providers, the result here still compares saved data, so
        // other passes if its writers all give null; Forge then requires other to have no writers.
        return this.serializeNBT().equals(other.serializeNBT());
    }

    public void invalidate() {
        for (Runnable listener : this.listeners) {
            listener.run();
        }
    }
}
