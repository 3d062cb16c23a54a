// Stand-in for Applied Energistics 2: appeng.api.stacks.AEKey (only the type is named by the mod).
package appeng.api.stacks;

public abstract class AEKey {
}
