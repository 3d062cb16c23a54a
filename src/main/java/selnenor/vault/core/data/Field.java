package selnenor.vault.core.data;

import selnenor.vault.core.data.adapter.IBitAdapter;
import selnenor.vault.core.data.adapter.basic.VoidAdapter;
import selnenor.vault.core.data.sync.context.SyncContext;
import selnenor.vault.core.data.sync.handler.SyncHandler;
import selnenor.vault.core.net.BitBuffer;

import java.util.function.Supplier;

/**
 * How one field is written in one data version: the adapter for its value, when it is synced,
 * and the value used when a read yields nothing.
 */
public class Field<T> {

    private final IBitAdapter<T, ?> adapter;
    private final SyncHandler handler;
    private final Supplier<T> defaultValue;

    public Field(IBitAdapter<T, ?> adapter, SyncHandler handler, Supplier<T> defaultValue) {
        this.adapter = adapter;
        this.handler = handler;
        this.defaultValue = defaultValue;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void writeValue(BitBuffer buffer, SyncContext context, T value) {
        ((IBitAdapter) this.adapter).writeBits(value, buffer, context);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public T readValue(BitBuffer buffer, SyncContext context) {
        return (T) ((IBitAdapter) this.adapter).readBits(buffer, context).orElseGet(this.defaultValue);
    }

    /**
     * Whether the field is a presence flag (a Void field), whose only value is null.
     */
    public boolean isFlag() {
        return this.adapter instanceof VoidAdapter<?>;
    }

    public boolean canSync(T value, SyncContext context) {
        return this.handler.canSync(value, context);
    }
}
