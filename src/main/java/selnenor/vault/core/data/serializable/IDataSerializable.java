/*
 * Contract for binary state written through DataOutput and read through DataInput; either
 * direction may throw IOException.
 */
package selnenor.vault.core.data.serializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface IDataSerializable {
    void writeData(DataOutput out) throws IOException;
    void readData(DataInput in) throws IOException;
}
