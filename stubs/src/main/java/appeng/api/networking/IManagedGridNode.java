// Stand-in for Applied Energistics 2: appeng.api.networking.IManagedGridNode (only what the mod uses).
package appeng.api.networking;

public interface IManagedGridNode {
    IGrid getGrid();
}
