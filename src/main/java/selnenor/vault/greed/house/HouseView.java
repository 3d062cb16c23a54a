package selnenor.vault.greed.house;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * What the trader screen shows of a player's house: greed tier and the drip gate, the spark
 * chance and trader discount, the hand of offers, the rethinks made, the fail streak and the
 * notice or greeting to play ("" for none).
 */
public record HouseView(int greedTier, int dripUnlockTier, float dripChance, float discount,
                        List<HouseOffer> offers, int rethinks, int failStreak, String notice) {

    /** Plain sparks and the drip deals open at the drip unlock tier. */
    public boolean isDripOpen() {
        return this.greedTier >= this.dripUnlockTier;
    }

    public void write(final FriendlyByteBuf buffer) {
        buffer.m_130130_(this.greedTier);
        buffer.m_130130_(this.dripUnlockTier);
        buffer.writeFloat(this.dripChance);
        buffer.writeFloat(this.discount);
        buffer.m_178352_(this.offers, (buf, offer) -> offer.write(buf));
        buffer.m_130130_(this.rethinks);
        buffer.m_130130_(this.failStreak);
        buffer.m_130070_(this.notice);
    }

    public static HouseView read(final FriendlyByteBuf buffer) {
        final int greedTier = buffer.m_130242_();
        final int dripUnlockTier = buffer.m_130242_();
        final float dripChance = buffer.readFloat();
        final float discount = buffer.readFloat();
        final List<HouseOffer> offers = List.copyOf(buffer.m_178366_(HouseOffer::read));
        final int rethinks = buffer.m_130242_();
        final int failStreak = buffer.m_130242_();
        return new HouseView(greedTier, dripUnlockTier, dripChance, discount, offers, rethinks, failStreak,
                buffer.m_130277_());
    }
}
