// Stand-in for Applied Energistics 2: appeng.blockentity.crafting.IMolecularAssemblerSupportedPattern (only what the mod uses).
package appeng.blockentity.crafting;

import appeng.api.crafting.IPatternDetails;

public interface IMolecularAssemblerSupportedPattern extends IPatternDetails {
}
