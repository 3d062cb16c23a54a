/*
 * Carries one tool-station button or tray interaction from client to server and replays it against
 * the player's open ToolStationContainer. The static factories fill the record's fixed five-field
 * layout for each Action and put placeholders in the fields that action ignores, so encode and
 * decode always write and read the same sequence. handle runs on the server's work queue and drops
 * the message unless the sender's open menu is a ToolStationContainer that passes its m_6875_
 * check. It then dispatches on the action and calls m_38946_ on the station.
 */
package selnenor.vault.network.message;

import selnenor.vault.VaultMod;
import selnenor.vault.container.ToolStationContainer;
import selnenor.vault.init.ModConfigs;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

/**
 * flag means something different for each action: craft full for CRAFT_JEWEL, into inventory for
 * APPLY_AND_TAKE, shown for SHOW_APPLY_TAB and take all for TAKE_OUT_OF_TRAY; the other actions
 * send false. trayIndex is the source slot for tray actions, and only MOVE_TRAY_STACK reads
 * targetIndex.
 */
public record ServerboundToolStationActionMessage(Action action, ResourceLocation recipeId, boolean flag, int trayIndex, int targetIndex) {

    /**
     * Placeholder recipe id for actions that take no recipe; it is still encoded because the wire
     * layout never leaves out a field.
     */
    private static final ResourceLocation NO_RECIPE = VaultMod.id("none");
    /**
     * Placeholder for index fields the action does not read; handle never passes it on, because
     * each case uses only the indexes its factory filled.
     */
    private static final int NO_INDEX = -1;

    public enum Action {
        CRAFT_JEWEL,
        SELECT_TOOL,
        APPLY_TRAY,
        APPLY_AND_TAKE,
        SHOW_APPLY_TAB,
        TAKE_OUT_OF_TRAY,
        PICK_UP_FROM_TRAY,
        DROP_CARRIED_INTO_TRAY,
        MOVE_TRAY_STACK;
    }

    public static ServerboundToolStationActionMessage craftJewel(ResourceLocation recipeId, boolean craftFull) {
        return new ServerboundToolStationActionMessage(Action.CRAFT_JEWEL, recipeId, craftFull, NO_INDEX, NO_INDEX);
    }

    public static ServerboundToolStationActionMessage selectTool(ResourceLocation recipeId) {
        return new ServerboundToolStationActionMessage(Action.SELECT_TOOL, recipeId, false, NO_INDEX, NO_INDEX);
    }

    public static ServerboundToolStationActionMessage applyTray() {
        return new ServerboundToolStationActionMessage(Action.APPLY_TRAY, NO_RECIPE, false, NO_INDEX, NO_INDEX);
    }

    public static ServerboundToolStationActionMessage applyAndTake(boolean intoInventory) {
        return new ServerboundToolStationActionMessage(Action.APPLY_AND_TAKE, NO_RECIPE, intoInventory, NO_INDEX, NO_INDEX);
    }

    public static ServerboundToolStationActionMessage showApplyTab(boolean shown) {
        return new ServerboundToolStationActionMessage(Action.SHOW_APPLY_TAB, NO_RECIPE, shown, NO_INDEX, NO_INDEX);
    }

    public static ServerboundToolStationActionMessage takeOutOfTray(int trayIndex, boolean takeAll) {
        return new ServerboundToolStationActionMessage(Action.TAKE_OUT_OF_TRAY, NO_RECIPE, takeAll, trayIndex, NO_INDEX);
    }

    public static ServerboundToolStationActionMessage pickUpFromTray(int trayIndex) {
        return new ServerboundToolStationActionMessage(Action.PICK_UP_FROM_TRAY, NO_RECIPE, false, trayIndex, NO_INDEX);
    }

    public static ServerboundToolStationActionMessage dropCarriedIntoTray() {
        return new ServerboundToolStationActionMessage(Action.DROP_CARRIED_INTO_TRAY, NO_RECIPE, false, NO_INDEX, NO_INDEX);
    }

    /**
     * fromIndex travels in trayIndex and toIndex in targetIndex, e.g. moveTrayStack(2, 5) becomes
     * trayIndex 2 and targetIndex 5.
     */
    public static ServerboundToolStationActionMessage moveTrayStack(int fromIndex, int toIndex) {
        return new ServerboundToolStationActionMessage(Action.MOVE_TRAY_STACK, NO_RECIPE, false, fromIndex, toIndex);
    }

    /**
     * The field order here must match decode exactly: action, recipe id, flag, then the two
     * indexes through the same call that decode reads them back with.
     */
    public static void encode(ServerboundToolStationActionMessage msg, FriendlyByteBuf buffer) {
        buffer.m_130068_(msg.action);
        buffer.m_130085_(msg.recipeId);
        buffer.writeBoolean(msg.flag);
        buffer.m_130130_(msg.trayIndex);
        buffer.m_130130_(msg.targetIndex);
    }

    /**
     * Constructor arguments are evaluated left to right, so the reads consume the buffer in the
     * same order encode wrote it.
     */
    public static ServerboundToolStationActionMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundToolStationActionMessage(
                buffer.m_130066_(Action.class),
                buffer.m_130281_(),
                buffer.readBoolean(),
                buffer.m_130242_(),
                buffer.m_130242_()
        );
    }

    public static void handle(ServerboundToolStationActionMessage msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The lambda runs later through enqueueWork, so setPacketHandled below is called before
        // any of this work happens.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            AbstractContainerMenu container = player.f_36096_;
            // Drops the message when the sender's open menu is not a ToolStationContainer, for
            // example after the sender has closed it, or when the station fails its m_6875_ check
            // for that player.
            if (!(container instanceof ToolStationContainer station) || !station.m_6875_(player)) {
                return;
            }

            switch (msg.action) {
                case CRAFT_JEWEL -> station.craftJewel(player, msg.recipeId, msg.flag);
                // The id is resolved through ModConfigs.TOOL_RECIPES before it reaches the
                // station, unlike CRAFT_JEWEL, which passes the raw id.
                case SELECT_TOOL -> station.selectTool(player, ModConfigs.TOOL_RECIPES.getRecipe(msg.recipeId));
                case APPLY_TRAY -> station.applyTray(player);
                case APPLY_AND_TAKE -> station.applyAndTake(player, msg.flag);
                case SHOW_APPLY_TAB -> station.showApplyTab(msg.flag);
                case TAKE_OUT_OF_TRAY -> station.takeOutOfTray(msg.trayIndex, msg.flag);
                case PICK_UP_FROM_TRAY -> station.pickUpFromTray(msg.trayIndex);
                case DROP_CARRIED_INTO_TRAY -> station.dropCarriedIntoTray();
                case MOVE_TRAY_STACK -> station.moveTrayStack(msg.trayIndex, msg.targetIndex);
            }

            // Called once after whichever case ran, so every action ends with the same m_38946_
            // step.
            station.m_38946_();
        });
        context.setPacketHandled(true);
    }
}
