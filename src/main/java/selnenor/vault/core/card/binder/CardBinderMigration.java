/*
 * Moves the cards of a legacy binder item list into a binder store under a new random id, one
 * stack at a time, and logs every problem it meets as a warning under that binder's id. Each tag
 * is read as an item. Unreadable items are counted so the caller keeps its backup, and non-cards
 * go out through notCardsOut. Each card is rewritten, compared against its old reading with
 * compare, and then inserted either converted or verbatim. A final check compares the number of
 * cards taken in with the store's total.
 */
package selnenor.vault.core.card.binder;

import selnenor.vault.VaultMod;
import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardCondition;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.CardScaler;
import selnenor.vault.core.card.modifier.card.GearCardModifier;
import selnenor.vault.core.card.modifier.card.MissingCardModifier;
import selnenor.vault.item.CardItem;
import selnenor.vault.world.data.CardBinderStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/**
 * Converts a card-binder block's old ItemStack list into a fresh binder, and
 * logs every case where a card could not be moved as-is: a card read back
 * differently is still kept, stored exactly as it was.
 */
public final class CardBinderMigration {
    /**
     * Prefix put before every warning this class logs, so all migration lines can be found
     * together.
     */
    public static final String TAG = "[CardBinderMigration]";

    private CardBinderMigration() {
    }

    /**
     * @param backupMustStay true when at least one entry could not be read as an item;
     *                       the caller then keeps the whole list in the block's backup.
     */
    public record Result(UUID binderId, boolean backupMustStay) {
    }

    /**
     * How faithfully re-reading a card kept its meaning.
     * <ul>
     *     <li>{@link #SAME} — the same card now;</li>
     *     <li>{@link #FOLLOWS_CONFIG} — only a gear card whose values differ, following the
     *         current configuration;</li>
     *     <li>{@link #DIFFERENT} — the card read back differently, so it is stored verbatim.</li>
     * </ul>
     */
    public enum Meaning {
        SAME, FOLLOWS_CONFIG, DIFFERENT
    }

    /**
     * Reads the legacy card items again and puts them into a new binder.
     *
     * @param notCardsOut filled with every item that is not a card, to be given back.
     */
    public static Result migrate(MinecraftServer server, ListTag legacyItems, List<ItemStack> notCardsOut) {
        // A fresh random id on every call means each call works on its own binder id, never on an
        // existing one.
        UUID binderId = UUID.randomUUID();
        CardBinderStore store = CardBinderStore.getOrCreate(server, binderId);

        // cardsBefore sums the counts of every card accepted and is checked against the store's
        // total at the end; only unknownItems decides backupMustStay.
        int cardsBefore = 0;
        int unknownItems = 0;
        List<String> problems = new ArrayList<>();

        for (Tag raw : legacyItems) {
            // Entries that are not compound tags are skipped without a warning and never count
            // toward cardsBefore.
            if (!(raw instanceof CompoundTag tag)) {
                continue;
            }

            ItemStack original = ItemStack.m_41712_(tag);

            // An item that could not be read stays in the block's backup
            if (original.m_41619_()) {
                unknownItems++;
                problems.add("unknown item, kept in the block's backup for good: " + tag);
                continue;
            }

            if (!(original.m_41720_() instanceof CardItem)) {
                notCardsOut.add(original);
                problems.add("not a card, given back next to the binder: " + tag);
                continue;
            }

            // One item carrying a whole stack put that whole stack's cards in.
            int count = Math.max(1, original.m_41613_());
            // Math.max makes a stack stored with a count of 0 or less still count as one card. For
            // example, a count of 5 adds 5 to cardsBefore and is inserted with count 5, while the
            // converted item itself is set to 1.
            cardsBefore += count;

            ItemStack converted = original.m_41777_();
            // The converted item holds a single card because the stack size reaches store.insert
            // separately, as count.
            converted.m_41764_(1);
            // Reading and writing the card again brings it into its current form.
            CardItem.setCard(converted, CardItem.getCard(original));

            // before comes from the untouched original and after from the rewritten copy, so
            // compare sees the same card through the old reading and the current one.
            Card before = CardItem.getCard(original);
            Card after = CardItem.getCard(converted);

            Meaning meaning = compare(before, after);

            // When a card read back differently it keeps the item it came in
            if (meaning == Meaning.DIFFERENT || converted.m_41783_() == null) {
                problems.add("card read back differently, stored exactly as it was: " + tag);
                store.insert(original.m_41783_() == null ? new CompoundTag() : original.m_41783_(), count, false);
                continue;
            }

            // Report error cards and entries without a key; they are stored anyway.
            for (CardEntry entry : after.getEntries()) {
                if (entry.isUnreadable()) {
                    problems.add("error card (key '" + ((MissingCardModifier) entry.getModifier()).getMissingKey() + "') kept with its data: " + tag);
                    continue;
                }
                // Only reached for readable entries, because unreadable ones continue above.
                if (entry.getKey() == null) {
                    problems.add("no key found, card kept in its old form: " + nameOf(entry));
                }
            }

            store.insert(converted.m_41783_(), count, false);
        }

        // The number of cards in must match the number of cards stored.
        if (store.getTotalCards() != cardsBefore) {
            problems.add("card count changed in the move: " + cardsBefore + " before, " + store.getTotalCards() + " after");
        }

        // Warnings are logged after the loop, in the order the problems were found, each tagged
        // with TAG and the binder id.
        problems.forEach(problem -> VaultMod.LOGGER.warn("{} binder {}: {}", TAG, binderId, problem));
        return new Result(binderId, unknownItems > 0);
    }

