// Stand-in for Quark: vazkii.quark.content.management.module.ItemSharingModule (only the mixin target class is named).
package vazkii.quark.content.management.module;

public class ItemSharingModule {
}
