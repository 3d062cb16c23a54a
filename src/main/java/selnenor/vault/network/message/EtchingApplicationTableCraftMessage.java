/*
 * Carries a block position and a name string for an etching application table craft request.
 * encode and decode move the position first and the name second, and handle marks the packet
 * handled.
 */
package selnenor.vault.network.message;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class EtchingApplicationTableCraftMessage {

    private final BlockPos pos;
    private final String name;

    public EtchingApplicationTableCraftMessage(BlockPos pos, String name) {
        this.pos = pos;
        this.name = name;
    }

    public static void encode(EtchingApplicationTableCraftMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
        // A null name is sent as an empty string. The decoded message therefore always holds a
        // non-null name and cannot tell the two cases apart.
        buffer.m_130070_(message.name == null ? "" : message.name);
    }

    public static EtchingApplicationTableCraftMessage decode(FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        String name = buffer.m_130136_(32767);
        return new EtchingApplicationTableCraftMessage(pos, name);
    }

    public static void handle(EtchingApplicationTableCraftMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();

        context.setPacketHandled(true);
    }


}
