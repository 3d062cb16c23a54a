/*
 * Identifies which deck row a card belongs in as a kind plus an id. Record equality is the
 * grouping rule used by migration and row settling. of() walks a card's entries in order, and the
 * first task-loot or gear entry decides. Task-loot cards all share RESOURCES. Ability-level gear
 * cards group by ability family. Stat gear cards group by attribute key, but only when the deck
 * rules define a line for it; otherwise the card has no row.
 */
package selnenor.vault.core.card.deck;

import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.modifier.card.GearCardModifier;
import selnenor.vault.core.card.modifier.card.TaskLootCardModifier;
import selnenor.vault.gear.attribute.ability.AbilityLevelAttribute;
import selnenor.vault.init.ModConfigs;

import java.util.Optional;

/**
 * What a deck row is <em>of</em>: cards with the same key belong to the same row.
 */
public record DeckRowKey(DeckRowKey.Kind kind, String id) {

    public enum Kind {
        /** Gear cards of one flat stat. */
        STAT,

        /** Gear cards of one ability family. */
        ABILITY,

        /** Task-loot cards, which all share one key. */
        RESOURCE
    }

    /** The key of every task-loot card. */
    public static final DeckRowKey RESOURCES = new DeckRowKey(Kind.RESOURCE, "resources");

    /**
     * The row a card belongs to, decided by its first task-loot or gear entry, or none
     * when it has neither or its stat has no line in the deck rules.
     */
    public static Optional<DeckRowKey> of(Card card) {
        // A null card has no row, matching the empty result for cards without a qualifying entry.
        if (card == null) return Optional.empty();
        // Entry order matters: if a gear entry comes before a task-loot entry, the card is keyed
        // by the gear entry.
        for (CardEntry entry : card.getEntries()) {
            if (entry.getModifier() instanceof TaskLootCardModifier) {
                return Optional.of(RESOURCES);
            }
            if (entry.getModifier() instanceof GearCardModifier<?> gear) {
                // This returns even when the gear card ends up with no row, so later entries are
                // never consulted.
                return ofGearCard(gear, card.getTier());
            }
        }
        return Optional.empty();
    }

    private static Optional<DeckRowKey> ofGearCard(GearCardModifier<?> gear, int tier) {
        // Ability level cards group by ability family.
        if (gear.findValue(tier).orElse(null) instanceof AbilityLevelAttribute ability) {
            return Optional.of(new DeckRowKey(Kind.ABILITY, ModConfigs.ABILITIES.getAbilityFamilyId(ability.getAbility())));
        }
        // A stat card only has a row when the deck rules name a line for its attribute.
        String attributeKey = gear.getAttributeKey();
        // A stat row's id is the attribute key itself.
        return ModConfigs.DECK_RULES.getLine(attributeKey).map(line -> new DeckRowKey(Kind.STAT, attributeKey));
    }

    public boolean isStat() {
        return this.kind == Kind.STAT;
    }

    public boolean isAbility() {
        return this.kind == Kind.ABILITY;
    }

    public boolean isResource() {
        return this.kind == Kind.RESOURCE;
    }

    /** The row's display name; not localized. */
    public String displayName() {
        return switch (this.kind) {
            case STAT -> DeckCardValues.statName(this.id);
            case ABILITY -> AbilityLevelAttribute.familyNameOf(this.id);
            case RESOURCE -> "Resources";
        };
    }
}
