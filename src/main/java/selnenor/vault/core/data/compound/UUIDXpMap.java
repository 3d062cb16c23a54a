/*
 * Keeps a running integer experience total per player UUID on a DataMap built with UUID and
 * INT_SEGMENTED_7 adapters. A player with no entry reads as zero.
 */
package selnenor.vault.core.data.compound;

import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.adapter.Adapters;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UUIDXpMap extends DataMap<UUIDXpMap, UUID, Integer> {
    protected UUIDXpMap(Map<UUID, Integer> delegate) {
        super(delegate, Adapters.UUID, Adapters.INT_SEGMENTED_7);
    }

    public static UUIDXpMap create() {
        return new UUIDXpMap(new HashMap<>());
    }

    /**
     * Adds to the stored total, starting from 0 when absent. For example, adding 40 and then 15
     * stores 55. A negative xp lowers the total.
     */
    public void addXp(UUID playerId, int xp) {
        this.put(playerId, this.getOrDefault(playerId, 0) + xp);
    }

    public int getXp(UUID playerId) {
        return this.getOrDefault(playerId, 0);
    }
}
