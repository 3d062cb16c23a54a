// Stand-in for Applied Energistics 2: appeng.api.networking.crafting.CraftingSubmitErrorCode (only what the mod uses).
package appeng.api.networking.crafting;

public enum CraftingSubmitErrorCode {
    INCOMPLETE_PLAN
}
