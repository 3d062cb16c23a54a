package selnenor.vault.greed.house;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;

/**
 * What one house action came to, sent to the screen after the view: nothing, a row of sparks, a
 * deal, a refusal word or a rethink.
 *
 * <p>For a deal, {@code before} and {@code after} carry what the deal moved (a seal share, a card's
 * growth, a catalyst's size, an etching's roll share); spark-like deals carry their rolls instead.
 */
public record HouseResult(Kind kind, @Nullable HouseDeal deal, List<SparkRoll> rolls, boolean success,
                          float before, float after, String refusalWord) {

    public enum Kind {
        NONE,
        SPARKS,
        DEAL,
        REFUSED,
        RETHINK
    }

    /** One spark's drip level before and after. */
    public record SparkRoll(int before, int after) {

        public boolean rose() {
            return this.after > this.before;
        }
    }

    public static HouseResult none() {
        return new HouseResult(Kind.NONE, null, List.of(), false, 0F, 0F, "");
    }

    public static HouseResult refused(final String refusalWord) {
        return new HouseResult(Kind.REFUSED, null, List.of(), false, 0F, 0F, refusalWord);
    }

    public static HouseResult sparks(final List<SparkRoll> rolls) {
        return new HouseResult(Kind.SPARKS, null, List.copyOf(rolls), true, 0F, 0F, "");
    }

    public static HouseResult deal(final HouseDeal deal, final List<SparkRoll> rolls, final boolean success,
                                   final float before, final float after) {
        return new HouseResult(Kind.DEAL, deal, List.copyOf(rolls), success, before, after, "");
    }

    public static HouseResult rethink() {
        return new HouseResult(Kind.RETHINK, null, List.of(), true, 0F, 0F, "");
    }

    public void write(final FriendlyByteBuf buffer) {
        buffer.m_130068_(this.kind);
        buffer.m_182687_(java.util.Optional.ofNullable(this.deal), FriendlyByteBuf::m_130068_);
        buffer.m_178352_(this.rolls, (buf, roll) -> {
            buf.m_130130_(roll.before());
            buf.m_130130_(roll.after());
        });
        buffer.writeBoolean(this.success);
        buffer.writeFloat(this.before);
        buffer.writeFloat(this.after);
        buffer.m_130070_(this.refusalWord);
    }

    public static HouseResult read(final FriendlyByteBuf buffer) {
        final Kind kind = buffer.m_130066_(Kind.class);
        final HouseDeal deal = buffer.m_182698_(buf -> buf.m_130066_(HouseDeal.class)).orElse(null);
        final List<SparkRoll> rolls = buffer.m_178366_(buf -> new SparkRoll(buf.m_130242_(), buf.m_130242_()));
        final boolean success = buffer.readBoolean();
        final float before = buffer.readFloat();
        final float after = buffer.readFloat();
        return new HouseResult(kind, deal, List.copyOf(rolls), success, before, after, buffer.m_130277_());
    }
}
