/*
 * Moves items into and out of a player's stash on the server. insert is the single path for
 * storing: it turns stacks into base-key units through the catalogue, either as a packed form
 * scaled by its factor, as breakdown parts, or as faceted focus keys. Deposit, cursor and station
 * moves all go through insert and hand leftovers back. Extraction turns base units back into a
 * stack of a chosen form. The migration methods rewrite already stored keys to match the current
 * catalogue and tag config, carrying locks along.
 */
package selnenor.vault.stash;

import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.util.CoinDefinition;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.util.InventoryUtil;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.VaultStashData;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * The stash's server-side logic: moving items between inventories and a {@link PlayerStash},
 * plus the in-vault gate.
 */
public final class VaultStash {
    public record DepositResult(long items, int stacks) {
    }

    private VaultStash() {
    }

    /** The stash works anywhere outside vaults. */
    public static boolean worksIn(Level level) {
        return !ServerVaults.isInVault(level);
    }

    public static PlayerStash of(ServerPlayer player) {
        // The stash is looked up by the player's id in the server's stash data, and the owner's
        // current name is recorded on every lookup.
        PlayerStash stash = VaultStashData.get(player.f_8924_).getStash(player.m_142081_());
        stash.rememberOwnerName(player.m_36316_().getName());
        return stash;
    }

    /** Whole items of {@code form} the stash holds. */
    public static long available(PlayerStash stash, StashForm form) {
        // The stash counts base-key units, and form.availableFrom turns that count into whole
        // items of this form.
        return form.availableFrom(stash.count(form.baseKey()));
    }

    /**
     * Moves up to {@code amount} items of the carried stack ({@code amount <= 0}: all of them)
     * into the stash and returns what is left of the carried stack.
     */
    public static ItemStack putFromCursor(PlayerStash stash, ItemStack carried, int amount) {
        if (carried.m_41619_()) {
            return ItemStack.f_41583_;
        }
        int moved = amount <= 0 ? carried.m_41613_() : Math.min(amount, carried.m_41613_());
        // Works on copies, so the carried stack passed in is left as it was and the caller must
        // use the returned stack.
        ItemStack moving = carried.m_41777_();
        moving.m_41764_(moved);
        ItemStack remainder = insert(stash, moving, false);
        ItemStack kept = carried.m_41777_();
        // Shrinks by what insert actually took: carrying 64 with amount 10 and a remainder of 3
        // removes 7, leaving 57.
        kept.m_41774_(moved - remainder.m_41613_());
        return kept.m_41619_() ? ItemStack.f_41583_ : kept;
    }

    /**
     * Adds the stack's items to the stash and returns what could not be stored.
     */
    public static ItemStack insert(PlayerStash stash, ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        StashCatalogue catalogue = StashCatalogue.get();
        Optional<StashForm> asForm = catalogue.formOf(stack);
        if (asForm.isPresent()) {
            if (!simulate) {
                // The long cast keeps large counts from overflowing int; for example, 3 items of a
                // form with factor 9 add 27 base units.
                stash.add(asForm.get().baseKey(), (long) stack.m_41613_() * asForm.get().factor());
            }
            return ItemStack.f_41583_;
        }
        // An item the catalogue breaks down into stored parts.
        List<StashCatalogue.BreakdownPart> asGear = catalogue.breakdownOf(stack);
        if (!asGear.isEmpty()) {
            if (!simulate) {
                addParts(stash, asGear, stack.m_41613_());
            }
            return ItemStack.f_41583_;
        }
        // Faceted foci with an unknown tag: use the mapped replacement tag, else roll one per focus.
        if (!catalogue.isUnresolvedFacetedFocus(stack)) {
            return stack;
        }
        // A simulation reports every focus as stored, though a real insert may hand some back when
        // no tag can be rolled.
        if (simulate) {
            return ItemStack.f_41583_;
        }
        String facet = StashCatalogue.facetTagOf(stack);
        String replacement = ModConfigs.VAULT_GEAR_TAG_CONFIG.mappedReplacementFor(facet);
        // With a mapped tag, all foci go to that one key; otherwise each focus gets its own random
        // tag.
        if (replacement != null) {
            stash.add(catalogue.facetKey(replacement), stack.m_41613_());
            return ItemStack.f_41583_;
        }
        for (int rerolled = 0; rerolled < stack.m_41613_(); rerolled++) {
            String rolledTag = ModConfigs.VAULT_GEAR_TAG_CONFIG.getRandomTag();
            if (rolledTag == null) {
                // Returns only the foci not yet stored: with 5 foci and no tag on the third roll,
                // 3 come back.
                return ItemHandlerHelper.copyStackWithSize(stack, stack.m_41613_() - rerolled);
            }
            stash.add(catalogue.facetKey(rolledTag), 1);
        }
        return ItemStack.f_41583_;
    }

