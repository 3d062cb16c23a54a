package selnenor.vault.network.message;

import selnenor.vault.block.entity.WardrobeTileEntity;
import selnenor.vault.container.WardrobeContainer;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

/**
 * Switches the open wardrobe screen to its gear tab or its hotbar tab.
 */
public class ServerboundWardrobeTabMessage {
    private final BlockPos pos;
    private final Tab tab;

    public ServerboundWardrobeTabMessage(BlockPos pos, Tab tab) {
        this.pos = pos;
        this.tab = tab;
    }

    public enum Tab {
        GEAR,
        HOTBAR
    }

    public static void encode(ServerboundWardrobeTabMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
        buffer.m_130068_(message.tab);
    }

    public static ServerboundWardrobeTabMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundWardrobeTabMessage(buffer.m_130135_(), buffer.m_130066_(Tab.class));
    }

    public static void handle(ServerboundWardrobeTabMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            if (!(sender.m_20275_(message.pos.m_123341_() + 0.5D, message.pos.m_123342_() + 0.5D, message.pos.m_123343_() + 0.5D) <= 64.0D) || !(sender.f_19853_.m_7702_(message.pos) instanceof WardrobeTileEntity)) {
                return;
            }
            Component title = sender.f_19853_.m_8055_(message.pos).m_60734_().m_49954_();
            NetworkHooks.openGui(sender, new MenuProvider() {
                @Override
                public Component m_5446_() {
                    return title;
                }

                @Override
                public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
                    return message.tab == Tab.GEAR
                            ? new WardrobeContainer.Gear(id, inventory, message.pos)
                            : new WardrobeContainer.Hotbar(id, inventory, message.pos);
                }
            }, message.pos);
        });
        context.setPacketHandled(true);
    }
}
