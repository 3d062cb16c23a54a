// Stand-in for Refined Storage: com.refinedmods.refinedstorage.api.autocrafting.task.CalculationResultType (only what the mod uses).
package com.refinedmods.refinedstorage.api.autocrafting.task;

public enum CalculationResultType {
    NO_PATTERN
}
