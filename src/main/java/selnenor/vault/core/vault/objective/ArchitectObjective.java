package selnenor.vault.core.vault.objective;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.generator.layout.ArchitectRoomEntry;
import selnenor.vault.core.world.storage.VirtualWorld;

import net.minecraft.world.entity.player.Player;

/**
 * Marks an architect vault, whose rooms were picked ahead by inscriptions: ROOM_ENTRIES lists
 * them. While it is present, rooms are not chosen by chance (the rune boss places its pieces only
 * where the entries say) and a companion egg hunt weighs the number of inscribed rooms.
 */
public class ArchitectObjective extends Objective {
    public static final SupplierKey<Objective> KEY = SupplierKey.of("architect", Objective.class).with(Version.v1_0, ArchitectObjective::new);
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());
    public static final FieldKey<ArchitectRoomEntry.List> ROOM_ENTRIES = FieldKey.of("room_entries", ArchitectRoomEntry.List.class)
            .with(Version.v1_0, CompoundAdapter.of(ArchitectRoomEntry.List::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    protected ArchitectObjective() {
        this.set(ROOM_ENTRIES, new ArchitectRoomEntry.List());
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
    public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
        return objective == this;
    }

    @Override
    public boolean shouldRender(Vault vault, Player player) {
        return false;
    }
}
