/*
 * Maps player UUIDs to their HuntInstance, using UUID keys and compound-encoded values for
 * serialization.
 */
package selnenor.vault.core.vault.companion;

import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;

import java.util.HashMap;
import java.util.UUID;

public class HuntMap extends DataMap<HuntMap, UUID, HuntInstance> {

    public HuntMap() {
        super(new HashMap<>(), Adapters.UUID, CompoundAdapter.of(HuntInstance::new));
    }
}
