/*
 * Turns one pillar's required-items line into a demand: the base items still owed, plus every item
 * the altar will take for it, each with how many base items it credits. of builds the demand once
 * from a RequiredItems line. acceptedItemFor then finds the entry for an offered item, and
 * intakeOf works out how many of a batch are used, what they credit and what change in base items
 * comes back, as an AltarIntake. baseItemsNeeded is fixed when of runs, so it does not follow
 * later changes to the line.
 */
package selnenor.vault.altar;

import selnenor.vault.item.ItemStorageForms;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * What the altar wants for one pillar's required-items line.
 *
 * <p>Each accepted item credits either exactly one base item, or, as a storage form of a wanted
 * item, several base items.
 */
public record AltarDemand(int pillar, int baseItemsNeeded, List<AcceptedItem> accepted) {

    /**
     * @param baseItemsPerItem how many base items one of {@link #item} is worth to the altar.
     *                         {@code 1} for a wanted item itself, more for a storage form
     */
    public record AcceptedItem(Item item, Item baseItem, int baseItemsPerItem) {
        public boolean isStorageForm() {
            // A form that credits exactly one base item counts as a plain item here, not as a
            // storage form.
            return baseItemsPerItem > 1;
        }
    }

    /**
     * The demand for one pillar, read straight off a required-items line.
     *
     * <p>Storage forms of the wanted items are accepted as well, unless the line already wants the
     * form itself. Where several wanted items share a form, the smallest credit wins.
     */
    public static AltarDemand of(int pillar, RequiredItems line) {
        // Used below to skip storage forms that the line already lists as wanted items.
        Set<Item> wantedItems = RequiredItems.itemSetOf(line.getItems());
        // Insertion order is kept, so the accepted list holds the wanted items in line order
        // first, then their storage forms.
        Map<Item, AcceptedItem> acceptedByItem = new LinkedHashMap<>();

        for (ItemStack wanted : line.getItems()) {
            if (!wanted.m_41619_()) {
                // putIfAbsent keeps the first entry when the line lists the same item twice;
                // stacks where m_41619_ is true are skipped.
                acceptedByItem.putIfAbsent(
                        wanted.m_41720_(),
                        new AcceptedItem(wanted.m_41720_(), wanted.m_41720_(), 1)
                );
            }
        }

        for (ItemStack wanted : line.getItems()) {
            if (wanted.m_41619_()) {
                continue;
            }

            Item base = wanted.m_41720_();
            for (ItemStorageForms.StorageForm form : ItemStorageForms.formsOf(base)) {
                if (!wantedItems.contains(form.form())) {
                    AcceptedItem found = new AcceptedItem(form.form(), base, form.baseItemsPerForm());
                    // A form reached from two wanted items is merged by smallerCredit: with
                    // credits 9 and 4 the 4 entry stays, and on a tie the earlier base item stays.
                    acceptedByItem.merge(form.form(), found, AltarDemand::smallerCredit);
                }
            }
        }

        // Clamped at zero, so a line already over its amount, such as required 10 with current 12,
        // needs 0 rather than -2.
        int needed = Math.max(0, line.getAmountRequired() - line.getCurrentAmount());
        return new AltarDemand(pillar, needed, List.copyOf(acceptedByItem.values()));
    }

    /** Keeps the entry that credits fewer base items per item. */
    private static AcceptedItem smallerCredit(AcceptedItem known, AcceptedItem found) {
        return found.baseItemsPerItem() < known.baseItemsPerItem() ? found : known;
    }

    /** True once no more base items are needed. */
    public boolean isComplete() {
        return baseItemsNeeded <= 0;
    }

    /** The accepted entry for {@code item}, or empty when this line never asks for it. */
    public Optional<AcceptedItem> acceptedItemFor(Item item) {
        for (AcceptedItem candidate : accepted) {
            if (candidate.item() == item) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    /** Whole items whose full value still fits into the remaining demand. */
    public int wholeItemsFitting(AcceptedItem accepted) {
        // Integer division rounds down: 20 needed at 9 per item fits 2 whole items.
        return baseItemsNeeded / accepted.baseItemsPerItem();
    }

    /**
     * How a batch of {@code itemsOffered} {@code accepted} items lands against this line.
     *
     * <p>Whole items are credited at their full value. If the remaining demand is not a multiple of
     * the item's value and more items are offered, one more item is used and its surplus is
     * returned as change in base items.
     */
    public AltarIntake intakeOf(AcceptedItem accepted, int itemsOffered) {
        if (itemsOffered <= 0 || isComplete()) {
            return AltarIntake.NOTHING;
        }

        int perItem = accepted.baseItemsPerItem();
        // Uses as many whole items as both fit and are offered.
        int itemsUsed = Math.min(itemsOffered, wholeItemsFitting(accepted));
        int credited = itemsUsed * perItem;

        // Example: 20 needed, 9 per item, 5 offered. Two items credit 18, so a third is used, all
        // 20 are credited and 7 base items come back as change. With only 2 offered, 18 are
        // credited and there is no change.
        if (credited < baseItemsNeeded && itemsOffered > itemsUsed) {
            // The demand is not divisible by the item. Pay the remainder with one whole
            // item and refund its surplus.
            itemsUsed++;
            int change = perItem - (baseItemsNeeded - credited);
            return new AltarIntake(itemsUsed, baseItemsNeeded, accepted.baseItem(), change);
        }

        // Here the whole items used either cover the demand exactly or are every item offered, so
        // no change is owed.
        return itemsUsed == 0
                ? AltarIntake.NOTHING
                : new AltarIntake(itemsUsed, credited, accepted.baseItem(), 0);
    }
}
