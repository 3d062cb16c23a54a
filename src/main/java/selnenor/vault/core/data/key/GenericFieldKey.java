/*
 * Defines a versioned key whose value for each version is a Field built from a bit adapter, a sync
 * handler and a default supplier. Reads, writes and sync checks are forwarded to the Field
 * registered for the requested version. The self-type K lets with() return the concrete key
 * subclass, so registrations can be chained.
 */
package selnenor.vault.core.data.key;

import selnenor.vault.core.IVersion;
import selnenor.vault.core.data.Field;
import selnenor.vault.core.data.adapter.IBitAdapter;
import selnenor.vault.core.data.sync.context.SyncContext;
import selnenor.vault.core.data.sync.handler.SyncHandler;
import selnenor.vault.core.net.BitBuffer;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class GenericFieldKey<K extends GenericFieldKey<K, T, V>, T, V extends Enum<V> & IVersion<V>> extends VersionedKey<K, Field<T>, V> {
    public GenericFieldKey(ResourceLocation id) {
        super(id);
    }

    /**
     * Registers the version with a default supplier that yields null.
     */
    public K with(V version, IBitAdapter<T, ?> adapter, SyncHandler handler) {
        return with(version, adapter, handler, () -> null);
    }

    public K with(V version, IBitAdapter<T, ?> adapter, SyncHandler handler, Supplier<T> defaultValue) {
        return super.with(version, new Field<>(adapter, handler, defaultValue));
    }

    public void writeValue(V version, BitBuffer buffer, SyncContext context, T object) {
        this.get(version).writeValue(buffer, context, object);
    }

    public T readValue(V version, BitBuffer buffer, SyncContext context) {
        return this.get(version).readValue(buffer, context);
    }

    /**
     * Checks version support before calling get(), so get() is only asked for a version this key
     * holds. A key lacking the context's version returns false.
     */
    public boolean canSync(T object, SyncContext context) {
        return this.supports(context.getVersion()) && this.get(context.getVersion()).canSync(object, context);
    }
}
