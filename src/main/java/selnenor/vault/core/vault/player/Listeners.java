/*
 * Keeps a vault's listeners by player id in join order, together with the ListenersLogic that
 * gates joining, classic by default. Adding checks for a duplicate id and asks the logic, stores
 * the listener, calls its join, then notifies hazards and fires the join event. Removing drops the
 * entry first, fires the leave event and hazard hook, releases the listener and calls its leave
 * last. Ticking and releasing fan out to every listener over a copied list.
 */
package selnenor.vault.core.vault.player;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * The listeners of a vault by player id, and the logic that decides who may join.
 */
public class Listeners extends DataObject<Listeners> {
    public static final FieldRegistry FIELDS = new FieldRegistry();

    public static final FieldKey<ListenersLogic> LOGIC = FieldKey.of("logic", ListenersLogic.class)
            .with(Version.v1_0, VaultRegistry.Keyed.of(() -> VaultRegistry.LISTENERS_LOGIC), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Listeners.Map> MAP = FieldKey.of("map", Listeners.Map.class)
            .with(Version.v1_0, CompoundAdapter.of(Listeners.Map::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public Listeners() {
        this.set(LOGIC, new ClassicListenersLogic());
        this.set(MAP, new Listeners.Map());
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public List<Listener> getAll() {
        // A copy in join order, so callers may add or remove listeners while walking it.
        return new ArrayList<>(this.get(MAP).values());
    }

    /**
     * Matches by runtime type, so subclasses count too; the classic player cap counts runners this
     * way.
     */
    public <T extends Listener> List<T> getAll(Class<T> type) {
        List<T> result = new ArrayList<>();

        for (Listener listener : this.get(MAP).values()) {
            if (type.isInstance(listener)) {
                result.add(type.cast(listener));
            }
        }

        return result;
    }

    public Listener get(UUID id) {
        // Null when no listener has this id.
        return this.get(MAP).get(id);
    }

    public boolean contains(UUID id) {
        return this.get(MAP).containsKey(id);
    }

    public int countOnlineRunners() {
        // Runners whose player the current server cannot find are left out of the count.
        return (int) this.getAll(Runner.class).stream().filter(Listener::isOnline).count();
    }

    /**
     * Adds the listener when the logic lets it join, starts it and tells everyone it joined.
     * A listener with the id of one already present replaces nothing and is refused.
     */
    public boolean add(VirtualWorld world, Vault vault, Listener listener) {
        ListenersLogic logic = this.get(LOGIC);

        // The duplicate check comes first, so the logic never judges an id already present; with
        // no logic set, anyone not already listed may join.
        if (this.contains(listener.getId()) || logic != null && !logic.canJoin(world, vault, listener)) {
            return false;
        }

        // Stored before join and the hooks run, so they already find the listener in the map.
        this.get(MAP).put(listener.getId(), listener);
        listener.join(world, vault);

        vault.ifPresent(Vault.HAZARDS, hazards -> hazards.onListenerAdded(world, vault, listener));
        CommonEvents.LISTENER_JOIN.invoke(world, vault, listener);
        return true;
    }

    /**
     * Drops the listener, tells everyone it left (the listeners then no longer hold it) and sends
     * its player home.
     */
    public boolean remove(VirtualWorld world, Vault vault, Listener listener) {
        if (!this.contains(listener.getId())) {
            return false;
        }

        // Removed before the leave event, so its handlers see the vault without this listener;
        // release comes before leave, so the player is sent home last.
        this.get(MAP).remove(listener.getId());
        CommonEvents.LISTENER_LEAVE.invoke(world, vault, listener);
        vault.ifPresent(Vault.HAZARDS, hazards -> hazards.onListenerRemoved(world, vault, listener));
        listener.releaseServer();
        listener.leave(world, vault);
        return true;
    }

    public void tickServer(VirtualWorld world, Vault vault) {
        // Iterates a copy, so a listener's tick may add or remove listeners without breaking the
        // loop.
        for (Listener listener : this.getAll()) {
            listener.tickServer(world, vault);
        }
    }

    public void releaseServer() {
        this.getAll().forEach(Listener::releaseServer);
    }

    public static class Map extends DataMap<Listeners.Map, UUID, Listener> {
        public Map() {
            // LinkedHashMap keeps insertion order, which getAll, ticking and releasing follow.
            super(new LinkedHashMap<>(), Adapters.UUID, VaultRegistry.Keyed.of(() -> VaultRegistry.LISTENER));
        }
    }
}
