/*
 * Data object carrying one text component, DISPLAY_NAME, registered from Version.v1_56 with the
 * COMPONENT adapter under both the DISK and CLIENT flag sets.
 */
package selnenor.vault.core.vault.greed.room;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;

import net.minecraft.network.chat.Component;

public class GreedDisplay extends DataObject<GreedDisplay> {
    public static final FieldRegistry FIELDS = new FieldRegistry();
    public static final FieldKey<Component> DISPLAY_NAME = FieldKey.of("display_name", Component.class)
            .with(Version.v1_56, Adapters.COMPONENT, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Returns the shared static registry, so every instance exposes the same field set.
     */
    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }
}
