// Stand-in for Forge 1.18.2: net.minecraftforge.common.capabilities.CapabilityManager (one Capability per type name).
package net.minecraftforge.common.capabilities;

import java.util.IdentityHashMap;
import java.util.Map;

public enum CapabilityManager {
    INSTANCE;

    private final Map<String, Capability<?>> providers = new IdentityHashMap<>();

    public static <T> Capability<T> get(CapabilityToken<T> type) {
        return INSTANCE.get(type.getType(), false);
    }

    @SuppressWarnings("unchecked")
    <T> Capability<T> get(String realName, boolean registering) {
        String name = realName.intern();
        synchronized (this.providers) {
            Capability<T> cap = (Capability<T>) this.providers.computeIfAbsent(name, Capability::new);
            if (registering) {
                cap.markRegistered();
            }
            return cap;
        }
    }

    // Host side: fires RegisterCapabilitiesEvent (done by ModLoader before common setup).
    public void injectCapabilities(java.util.function.Consumer<RegisterCapabilitiesEvent> poster) {
        // Classes marked AutoRegisterCapability are not registered here; Forge registers them from
        // scan data first.
        poster.accept(new RegisterCapabilitiesEvent());
    }
}
