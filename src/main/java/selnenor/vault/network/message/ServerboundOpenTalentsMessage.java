/*
 * Server side of opening the talents tab. On the server thread it reads the sender's TalentTree
 * once, then opens an NBTElementContainer built on that tree through NetworkHooks.openGui. The
 * buffer callback sends that tree's bit encoding to the client. So the server menu and the client
 * copy start from the same tree object read in the same tick.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.NBTElementContainer;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.init.ModContainers;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.world.data.PlayerTalentsData;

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
 * Request with no payload that asks the server to open the talents tab, built around the sender's
 * TalentTree. One shared instance serves every decode.
 */
public class ServerboundOpenTalentsMessage {
    /**
     * Stateless, so decode returns this one object every time and encode writes nothing.
     */
    public static final ServerboundOpenTalentsMessage INSTANCE = new ServerboundOpenTalentsMessage();

    public static void encode(ServerboundOpenTalentsMessage message, FriendlyByteBuf buffer) {
    }

    public static ServerboundOpenTalentsMessage decode(FriendlyByteBuf buffer) {
        return INSTANCE;
    }

    public static void handle(ServerboundOpenTalentsMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            // Read before openGui so the menu factory and the buffer writer below both capture
            // this same tree.
            TalentTree tree = PlayerTalentsData.get(sender.m_183503_()).getTalents(sender);

            NetworkHooks.openGui(sender, new MenuProvider() {
                @Override
                public Component m_5446_() {
                    return new TranslatableComponent("container.vault.talents");
                }

                @Override
                public AbstractContainerMenu m_7208_(int windowId, Inventory inventory, Player player) {
                    // The menu type is passed as a supplier, so TALENTS_TAB_CONTAINER is read only
                    // when NBTElementContainer calls it.
                    return new NBTElementContainer<>(() -> ModContainers.TALENTS_TAB_CONTAINER, windowId, inventory.f_35978_, tree);
                }
            }, buffer -> {
                // The client menu rebuilds the same tree from these bits.
                ArrayBitBuffer bits = ArrayBitBuffer.empty();
                // writeBits fills the empty bit buffer. toLongArray then turns it into the long
                // array written into the open packet, which the client side must read back in the
                // same layout.
                tree.writeBits(bits);
                buffer.m_130091_(bits.toLongArray());
            });
        });
        context.setPacketHandled(true);
    }
}
