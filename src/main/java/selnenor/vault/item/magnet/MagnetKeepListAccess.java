/*
 * Handles a player's keep-list requests on the server. Each edit goes to that player's
 * MagnetKeepListData, which is looked up on every call by server and player id. After an edit,
 * sync sends a fresh view with a short notice, but only while the keep-list container is open.
 * Pickup mode changes are stored in the same data and pushed to the client with
 * ClientboundMagnetModeMessage, which is also sent at login. Logout and server stop drop the
 * loaded lists.
 */
package selnenor.vault.item.magnet;

import selnenor.vault.container.MagnetKeepListContainer;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.MagnetItem;
import selnenor.vault.network.message.ClientboundMagnetKeepListMessage;
import selnenor.vault.network.message.ClientboundMagnetModeMessage;
import selnenor.vault.world.data.MagnetKeepListData;

import java.util.List;

import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

// Server side of the magnet keep list: opens the screen, applies edits sent
// by the client and sends the updated list and pickup mode back.
@Mod.EventBusSubscriber(modid = "the_vault")
public final class MagnetKeepListAccess {

    public static final String TITLE = "Magnet";

    private MagnetKeepListAccess() {
    }

    public static void open(ServerPlayer player) {
        // The same view fills the container on the server and is written into the open-screen
        // buffer for the client, so both sides start from one picture.
        MagnetKeepListView view = MagnetKeepListView.of(player);
        NetworkHooks.openGui(player,
                new SimpleMenuProvider((id, inventory, opener) -> new MagnetKeepListContainer(id, inventory, view),
                        new TextComponent(TITLE)),
                view::write);
    }

    public static void keep(ServerPlayer player, String itemIdText) {
        ResourceLocation itemId = ResourceLocation.m_135820_(itemIdText);

        // When m_135820_ gives null, the text is reported as NOT_AN_ITEM and the list is left
        // untouched.
        MagnetKeepListData.AddResult result = itemId == null
                ? MagnetKeepListData.AddResult.NOT_AN_ITEM
                : keepList(player).add(itemId);

        sync(player, switch (result) {
            // Adding an item that is already kept is not an error, so both cases send an empty
            // notice.
            case ADDED, ALREADY_KEPT -> "";
            case NOT_AN_ITEM -> "Not in this pack";
            case FULL -> "List full";
        });
    }

    public static void forget(ServerPlayer player, String itemIdText) {
        ResourceLocation itemId = ResourceLocation.m_135820_(itemIdText);
        // Text that yields no id is ignored, but the list is still resent so the screen stays
        // current.
        if (itemId != null) {
            keepList(player).remove(itemId);
        }

        sync(player, "");
    }

    public static void clear(ServerPlayer player) {
        keepList(player).clear();
        sync(player, "Cleared");
    }

    public static void importCode(ServerPlayer player, List<String> itemIdTexts) {
        MagnetKeepListData.ImportReport report = keepList(player).addAll(itemIdTexts);
        // Both kinds of skip are summed: 5 added, 1 not in the pack and 2 over the limit gives
        // "Added 5 (3 skipped)". With none skipped the notice is just "Added 5".
        int skipped = report.notInThisPack() + report.overTheLimit();
        sync(player, "Added " + report.added() + (skipped > 0 ? " (" + skipped + " skipped)" : ""));
    }

    public static void setMode(ServerPlayer player, int modeOrdinal) {
        MagnetItem.PickupState[] modes = MagnetItem.PickupState.values();
        // Ordinals outside the enum are dropped without a reply; 0 picks the first declared
        // PickupState.
        if (modeOrdinal >= 0 && modeOrdinal < modes.length) {
            MagnetItem.setState(player, modes[modeOrdinal]);
        }
    }

    // Stores the pickup mode for the player and tells their client about it.
    public static void setPickupMode(ServerPlayer player, MagnetItem.PickupState mode) {
        keepList(player).setMode(mode);
        ModNetwork.sendTo(new ClientboundMagnetModeMessage(mode), player);
    }

    // Sends the stored pickup mode to the client when the player joins.
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players are handled; any other player returns without anything being sent.
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        MagnetKeepListData keepList = keepList(player);

        // With no stored mode yet, start from the mode of the worn magnet.
        if (keepList.mode().isEmpty()) {
            keepList.setMode(MagnetItem.wornMagnetMode(player));
        }

        ModNetwork.sendTo(new ClientboundMagnetModeMessage(keepList.mode().orElseThrow()), player);
    }

    // Drop the player's loaded keep list when they leave.
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        MagnetKeepListData.forgetLoaded(event.getPlayer().m_142081_());
    }

    // Forget every loaded keep list when the server stops.
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        MagnetKeepListData.forgetAllLoaded();
    }

    private static MagnetKeepListData keepList(ServerPlayer player) {
        return MagnetKeepListData.get(player.f_8924_, player.m_142081_());
    }

    private static void sync(ServerPlayer player, String notice) {
        // Edits made while another menu is open are still stored, but no list message is sent.
        if (player.f_36096_ instanceof MagnetKeepListContainer) {
            ModNetwork.sendTo(new ClientboundMagnetKeepListMessage(MagnetKeepListView.of(player), notice), player);
        }
    }
}
