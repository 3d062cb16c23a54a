/*
 * Server side of opening the Greed tab. On the server thread it first calls
 * PlayerGreedTreeData.sync for the sender. It then opens a GreedContainer through
 * NetworkHooks.openGui with no extra buffer data. The client menu therefore relies on what sync
 * sent, not on anything carried in the open packet.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.GreedContainer;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

/**
 * Request with no payload that asks the server to open the Greed tab. The sender's Greed tree is
 * synced first so the tab opens on current data. One shared instance serves every decode.
 */
public class ServerboundOpenGreedMessage {
    /**
     * Stateless, so decode hands back this one object every time.
     */
    public static final ServerboundOpenGreedMessage INSTANCE = new ServerboundOpenGreedMessage();

    public static void encode(ServerboundOpenGreedMessage message, FriendlyByteBuf buffer) {
    }

    public static ServerboundOpenGreedMessage decode(FriendlyByteBuf buffer) {
        return INSTANCE;
    }

    public static void handle(ServerboundOpenGreedMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            // Runs before openGui because the open call below writes no tree data of its own.
            PlayerGreedTreeData.get(sender.m_183503_()).sync(sender);

            NetworkHooks.openGui(sender, new MenuProvider() {
                @Override
                public Component m_5446_() {
                    return new TranslatableComponent("container.vault.greed");
                }

                @Override
                public AbstractContainerMenu m_7208_(int windowId, Inventory inventory, Player player) {
                    // Built from the window id and the inventory's f_35978_ value only; unlike the
                    // tree tabs, no tree object is handed in.
                    return new GreedContainer(windowId, inventory.f_35978_);
                }
            });
        });
        context.setPacketHandled(true);
    }
}
