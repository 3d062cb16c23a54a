/*
 * Sends one crystal-workbench action to the server, where handle runs it against the sender's
 * CrystalWorkbenchContainer. The static factories build each action and fill unused fields with an
 * empty key, false or NO_INDEX, so every message carries all five fields. Before dispatching on
 * the action, handle checks the sender, the menu type and the bench's m_6875_ test. After the
 * switch it calls m_38946_ on the bench.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.CrystalWorkbenchContainer;
import selnenor.vault.container.crystal.CrystalWorkbenchTab;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server request for a crystal-workbench interaction: which {@link Action} to run,
 * plus the {@code key} / {@code flag} / {@code index} / {@code target} payload, of which each
 * action uses only the parts it needs.
 */
public record ServerboundCrystalWorkbenchActionMessage(
        ServerboundCrystalWorkbenchActionMessage.Action action,
        String key,
        boolean flag,
        int index,
        int target) {

    public enum Action {
        /** {@code index} = new tab ordinal. */
        SHOW_TAB,
        /** {@code index} = source row. Row -> carried stack. */
        LIST_PICK_UP,
        /** {@code index} = source row, {@code flag} = whole stack. */
        LIST_TAKE_OUT,
        /** Drop the carried stack into the list. */
        LIST_DROP_CARRIED,
        /** {@code index} = source row, {@code target} = destination row. Reorder a list entry. */
        LIST_MOVE,
        /** {@code index} = tab ordinal, {@code key} = recipe key. Pick the active recipe. */
        SELECT_RECIPE,
        /** {@code key} = recipe id, {@code flag} = craft as many as possible. */
        CRAFT_SEAL,
        /** Put the carried stack into the bench. */
        PUT_CARRIED_INTO_BENCH
    }

    /**
     * Filler for index or target when an action has no row or tab; tabAt turns it into the
     * fallback tab.
     */
    private static final int NO_INDEX = -1;

    /**
     * Sends the tab's ordinal, which the server maps back with tabAt, so both sides depend on the
     * same CrystalWorkbenchTab order.
     */
    public static ServerboundCrystalWorkbenchActionMessage showTab(CrystalWorkbenchTab tab) {
        return new ServerboundCrystalWorkbenchActionMessage(Action.SHOW_TAB, "", false, tab.ordinal(), NO_INDEX);
    }

    public static ServerboundCrystalWorkbenchActionMessage pickUpFromList(int row) {
        return new ServerboundCrystalWorkbenchActionMessage(Action.LIST_PICK_UP, "", false, row, NO_INDEX);
    }

    public static ServerboundCrystalWorkbenchActionMessage takeOutOfList(int row, boolean wholeStack) {
        return new ServerboundCrystalWorkbenchActionMessage(Action.LIST_TAKE_OUT, "", wholeStack, row, NO_INDEX);
    }

    public static ServerboundCrystalWorkbenchActionMessage dropCarriedIntoList() {
        return new ServerboundCrystalWorkbenchActionMessage(Action.LIST_DROP_CARRIED, "", false, NO_INDEX, NO_INDEX);
    }

    /**
     * The source row goes in index and the destination in target; this is the only factory that
     * fills target.
     */
    public static ServerboundCrystalWorkbenchActionMessage moveListRow(int from, int to) {
        return new ServerboundCrystalWorkbenchActionMessage(Action.LIST_MOVE, "", false, from, to);
    }

    public static ServerboundCrystalWorkbenchActionMessage selectRecipe(CrystalWorkbenchTab tab, String key) {
        return new ServerboundCrystalWorkbenchActionMessage(Action.SELECT_RECIPE, key, false, tab.ordinal(), NO_INDEX);
    }

    /**
     * The recipe id travels as its string form in key and is parsed again by craftSeal on the
     * server.
     */
    public static ServerboundCrystalWorkbenchActionMessage craftSeal(ResourceLocation recipeId, boolean asManyAsPossible) {
        return new ServerboundCrystalWorkbenchActionMessage(Action.CRAFT_SEAL, recipeId.toString(), asManyAsPossible, NO_INDEX, NO_INDEX);
    }

    public static ServerboundCrystalWorkbenchActionMessage putCarriedIntoBench() {
        return new ServerboundCrystalWorkbenchActionMessage(Action.PUT_CARRIED_INTO_BENCH, "", false, NO_INDEX, NO_INDEX);
    }

    /**
     * Fields go out as action, key, flag, index, target, and decode must read them in exactly this
     * order.
     */
    public static void encode(ServerboundCrystalWorkbenchActionMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.action);
        buffer.m_130070_(message.key);
        buffer.writeBoolean(message.flag);
        buffer.m_130130_(message.index);
        buffer.m_130130_(message.target);
    }

    public static ServerboundCrystalWorkbenchActionMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundCrystalWorkbenchActionMessage(
                buffer.m_130066_(Action.class), buffer.m_130277_(), buffer.readBoolean(),
                buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(ServerboundCrystalWorkbenchActionMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            AbstractContainerMenu menu = player.f_36096_;
            if (!(menu instanceof CrystalWorkbenchContainer bench)) return;
            // Nothing runs unless the bench's m_6875_ check passes for this player.
            if (!bench.m_6875_(player)) return;

            switch (message.action) {
                // SHOW_TAB and SELECT_RECIPE both pass index through tabAt, so a bad ordinal
                // selects MODIFY_CRYSTAL instead of throwing.
                case SHOW_TAB -> bench.showTab(tabAt(message.index));
                case LIST_PICK_UP -> bench.pickUpFromList(message.index);
                case LIST_TAKE_OUT -> bench.takeOutOfList(message.index, message.flag);
                case LIST_DROP_CARRIED -> bench.dropCarriedIntoList();
                case LIST_MOVE -> bench.moveListRow(message.index, message.target);
                case SELECT_RECIPE -> bench.getCraft().select(player, tabAt(message.index), message.key);
                case CRAFT_SEAL -> craftSeal(bench, player, message);
                case PUT_CARRIED_INTO_BENCH -> bench.putCarriedIntoBench();
                default -> {
                }
            }
            // Runs after every action, including ones that change nothing, such as the empty
            // default branch or a seal craft whose key fails to parse.
            bench.m_38946_();
        });
        context.setPacketHandled(true);
    }

    private static void craftSeal(CrystalWorkbenchContainer bench, ServerPlayer player, ServerboundCrystalWorkbenchActionMessage message) {
        // m_135820_ can return null for a key that does not parse; then no seal is crafted.
        ResourceLocation recipeId = ResourceLocation.m_135820_(message.key);
        if (recipeId != null) {
            bench.getCraft().craftSeal(player, recipeId, message.flag);
        }
    }

    /**
     * Maps an ordinal back to a tab. Anything outside 0 to values().length − 1, for example
     * NO_INDEX (-1) or values().length itself, yields MODIFY_CRYSTAL.
     */
    private static CrystalWorkbenchTab tabAt(int index) {
        CrystalWorkbenchTab[] tabs = CrystalWorkbenchTab.values();
        return index >= 0 && index < tabs.length ? tabs[index] : CrystalWorkbenchTab.MODIFY_CRYSTAL;
    }
}
