package selnenor.vault.core.vault.objective;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.world.data.PlayerGreedData;

/**
 * A herald boss objective of an older vault version: its room template is placed, and the map
 * overlay and VaultUtils tell such a vault apart. A herald crystal creates one; a runner who
 * leaves it completed has completed the Herald.
 */
public class HeraldObjective extends Objective {
    public static final SupplierKey<Objective> KEY = SupplierKey.of("herald", Objective.class).with(Version.v1_0, HeraldObjective::new);
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());

    protected HeraldObjective() {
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
        this.registerObjectiveTemplate(world, vault);
        CommonEvents.LISTENER_LEAVE.register(this, data -> {
            if (data.getVault() == vault && data.getListener() instanceof Runner runner
                    && vault.get(Vault.STATS).get(runner).getCompletion() == Completion.COMPLETED) {
                PlayerGreedData.get(world).get(runner.getId()).setCompletedHerald(true);
            }
        });
        super.initServer(world, vault);
    }
}
