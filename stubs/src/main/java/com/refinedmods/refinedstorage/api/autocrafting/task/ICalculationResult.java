// Stand-in for Refined Storage: com.refinedmods.refinedstorage.api.autocrafting.task.ICalculationResult (only the type is named by the mod).
package com.refinedmods.refinedstorage.api.autocrafting.task;

public interface ICalculationResult {
}
