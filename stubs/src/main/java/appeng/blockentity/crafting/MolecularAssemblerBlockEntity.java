// Stand-in for Applied Energistics 2: appeng.blockentity.crafting.MolecularAssemblerBlockEntity (the mixin target: its plan field and grid node).
package appeng.blockentity.crafting;

import appeng.api.networking.IManagedGridNode;

public class MolecularAssemblerBlockEntity {
    private final IManagedGridNode mainNode;
    private IMolecularAssemblerSupportedPattern myPlan;

    public MolecularAssemblerBlockEntity(IManagedGridNode mainNode) {
        this.mainNode = mainNode;
    }

    public IManagedGridNode getMainNode() {
        return this.mainNode;
    }
}
