/*
 * Contract for types that write their state to a BitBuffer and read it back.
 */
package selnenor.vault.core.data.serializable;

import selnenor.vault.core.net.BitBuffer;

public interface IBitSerializable {
    void writeBits(BitBuffer buffer);
    void readBits(BitBuffer buffer);
}
