package selnenor.vault.greed.house;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * One deal on the house's hand: the deal, where its price falls in the deal's price range (0 to
 * 1, rolled once with the hand) and whether it has been bought.
 */
public record HouseOffer(HouseDeal deal, float priceRoll, boolean sold) {

    private static final String DEAL_TAG = "deal";
    private static final String PRICE_ROLL_TAG = "priceRoll";
    private static final String SOLD_TAG = "sold";

    /** The same offer, bought. */
    public HouseOffer asSold() {
        return new HouseOffer(this.deal, this.priceRoll, true);
    }

    public CompoundTag save() {
        final CompoundTag tag = new CompoundTag();
        tag.m_128359_(DEAL_TAG, this.deal.key());
        tag.m_128350_(PRICE_ROLL_TAG, this.priceRoll);
        tag.m_128379_(SOLD_TAG, this.sold);
        return tag;
    }

    /** An offer whose deal is no longer known loads as empty. */
    public static Optional<HouseOffer> load(final CompoundTag tag) {
        return HouseDeal.fromKey(tag.m_128461_(DEAL_TAG))
                .map(deal -> new HouseOffer(deal, tag.m_128457_(PRICE_ROLL_TAG), tag.m_128471_(SOLD_TAG)));
    }

    public void write(final FriendlyByteBuf buffer) {
        buffer.m_130068_(this.deal);
        buffer.writeFloat(this.priceRoll);
        buffer.writeBoolean(this.sold);
    }

    public static HouseOffer read(final FriendlyByteBuf buffer) {
        final HouseDeal deal = buffer.m_130066_(HouseDeal.class);
        final float priceRoll = buffer.readFloat();
        return new HouseOffer(deal, priceRoll, buffer.readBoolean());
    }
}
