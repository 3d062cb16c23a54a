package selnenor.vault.core.world.generator.layout;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.TemplatePoolKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.vault.VaultRegistry;

import java.util.ArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;

/**
 * Some rooms a do-it-yourself vault is built with: COUNT rooms either of a room TYPE or drawn from a
 * template POOL.
 */
public class DIYRoomEntry extends DataObject<DIYRoomEntry> {

    public static final FieldRegistry FIELDS = new FieldRegistry();

    public static final FieldKey<ResourceLocation> POOL = FieldKey.of("pool", ResourceLocation.class)
            .with(Version.v1_0, Adapters.IDENTIFIER, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public static final FieldKey<ArchitectRoomEntry.Type> TYPE = FieldKey.of("type", ArchitectRoomEntry.Type.class)
            .with(Version.v1_0, Adapters.ofEnum(ArchitectRoomEntry.Type.class, EnumAdapter.Mode.NAME), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public static final FieldKey<Integer> COUNT = FieldKey.of("count", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public DIYRoomEntry() {
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    /**
     * The room kind for display: the type's name in its colour, or the pool's name.
     */
    public Component getName() {
        if (this.has(TYPE)) {
            ArchitectRoomEntry.Type type = this.get(TYPE);
            return new TextComponent(type.getDisplayName()).m_130940_(type.getColor());
        }

        if (this.has(POOL)) {
            TemplatePoolKey key = VaultRegistry.TEMPLATE_POOL.getKey(this.get(POOL));
            return new TextComponent(key != null ? key.getName() : this.get(POOL).toString());
        }

        return new TextComponent("Unknown");
    }

    public static class List extends DataList<DIYRoomEntry.List, DIYRoomEntry> {
        public List() {
            super(new ArrayList<>(), CompoundAdapter.of(DIYRoomEntry::new));
        }

        /**
         * The number of rooms over all entries.
         */
        public int getTotalCount() {
            int total = 0;

            for (DIYRoomEntry entry : this) {
                total += entry.has(COUNT) ? entry.get(COUNT) : 0;
            }

            return total;
        }

        /**
         * One pool key per room, in entry order: the entry's pool, or the layout's pool for its
         * room type. Rooms whose pool is unknown are left out.
         */
        public java.util.List<TemplatePoolKey> flatten(DIYVaultLayout layout) {
            java.util.List<TemplatePoolKey> pools = new ArrayList<>();

            for (DIYRoomEntry entry : this) {
                TemplatePoolKey key = entry.has(POOL) ? VaultRegistry.TEMPLATE_POOL.getKey(entry.get(POOL))
                        : entry.has(TYPE) ? layout.getTypePool(entry.get(TYPE)) : null;

                if (key == null) {
                    continue;
                }

                for (int i = 0; i < (entry.has(COUNT) ? entry.get(COUNT) : 0); i++) {
                    pools.add(key);
                }
            }

            return pools;
        }
    }
}
