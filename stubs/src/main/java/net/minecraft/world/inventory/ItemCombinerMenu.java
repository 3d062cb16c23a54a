// Stand-in for Minecraft 1.18.2: net.minecraft.world.inventory.ItemCombinerMenu (only what the mod uses).
package net.minecraft.world.inventory;

import javax.annotation.Nullable;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public abstract class ItemCombinerMenu extends AbstractContainerMenu {
    protected final ContainerLevelAccess f_39770_;
    protected final Player f_39771_;

    public ItemCombinerMenu(@Nullable MenuType<?> type, int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(type, containerId);
        this.f_39770_ = access;
        this.f_39771_ = playerInventory.f_35978_;
    }
}
