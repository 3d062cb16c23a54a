// Stand-in for Xaero's World Map: xaero.map.capabilities.ServerWorldCapabilities (only what the mod uses).
package xaero.map.capabilities;

public class ServerWorldCapabilities {
    public boolean loaded;
}
