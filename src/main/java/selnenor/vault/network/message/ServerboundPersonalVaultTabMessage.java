/*
 * Switches a personal vault block at a given position between its inscription, catalyst and
 * crafting screens. The client sends the chosen tab and the block position. On the server, handle
 * opens a menu whose title and container are both picked by that tab. The position is also written
 * as extra open data.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.PersonalVaultCatalystContainer;
import selnenor.vault.container.PersonalVaultContainer;
import selnenor.vault.container.PersonalVaultCraftingContainer;
import selnenor.vault.init.ModBlocks;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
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

public class ServerboundPersonalVaultTabMessage {
    private final Action tab;
    private final BlockPos pos;

    public ServerboundPersonalVaultTabMessage(Action tab, BlockPos pos) {
        this.tab = tab;
        this.pos = pos;
    }

    public static void encode(ServerboundPersonalVaultTabMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.tab);
        // Tab first, then position; decode reads them in this order as constructor arguments.
        buffer.m_130064_(message.pos);
    }

    public static ServerboundPersonalVaultTabMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundPersonalVaultTabMessage(buffer.m_130066_(Action.class), buffer.m_130135_());
    }

    public static void handle(ServerboundPersonalVaultTabMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer serverPlayer = context.getSender();

            if (serverPlayer == null) {
                return;
            }

            NetworkHooks.openGui(serverPlayer, new MenuProvider() {
                @Override
                public Component m_5446_() {
                    // A switch expression over an enum with no default must cover every constant,
                    // so adding an Action without a case here and in m_7208_ fails to compile.
                    return switch (message.tab) {
                        case INSCRIPTION -> ModBlocks.PERSONAL_VAULT.m_49954_();
                        case CRAFT -> new TranslatableComponent("screen.the_vault.personal_vault_crafter");
                        case CATALYST -> new TranslatableComponent("screen.the_vault.personal_vault_catalysts");
                    };
                }

                @Override
                public AbstractContainerMenu m_7208_(int windowId, Inventory inventory, Player player) {
                    return switch (message.tab) {
                        // Every tab builds its container from the same message position, so
                        // switching tabs keeps the menu bound to the same block.
                        case INSCRIPTION -> new PersonalVaultContainer(windowId, player, message.pos);
                        case CRAFT -> new PersonalVaultCraftingContainer(windowId, player, message.pos);
                        case CATALYST -> new PersonalVaultCatalystContainer(windowId, player, message.pos);
                    };
                }
            }, (Consumer<FriendlyByteBuf>) friendlyByteBuf -> friendlyByteBuf.m_130064_(message.pos));
        });
        context.setPacketHandled(true);
    }

    /**
     * The value crosses the network through encode and decode as an enum, so both sides need the
     * same constant list.
     */
    public enum Action {
        INSCRIPTION,
        CATALYST,
        CRAFT
    }
}
