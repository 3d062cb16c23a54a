// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.entity.ChestBlockEntity (only what the mod uses).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends RandomizableContainerBlockEntity {
    private NonNullList<ItemStack> items = NonNullList.m_122780_(27, ItemStack.f_41583_);
    private final ContainerOpenersCounter openersCounter = new ContainerOpenersCounter() {
        // Opening and closing (next method) play no sound in this stub, unlike Minecraft, which
        // plays the chest open and close sounds.
        @Override
        protected void m_142292_(Level level, BlockPos pos, BlockState state) {
        }

        @Override
        protected void m_142289_(Level level, BlockPos pos, BlockState state) {
        }

        @Override
        protected void m_142148_(Level level, BlockPos pos, BlockState state, int oldCount, int newCount) {
            ChestBlockEntity.this.m_142151_(level, pos, state, oldCount, newCount);
        }

        // Only a menu whose container is this chest counts here, while Minecraft also counts a
        // double-chest compound container that includes this chest.
        @Override
        protected boolean m_142718_(Player player) {
            return player.f_36096_ instanceof ChestMenu menu && menu.m_39261_() == ChestBlockEntity.this;
        }
    };

    protected ChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public int m_6643_() {
        return 27;
    }

    @Override
    protected Component m_6820_() {
        return new TranslatableComponent("container.chest");
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.items = NonNullList.m_122780_(this.m_6643_(), ItemStack.f_41583_);
        if (!this.m_59631_(tag)) {
            ContainerHelper.m_18980_(tag, this.items);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (!this.m_59634_(tag)) {
            ContainerHelper.m_18973_(tag, this.items);
        }
    }

    /**
     * Empty in this stub, unlike Minecraft, which advances the lid animation here.
     */
    public static void m_155343_(Level level, BlockPos pos, BlockState state, ChestBlockEntity blockEntity) {
    }

    @Override
    public boolean m_7531_(int id, int param) {
        return id == 1 || super.m_7531_(id, param);
    }

    @Override
    public void m_5856_(Player player) {
        if (!this.f_58859_ && !player.m_5833_()) {
            this.openersCounter.m_155452_(player, this.m_58904_(), this.m_58899_(), this.m_58900_());
        }
    }

    @Override
    public void m_5785_(Player player) {
        if (!this.f_58859_ && !player.m_5833_()) {
            this.openersCounter.m_155468_(player, this.m_58904_(), this.m_58899_(), this.m_58900_());
        }
    }

    @Override
    protected NonNullList<ItemStack> m_7086_() {
        return this.items;
    }

    @Override
    protected void m_6520_(NonNullList<ItemStack> items) {
        this.items = items;
    }

    public static int m_59086_(BlockGetter level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        return blockEntity instanceof ChestBlockEntity chest ? chest.openersCounter.m_155450_() : 0;
    }

    @Override
    protected AbstractContainerMenu m_6555_(int id, Inventory inventory) {
        return ChestMenu.m_39246_(id, inventory, this);
    }

    public void m_155350_() {
        if (!this.f_58859_ && this.f_58857_ != null) {
            this.openersCounter.m_155476_(this.m_58904_(), this.m_58899_(), this.m_58900_());
        }
    }

    protected void m_142151_(Level level, BlockPos pos, BlockState state, int oldCount, int newCount) {
        level.m_7696_(pos, state.m_60734_(), 1, newCount);
    }
}
