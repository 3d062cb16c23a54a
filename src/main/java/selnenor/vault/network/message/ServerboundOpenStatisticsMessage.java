/*
 * Server side of opening the statistics tab. On the server thread it opens a
 * StatisticsTabContainer through NetworkHooks.openGui for the sender. No data is read beforehand
 * and nothing extra goes into the open packet, so the menu is built from the window id and the
 * inventory's f_35978_ value alone.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.StatisticsTabContainer;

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
 * Request with no payload that asks the server to open the statistics tab (the player's stats
 * beside their inventory). One shared instance serves every decode.
 */
public class ServerboundOpenStatisticsMessage {
    /**
     * Stateless, so decode returns this one object every time and encode writes nothing.
     */
    public static final ServerboundOpenStatisticsMessage INSTANCE = new ServerboundOpenStatisticsMessage();

    public static void encode(ServerboundOpenStatisticsMessage message, FriendlyByteBuf buffer) {
    }

    public static ServerboundOpenStatisticsMessage decode(FriendlyByteBuf buffer) {
        return INSTANCE;
    }

    public static void handle(ServerboundOpenStatisticsMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                // With no sending player there is nobody to open a menu for, and the packet is
                // still marked handled.
                return;
            }
            NetworkHooks.openGui(sender, new MenuProvider() {
                @Override
                public Component m_5446_() {
                    return new TranslatableComponent("container.vault.statistics");
                }

                @Override
                public AbstractContainerMenu m_7208_(int windowId, Inventory inventory, Player player) {
                    // Unlike the tree tabs, no player data is captured here; anything the tab
                    // shows comes from the container itself.
                    return new StatisticsTabContainer(windowId, inventory.f_35978_);
                }
            });
        });
        context.setPacketHandled(true);
    }
}
