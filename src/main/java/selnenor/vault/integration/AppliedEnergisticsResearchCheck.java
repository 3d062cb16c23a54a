/*
 * Decides whether an Applied Energistics grid may produce an item by finding the player who owns
 * the grid's pivot node and asking that player's research data whether the item is restricted for
 * crafting. resolveGridOwner turns the pivot's numeric owning-player id into a profile UUID
 * through the level's player registry. isOutputAllowed builds on it, isKeyAllowed turns item keys
 * into stacks first, and isPlanAllowed checks a plan's final output. A missing grid, pivot, level
 * or owner allows the item rather than blocking it.
 */
package selnenor.vault.integration;

import appeng.api.features.IPlayerRegistry;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import selnenor.vault.research.Restrictions;
import selnenor.vault.world.data.PlayerResearchesData;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class AppliedEnergisticsResearchCheck {
    private AppliedEnergisticsResearchCheck() {}

    @Nullable
    public static UUID resolveGridOwner(IGrid grid) {
        if (grid == null) {
            return null;
        }
        IGridNode pivot = grid.getPivot();
        if (pivot == null) {
            return null;
        }
        ServerLevel level = pivot.getLevel();
        if (level == null) {
            return null;
        }
        int playerId = pivot.getOwningPlayerId();
        // A negative id is taken as no recorded owner, which leaves the grid unrestricted.
        if (playerId < 0) {
            return null;
        }
        IPlayerRegistry registry = IPlayerRegistry.getMapping(level);
        return registry == null ? null : registry.getProfileId(playerId);
    }

    public static boolean isKeyAllowed(IGrid grid, AEKey key) {
        if (key instanceof AEItemKey itemKey) {
            ItemStack stack = itemKey.toStack();
            return isOutputAllowed(grid, stack);
        }
        // Non-item keys are not gated by research.
        return true;
    }

    public static boolean isOutputAllowed(IGrid grid, ItemStack output) {
        if (output.m_41619_()) {
            return true;
        }
        UUID owner = resolveGridOwner(grid);
        if (owner == null) {
            return true;
        }
        // The pivot and level are fetched again because resolveGridOwner returns only the UUID.
        IGridNode pivot = grid.getPivot();
        if (pivot == null) {
            return true;
        }
        ServerLevel level = pivot.getLevel();
        if (level == null) {
            return true;
        }
        // Any non-null restriction blocks the item; null means the owner's research allows
        // crafting it.
        return PlayerResearchesData.get(level)
                .getResearches(owner)
                .restrictedBy(output, Restrictions.Type.CRAFTABILITY) == null;
    }

    public static boolean isPlanAllowed(IGrid grid, GenericStack finalOutput) {
        if (finalOutput == null) {
            return true;
        }
        return isKeyAllowed(grid, finalOutput.what());
    }
}
