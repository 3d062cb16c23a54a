// Stand-in for Applied Energistics 2: appeng.api.crafting.IPatternDetails (only what the mod uses).
package appeng.api.crafting;

import appeng.api.stacks.GenericStack;

public interface IPatternDetails {
    GenericStack getPrimaryOutput();

    GenericStack[] getOutputs();
}
