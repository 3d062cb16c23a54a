/*
 * Produces the card items of one forge offer for a recipe. roll shuffles the colour list once and
 * then fills each slot: it picks a pool key by recipe kind and draws a config. It gives that
 * config the slot's colour and maybe the Foil group, and may give a stat card a linked scaler.
 * Each new card is ticked once with the player before it is turned into an item. All randomness
 * comes from the RandomSource that is passed in.
 */
package selnenor.vault.core.card.deck;

import selnenor.vault.config.card.DeckRulesConfig;
import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.CardItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The forge's dice: rolls the cards of one offer for a recipe, each in its own colour,
 * with a chance to be foil and, for stat cards, a chance to be linked.
 */
public final class CardForgeRoller {
    /** Cards per offer. */
    public static final int OFFER_SIZE = 3;

    /** The scaler pool linked cards draw from. */
    private static final String LINK_POOL = "@scaling";

    private static final String RESOURCE_POOL = "@resource";

    private CardForgeRoller() {
    }

    /** Rolls {@link #OFFER_SIZE} card items for the recipe. */
    public static List<ItemStack> roll(CardForgeRecipes.Recipe recipe, Player player, RandomSource random) {
        List<CardEntry.Color> colors = new ArrayList<>(Arrays.asList(CardEntry.Color.values()));

        // Shuffle the colours so every card of the offer gets a different one.
        for (int i = colors.size() - 1; i > 0; --i) {
            int j = random.nextInt(i + 1);
            var tmp = colors.get(i);
            colors.set(i, colors.get(j));
            colors.set(j, tmp);
        }

        DeckRulesConfig.Forge forgeConfig = ModConfigs.DECK_RULES.getForge();
        List<ItemStack> cards = new ArrayList<>(OFFER_SIZE);

        for (int index = 0; index < OFFER_SIZE; ++index) {
            // The whole difference between the recipes: which pool is asked.
            String poolKey = switch (recipe.kind()) {
                case STAT -> recipe.sampleKey();
                // Each slot draws its own family member uniformly, so one offer can repeat a key.
                case ABILITY -> recipe.cardKeys().get(random.nextInt(recipe.cardKeys().size()));
                case RESOURCE -> RESOURCE_POOL;
            };

            // A missing key or empty pool aborts the whole offer with an exception rather than
            // returning fewer cards.
            CardEntry.Config config = ModConfigs.CARD_MODIFIERS.getRandom(poolKey, random)
                    .orElseThrow(() -> new IllegalStateException("card/modifiers.json has no card " + poolKey));

            config.colors.add(colors.get(index));

            // Foil and linked are rolled separately for each card, each as nextFloat below its
            // configured chance; a chance of 0.25 makes about a quarter of the cards foil.
            if (random.nextFloat() < forgeConfig.getFoilChance()) {
                config.groups.add("Foil");
            }

            CardEntry entry = config.toEntry();

            // Only stat cards can be linked.
            if (recipe.kind() == CardForgeRecipes.Kind.STAT && random.nextFloat() < forgeConfig.getLinkedChance()) {
                // The scaler is set on the entry first and populated only afterwards.
                ModConfigs.CARD_SCALERS.getRandom(LINK_POOL, random).ifPresent(scaler -> {
                    entry.setScaler(scaler);
                    scaler.onPopulate();
                });
            }

            Card card = new Card(1, new ArrayList<>(List.of(entry)));
            // Ticked once at creation with the player and the player's level, so the item leaves
            // with whatever that tick fills in.
            card.onInventoryTick(player.f_19853_, player, 0, false);
            cards.add(CardItem.create(card));
        }

        return cards;
    }
}
