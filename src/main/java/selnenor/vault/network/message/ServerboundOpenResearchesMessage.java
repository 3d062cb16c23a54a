/*
 * Server side of opening the researches tab. On the server thread it reads the sender's
 * ResearchTree once and opens an NBTElementContainer built on it. The tree goes to the client as
 * NBT from serializeNBT rather than as packed bits. So the server menu and the client copy come
 * from the same tree object.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.NBTElementContainer;
import selnenor.vault.init.ModContainers;
import selnenor.vault.research.ResearchTree;
import selnenor.vault.world.data.PlayerResearchesData;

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
 * Request with no payload that asks the server to open the researches tab, built around the
 * sender's research tree. One shared instance serves every decode.
 */
public class ServerboundOpenResearchesMessage {
    /**
     * Stateless, so decode returns this one object every time and encode writes nothing.
     */
    public static final ServerboundOpenResearchesMessage INSTANCE = new ServerboundOpenResearchesMessage();

    public static void encode(ServerboundOpenResearchesMessage message, FriendlyByteBuf buffer) {
    }

    public static ServerboundOpenResearchesMessage decode(FriendlyByteBuf buffer) {
        return INSTANCE;
    }

    public static void handle(ServerboundOpenResearchesMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            // Read before openGui so the menu factory and the buffer writer both capture this same
            // tree.
            ResearchTree tree = PlayerResearchesData.get(sender.m_183503_()).getResearches(sender);

            NetworkHooks.openGui(sender, new MenuProvider() {
                @Override
                public Component m_5446_() {
                    return new TranslatableComponent("container.vault.researches");
                }

                @Override
                public AbstractContainerMenu m_7208_(int windowId, Inventory inventory, Player player) {
                    // The menu type is passed as a supplier, so RESEARCHES_TAB_CONTAINER is read
                    // only when NBTElementContainer calls it.
                    return new NBTElementContainer<>(() -> ModContainers.RESEARCHES_TAB_CONTAINER, windowId, inventory.f_35978_, tree);
                }
            }, buffer -> buffer.m_130079_(tree.serializeNBT()));
        });
        context.setPacketHandled(true);
    }
}
