package selnenor.vault.core.data.adapter;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * Writes values of type T to a Netty ByteBuf and reads them back.
 */
public interface IByteAdapter<T, C> {
    void writeBytes(@Nullable T value, ByteBuf buffer, C context);

    Optional<T> readBytes(ByteBuf buffer, C context);
}
