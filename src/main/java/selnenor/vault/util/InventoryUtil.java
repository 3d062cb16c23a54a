/*
 * Gathers a player's stacks as ItemAccess handles that can write changes back to their slots,
 * counts items, and checks or spends recipe inputs. getMissingInputs works on copies of container
 * contents, so it can subtract freely. consumeInputs runs that check first and only then takes
 * from real slots: the extra container first, then the player's inventory, and at a stash station
 * the stash covers what is left. Matching is by item, plus a tag comparison when the template has
 * a tag.
 */
package selnenor.vault.util;

import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.item.CoinPouchItem;
import selnenor.vault.stash.StationStash;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Finds, counts and takes items in a player's inventory and in block inventories.
 */
public class InventoryUtil {

    /**
     * Every non-empty stack the player carries (main inventory, armour, offhand), each with a
     * setter that writes back to its slot.
     */
    public static List<ItemAccess> findAllItems(Player player) {
        List<ItemAccess> out = new ArrayList<>();
        Inventory inventory = player.m_150109_();

        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);

            if (!stack.m_41619_()) {
                // Copies the loop variable into an effectively final local so the setter lambda
                // can capture it.
                int index = slot;
                // Both flags are false because these stacks come straight from inventory slots.
                out.add(new ItemAccess(stack, false, false, s -> inventory.m_6836_(index, s)));
            }
        }

        return out;
    }

    /**
     * The stack held in the main hand, if any.
     */
    public static List<ItemAccess> findAllItemsInMainHand(Player player) {
        List<ItemAccess> out = new ArrayList<>();
        Inventory inventory = player.m_150109_();
        int slot = inventory.f_35977_;
        ItemStack stack = inventory.m_8020_(slot);

        if (!stack.m_41619_()) {
            // The slot is captured now, so the setter keeps writing to this slot even after the
            // selected slot changes.
            out.add(new ItemAccess(stack, false, false, s -> inventory.m_6836_(slot, s)));
        }

        return out;
    }

    /**
     * The stacks of the player's bag: the main inventory without hotbar, armour and offhand.
     */
    public static List<ItemAccess> findAllItemsInBag(Player player) {
        List<ItemAccess> out = new ArrayList<>();
        Inventory inventory = player.m_150109_();

        // Starting at 9 skips the first nine slots, and the loop ends at the size of that list.
        for (int slot = 9; slot < inventory.f_35974_.size(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);

            if (!stack.m_41619_()) {
                int index = slot;
                out.add(new ItemAccess(stack, false, false, s -> inventory.m_6836_(index, s)));
            }
        }

        return out;
    }

    public static long countInBag(Player player, Predicate<ItemStack> filter) {
        return countInBagWhere(player, access -> filter.test(access.getStack()));
    }

    public static long countInBagWhere(Player player, Predicate<ItemAccess> filter) {
        long count = 0L;

        for (ItemAccess access : findAllItemsInBag(player)) {
            if (filter.test(access)) {
                // Sums item counts rather than the number of stacks, in a long.
                count += access.getStack().m_41613_();
            }
        }

        return count;
    }

    public static boolean isCountingCoinPouch(ItemAccess access) {
        // A coin pouch qualifies only when countsContents is true for this stack.
        return access.getItem() instanceof CoinPouchItem && CoinPouchItem.countsContents(access.getStack());
    }

    /**
     * For each template, how many matching items the player carries.
     */
    public static List<Integer> countCraftingMatches(Player player, List<ItemStack> templates) {
        return countCraftingMatches(player, findAllItems(player), templates);
    }

    /**
     * For each template, how many matching items the given carried stacks hold.
     */
    public static List<Integer> countCraftingMatches(Player player, List<ItemAccess> carried, List<ItemStack> templates) {
        List<Integer> counts = new ArrayList<>();

        for (ItemStack template : templates) {
            int count = 0;

            for (ItemAccess access : carried) {
                // Nothing is subtracted between templates, so two templates for the same item each
                // count the same carried stacks in full.
                if (matches(template, access.getStack())) {
                    count += access.getStack().m_41613_();
                }
            }

            // At a stash station the stash counts too (0 elsewhere), as the station spends it.
            counts.add((int) Math.min(Integer.MAX_VALUE, count + StationStash.available(player, template)));
        }

        return counts;
    }

    /**
     * How many of the stack fit into the inventory's main slots.
     */
    public static int roomFor(Inventory inventory, ItemStack stack) {
        // An empty stack has no room.
        if (stack.m_41619_()) {
            return 0;
        }

        int room = 0;
        int max = stack.m_41741_();

        // Only the main list is scanned. An empty slot adds a full max stack, and a matching
        // partial stack adds what it lacks: with max 64, one slot holding 40 and one empty slot
        // give 24 + 64 = 88.
        for (int slot = 0; slot < inventory.f_35974_.size(); slot++) {
            ItemStack present = inventory.m_8020_(slot);

            if (present.m_41619_()) {
                room += max;
            } else if (ItemStack.m_150942_(present, stack)) {
                room += Math.max(0, max - present.m_41613_());
            }
        }

        return room;
    }

    public static boolean fits(Inventory inventory, ItemStack stack) {
        return roomFor(inventory, stack) >= stack.m_41613_();
    }

    /**
     * The part of each input the containers do not hold.
     */
    public static List<ItemStack> getMissingInputs(List<ItemStack> inputs, Inventory playerInventory) {
        return getMissingInputs(inputs, playerInventory, null);
    }

    public static List<ItemStack> getMissingInputs(List<ItemStack> inputs, Inventory playerInventory, Container extra) {
        List<ItemStack> missing = new ArrayList<>();
        List<ItemStack> available = new ArrayList<>();
        // collect stores copies, so the subtraction below never touches real slots.
        collect(playerInventory, available);

        if (extra != null) {
            collect(extra, available);
        }

        // At a stash station what the containers lack may come from the stash (simulated takes reserve).
        StationStash.Payment stash = StationStash.paymentFor(playerInventory.f_35978_);

        // Inputs draw in order from the same copies, so two inputs cannot count the same items:
        // with 5 iron held and two inputs of 3, the second input is short by 1.
        for (ItemStack input : inputs) {
            int needed = input.m_41613_();

            for (ItemStack stack : available) {
                if (needed <= 0) {
                    break;
                }

                if (matches(input, stack)) {
                    int take = Math.min(needed, stack.m_41613_());
                    stack.m_41774_(take);
                    needed -= take;
                }
            }

            if (needed > 0 && stash != null) {
                needed -= (int) stash.pay(input, needed, true);
            }

            if (needed > 0) {
                // The missing part is a copy of the input with its count set to the shortfall.
                ItemStack rest = input.m_41777_();
                rest.m_41764_(needed);
                missing.add(rest);
            }
        }

        return missing;
    }

    public static boolean consumeInputs(List<ItemStack> inputs, Inventory playerInventory, boolean simulate) {
        return consumeInputs(inputs, playerInventory, null, simulate, new ArrayList<>());
    }

    public static boolean consumeInputs(List<ItemStack> inputs, Inventory playerInventory, OverSizedInventory extra, boolean simulate) {
        return consumeInputs(inputs, playerInventory, extra, simulate, new ArrayList<>());
    }

    /**
     * Takes the inputs, first from the extra inventory, then from the player's, then (at a stash
     * station) from the stash. With simulate it
     * only checks that everything is there. The taken stacks are added to consumed.
     */
    public static boolean consumeInputs(List<ItemStack> inputs, Inventory playerInventory, Container extra, boolean simulate, List<OverSizedItemStack> consumed) {
        // Checking everything first means nothing is taken when any input is short, so a failed
        // call leaves the containers unchanged.
        if (!getMissingInputs(inputs, playerInventory, extra).isEmpty()) {
            return false;
        }

        if (simulate) {
            return true;
        }

        StationStash.Payment stash = StationStash.paymentFor(playerInventory.f_35978_);

        for (ItemStack input : inputs) {
            int needed = input.m_41613_();

            if (extra != null) {
                // take returns what is still needed after draining matching slots, which then
                // passes to the player's inventory.
                needed = take(extra, input, needed, consumed);
            }

            needed = take(playerInventory, input, needed, consumed);

            if (needed > 0 && stash != null) {
                // The recorded stack carries whatever amount the stash reports as paid.
                ItemStack paid = input.m_41777_();
                paid.m_41764_((int) stash.pay(input, needed, false));
                consumed.add(OverSizedItemStack.of(paid));
            }
        }

        // Called once after all takes, on each container that may have changed.
        playerInventory.m_6596_();

        if (extra != null) {
            extra.m_6596_();
        }

        return true;
    }

    private static int take(Container container, ItemStack input, int needed, List<OverSizedItemStack> consumed) {
        // The loop also stops as soon as nothing more is needed.
        for (int slot = 0; slot < container.m_6643_() && needed > 0; slot++) {
            ItemStack stack = container.m_8020_(slot);

            if (!stack.m_41619_() && matches(input, stack)) {
                int take = Math.min(needed, stack.m_41613_());
                // A copy with the taken count is recorded before the slot's stack shrinks, so
                // consumed keeps the amount actually taken.
                ItemStack taken = stack.m_41777_();
                taken.m_41764_(take);
                consumed.add(OverSizedItemStack.of(taken));
                stack.m_41774_(take);
                // Writes the shrunk stack back through set so the container registers the change.
                container.m_6836_(slot, stack);
                needed -= take;
            }
        }

        return needed;
    }

    private static void collect(Container container, List<ItemStack> out) {
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);

            if (!stack.m_41619_()) {
                out.add(stack.m_41777_());
            }
        }
    }

    private static boolean matches(ItemStack template, ItemStack stack) {
        // An untagged template matches any stack of the same item whatever its tag; a tagged
        // template also requires the tag comparison to pass.
        return !stack.m_41619_() && stack.m_41720_() == template.m_41720_()
                && (!template.m_41782_() || ItemStack.m_150942_(template, stack));
    }

    /**
     * A carried stack and the way to put a changed stack back.
     */
    public static class ItemAccess {
        /**
         * Not final, because setStack replaces it.
         */
        private ItemStack stack;
        private final boolean insideCoinPouch;
        private final boolean backpackFood;
        private final Consumer<ItemStack> setter;

        public ItemAccess(ItemStack stack, boolean insideCoinPouch, boolean backpackFood, Consumer<ItemStack> setter) {
            this.stack = stack;
            this.insideCoinPouch = insideCoinPouch;
            this.backpackFood = backpackFood;
            this.setter = setter;
        }

        public ItemStack getStack() {
            return this.stack;
        }

        public Item getItem() {
            return this.stack.m_41720_();
        }

        public void setStack(ItemStack stack) {
            this.stack = stack;
            // Updates both the held stack and the slot; changing the stack from getStack in place
            // never calls the setter.
            this.setter.accept(stack);
        }

        public boolean isInsideCoinPouch() {
            return this.insideCoinPouch;
        }

        public boolean isBackpackFood() {
            return this.backpackFood;
        }
    }
}
