/*
 * Opens the crystal workbench menu for a server player at a block position, provided the block
 * entity there is a workspace Holder. If the entity also implements LegacyHandover, its legacy
 * inventories are moved into the player's VaultStash and its legacy tab becomes the starting tab.
 * The entity is flagged as changed only when that move succeeds. The container factory and the
 * client data buffer both receive the position, the tab and the migration flag.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.CrystalWorkbenchWorkspace;
import selnenor.vault.container.CrystalWorkbenchContainer;
import selnenor.vault.container.crystal.CrystalWorkbenchTab;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.stash.VaultStash;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkHooks;

public final class CrystalWorkbenchMenus {

    private CrystalWorkbenchMenus() {
    }

    public static void open(ServerPlayer player, BlockPos pos) {
        BlockEntity tile = player.m_183503_().m_7702_(pos);
        // If the block entity is missing or is not a Holder, the method returns and no menu opens.
        if (!(tile instanceof CrystalWorkbenchWorkspace.Holder holder)) {
            return;
        }

        CrystalWorkbenchTab startTab = CrystalWorkbenchTab.MODIFY_CRYSTAL;
        boolean migrated = false;
        // Only a tile that is also a LegacyHandover can change the start tab or trigger a
        // migration.
        if (tile instanceof LegacyHandover legacyHandover) {
            startTab = legacyHandover.legacyTab();
            migrated = VaultStash.moveStationContents(player, legacyHandover.takeLegacyInventories());
            // m_6596_ is called only when moveStationContents returns true.
            if (migrated) {
                tile.m_6596_();
            }
        }

        CrystalWorkbenchWorkspace workspace = holder.getCrystalWorkbenchWorkspace();
        // startTab and migrated are reassigned above, so they are copied into these effectively
        // final locals that the lambdas are allowed to capture.
        CrystalWorkbenchTab openedTab = startTab;
        boolean openedMigrated = migrated;
        NetworkHooks.openGui(player, new SimpleMenuProvider(
                (windowId, inventory, opener) -> new CrystalWorkbenchContainer(windowId, inventory, pos, workspace, openedTab, openedMigrated),
                new TextComponent("Crystal Workbench")
        ), (Consumer<FriendlyByteBuf>) buffer -> {
            // The position, tab and flag are written in this order, and whatever reads the buffer
            // must read them in the same order.
            buffer.m_130064_(pos);
            buffer.m_130068_(openedTab);
            buffer.writeBoolean(openedMigrated);
        });
    }

    /**
     * Implemented by workbench tiles that carry legacy inventories; it supplies those inventories
     * and the tab the menu should start on.
     */
    public interface LegacyHandover {
        List<OverSizedInventory> takeLegacyInventories();

        CrystalWorkbenchTab legacyTab();
    }
}
