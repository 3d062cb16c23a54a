/*
 * Keeps the top-level objectives and numbers every node in their tree. assignIds runs after each
 * add and at the start of initServer and tickServer, so objectives that were loaded or added
 * without an id get one before they are used. Each walk over the tree visits parents before
 * children, in list order, and getAll, findFirst, forEach and get(id) all build on that walk.
 */
package selnenor.vault.core.vault.objective;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.objective.raid.RaidVaultObjective;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A vault's objectives: the top-level list (each objective may chain children) and KEY, the
 * crystal objective type that made them. Every objective in the tree gets an id when it is added,
 * so listeners can name it. On each server tick the objectives tick first, then each listener is
 * handed to every top-level objective (tickListener).
 */
public class Objectives extends DataObject<Objectives> {
    public static final FieldRegistry FIELDS = new FieldRegistry();
    /**
     * Stored as a UTF-8 string and sent to clients along with the list.
     */
    public static final FieldKey<String> KEY = FieldKey.of("key", String.class)
            .with(Version.v1_0, Adapters.UTF_8, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Objective.ObjList> LIST = FieldKey.of("list", Objective.ObjList.class)
            .with(Version.v1_0, CompoundAdapter.of(Objective.ObjList::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    // Every objective type, so an objective can be written as its type and recreated; done before
    // any objective list is read, since lists are only read inside an Objectives.
    static {
        VaultRegistry.OBJECTIVE.register(ArchitectObjective.KEY);
        VaultRegistry.OBJECTIVE.register(AscensionObjective.KEY);
        VaultRegistry.OBJECTIVE.register(AwardCrateObjective.KEY);
        VaultRegistry.OBJECTIVE.register(BailObjective.KEY);
        VaultRegistry.OBJECTIVE.register(BingoObjective.KEY);
        VaultRegistry.OBJECTIVE.register(CakeObjective.KEY);
        VaultRegistry.OBJECTIVE.register(ChaosObjective.KEY);
        VaultRegistry.OBJECTIVE.register(CrakePedestalObjective.KEY);
        VaultRegistry.OBJECTIVE.register(DeathObjective.KEY);
        VaultRegistry.OBJECTIVE.register(ElixirObjective.KEY);
        VaultRegistry.OBJECTIVE.register(GreedRushObjective.KEY);
        VaultRegistry.OBJECTIVE.register(GridGatewayObjective.KEY);
        VaultRegistry.OBJECTIVE.register(HauntedObjective.KEY);
        VaultRegistry.OBJECTIVE.register(HeraldObjective.KEY);
        VaultRegistry.OBJECTIVE.register(LegacyObeliskObjective.KEY);
        VaultRegistry.OBJECTIVE.register(LodestoneObjective.KEY);
        VaultRegistry.OBJECTIVE.register(MaterialShrineObjective.KEY);
        VaultRegistry.OBJECTIVE.register(MonolithObjective.KEY);
        VaultRegistry.OBJECTIVE.register(ObeliskObjective.KEY);
        VaultRegistry.OBJECTIVE.register(PersonalVaultObjective.KEY);
        VaultRegistry.OBJECTIVE.register(PvPObjective.KEY);
        VaultRegistry.OBJECTIVE.register(RebirthObjective.KEY);
        VaultRegistry.OBJECTIVE.register(RoyaleObjective.KEY);
        VaultRegistry.OBJECTIVE.register(RuneBossObjective.KEY);
        VaultRegistry.OBJECTIVE.register(ScavengerBingoObjective.KEY);
        VaultRegistry.OBJECTIVE.register(ScavengerObjective.KEY);
        VaultRegistry.OBJECTIVE.register(TimeTrialObjective.KEY);
        VaultRegistry.OBJECTIVE.register(VaultRoyaleObjective.KEY);
        VaultRegistry.OBJECTIVE.register(VictoryObjective.KEY);
        VaultRegistry.OBJECTIVE.register(RaidVaultObjective.KEY);
    }

    public Objectives() {
        this.set(LIST, new Objective.ObjList());
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    /**
     * Ids are assigned straight away, so the added objective and its children can be found with
     * get(id) as soon as this returns.
     */
    public Objectives add(Objective objective) {
        this.get(LIST).add(objective);
        this.assignIds();
        return this;
    }

    /**
     * Gives an id to every objective in the tree that has none, counting on from the highest.
     */
    private void assignIds() {
        // The highest id in the tree plus one, or 0 if no objective has an id. getId gives -1 for
        // a missing id, and -1 + 1 = 0.
        List<Objective> all = this.getAll(Objective.class);
        int next = 0;

        for (Objective objective : all) {
            next = Math.max(next, objective.getId() + 1);
        }

        // Example: existing ids 0 and 4 plus two objectives without one give those two the ids 5
        // and 6, in tree order. Gaps are never filled in.
        for (Objective objective : all) {
            if (!objective.has(Objective.ID)) {
                objective.set(Objective.ID, next++);
            }
        }
    }

    /**
     * Every objective of the type in the tree, parents before their children, in list order.
     */
    public <T extends Objective> List<T> getAll(Class<T> type) {
        // A depth-first walk that lists each objective before its children.
        List<T> result = new ArrayList<>();
        for (Objective objective : this.get(LIST)) {
            collect(objective, type, result);
        }
        return result;
    }

    private static <T extends Objective> void collect(Objective objective, Class<T> type, List<T> result) {
        if (type.isInstance(objective)) {
            result.add(type.cast(objective));
        }

        // Children are read only when the field is present.
        if (objective.has(Objective.CHILDREN)) {
            for (Objective child : objective.get(Objective.CHILDREN)) {
                collect(child, type, result);
            }
        }
    }

    public <T extends Objective> Optional<T> findFirst(Class<T> type) {
        List<T> all = this.getAll(type);
        // The first match in tree order, or empty when there is none.
        return all.isEmpty() ? Optional.empty() : Optional.of(all.get(0));
    }

    /**
     * Hands each objective of the type to the action until it returns true; returns whether one
     * did.
     */
    public <T extends Objective> boolean forEach(Class<T> type, Predicate<T> action) {
        // Stops at the first objective for which the action returns true; objectives after it are
        // not visited.
        for (T objective : this.getAll(type)) {
            if (action.test(objective)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The objective with the id, anywhere in the tree.
     */
    public Optional<Objective> get(int id) {
        // A linear search of the whole tree that returns the first objective with that id.
        for (Objective objective : this.getAll(Objective.class)) {
            if (objective.getId() == id) {
                return Optional.of(objective);
            }
        }

        return Optional.empty();
    }

    public void initServer(VirtualWorld world, Vault vault) {
        // Ids exist before any objective starts.
        this.assignIds();

        for (Objective objective : this.get(LIST)) {
            objective.initServer(world, vault);
        }
    }

    public void tickServer(VirtualWorld world, Vault vault) {
        // Run again each tick, so objectives added since the last tick are numbered before they
        // are used.
        this.assignIds();

        // The loop works on a copy, so an objective can change the top-level list during its tick
        // without breaking the iteration.
        for (Objective objective : new ArrayList<>(this.get(LIST))) {
            objective.tickServer(world, vault);
        }

        // A vault without listeners skips the per-listener pass.
        vault.ifPresent(Vault.LISTENERS, listeners -> {
            // The loop works on a copy, so the listener list can change while listeners are being
            // handed on.
            for (Listener listener : new ArrayList<>(listeners.getAll())) {
                this.tickListener(world, vault, listener);
            }
        });
    }

    /**
     * Each listener goes to every top-level objective in order, and each of those decides whether
     * to pass it on to its children.
     */
    public void tickListener(VirtualWorld world, Vault vault, Listener listener) {
        for (Objective objective : new ArrayList<>(this.get(LIST))) {
            objective.tickListener(world, vault, listener);
        }
    }

    public void releaseServer() {
        for (Objective objective : this.get(LIST)) {
            objective.releaseServer();
        }
    }

    @OnlyIn(Dist.CLIENT)
    public void initClient(Vault vault) {
        for (Objective objective : this.get(LIST)) {
            objective.initClient(vault);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public void tickClient(Vault vault) {
        for (Objective objective : this.get(LIST)) {
            objective.tickClient(vault);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public void releaseClient() {
        for (Objective objective : this.get(LIST)) {
            objective.releaseClient();
        }
    }
}
