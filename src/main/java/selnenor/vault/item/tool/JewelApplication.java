package selnenor.vault.item.tool;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

/**
 * Jewel-application rules: plans how a tray of jewels would apply to a tool by
 * running the {@code applyJewel} probes on a scratch copy of the tool, so later
 * jewels see the ones applied before them.
 */
public final class JewelApplication {

    private JewelApplication() {}

    /** Why a jewel cannot be applied to the tool. */
    public enum Refusal {
        /** The item is not a tool. */
        NO_TOOL,
        /** The tool is sealed. */
        SEALED,
        /** The tool already carries this jewel. */
        ALREADY_ON_TOOL,
        /** The jewel is blocked only by the tray's own planned jewels. */
        ALREADY_IN_PLAN,
        /** No capacity left for the jewel. */
        NO_CAPACITY,
        /** The plan has no room left. */
        PLAN_FULL
    }

    /**
     * A planned application of a tray. {@code toolAfter} is the tool as it would be after
     * all {@code appliedPerSlot[i]} jewels of tray slot {@code i} have been applied in order.
     */
    public record Plan(ItemStack toolAfter, int[] appliedPerSlot, int blockedCount) {

        /**
         * Non-jewel slots and the non-tool case add zero.
         */
        public int appliedCount() {
            return Arrays.stream(appliedPerSlot).sum();
        }
    }

    /**
     * Plans applying the tray in order: each stack greedily applies while
     * {@code applyJewel} accepts, on a scratch copy that carries forward across all stacks.
     * Non-jewels are ignored.
     */
    public static Plan plan(ItemStack tool, List<ItemStack> tray) {
        int[] appliedPerSlot = new int[tray.size()];
        if (!(tool.m_41720_() instanceof ToolItem)) {
            int blocked = tray.stream().filter(s -> s.m_41720_() instanceof JewelItem).mapToInt(ItemStack::m_41613_).sum();
            return new Plan(ItemStack.f_41583_, appliedPerSlot, blocked);
        }
        ItemStack toolAfter = tool.m_41777_();
        int blockedCount = 0;
        for (int slot = 0; slot < tray.size(); slot++) {
            ItemStack stack = tray.get(slot);
            if (!(stack.m_41720_() instanceof JewelItem)) continue;
            int applied = 0;
            // Stops at the first refusal; the rest of that stack is not retried.
            while (applied < stack.m_41613_() && ToolItem.applyJewel(toolAfter, stack, true)) {
                applied++;
            }
            appliedPerSlot[slot] = applied;
            blockedCount += stack.m_41613_() - applied;
        }
        return new Plan(toolAfter, appliedPerSlot, blockedCount);
    }

    /**
     * How many of a jewel's count the tool can receive after the tray's planned
     * application, and the refusal when it can receive none.
     */
    public record Room(int count, @Nullable Refusal refusal) {}

    /**
     * Reruns the whole tray plan on every call, then probes the jewel against the planned tool.
     */
    public static Room roomFor(ItemStack tool, List<ItemStack> tray, ItemStack jewel) {
        if (!(tool.m_41720_() instanceof ToolItem)) return new Room(0, Refusal.NO_TOOL);
        ItemStack toolAfter = plan(tool, tray).toolAfter();
        int count = 0;
        while (count < jewel.m_41613_() && ToolItem.applyJewel(toolAfter, jewel, true)) {
            count++;
        }
        if (count > 0) return new Room(count, null);
        Refusal refusal = ToolItem.refusalOf(toolAfter, jewel);
        // Blocked on the planned tool but not on the original one: the tray caused it.
        if (refusal == Refusal.ALREADY_ON_TOOL
                && ToolItem.refusalOf(tool, jewel) != Refusal.ALREADY_ON_TOOL) {
            refusal = Refusal.ALREADY_IN_PLAN;
        }
        // A null refusal from refusalOf, with no room, is reported as NO_CAPACITY.
        return new Room(0, refusal == null ? Refusal.NO_CAPACITY : refusal);
    }
}
