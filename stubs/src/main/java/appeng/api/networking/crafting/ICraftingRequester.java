// Stand-in for Applied Energistics 2: appeng.api.networking.crafting.ICraftingRequester (only the type is named by the mod).
package appeng.api.networking.crafting;

public interface ICraftingRequester {
}
