// Stand-in for Forge 1.18.2: net.minecraftforge.client.IItemRenderProperties (only what the mod uses).
package net.minecraftforge.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import javax.annotation.Nullable;

public interface IItemRenderProperties {
    // The model to draw the armor with, or null for the default one.
    @Nullable
    default HumanoidModel<?> getArmorModel(LivingEntity entityLiving, ItemStack itemStack, EquipmentSlot armorSlot, HumanoidModel<?> _default) {
        return null;
    }

    // The renderer for items drawn by code rather than by their baked model; null: the baked model is used.
    @Nullable
    default BlockEntityWithoutLevelRenderer getItemStackRenderer() {
        return null;
    }
}
