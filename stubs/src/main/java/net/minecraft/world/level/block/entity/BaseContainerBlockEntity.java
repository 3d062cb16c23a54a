// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.entity.BaseContainerBlockEntity (only what the mod uses).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.Nameable;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

import javax.annotation.Nullable;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider, Nameable {
    @Nullable
    private Component name;

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128425_("CustomName", 8)) {
            this.name = Component.Serializer.m_130701_(tag.m_128461_("CustomName"));
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (this.name != null) {
            tag.m_128359_("CustomName", Component.Serializer.m_130703_(this.name));
        }
    }

    public void m_58638_(@Nullable Component name) {
        this.name = name;
    }

    @Override
    public Component m_7755_() {
        return this.name != null ? this.name : this.m_6820_();
    }

    @Override
    public Component m_5446_() {
        return this.m_7755_();
    }

    @Nullable
    @Override
    public Component m_7770_() {
        return this.name;
    }

    protected abstract Component m_6820_();

    /**
     * This stub always returns true. The game checks the container's lock code, read and written
     * under the Lock tag, against the item the player holds.
     */
    public boolean m_7525_(Player player) {
        return true;
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return this.m_7525_(player) ? this.m_6555_(id, inventory) : null;
    }

    protected abstract AbstractContainerMenu m_6555_(int id, Inventory inventory);
}
