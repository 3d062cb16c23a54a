/*
 * Checks a vault's world generator, and goes on only for a GridGenerator whose layout is a
 * ClassicVaultLayout. It asks that layout for the ROOM pool, passing a region at the origin with
 * the grid's cell sizes and a random built from the vault seed. holdsFilteredRoom then walks the
 * pool's entries, following references into other pools recursively. A set of reference ids
 * visited so far is shared through the whole walk.
 */
package selnenor.vault.task.condition;

import selnenor.vault.core.data.key.TemplatePoolKey;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.layout.ClassicVaultLayout;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.core.world.template.data.DirectTemplateEntry;
import selnenor.vault.core.world.template.data.IndirectTemplateEntry;
import selnenor.vault.core.world.template.data.TemplatePool;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.Version;
import selnenor.vault.task.ProgressConfiguredTask;
import selnenor.vault.task.TaskContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Met when the vault of the context can generate one of the filtered rooms: its room pool (the
 * layout's or the theme's), followed through pool references, holds one of them. Outside a vault,
 * or in a vault without a room pool, it is not met.
 */
public class RoomGenerationCondition extends TaskCondition<RoomGenerationCondition.Config> {
    public RoomGenerationCondition() {
        super(new Config());
    }

    @Override
    public boolean isConditionFulfilled(ProgressConfiguredTask<?, ?> task, TaskContext context) {
        Vault vault = context.getVault();
        if (vault == null || !vault.has(Vault.WORLD)) {
            return false;
        }
        Object generator = vault.get(Vault.WORLD).get(WorldManager.GENERATOR);
        // Any other generator or layout fails the condition.
        if (!(generator instanceof GridGenerator grid) || !(grid.get(GridGenerator.LAYOUT) instanceof ClassicVaultLayout layout)) {
            return false;
        }
        // The random is built from the vault seed, so repeated checks on the same vault ask for
        // the pool with the same seed.
        TemplatePool pool = layout.getTemplatePool(VaultLayout.PieceType.ROOM, vault, RegionPos.of(0, 0, grid.get(GridGenerator.CELL_X), grid.get(GridGenerator.CELL_Z)),
                JavaRandom.ofInternal(vault.get(Vault.SEED)));
        // Each check starts with a fresh visited set.
        return pool != null && this.holdsFilteredRoom(pool, vault.get(Vault.VERSION), new HashSet<>());
    }

    private boolean holdsFilteredRoom(TemplatePool pool, Version version, Set<ResourceLocation> visited) {
        // Copies the filter into a set for contains lookups. This runs again on every recursive
        // call.
        Set<ResourceLocation> filter = new HashSet<>(this.getConfig().filter);
        // The callback returns false when a filtered room is found and true to go on. The negated
        // result of iterate is taken as whether one was found.
        return !pool.iterate(entry -> {
            if (entry instanceof DirectTemplateEntry direct && direct.getTemplate() != null) {
                // A direct entry with no template matches nothing. It falls through to the last
                // return and is skipped.
                return !filter.contains(direct.getTemplate().getId());
            }
            // visited.add is false for a reference already walked, so each referenced pool is
            // walked at most once and reference cycles end.
            if (entry instanceof IndirectTemplateEntry indirect && visited.add(indirect.getReferenceId())) {
                TemplatePoolKey key = indirect.getReference();
                TemplatePool referenced = key == null ? null : key.get(version);
                // A reference that resolves to no pool for this version is skipped rather than
                // failing the check.
                return referenced == null || !this.holdsFilteredRoom(referenced, version, visited);
            }
            return true;
        });
    }

    /** The room template ids the task asks for. */
    public static class Config {
        /**
         * Final: setFilter replaces its contents in place instead of swapping the list.
         */
        private final List<ResourceLocation> filter = new ArrayList<>();

        public List<ResourceLocation> getFilter() {
            return this.filter;
        }

        public void setFilter(List<ResourceLocation> filter) {
            this.filter.clear();
            this.filter.addAll(filter);
        }
    }
}
