/*
 * Asks the server to open the prestige powers screen for the sending player. The message has no
 * fields: encode writes nothing and decode returns the shared INSTANCE. handle looks up the
 * sender's PrestigeTree and opens a menu whose container wraps that tree. The same tree is sent to
 * the client as extra open data, packed bit by bit into a long array.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.NBTElementContainer;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.init.ModContainers;
import selnenor.vault.skill.tree.PrestigeTree;
import selnenor.vault.world.data.PlayerPrestigePowersData;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

public class ServerboundOpenPrestigePowersMessage {
    /**
     * One shared instance serves every message because it carries no data, so decode never
     * allocates.
     */
    public static final ServerboundOpenPrestigePowersMessage INSTANCE = new ServerboundOpenPrestigePowersMessage();

    public static void encode(ServerboundOpenPrestigePowersMessage message, FriendlyByteBuf buffer) {
    }

    public static ServerboundOpenPrestigePowersMessage decode(FriendlyByteBuf buffer) {
        return ServerboundOpenPrestigePowersMessage.INSTANCE;
    }

    public static void handle(ServerboundOpenPrestigePowersMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();

            if (player == null) return;

            // The tree is fetched once and captured by both the menu factory and the extra-data
            // writer, so the server container and the bytes sent to the client come from the same
            // tree.
            PlayerPrestigePowersData playerPrestigePowersData = PlayerPrestigePowersData.get((ServerLevel) player.f_19853_);
            PrestigeTree prestigeTree = playerPrestigePowersData.getPowers(player);

            NetworkHooks.openGui(player, new MenuProvider() {
                @Nonnull
                @Override
                public Component m_5446_() {
                    return new TranslatableComponent("container.vault.powers");
                }

                @ParametersAreNonnullByDefault
                @Override
                public AbstractContainerMenu m_7208_(int windowId, Inventory playerInventory, Player playerEntity) {
                    return new NBTElementContainer<>(() -> ModContainers.PRESTIGE_POWERS_TAB_CONTAINER, windowId, playerInventory.f_35978_, prestigeTree);
                }
            }, (Consumer<FriendlyByteBuf>) buffer -> {
                // The tree writes itself into an empty bit buffer, which is flattened to longs for
                // the open packet; whatever reads it must walk the bits in the same order
                // writeBits produced them.
                ArrayBitBuffer bitBuffer = ArrayBitBuffer.empty();
                prestigeTree.writeBits(bitBuffer);

                buffer.m_130091_(bitBuffer.toLongArray());
            });
        });
        context.setPacketHandled(true);
    }
}
