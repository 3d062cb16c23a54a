// Stand-in for Refined Storage: com.refinedmods.refinedstorage.apiimpl.autocrafting.task.v6.calculator.CalculationResult (only what the mod uses).
package com.refinedmods.refinedstorage.apiimpl.autocrafting.task.v6.calculator;

import com.refinedmods.refinedstorage.api.autocrafting.task.CalculationResultType;
import com.refinedmods.refinedstorage.api.autocrafting.task.ICalculationResult;

public class CalculationResult implements ICalculationResult {
    private final CalculationResultType type;

    public CalculationResult(CalculationResultType type) {
        this.type = type;
    }
}
