// Stand-in for Applied Energistics 2: appeng.api.stacks.GenericStack (only what the mod uses).
package appeng.api.stacks;

public record GenericStack(AEKey what) {
}
