/*
 * Switches the void crucible screen between its theme and blacklist tabs by reopening the menu on
 * the server. The message carries the tab and the crucible's BlockPos. handle checks that the
 * position still holds a crucible within reach and loads the sender's blacklist inventory from
 * VoidStoneBlacklistData. It then opens a ThemeSelect menu for Tab.THEME or a Blacklist menu for
 * any other tab, and the same inventory feeds both the server menu and the extra data written
 * after the position.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.gui.screen.void_stone.Tab;
import selnenor.vault.container.VoidCrucibleContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.world.data.VoidStoneBlacklistData;

import java.util.Objects;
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

public class ServerboundVoidCrucibleTabMessage {
    private final Tab tab;
    private final BlockPos pos;

    public ServerboundVoidCrucibleTabMessage(Tab tab, BlockPos pos) {
        this.tab = tab;
        this.pos = pos;
    }

    public static void encode(ServerboundVoidCrucibleTabMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.tab);
        buffer.m_130064_(message.pos);
    }

    public static ServerboundVoidCrucibleTabMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundVoidCrucibleTabMessage(
                buffer.m_130066_(Tab.class),
                buffer.m_130135_()
        );
    }

    public static void handle(ServerboundVoidCrucibleTabMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer serverPlayer = context.getSender();
            if (serverPlayer == null) {
                return;
            }

            // pos is checked first so that isUsableCrucible is never given null.
            if (message.pos == null || !isUsableCrucible(serverPlayer, message.pos)) {
                return;
            }

            // Read once and shared by the menu factory and the extra-data writer below, so both
            // see the same inventory.
            var blackListInventory = VoidStoneBlacklistData.get(serverPlayer.m_183503_()).getInventory(serverPlayer);

            NetworkHooks.openGui(serverPlayer, new MenuProvider() {
                @Override
                public Component m_5446_() {
                    return ModBlocks.VOID_CRUCIBLE.m_49954_();
                }

                @Override
                public AbstractContainerMenu m_7208_(int windowId, Inventory inventory, Player player) {
                    // requireNonNull throws if the decoded tab is null, so a null tab does not
                    // fall through to the Blacklist menu.
                    if (Objects.requireNonNull(message.tab) == Tab.THEME) {
                        return new VoidCrucibleContainer.ThemeSelect(windowId, inventory, message.pos, blackListInventory.serializeNBT());
                    }
                    return new VoidCrucibleContainer.Blacklist(windowId, inventory, message.pos, blackListInventory.getBlacklist());
                }
            }, friendlyByteBuf -> {
                // Written as the position and then the serialized inventory; this buffer travels
                // with the opened menu.
                friendlyByteBuf.m_130064_(message.pos);
                friendlyByteBuf.m_130079_(blackListInventory.serializeNBT());
            });
        });

        context.setPacketHandled(true);
    }

    private static boolean isUsableCrucible(ServerPlayer player, BlockPos pos) {
        // Rejects when m_20275_ for the block centre exceeds 64; the 0.5 offsets aim at the
        // centre, e.g. pos (10, 64, -3) is measured to (10.5, 64.5, -2.5).
        if (player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) > 64.0D) {
            return false;
        }
        // Also requires the block at pos to still be VOID_CRUCIBLE, so a broken or replaced block
        // fails the check.
        return player.m_183503_().m_8055_(pos).m_60713_(ModBlocks.VOID_CRUCIBLE);
    }
}
