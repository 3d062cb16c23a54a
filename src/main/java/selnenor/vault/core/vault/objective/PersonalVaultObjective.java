/*
 * Completes a runner's run when the runner touches a portal whose tags include PORTAL_TAG. The
 * collision hook set up in initServer finds that portal, marks the runner's stats COMPLETED and
 * removes the runner from the vault's listeners. The objective reports itself as the only active
 * one and draws no HUD.
 */
package selnenor.vault.core.vault.objective;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.PortalData;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.storage.VirtualWorld;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * A personal vault has no goal to reach: its owner explores it and leaves through a portal with
 * the tag, which counts as completing it.
 */
public class PersonalVaultObjective extends Objective {
    public static final SupplierKey<Objective> KEY = SupplierKey.of("personal_vault", Objective.class).with(Version.v1_0, PersonalVaultObjective::new);
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());
    /**
     * Written to disk only, so clients do not receive it.
     */
    public static final FieldKey<ResourceLocation> PORTAL_TAG = FieldKey.of("portal_tag", ResourceLocation.class)
            .with(Version.v1_0, Adapters.IDENTIFIER, DISK.all())
            .register(FIELDS);

    /**
     * Creates the objective without a tag; create supplies one for a new objective, and loading
     * from disk restores a saved one.
     */
    protected PersonalVaultObjective() {
    }

    public static PersonalVaultObjective create(ResourceLocation portalTag) {
        PersonalVaultObjective objective = new PersonalVaultObjective();
        objective.set(PORTAL_TAG, portalTag);
        return objective;
    }

    @Override
    public SupplierKey<Objective> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        // The hook is scoped to this vault's world and registered under this objective, so
        // releaseServer removes it.
        CommonEvents.VAULT_PORTAL_COLLIDE.in(world).register(this, data -> {
            // Collisions by non-runners, or in a vault with no WORLD, are ignored.
            if (!(vault.get(Vault.LISTENERS).get(data.getPlayer().m_142081_()) instanceof Runner runner) || !vault.has(Vault.WORLD)) {
                return;
            }

            // Only a portal that contains the collision position and carries the tag qualifies.
            // Any one such portal is enough.
            vault.get(Vault.WORLD).ifPresent(WorldManager.PORTAL_LOGIC, logic -> logic.getPortals()
                    .filter(portal -> portal.contains(data.getPos()))
                    .filter(portal -> portal.get(PortalData.TAGS).contains(this.get(PORTAL_TAG)))
                    .findAny()
                    .ifPresent(portal -> {
                        StatCollector stats = vault.get(Vault.STATS).get(runner);

                        // When the runner has no stats, the completion is not recorded, but the
                        // runner is still removed below.
                        if (stats != null) {
                            stats.set(StatCollector.COMPLETION, Completion.COMPLETED);
                        }

                        // Removing the runner from the listeners ends their run in this vault.
                        vault.get(Vault.LISTENERS).remove(world, vault, runner);
                    }));
        });

        this.registerObjectiveTemplate(world, vault);
        super.initServer(world, vault);
    }

    @Override
    public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
        // Only this objective is active; its children never count as active through it.
        return objective == this;
    }

    @Override
    public boolean shouldRender(Vault vault, Player player) {
        return false;
    }
}
