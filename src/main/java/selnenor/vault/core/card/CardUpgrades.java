package selnenor.vault.core.card;

import selnenor.vault.container.spi.StationPayment;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CardItem;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Taking a card a tier up with card juice. A card can be upgraded when its tier has a price in
 * the card essence extractor config (the highest tier has none) and every entry's modifier takes
 * juice; the price is that tier's essence per upgrade, paid in card juice from the player's
 * inventory.
 */
public final class CardUpgrades {
    private CardUpgrades() {
    }

    public static Refusal check(ItemStack stack) {
        return stack.m_41720_() instanceof CardItem ? check(CardItem.getCard(stack)) : Refusal.NO_PRICE;
    }

    public static Refusal check(@Nullable Card card) {
        if (card == null) {
            return Refusal.NO_PRICE;
        }

        if (card.getEntries().stream().anyMatch(entry -> entry.getModifier() != null && !entry.getModifier().isUpgradableWithJuice())) {
            return Refusal.NO_PRICE;
        }

        if (ModConfigs.CARD_ESSENCE_EXTRACTOR.getConfig(card.getTier()).isEmpty()) {
            return Refusal.MAX_TIER;
        }

        return Refusal.NONE;
    }

    /**
     * The juice one upgrade of the card costs, 0 when it has no price.
     */
    public static int cost(@Nullable Card card) {
        return card == null ? 0 : ModConfigs.CARD_ESSENCE_EXTRACTOR.getConfig(card.getTier()).map(config -> config.getEssencePerUpgrade()).orElse(0);
    }

    public static boolean canAfford(ServerPlayer player, int cost) {
        return cost <= 0 || StationPayment.affordableTimesNow(player, List.of(new ItemStack(ModItems.CARD_JUICE, cost))) >= 1;
    }

    /**
     * A copy of the card stack one tier up.
     */
    public static ItemStack upgradedCopy(ItemStack stack) {
        ItemStack copy = stack.m_41777_();
        CardItem.modifyCard(copy, card -> new Card(card.getTier() + 1, card.getEntries()));
        return copy;
    }

    /**
     * Upgrades the card if it can be and the player pays for it.
     */
    public static Outcome upgrade(ServerPlayer player, ItemStack stack) {
        Refusal refusal = check(stack);
        Card card = stack.m_41720_() instanceof CardItem ? CardItem.getCard(stack) : null;
        int tier = card == null ? 0 : card.getTier();

        if (refusal != Refusal.NONE) {
            return new Outcome(false, ItemStack.f_41583_, refusal, 0, tier);
        }

        int cost = cost(card);

        if (!canAfford(player, cost) || (cost > 0 && !StationPayment.pay(player, List.of(new ItemStack(ModItems.CARD_JUICE, cost)), 1))) {
            return new Outcome(false, ItemStack.f_41583_, Refusal.NOT_ENOUGH_JUICE, cost, tier);
        }

        CardSounds.juiced(player);
        return new Outcome(true, upgradedCopy(stack), Refusal.NONE, cost, tier + 1);
    }

    /**
     * Why a card cannot be upgraded.
     */
    public enum Refusal {
        NONE,
        NOT_ENOUGH_JUICE,
        MAX_TIER,
        NO_PRICE;

        public String describe(int cost) {
            return switch (this) {
                case NONE -> "";
                case NOT_ENOUGH_JUICE -> "Needs " + cost + " card juice";
                case MAX_TIER -> "Max tier reached";
                case NO_PRICE -> "This card can't be upgraded";
            };
        }
    }

    /**
     * What an upgrade did: the upgraded card (empty when refused), why it was refused, the price
     * and the tier the card has now.
     */
    public record Outcome(boolean succeeded, ItemStack upgraded, Refusal refusal, int cost, int tier) {
    }
}
