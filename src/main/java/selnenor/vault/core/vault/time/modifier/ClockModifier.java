package selnenor.vault.core.vault.time.modifier;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.data.key.registry.ISupplierKey;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.time.TickClock;

import java.util.ArrayList;

import net.minecraft.server.level.ServerLevel;

/**
 * A one-off change to a vault clock, such as time added by a fruit or a greed reward. It stays in
 * the clock's list after it was applied (CONSUMED), so the end screen can still show it.
 */
public abstract class ClockModifier extends DataObject<ClockModifier> implements ISupplierKey<ClockModifier> {
    public static final FieldRegistry FIELDS = new FieldRegistry();

    public static final FieldKey<Void> CONSUMED = FieldKey.of("consumed", Void.class)
            .with(Version.v1_0, Adapters.ofVoid(), DISK.all())
            .register(FIELDS);

    protected abstract void apply(ServerLevel world, TickClock clock);

    /**
     * Applies the change once.
     */
    public void tick(ServerLevel world, TickClock clock) {
        if (!this.has(CONSUMED)) {
            this.apply(world, clock);
        }
    }

    public static class List extends DataList<ClockModifier.List, ClockModifier> {
        public List() {
            super(new ArrayList<>(), VaultRegistry.Keyed.of(() -> VaultRegistry.CLOCK_MODIFIER));
        }
    }
}