    /**
     * Compares tier, entry count and, per entry, colours, groups, name, rolled state,
     * scaler and condition.
     */
    private static Meaning compare(Card before, Card after) {
        // A different tier or entry count ends the comparison at once, because the loop below
        // matches entries by index.
        if (before.getTier() != after.getTier() || before.getEntries().size() != after.getEntries().size()) {
            return Meaning.DIFFERENT;
        }

        // Starts as SAME and can only be lowered to FOLLOWS_CONFIG inside the loop. Any other
        // difference returns DIFFERENT at once, so a card with one changed gear value and one
        // changed name is DIFFERENT.
        Meaning meaning = Meaning.SAME;

        for (int i = 0; i < before.getEntries().size(); i++) {
            CardEntry a = before.getEntries().get(i);
            CardEntry b = after.getEntries().get(i);

            if (a.isUnreadable() || b.isUnreadable()) {
                // Unreadable entries match only when both are unreadable with the same data
                if (!a.isUnreadable() || !b.isUnreadable() || !Objects.equals(a.writeNbt(), b.writeNbt())) {
                    return Meaning.DIFFERENT;
                }
                continue;
            }

            // Scaler and condition are compared through the NBT their ADAPTERs write, so two
            // objects that write the same tag count as equal.
            if (!a.getColors().equals(b.getColors())
                    || !a.getGroups().equals(b.getGroups())
                    || !Objects.equals(nameOf(a), nameOf(b))
                    // The card and its scaler both have to mean the same now.
                    || !a.getModifier().hasSameRolledState(b.getModifier())
                    || !CardScaler.ADAPTER.writeNbt(a.getScaler()).equals(CardScaler.ADAPTER.writeNbt(b.getScaler()))
                    || !CardCondition.ADAPTER.writeNbt(a.getCondition()).equals(CardCondition.ADAPTER.writeNbt(b.getCondition()))) {
                return Meaning.DIFFERENT;
            }

            // Reached only when every other property matched; a value difference between two gear
            // modifiers then counts as following the configuration, not as a changed card.
            if (a.getModifier() instanceof GearCardModifier<?> oldGear && b.getModifier() instanceof GearCardModifier<?> newGear) {
                if (!oldGear.hasSameValues(newGear)) {
                    meaning = Meaning.FOLLOWS_CONFIG;
                }
            }
        }

        return meaning;
    }

    /**
     * Null-safe display text of an entry's name, so compare can test names with Objects.equals and
     * warnings can print entries that have no name.
     */
    private static String nameOf(CardEntry entry) {
        return entry.getName() == null ? null : entry.getName().getString();
    }
}
