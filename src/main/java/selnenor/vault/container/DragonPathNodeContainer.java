/*
 * Backs a view-only menu for one Dragon Path node: the constructor looks up the block entity at
 * the position once and keeps it. The getters read the node's path key, index and visualising flag
 * from that kept object, while the validity check looks the level up again on every call.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.challenge.DragonPathNodeBlockEntity;
import selnenor.vault.container.spi.AbstractElementContainer;
import selnenor.vault.init.ModContainers;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Display-only menu for a Dragon Path node. */
public class DragonPathNodeContainer extends AbstractElementContainer {

    private final ContainerLevelAccess access;
    private final BlockPos nodePos;
    /**
     * Null when the position held no Dragon Path node at construction; the getters then answer
     * defaults.
     */
    private final @Nullable DragonPathNodeBlockEntity node;

    public DragonPathNodeContainer(int windowId, Level world, BlockPos pos, Inventory playerInventory) {
        super(ModContainers.DRAGON_PATH_NODE_CONTAINER, windowId, playerInventory.f_35978_);
        this.access = ContainerLevelAccess.m_39289_(world, pos);
        this.nodePos = pos;

        BlockEntity tile = world.m_7702_(pos);
        this.node = tile instanceof DragonPathNodeBlockEntity pathNode ? pathNode : null;
    }

    public BlockPos getNodePos() {
        return this.nodePos;
    }

    public @Nullable DragonPathNodeBlockEntity getNode() {
        return this.node;
    }

    /**
     * With no node, the key is the empty string, the index is 0 and visualising is false.
     */
    public String getPathKey() {
        return this.node != null ? this.node.getPathKey() : "";
    }

    public int getPathIndex() {
        return this.node != null ? this.node.getPathIndex() : 0;
    }

    public boolean isVisualising() {
        return this.node != null && this.node.isVisualising();
    }

    /**
     * Quick-move does nothing: returning the empty stack ends the shift-click at once.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Checks the block entity again each time, so the menu stays valid only while a Dragon
        // Path node sits at the position; true is only the fallback for an access without a level.
        return this.access.m_39299_((level, pos) ->
            level.m_7702_(pos) instanceof DragonPathNodeBlockEntity, true);
    }
}
