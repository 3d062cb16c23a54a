// Stand-in for Applied Energistics 2: appeng.crafting.execution.CraftingSubmitResult (only what the mod uses).
package appeng.crafting.execution;

import appeng.api.networking.crafting.CraftingSubmitErrorCode;
import appeng.api.networking.crafting.ICraftingSubmitResult;

/**
 * Only stores the error code; nothing here reads it back.
 */
public final class CraftingSubmitResult implements ICraftingSubmitResult {
    private final CraftingSubmitErrorCode errorCode;

    private CraftingSubmitResult(CraftingSubmitErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public static ICraftingSubmitResult simpleError(CraftingSubmitErrorCode errorCode) {
        return new CraftingSubmitResult(errorCode);
    }
}
