/*
 * Switches the terrarium screen to another tab by reopening its menu on the server. After the same
 * menu and position checks as the other terrarium messages, handle accepts tab indices 0 through 4
 * and confirms that the block is still a terrarium tile. It then opens a new
 * CompanionTerrariumContainer.Provider for that tab, repeating the position and tab index as extra
 * data for the client.
 */
package selnenor.vault.network.message;

import selnenor.vault.block.entity.CompanionTerrariumTileEntity;
import selnenor.vault.container.CompanionTerrariumContainer;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

public class ServerboundTerrariumTabChangeMessage {
    private final BlockPos pos;
    private final int tabIndex;

    public ServerboundTerrariumTabChangeMessage(BlockPos pos, int tabIndex) {
        this.pos = pos;
        this.tabIndex = tabIndex;
    }

    public static void encode(ServerboundTerrariumTabChangeMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
        buffer.writeInt(message.tabIndex);
    }

    public static ServerboundTerrariumTabChangeMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundTerrariumTabChangeMessage(
                buffer.m_130135_(),
                buffer.readInt()
        );
    }

    public static void handle(ServerboundTerrariumTabChangeMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            AbstractContainerMenu containerMenu = player.f_36096_;

            if (!(containerMenu instanceof CompanionTerrariumContainer container)) {
                return;
            }

            if (!container.getPos().equals(message.pos)) {
                return;
            }

            // Validate the tab index
            if (message.tabIndex < 0 || message.tabIndex > 4) {
                // This bound is inclusive and allows five tabs, 0 to 4, unlike the four companion
                // slots checked by the release and rename messages.
                return;
            }

            // Verify the terrarium still exists
            if (!(player.f_19853_.m_7702_(message.pos) instanceof CompanionTerrariumTileEntity)) {
                return;
            }

            // The position is written before the tab index, and whatever reads this data on the
            // client has to follow that same order.
            NetworkHooks.openGui(player,
                    new CompanionTerrariumContainer.Provider(message.pos, message.tabIndex),
                    buf -> {
                        buf.m_130064_(message.pos);
                        buf.writeInt(message.tabIndex);
                    });
        });
        context.setPacketHandled(true);
    }
}
