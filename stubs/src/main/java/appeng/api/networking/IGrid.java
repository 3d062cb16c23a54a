// Stand-in for Applied Energistics 2: appeng.api.networking.IGrid (only what the mod uses).
package appeng.api.networking;

public interface IGrid {
    IGridNode getPivot();
}
