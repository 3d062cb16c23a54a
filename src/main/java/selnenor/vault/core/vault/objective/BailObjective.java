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

/**
 * Lets a runner leave the vault early through a portal with the tag: the runner is marked as
 * bailed (unless already done) and removed. While LOCKED_STACK is above zero nobody can bail; each
 * lock (for example a royale runner holding the crate) raises it by one and each release lowers
 * it. With NEEDS_SNEAK the runner has to sneak into the portal, so walking through by mistake does
 * not end the run.
 */
public class BailObjective extends Objective {
    public static final SupplierKey<Objective> KEY = SupplierKey.of("bail", Objective.class).with(Version.v1_0, BailObjective::new);
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());
    public static final FieldKey<Void> NEEDS_SNEAK = FieldKey.of("needs_sneak", Void.class)
            .with(Version.v1_0, Adapters.ofVoid(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<ResourceLocation> PORTAL_TAG = FieldKey.of("portal_tag", ResourceLocation.class)
            .with(Version.v1_0, Adapters.IDENTIFIER, DISK.all())
            .register(FIELDS);
    public static final FieldKey<Integer> LOCKED_STACK = FieldKey.of("locked_stack", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    protected BailObjective() {
    }

    protected BailObjective(boolean needsSneak, ResourceLocation portalTag) {
        if (needsSneak) {
            this.set(NEEDS_SNEAK);
        }

        this.set(PORTAL_TAG, portalTag);
        this.set(LOCKED_STACK, 0);
    }

    public static BailObjective create(boolean needsSneak, ResourceLocation portalTag) {
        return new BailObjective(needsSneak, portalTag);
    }

    @Override
    public SupplierKey<Objective> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public boolean isLocked() {
        return this.getOr(LOCKED_STACK, 0) > 0;
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        CommonEvents.VAULT_PORTAL_COLLIDE.in(world).register(this, data -> {
            if (!(vault.get(Vault.LISTENERS).get(data.getPlayer().m_142081_()) instanceof Runner runner)) {
                return;
            }

            if (this.isLocked() || (this.has(NEEDS_SNEAK) && !data.getPlayer().m_6144_())) {
                return;
            }

            if (!vault.has(Vault.WORLD)) {
                return;
            }

            vault.get(Vault.WORLD).ifPresent(WorldManager.PORTAL_LOGIC, logic -> logic.getPortals()
                    .filter(portal -> portal.contains(data.getPos()))
                    .filter(portal -> portal.get(PortalData.TAGS).contains(this.get(PORTAL_TAG)))
                    .findAny()
                    .ifPresent(portal -> {
                        StatCollector stats = vault.get(Vault.STATS).get(runner);

                        // A runner who already reached the goal keeps the completion.
                        if (stats != null && stats.getCompletion() != Completion.COMPLETED) {
                            stats.set(StatCollector.COMPLETION, Completion.BAILED);
                        }

                        vault.get(Vault.LISTENERS).remove(world, vault, runner);
                    }));
        });

        super.initServer(world, vault);
    }

    @Override
    public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
        return objective == this;
    }

    @Override
    public boolean shouldRender(Vault vault, net.minecraft.world.entity.player.Player player) {
        return false;
    }
}
