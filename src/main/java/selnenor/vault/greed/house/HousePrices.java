package selnenor.vault.greed.house;

import selnenor.vault.config.greed.GreedHouseTuning;

import net.minecraft.world.item.ItemStack;

/**
 * The house's prices, in greed coins. The server charges and the screen shows the same figures,
 * both worked out here from the tuning and the player's trader discount (a share from 0 to 1).
 */
public final class HousePrices {

    private HousePrices() {
    }

    /** One plain spark. */
    public static int plainSpark(final GreedHouseTuning tuning, final float discount) {
        return discounted(tuning.plainSparkPrice(), discount);
    }

    /**
     * An offer's price: its roll placed in the deal's price range, and for etchings grown by the
     * tuned factor for each reroll the etching on the counter already had. An empty counter
     * prices the offer as for an etching never rerolled.
     */
    public static int offer(final GreedHouseTuning tuning, final HouseOffer offer, final ItemStack gear,
                            final float discount) {
        final GreedHouseTuning.DealTuning deal = tuning.deal(offer.deal());
        double price = deal.priceMin() + (double) offer.priceRoll() * (deal.priceMax() - deal.priceMin());
        if (offer.deal().family() == HouseFamily.ETCHINGS && !gear.m_41619_()) {
            price *= Math.pow(tuning.etchingRerollPriceGrowth(), HouseItems.rerollsOf(gear));
        }
        return discounted(clamp(price), discount);
    }

    /** The next rethink, grown by the tuned factor for each rethink already made. */
    public static int rethink(final GreedHouseTuning tuning, final int rethinks, final float discount) {
        final double price = tuning.rethinkBasePrice() * Math.pow(tuning.rethinkPriceGrowth(), Math.max(0, rethinks));
        return discounted(clamp(price), discount);
    }

    private static int clamp(final double price) {
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, Math.round(price)));
    }

    /** Like the trader's prices: a positive price never drops below 1. */
    private static int discounted(final int price, final float discount) {
        if (discount <= 0F || price <= 0) {
            return price;
        }
        return Math.max(1, Math.round(price * (1F - Math.min(1F, discount))));
    }
}
