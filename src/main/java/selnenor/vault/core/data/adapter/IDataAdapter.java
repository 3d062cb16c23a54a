package selnenor.vault.core.data.adapter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * Writes values of type T to a DataOutput and reads them back from a DataInput.
 */
public interface IDataAdapter<T, C> {
    void writeData(@Nullable T value, DataOutput data, C context) throws IOException;

    Optional<T> readData(DataInput data, C context) throws IOException;
}
