// Stand-in for Applied Energistics 2: appeng.api.stacks.KeyCounter (only the type is named by the mod).
package appeng.api.stacks;

public class KeyCounter {
}
