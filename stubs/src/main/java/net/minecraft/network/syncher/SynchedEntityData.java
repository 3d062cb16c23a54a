// Stand-in for Minecraft 1.18.2: net.minecraft.network.syncher.SynchedEntityData (only what the mod uses):
// an entity's tracked values, keyed by accessors that each entity class defines.
package net.minecraft.network.syncher;

import net.minecraft.world.entity.Entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ENTITY_ID_POOL = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, DataItem<?>> itemsById = new HashMap<>();
    private boolean isDirty;

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** defineId: ids continue from the nearest superclass that defined any */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) {
        synchronized (ENTITY_ID_POOL) {
            int id;
            if (ENTITY_ID_POOL.containsKey(clazz)) {
                id = ENTITY_ID_POOL.get(clazz) + 1;
            } else {
                int last = 0;
                Class<?> c = clazz;
                while (c != Entity.class && c != null) {
                    c = c.getSuperclass();
                    if (ENTITY_ID_POOL.containsKey(c)) {
                        last = ENTITY_ID_POOL.get(c) + 1;
                        break;
                    }
                }
                id = last;
            }
            if (id > 254) {
                throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
            }
            ENTITY_ID_POOL.put(clazz, id);
            return serializer.m_135021_(id);
        }
    }

    /** define */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        // Unlike the real define, this stub does not reject ids above 254 or serializers that were
        // never registered, and it takes no lock around the map.
        int id = key.m_135015_();
        if (this.itemsById.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        }
        this.itemsById.put(id, new DataItem<>(key, value));
    }

    /** hasItem */
    public boolean hasItem(EntityDataAccessor<?> key) {
        return this.itemsById.containsKey(key.m_135015_());
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> key) {
        DataItem<T> item = (DataItem<T>) this.itemsById.get(key.m_135015_());
        if (item == null) {
            throw new IllegalArgumentException("Unknown data value " + key + " for " + this.entity);
        }
        return item;
    }

    /** get */
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        return this.getItem(key).m_135403_();
    }

    /** set */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        DataItem<T> item = this.getItem(key);
        if (!Objects.equals(value, item.m_135403_())) {
            item.m_135397_(value);
            this.entity.m_7350_(key);
            item.m_135401_(true);
            this.isDirty = true;
        }
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        private boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
            this.dirty = true;
        }

        /** setValue */
        public void m_135397_(T value) {
            this.value = value;
        }

        /** getValue */
        public T m_135403_() {
            return this.value;
        }

        /** setDirty */
        public void m_135401_(boolean dirty) {
            this.dirty = dirty;
        }
    }
}