    /**
     * Replaces every stored item the catalogue breaks down with its parts, and unlocks its key.
     */
    public static void breakDownStoredItems(PlayerStash stash) {
        StashCatalogue.get().breakdownsByBaseKey().forEach((baseKey, parts) -> {
            // Takes the whole count at factor 1, so every stored unit of the key is turned into
            // parts.
            long units = stash.takeUnits(baseKey, 1, stash.count(baseKey));
            if (units > 0) {
                addParts(stash, parts, units);
            }
            // The key is unlocked even when nothing was stored, so a lock on an emptied key does
            // not linger.
            stash.setLocked(List.of(baseKey), false);
        });
    }

    /** Banks {@code times} copies of every part into {@code stash}. */
    private static void addParts(PlayerStash stash, List<StashCatalogue.BreakdownPart> parts, long times) {
        for (StashCatalogue.BreakdownPart part : parts) {
            stash.add(part.baseKey(), part.units() * times);
        }
    }

    /**
     * Moves every stored packed form into its base key (capped at {@code Long.MAX_VALUE}),
     * carrying its lock over to the base key.
     */
    public static void moveLadderFormsToTheirBase(PlayerStash stash) {
        StashCatalogue catalogue = StashCatalogue.get();
        // Keys that are only locked are included, so their locks are moved and cleared too.
        Set<String> candidates = new HashSet<>(stash.countsCopy().keySet());
        candidates.addAll(stash.locksCopy());
        for (String stored : candidates) {
            // The filter skips keys that are their own base, leaving base entries untouched.
            Optional<StashForm> asForm = catalogue.form(stored).filter(form -> !form.baseKey().equals(stored));
            if (asForm.isEmpty()) {
                continue;
            }
            String baseKey = asForm.get().baseKey();
            int factor = asForm.get().factor();
            // Read before the take, since the lock must be known before it is cleared below.
            boolean packedLock = stash.isLocked(stored);
            long units = stash.takeUnits(stored, 1, stash.count(stored));
            // Checks against MAX_VALUE / factor before multiplying, so the product cannot wrap;
            // with factor 9, 3 units become 27.
            stash.add(baseKey, units > Long.MAX_VALUE / factor ? Long.MAX_VALUE : units * factor);
            if (packedLock) {
                stash.setLocked(List.of(baseKey), true);
            }
            stash.setLocked(List.of(stored), false);
        }
    }

