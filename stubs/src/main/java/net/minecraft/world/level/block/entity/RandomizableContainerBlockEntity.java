// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity (only what the mod uses).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import javax.annotation.Nullable;

public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    @Nullable
    protected ResourceLocation f_59605_;
    protected long f_59606_;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void m_59626_(ResourceLocation lootTable, long seed) {
        this.f_59605_ = lootTable;
        this.f_59606_ = seed;
    }

    protected boolean m_59631_(CompoundTag tag) {
        if (tag.m_128425_("LootTable", 8)) {
            this.f_59605_ = new ResourceLocation(tag.m_128461_("LootTable"));
            this.f_59606_ = tag.m_128454_("LootTableSeed");
            return true;
        }
        return false;
    }

    protected boolean m_59634_(CompoundTag tag) {
        if (this.f_59605_ == null) {
            return false;
        }
        tag.m_128359_("LootTable", this.f_59605_.toString());
        if (this.f_59606_ != 0L) {
            tag.m_128356_("LootTableSeed", this.f_59606_);
        }
        return true;
    }

    /** Fills the container from its loot table once (the table is cleared first so it runs once). */
    public void m_59640_(@Nullable Player player) {
        if (this.f_59605_ != null && this.f_58857_ != null && this.f_58857_.m_142572_() != null) {
            MinecraftServer server = this.f_58857_.m_142572_();
            LootTable table = server.m_129898_().m_79217_(this.f_59605_);
            // Minecraft also fires the container-loot advancement trigger for a server player at
            // this point, and this stub does not.
            this.f_59605_ = null;
            LootContext.Builder builder = new LootContext.Builder((ServerLevel) this.f_58857_)
                .m_78972_(LootContextParams.f_81460_, Vec3.m_82512_(this.f_58858_))
                .m_78965_(this.f_59606_);
            if (player != null) {
                builder.m_78963_(player.m_36336_()).m_78972_(LootContextParams.f_81455_, player);
            }
            table.m_79123_(this, builder.m_78975_(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.f_81411_));
        }
    }

    protected abstract NonNullList<ItemStack> m_7086_();

    protected abstract void m_6520_(NonNullList<ItemStack> items);

    @Override
    public boolean m_7983_() {
        this.m_59640_(null);
        for (ItemStack stack : this.m_7086_()) {
            if (!stack.m_41619_()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack m_8020_(int index) {
        this.m_59640_(null);
        return this.m_7086_().get(index);
    }

    @Override
    public ItemStack m_7407_(int index, int count) {
        this.m_59640_(null);
        ItemStack taken = ContainerHelper.m_18969_(this.m_7086_(), index, count);
        if (!taken.m_41619_()) {
            this.m_6596_();
        }
        return taken;
    }

    @Override
    public ItemStack m_8016_(int index) {
        this.m_59640_(null);
        return ContainerHelper.m_18966_(this.m_7086_(), index);
    }

    @Override
    public void m_6836_(int index, ItemStack stack) {
        this.m_59640_(null);
        this.m_7086_().set(index, stack);
        if (stack.m_41613_() > this.m_6893_()) {
            stack.m_41764_(this.m_6893_());
        }
        this.m_6596_();
    }

    @Override
    public boolean m_6542_(Player player) {
        if (this.f_58857_ == null || this.f_58857_.m_7702_(this.f_58858_) != this) {
            return false;
        }
        return player.m_20275_(this.f_58858_.m_123341_() + 0.5D, this.f_58858_.m_123342_() + 0.5D, this.f_58858_.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public void m_6211_() {
        this.m_7086_().clear();
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        if (this.f_59605_ != null && player.m_5833_()) {
            return null;
        }
        if (!this.m_7525_(player)) {
            return null;
        }
        this.m_59640_(inventory.f_35978_);
        return this.m_6555_(id, inventory);
    }
}
