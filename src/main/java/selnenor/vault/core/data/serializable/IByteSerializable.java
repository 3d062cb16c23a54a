/*
 * Contract for types that write their state to a Netty ByteBuf and read it back.
 */
package selnenor.vault.core.data.serializable;

import io.netty.buffer.ByteBuf;

public interface IByteSerializable {
    void writeBytes(ByteBuf buf);
    void readBytes(ByteBuf buf);
}
