/*
 * Builds the forge recipes on demand, straight from the current configs. statRecipes comes from
 * the deck-rules lines, abilityRecipes from grouping the ability pool's enabled cards into
 * families, and resourceRecipe from resourceOdds. Nothing is cached, so every call, byId included,
 * reflects the configs at that moment and rebuilds a whole list to find one recipe. sampleCard
 * rolls a throwaway card for a key, which abilityRecipes uses to learn which family a pool entry
 * belongs to.
 */
package selnenor.vault.core.card.deck;

import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.init.ModConfigs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The forge's recipe book, derived from the configs: one recipe per stat line of the deck
 * rules, one per ability family of the ability pool, and one for resource cards.
 */
public final class CardForgeRecipes {
    /** Recipe-id prefixes. */
    public static final String STAT_PREFIX = "stat:";
    /**
     * Each prefix is followed by an attribute or family id, and byId uses the prefix to decide
     * which list to build.
     */
    public static final String ABILITY_PREFIX = "ability:";
    /** The whole resource pool is one recipe. */
    public static final String RESOURCE = "resource";

    /** The card pools the forge draws from ({@code card/modifiers.json}). */
    private static final String ABILITY_POOL = "arcane";
    private static final String RESOURCE_POOL = "resource";

    public enum Kind {
        /** A stat card — draws from its one deck-rules entry. */
        STAT,
        /** An ability card — draws from the cards of one ability family. */
        ABILITY,
        /** A resource card — draws from the resource pool. */
        RESOURCE
    }

    /** @param cardKeys the pool entries the offer rolls among (one for a stat). */
    public record Recipe(String id, Kind kind, String name, List<String> cardKeys) {
        /** The first card key of the recipe. */
        public String sampleKey() {
            // Throws if cardKeys is empty. Stat recipes always carry exactly one key, and an
            // ability family is only created once it has a key.
            return this.cardKeys.get(0);
        }
    }

    /** One resource card's share of the pool (weight / total). */
    public record ResourceOdds(String cardKey, double weight, double chance) {
    }

    private CardForgeRecipes() {
    }

    public static List<Recipe> statRecipes() {
        List<Recipe> recipes = new ArrayList<>();

        // Recipes come out in the order getLines yields the lines.
        ModConfigs.DECK_RULES.getLines().forEach((attribute, line) -> {
            // A stat line pointing at a card the pool no longer has is broken config; fail now.
            if (ModConfigs.CARD_MODIFIERS.getEntry(line.getCard()) == null) {
                throw new IllegalStateException("card/deck_rules names card " + line.getCard()
                        + ", which is not in card/modifiers.json");
            }

            recipes.add(new Recipe(STAT_PREFIX + attribute, Kind.STAT,
                    DeckCardValues.statName(attribute), List.of(line.getCard())));
        });

        return recipes;
    }

    public static List<Recipe> abilityRecipes() {
        // Group the pool by the ability row each entry reads as.
        Map<String, List<String>> families = new LinkedHashMap<>();

        WeightedList<String> pool = ModConfigs.CARD_MODIFIERS.getPools().get(ABILITY_POOL);
        if (pool == null) {
            return List.of();
        }

        pool.forEach((key, weight) -> {
            // A zero-weighted card is disabled.
            if (weight <= 0) {
                return;
            }

            // A key that cannot be sampled, has no derivable row, or whose row is not an ability
            // is left out of every family without a warning. Keys that read as the same row id
            // share one recipe, in pool order.
            sampleCard(key).flatMap(DeckRowKey::of)
                    .filter(DeckRowKey::isAbility)
                    .ifPresent(row -> families.computeIfAbsent(row.id(), family -> new ArrayList<>()).add(key));
        });

        List<Recipe> recipes = new ArrayList<>();

        families.forEach((familyId, cardKeys) -> recipes.add(new Recipe(
                ABILITY_PREFIX + familyId, Kind.ABILITY,
                new DeckRowKey(DeckRowKey.Kind.ABILITY, familyId).displayName(), List.copyOf(cardKeys))));

        return recipes;
    }

    public static Recipe resourceRecipe() {
        return new Recipe(RESOURCE, Kind.RESOURCE, "Resource Card",
                resourceOdds().stream().map(ResourceOdds::cardKey).toList());
    }

    /**
     * The resource pool's positive weights as shares of the total, sorted by weight,
     * highest first.
     */
    public static List<ResourceOdds> resourceOdds() {
        WeightedList<String> pool = ModConfigs.CARD_MODIFIERS.getPools().get(RESOURCE_POOL);
        if (pool == null) {
            return List.of();
        }

        // The total counts only positive weights, matching the filter below, so the listed chances
        // add up to 1. For example, weights 3, 1 and 0 give a total of 4 and chances of 0.75 and
        // 0.25, and the zero entry is left out. When no weight is positive, nothing is divided.
        double total = pool.values().stream().mapToDouble(weight -> Math.max(0d, weight)).sum();
        List<ResourceOdds> odds = new ArrayList<>();

        pool.forEach((key, weight) -> {
            if (weight > 0) {
                odds.add(new ResourceOdds(key, weight, weight / total));
            }
        });

        // Sorted by descending weight; since List.sort is stable, equal weights keep their pool
        // order.
        odds.sort((a, b) -> Double.compare(b.weight(), a.weight()));
        return odds;
    }

    /** Resolves a recipe id back to its recipe (recomputed from the configs). */
    public static Optional<Recipe> byId(String id) {
        if (RESOURCE.equals(id)) {
            return Optional.of(resourceRecipe());
        }

        // An id with neither prefix matches nothing and returns empty. A stat id builds
        // statRecipes, which throws on a broken deck-rules line.
        List<Recipe> candidates = id.startsWith(STAT_PREFIX) ? statRecipes()
                : id.startsWith(ABILITY_PREFIX) ? abilityRecipes() : List.of();

        return candidates.stream().filter(recipe -> recipe.id().equals(id)).findFirst();
    }

    /** One freshly rolled tier-1 card for a key, or empty if the key is not configured. */
    public static Optional<Card> sampleCard(String key) {
        CardEntry.Config config = ModConfigs.CARD_MODIFIERS.getEntry(key);
        if (config == null) {
            return Optional.empty();
        }

        // The entry is built from config.copy(), and onPopulate then rolls its modifier's values,
        // so two calls for the same key can give different values.
        CardEntry entry = config.copy().toEntry();
        entry.getModifier().onPopulate();
        // A tier-1 card holding this single entry, in a mutable list.
        return Optional.of(new Card(1, new ArrayList<>(List.of(entry))));
    }
}
