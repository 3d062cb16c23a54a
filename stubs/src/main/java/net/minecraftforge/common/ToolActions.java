// Stand-in for Forge 1.18.2: net.minecraftforge.common.ToolActions (only what the mod uses, plus the pickaxe set
// that decides which stacks can perform PICKAXE_DIG).
package net.minecraftforge.common;

import java.util.Set;

public class ToolActions {
    public static final ToolAction PICKAXE_DIG = ToolAction.get("pickaxe_dig");

    public static final Set<ToolAction> DEFAULT_PICKAXE_ACTIONS = Set.of(PICKAXE_DIG);
}