    /**
     * Moves stored faceted foci whose tag the catalogue no longer knows to the mapped
     * replacement tag, or else to randomly rolled tags with room left, carrying locks over.
     */
    public static void migrateFacetedFoci(PlayerStash stash) {
        StashCatalogue catalogue = StashCatalogue.get();
        // An empty tag gives the common prefix that every faceted focus key starts with.
        String prefix = catalogue.facetKey("");
        Set<String> candidates = new HashSet<>(stash.countsCopy().keySet());
        candidates.addAll(stash.locksCopy());
        for (String stored : candidates) {
            // Only focus keys the catalogue no longer knows are migrated.
            if (!stored.startsWith(prefix) || catalogue.form(stored).isPresent()) {
                continue;
            }
            boolean locked = stash.isLocked(stored);
            String mappedTag = ModConfigs.VAULT_GEAR_TAG_CONFIG.mappedReplacementFor(stored.substring(prefix.length()));
            if (mappedTag != null) {
                String mappedKey = catalogue.facetKey(mappedTag);
                // Takes no more than the mapped key can still hold, so its count never passes
                // Long.MAX_VALUE, and any rest is left for the random pass.
                stash.add(mappedKey, stash.takeUnits(stored, 1, Long.MAX_VALUE - stash.count(mappedKey)));
                if (locked) {
                    stash.setLocked(List.of(mappedKey), true);
                }
                if (stash.count(stored) == 0L) {
                    stash.setLocked(List.of(stored), false);
                    continue;
                }
            }
            while (true) {
                // The filter accepts tags with room left. When the old key holds nothing (it has a
                // lock only), any tag passes, so the lock still moves somewhere.
                String replacementTag = ModConfigs.VAULT_GEAR_TAG_CONFIG.getRandomTag(tag -> stash.count(stored)
                        == 0L || stash.count(catalogue.facetKey(tag)) < Long.MAX_VALUE);
                if (replacementTag != null) {
                    String replacementKey = catalogue.facetKey(replacementTag);
                    long capacity = Long.MAX_VALUE - stash.count(replacementKey);
                    long moved = stash.takeUnits(stored, 1, capacity);
                    stash.add(replacementKey, moved);
                    if (locked) {
                        stash.setLocked(List.of(replacementKey), true);
                    }
                    // Keeps rolling while foci remain, doing one capped transfer per tag.
                    if (stash.count(stored) > 0L) {
                        continue;
                    }
                }
                // The old key is unlocked only once it is empty; if no tag has room, its remaining
                // foci and its lock stay where they are.
                if (stash.count(stored) == 0L) {
                    stash.setLocked(List.of(stored), false);
                }
                break;
            }
        }
    }

    /**
     * Empties the station inventories into the player's stash outside vaults; coins are paid
     * out as bronze value and what the stash cannot take goes to the player.
     */
    public static boolean moveStationContents(ServerPlayer player, List<OverSizedInventory> inventories) {
        // Does nothing and returns false inside a vault or when every inventory is already empty.
        if (worksIn(player.f_19853_) && !inventories.stream().allMatch(OverSizedInventory::m_7983_)) {
            StationMove move = new StationMove(player);
            for (OverSizedInventory inventory : inventories) {
                NonNullList<OverSizedItemStack> contents = inventory.getOverSizedContents();
                for (int slot = 0; slot < contents.size(); slot++) {
                    OverSizedItemStack stored = contents.get(slot);
                    if (!stored.isEmpty()) {
                        // The slot is cleared before its stack is handed to the move, which either
                        // stores it or gives it to the player.
                        inventory.setOverSizedStack(slot, OverSizedItemStack.EMPTY);
                        move.take(stored.overSizedStack());
                    }
                }
            }
            // Coins from all inventories are summed first and paid out once here.
            move.payCoins();
            return true;
        }
        return false;
    }

    /**
     * Stores the items in the player's stash, or gives them to the player inside a vault.
     *
     * @return whether anything was stored
     */
    public static boolean moveStationItems(ServerPlayer player, List<ItemStack> items) {
        if (!worksIn(player.f_19853_)) {
            // In a vault nothing is stored, and every stack goes straight to the player.
            items.forEach(stack -> StationMove.giveToPlayer(player, stack));
            return false;
        }
        StationMove move = new StationMove(player);
        items.forEach(move::take);
        move.payCoins();
        return move.storedAny;
    }

