// Stand-in for Curios: top.theillusivec4.curios.common.inventory.CurioStacksHandler (one slot type of one wearer).
package top.theillusivec4.curios.common.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class CurioStacksHandler implements ICurioStacksHandler {
    private final DynamicStackHandler stacks;
    private final NonNullList<Boolean> renders;
    private final NonNullList<ItemStack> previousStacks;
    private final boolean visible;

    public CurioStacksHandler(int size, boolean visible) {
        this.stacks = new DynamicStackHandler(size);
        this.renders = NonNullList.m_122780_(size, true);
        this.previousStacks = NonNullList.m_122780_(size, ItemStack.f_41583_);
        this.visible = visible;
    }

    /** A handler as saved by serializeNBT. */
    public static CurioStacksHandler read(CompoundTag tag) {
        CurioStacksHandler handler = new CurioStacksHandler(tag.m_128451_("Size"), tag.m_128471_("Visible"));
        handler.stacks.deserializeNBT(tag);
        return handler;
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = this.stacks.serializeNBT();
        tag.m_128379_("Visible", this.visible);
        return tag;
    }

    @Override
    public IDynamicStackHandler getStacks() {
        return this.stacks;
    }

    @Override
    public int getSlots() {
        return this.stacks.getSlots();
    }

    @Override
    public NonNullList<Boolean> getRenders() {
        return this.renders;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    /** A copy of each stack as it was at the last curio tick, to see what was equipped or taken off since. */
    public NonNullList<ItemStack> getPreviousStacks() {
        return this.previousStacks;
    }
}
