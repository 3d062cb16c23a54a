// Stand-in for Forge 1.18.2: net.minecraftforge.common.extensions.IForgeItemStack (ItemStack implements it).
package net.minecraftforge.common.extensions;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;

public interface IForgeItemStack {
    private ItemStack self() {
        return (ItemStack) this;
    }

    /** Called each tick an entity glides with this stack as wings; true while it may keep flying. */
    default boolean elytraFlightTick(net.minecraft.world.entity.LivingEntity entity, int flightTicks) {
        return this.self().m_41720_().elytraFlightTick(this.self(), entity, flightTicks);
    }

    default CompoundTag serializeNBT() {
        return this.self().m_41739_(new CompoundTag());
    }

    // Vanilla pickaxes (minecraft:*_pickaxe) can dig as pickaxes; other items perform no tool action.
    default boolean canPerformAction(ToolAction toolAction) {
        ResourceLocation id = this.self().m_41720_().getRegistryName();
        boolean pickaxe = id != null && "minecraft".equals(id.m_135827_()) && id.m_135815_().endsWith("_pickaxe");
        return pickaxe && ToolActions.DEFAULT_PICKAXE_ACTIONS.contains(toolAction);
    }
}
