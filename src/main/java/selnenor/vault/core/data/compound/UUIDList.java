/*
 * A DataList of UUID values stored in an ArrayList, with each element handled by the UUID adapter
 * from Adapters.
 */
package selnenor.vault.core.data.compound;

import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.adapter.Adapters;

import java.util.ArrayList;
import java.util.UUID;

/**
 * A synced list of Player UUIDs.
 */
public class UUIDList extends DataList<UUIDList, UUID> {

    protected UUIDList() {
        super(new ArrayList<>(), Adapters.UUID);
    }

    public static UUIDList create() {
        return new UUIDList();
    }
}
