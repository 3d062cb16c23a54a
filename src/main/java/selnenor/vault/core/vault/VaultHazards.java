/*
 * Holds a vault's hazards as one persisted list field and passes server initialisation and
 * listener add and remove events to each hazard in list order. The list lives under the HAZARDS
 * key and is written to disk through a compound adapter that rebuilds a HazardList, whose elements
 * are encoded with Hazard.ADAPTER.
 */
package selnenor.vault.core.vault;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.vault.hazard.Hazard;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.ArrayList;
import java.util.List;

public class VaultHazards extends DataObject<VaultHazards> {
    public static final FieldRegistry FIELDS = new FieldRegistry();

    public static final FieldKey<HazardList> HAZARDS = FieldKey.of("hazards", HazardList.class)
            .with(Version.v1_0, CompoundAdapter.of(HazardList::new), DISK.all())
            .register(FIELDS);

    /**
     * Seeds an empty list so that getHazards and addHazard have a list to work on for a freshly
     * built object.
     */
    public VaultHazards() {
        this.set(HAZARDS, new HazardList());
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public List<Hazard> getHazards() {
        return this.get(HAZARDS);
    }

    public void addHazard(Hazard hazard) {
        this.get(HAZARDS).add(hazard);
    }

    public void initServer(VirtualWorld world, Vault vault) {
        for (Hazard hazard : this.getHazards()) {
            hazard.initServer(world, vault);
        }
    }

    public void onListenerAdded(VirtualWorld world, Vault vault, Listener listener) {
        for (Hazard hazard : this.getHazards()) {
            hazard.onListenerAdded(world, vault, listener);
        }
    }

    public void onListenerRemoved(VirtualWorld world, Vault vault, Listener listener) {
        for (Hazard hazard : this.getHazards()) {
            hazard.onListenerRemoved(world, vault, listener);
        }
    }

    /**
     * Backed by an ArrayList, so hazards keep their insertion order, which is also the order in
     * which they receive callbacks.
     */
    public static class HazardList extends DataList<HazardList, Hazard> {
        public HazardList() {
            super(new ArrayList<>(), Hazard.ADAPTER);
        }
    }
}
