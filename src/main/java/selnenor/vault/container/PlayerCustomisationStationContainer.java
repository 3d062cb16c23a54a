package selnenor.vault.container;

import selnenor.vault.block.entity.PlayerCustomisationStationTileEntity;
import selnenor.vault.config.PlayerTitlesConfig;
import selnenor.vault.init.ModContainers;
import selnenor.vault.world.data.DiscoveredTitlesData;
import selnenor.vault.world.data.PlayerTitlesData;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class PlayerCustomisationStationContainer extends AbstractContainerMenu {

    private final BlockPos blockPos;
    private final PlayerCustomisationStationTileEntity tileEntity;

    public PlayerCustomisationStationContainer(int containerId, Level level, BlockPos pos, Player player) {
        super(ModContainers.PLAYER_CUSTOMISATION_STATION_CONTAINER, containerId);
        this.blockPos = pos;

        BlockEntity tile = level.m_7702_(blockPos);
        if (tile instanceof PlayerCustomisationStationTileEntity customisationStation) {
            this.tileEntity = customisationStation;
        } else {
            this.tileEntity = null;
        }
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    /**
     * Apply title selection from the GUI. Only applies titles that have been discovered.
     * @param titleId The title ID to set, or null/empty to clear the title
     * @param enabled Whether the title display is enabled
     * @param colorIndex The selected color index
     * @param isPrefix Whether the prefix or the suffix title is changed
     */
    public void applyTitleSelection(ServerPlayer player, String titleId, boolean enabled, int colorIndex, boolean isPrefix) {
        // The enabled flag and colour index are saved first, so they persist even when the title
        // below is rejected as undiscovered.
        ServerLevel serverLevel = player.m_183503_();
        DiscoveredTitlesData discoveredData = DiscoveredTitlesData.get(serverLevel);
        // Prefix and suffix are stored separately; each call changes only one of them.
        PlayerTitlesConfig.Affix affix = isPrefix ? PlayerTitlesConfig.Affix.PREFIX : PlayerTitlesConfig.Affix.SUFFIX;

        // Always save the enabled state and color index
        discoveredData.setTitleEnabled(player.m_142081_(), affix, enabled);
        discoveredData.setTitleColorIndex(player.m_142081_(), affix, colorIndex);

        // Handle title selection
        if (titleId != null && !titleId.isEmpty()) {
            // Only apply title if the player has discovered it
            if (!discoveredData.hasDiscoveredTitle(player.m_142081_(), affix, titleId)) {
                return; // Player hasn't discovered this title
            }

            PlayerTitlesData.TitleDisplay display = discoveredData.createTitleDisplay(affix, titleId, colorIndex);
            // If the display cannot be built, or display is turned off, the shown title is
            // cleared. The selection is still recorded, so the choice is remembered.
            if (display != null && enabled) {
                PlayerTitlesData.setTitle(player, display, affix);
            } else {
                PlayerTitlesData.clearTitle(player, affix);
            }
            discoveredData.setSelectedTitle(player.m_142081_(), affix, titleId);
        } else {
            // A null or empty id clears both the shown title and the stored selection.
            PlayerTitlesData.clearTitle(player, affix);
            discoveredData.setSelectedTitle(player.m_142081_(), affix, null);
        }
    }

    @Override
    public boolean m_6875_(@Nonnull Player player) {
        // With no station block entity at the position, the menu is never valid.
        if (tileEntity == null) {
            return false;
        }
        return tileEntity.stillValid(player);
    }

    @Nonnull
    @Override
    public ItemStack m_7648_(@Nonnull Player player, int index) {
        // No slots in this container
        return ItemStack.f_41583_;
    }
}
