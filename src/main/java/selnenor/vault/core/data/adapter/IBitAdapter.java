package selnenor.vault.core.data.adapter;

import selnenor.vault.core.net.BitBuffer;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * Writes values of type T to a BitBuffer and reads them back. C is the context the adapter needs
 * (a SyncContext for data objects, anything for simple adapters).
 */
public interface IBitAdapter<T, C> {
    void writeBits(@Nullable T value, BitBuffer buffer, C context);

    Optional<T> readBits(BitBuffer buffer, C context);
}
