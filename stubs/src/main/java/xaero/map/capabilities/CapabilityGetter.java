// Stand-in for Xaero's World Map: xaero.map.capabilities.CapabilityGetter (only what the mod uses).
package xaero.map.capabilities;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public final class CapabilityGetter {
    private static final Map<ServerLevel, ServerWorldCapabilities> CAPABILITIES = new WeakHashMap<>();

    private CapabilityGetter() {
    }

    /** The world map's data for a server level, one per level. */
    public static synchronized ServerWorldCapabilities getServerWorldCapabilities(ServerLevel level) {
        return CAPABILITIES.computeIfAbsent(level, key -> new ServerWorldCapabilities());
    }
}
