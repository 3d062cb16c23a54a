/*
 * Opens the tool station menu at a block position once any legacy contents have been moved into
 * the stash. open bails out unless the entity is a ToolStationWorkspace.Holder, runs the
 * hand-over, then passes the position, start tab and migration flag both to the
 * ToolStationContainer factory and to the buffer sent with the menu.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.LegacyStationContents;
import selnenor.vault.block.entity.ToolStationWorkspace;
import selnenor.vault.container.ToolStationContainer;
import selnenor.vault.container.ToolStationTab;
import selnenor.vault.stash.VaultStash;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkHooks;

/**
 * Opens the tool station menu for the block entity at a position, first handing any legacy
 * station contents over to the player's stash.
 */
public final class ToolStationMenus {
    private ToolStationMenus() {}

    public static void open(ServerPlayer player, BlockPos pos, ToolStationTab startTab) {
        BlockEntity tile = player.m_183503_().m_7702_(pos);
        // A missing entity or one of another type opens nothing and migrates nothing.
        if (!(tile instanceof ToolStationWorkspace.Holder holder)) return;

        // Short-circuit: takeLegacyContents runs only for LegacyStationContents entities, and
        // migrated stays false for any other.
        boolean migrated =
                tile instanceof LegacyStationContents legacy && handOver(player, legacy.takeLegacyContents());
        ToolStationWorkspace workspace = holder.getToolStationWorkspace();

        NetworkHooks.openGui(
                player,
                new SimpleMenuProvider(
                        (windowId, inventory, opener) ->
                                new ToolStationContainer(windowId, inventory, pos, workspace, startTab, migrated),
                        new TextComponent("Tool Station")),
                (Consumer<FriendlyByteBuf>)
                        buffer -> {
                            // The fields go in as position, tab, then flag, and whatever reads
                            // this buffer must take them in that order.
                            buffer.m_130064_(pos);
                            buffer.m_130068_(startTab);
                            buffer.writeBoolean(migrated);
                        });
    }

    private static boolean handOver(ServerPlayer player, List<ItemStack> contents) {
        // An empty list returns false without touching VaultStash, so a legacy station holding
        // nothing opens with migrated false.
        if (contents.isEmpty()) return false;
        return VaultStash.moveStationItems(player, contents);
    }
}
