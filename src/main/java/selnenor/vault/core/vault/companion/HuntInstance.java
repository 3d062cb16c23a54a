/*
 * Holds one player's hunt state: the clock tick that triggers an offer, the stats experience
 * needed, whether an egg was offered, and where it spawned. The trigger and threshold are saved
 * only to disk, while the offer flag and position also sync to clients.
 */
package selnenor.vault.core.vault.companion;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;

import net.minecraft.core.BlockPos;

public class HuntInstance extends DataObject<HuntInstance> {

    public static final FieldRegistry FIELDS = new FieldRegistry();
    public static final FieldKey<Integer> TRIGGER = FieldKey.of("trigger", Integer.class)
            .with(Version.v1_40, Adapters.INT, DISK.all())
            .register(FIELDS);

    public static final FieldKey<Integer> THRESHOLD = FieldKey.of("threshold", Integer.class)
            .with(Version.v1_40, Adapters.INT, DISK.all())
            .register(FIELDS);

    /**
     * Whether the player has been offered a companion egg
     */
    public static final FieldKey<Boolean> OFFERED = FieldKey.of("offered", Boolean.class)
            .with(Version.v1_40, Adapters.BOOLEAN, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * The position where the player's companion egg was spawned, if any
     */
    public static final FieldKey<BlockPos> SPAWNED_POSITION = FieldKey.of("spawned_position", BlockPos.class)
            .with(Version.v1_48, Adapters.BLOCK_POS.asNullable(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Defaults of -1 and false mark an inactive hunt; createHunt overwrites trigger and threshold
     * only for eligible players.
     */
    public HuntInstance() {
        this.set(TRIGGER, -1);
        this.set(THRESHOLD, -1);
        this.set(OFFERED, false);
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

}