    /**
     * Collects one station move: it stores what the stash accepts, returns the rest to the player,
     * and totals coin value for a single payout. storedAny records whether anything was kept or
     * converted.
     */
    private static final class StationMove {
        private final ServerPlayer player;
        private final PlayerStash stash;
        private long bronzeValue;
        private boolean storedAny;

        private StationMove(ServerPlayer player) {
            this.player = player;
            this.stash = VaultStash.of(player);
        }

        private void take(ItemStack stack) {
            if (stack.m_41619_()) {
                return;
            }
            Optional<CoinDefinition> coin = CoinDefinition.getCoinDefinition(stack.m_41720_());
            if (coin.isPresent()) {
                // Coins are never stored: 4 coins worth 9 each add 36 to the bronze total and
                // count as stored.
                this.bronzeValue += (long) stack.m_41613_() * coin.get().coinValue;
                this.storedAny = true;
                return;
            }
            ItemStack remainder = VaultStash.insert(this.stash, stack, false);
            if (remainder.m_41613_() < stack.m_41613_()) {
                this.storedAny = true;
            }
            // Whatever insert could not take goes back to the player, and an empty remainder is
            // ignored.
            giveToPlayer(this.player, remainder);
        }

        private void payCoins() {
            if (this.bronzeValue > 0L) {
                CoinDefinition.giveBronzeValue(this.player, this.bronzeValue);
            }
        }

        private static void giveToPlayer(ServerPlayer player, ItemStack stack) {
            if (!stack.m_41619_()) {
                // Gives a one-item copy as the template together with the full count.
                EntityHelper.giveItems(player, stack.m_41777_().m_41620_(1), stack.m_41613_());
            }
        }
    }

    /**
     * Takes up to {@code wanted} items of {@code form} out as a stack.
     */
    public static ItemStack extract(PlayerStash stash, StashForm form, int wanted, boolean simulate) {
        if (wanted <= 0) {
            return ItemStack.f_41583_;
        }
        // A simulation only reads the whole-item count, while a real take removes units at the
        // form's factor, capped at wanted.
        long taken = simulate
                ? Math.min(wanted, available(stash, form))
                : stash.takeUnits(form.baseKey(), form.factor(), wanted);
        // Taking nothing gives an empty stack rather than a zero-sized one.
        return taken <= 0 ? ItemStack.f_41583_ : form.createStack((int) taken);
    }

    /** Counts the items in the player's bag that a deposit would take. */
    public static long countDepositable(ServerPlayer player) {
        StashCatalogue catalogue = StashCatalogue.get();
        // Uses the same test as depositAll, so the count matches what a deposit would try to move.
        return InventoryUtil.countInBagWhere(player,
                access -> isDepositable(access, access.getStack(), catalogue));
    }

    private static boolean isDepositable(InventoryUtil.ItemAccess access, ItemStack stack,
                                         StashCatalogue catalogue) {
        // Backpack food stays in the bag.
        return !access.isBackpackFood() && catalogue.isMaterial(stack);
    }

    /** Moves every depositable item of the player's bag into the stash. */
    public static DepositResult depositAll(ServerPlayer player, PlayerStash stash) {
        StashCatalogue catalogue = StashCatalogue.get();
        long items = 0L;
        int stacks = 0;
        for (InventoryUtil.ItemAccess access : InventoryUtil.findAllItemsInBag(player)) {
            ItemStack stack = access.getStack();
            if (!isDepositable(access, stack, catalogue)) {
                continue;
            }
            ItemStack remainder = insert(stash, stack, false);
            // A stack of which insert took nothing is left alone and not counted.
            if (remainder.m_41613_() == stack.m_41613_()) {
                continue;
            }
            items += stack.m_41613_() - remainder.m_41613_();
            // A partly stored stack still counts as one stack, and the bag slot keeps the
            // remainder.
            stacks++;
            access.setStack(remainder);
        }
        return new DepositResult(items, stacks);
    }
}
