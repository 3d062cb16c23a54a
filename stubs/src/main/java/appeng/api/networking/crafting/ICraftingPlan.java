// Stand-in for Applied Energistics 2: appeng.api.networking.crafting.ICraftingPlan (only what the mod uses).
package appeng.api.networking.crafting;

import appeng.api.stacks.GenericStack;

public interface ICraftingPlan {
    GenericStack finalOutput();
}
