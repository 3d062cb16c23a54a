package selnenor.vault.stash;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * A line in a vault stash, describing a spending. The {@code station} string provides context
 * about where a spending occurred; if a spender has recently spent the same material with the
 * same station, the new amount is added to the existing line.
 *
 * @param spenderId who spent it
 * @param spenderName who spent it, for printing
 * @param baseKey base key of the material
 * @param amount how much was spent
 * @param station a description of where the spending occurred
 * @param atMillis when the spending occurred
 */
public record StashLogLine(UUID spenderId, String spenderName, String baseKey, long amount,
                           String station, long atMillis) {

    /**
     * Whether this line should merge with a new one describing the same spender. The rules are
     * that:
     *
     * 1. The existing line have happened within {@code mergeWindowMillis} milliseconds of now.
     * 2. The spender is the same.
     * 3. The material is the same.
     * 4. The station is the same.
     */
    public boolean mergesWith(UUID otherSpender, String otherBaseKey,
                              String otherStation, long nowMillis, long mergeWindowMillis) {
        // Strict less-than: a line exactly mergeWindowMillis old no longer merges. If nowMillis is
        // earlier than atMillis the difference is negative, so it merges. Names are not compared;
        // only the spender id counts.
        return this.spenderId.equals(otherSpender)
            && this.baseKey.equals(otherBaseKey)
            && this.station.equals(otherStation)
            && nowMillis - this.atMillis < mergeWindowMillis;
    }

    /**
     * Return a new line but with the newer spending amount added on.
     */
    public StashLogLine plus(long moreAmount, long nowMillis) {
        // Keeps the first spenderName and moves atMillis to now, so the window runs from the
        // latest spending. With a 60000 ms window, spendings at 0, 50000 and 100000 all end up on
        // one line.
        return new StashLogLine(this.spenderId, this.spenderName, this.baseKey,
            this.amount + moreAmount, this.station, nowMillis);
    }

    /**
     * The keys here must match those fromNbt reads. "material" holds baseKey and "at" holds
     * atMillis.
     */
    public CompoundTag toNbt() {
        var nbt = new CompoundTag();
        nbt.m_128362_("spender", this.spenderId);
        nbt.m_128359_("spenderName", this.spenderName);
        nbt.m_128359_("material", this.baseKey);
        nbt.m_128356_("amount", this.amount);
        nbt.m_128359_("station", this.station);
        nbt.m_128356_("at", this.atMillis);
        return nbt;
    }

    /**
     * Reads the keys toNbt writes.
     */
    public static StashLogLine fromNbt(CompoundTag nbt) {
        return new StashLogLine(
            nbt.m_128342_("spender"),
            nbt.m_128461_("spenderName"),
            nbt.m_128461_("material"),
            nbt.m_128454_("amount"),
            nbt.m_128461_("station"),
            nbt.m_128454_("at"));
    }

    /**
     * Fields are written positionally, so this order must match read exactly.
     */
    public void write(FriendlyByteBuf buf) {
        buf.m_130077_(this.spenderId);
        buf.m_130070_(this.spenderName);
        buf.m_130070_(this.baseKey);
        buf.m_130103_(this.amount);
        buf.m_130070_(this.station);
        buf.writeLong(this.atMillis);
    }

    /**
     * Same order as write.
     */
    public static StashLogLine read(FriendlyByteBuf buf) {
        return new StashLogLine(
            buf.m_130259_(),
            buf.m_130277_(),
            buf.m_130277_(),
            buf.m_130258_(),
            buf.m_130277_(),
            buf.readLong());
    }
}
