package selnenor.vault.core.data.compound;

import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.adapter.Adapters;

import java.util.ArrayList;


/**
 * A synced list of Ints, such as the vertices of a layout polygon or pending grid cells.
 */
public class IntList extends DataList<IntList, Integer> {

    protected IntList() {
        super(new ArrayList<>(), Adapters.INT_SEGMENTED_7);
    }

    public static IntList create() {
        return new IntList();
    }
}
