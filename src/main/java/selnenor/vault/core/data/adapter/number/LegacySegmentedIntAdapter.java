package selnenor.vault.core.data.adapter.number;

/**
 * The segmented int of older data: the raw bits are segmented without zigzag encoding, so negative
 * values take the full width. Kept for fields whose saved layout used it.
 */
public class LegacySegmentedIntAdapter extends SegmentedIntAdapter {

    public static final LegacySegmentedIntAdapter _3 = new LegacySegmentedIntAdapter(3, false);
    public static final LegacySegmentedIntAdapter _7 = new LegacySegmentedIntAdapter(7, false);

    public LegacySegmentedIntAdapter(int segment, boolean nullable) {
        super(segment, nullable);
    }

    @Override
    public LegacySegmentedIntAdapter asNullable() {
        return new LegacySegmentedIntAdapter(this.segment, true);
    }

    @Override
    protected int encode(int value) {
        return value;
    }

    @Override
    protected int decode(int value) {
        return value;
    }
}
