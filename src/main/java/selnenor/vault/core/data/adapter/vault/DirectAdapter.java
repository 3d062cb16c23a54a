/*
 * Turns a pair of functional interfaces into an IBitAdapter bound to SyncContext, so bit-stream
 * handling for a type can be supplied as two lambdas or method references. writeBits and readBits
 * forward every argument unchanged to the writer and the reader. The two must agree on the bit
 * layout, since nothing here checks it.
 */
package selnenor.vault.core.data.adapter.vault;

import selnenor.vault.core.data.adapter.IBitAdapter;
import selnenor.vault.core.data.sync.context.SyncContext;
import selnenor.vault.core.net.BitBuffer;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class DirectAdapter<T> implements IBitAdapter<T, SyncContext> {
    private final Writer<T> writer;
    private final Reader<T> reader;

    public DirectAdapter(Writer<T> writer, Reader<T> reader) {
        this.writer = writer;
        this.reader = reader;
    }

    @Override
    public void writeBits(@Nullable T value, BitBuffer buffer, SyncContext context) {
        this.writer.writeBits(value, buffer, context);
    }

    @Override
    public Optional<T> readBits(BitBuffer buffer, SyncContext context) {
        return this.reader.readBits(buffer, context);
    }

    @FunctionalInterface
    public interface Writer<T> {
        /**
         * Receives null values as they come; handling them is left to the implementation.
         */
        void writeBits(@Nullable T value, BitBuffer buffer, SyncContext context);
    }

    @FunctionalInterface
    public interface Reader<T> {
        Optional<T> readBits(BitBuffer buffer, SyncContext context);
    }
}
