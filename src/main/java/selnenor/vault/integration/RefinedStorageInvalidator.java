/*
 * Resolves each controller recorded for one owner to its level on the server, skipping positions
 * whose dimension is unknown or not loaded. It then invalidates the crafting manager of each one
 * that still holds a Refined Storage controller with a network.
 */
package selnenor.vault.integration;

import com.refinedmods.refinedstorage.api.network.INetwork;
import com.refinedmods.refinedstorage.blockentity.ControllerBlockEntity;

import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Invalidates the crafting managers of loaded Refined Storage controllers owned by the given player.
 */
public final class RefinedStorageInvalidator {
    private RefinedStorageInvalidator() {}

    public static void invalidateControllersOwnedBy(MinecraftServer server, UUID ownerUuid) {
        // A null server or owner does nothing.
        if (server == null || ownerUuid == null) {
            return;
        }

        RefinedStorageControllerOwners owners = RefinedStorageControllerOwners.get(server.m_129783_());
        // The callback only reads the map, as forEachOwnedController requires.
        owners.forEachOwnedController(ownerUuid, (dimension, position) -> {
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registry.f_122819_, dimension));
            if (level == null || !level.m_46749_(position)) {
                return;
            }

            BlockEntity blockEntity = level.m_7702_(position);
            // The recorded position may now hold another block; such stale records are skipped
            // here, not cleared.
            if (!(blockEntity instanceof ControllerBlockEntity controller)) {
                return;
            }

            INetwork network = controller.getNetwork();
            if (network != null) {
                network.getCraftingManager().invalidate();
            }
        });
    }
}
