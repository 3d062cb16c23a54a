// Stand-in for the Curios API: top.theillusivec4.curios.api.type.capability.ICurioItem (only what the mod uses).
package top.theillusivec4.curios.api.type.capability;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;

/** Implemented by items that act as curios; Curios calls these for the stack in a slot. */
public interface ICurioItem {
    default void curioTick(SlotContext slotContext, ItemStack stack) {
    }

    default void onEquip(SlotContext slotContext, ItemStack prevStack, ItemStack stack) {
    }

    default void onUnequip(SlotContext slotContext, ItemStack newStack, ItemStack stack) {
    }

    default void onEquipFromUse(SlotContext slotContext, ItemStack stack) {
    }

    default boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return true;
    }

    default boolean canUnequip(SlotContext slotContext, ItemStack stack) {
        return true;
    }

    default List<Component> getSlotsTooltip(List<Component> tooltips, ItemStack stack) {
        return tooltips;
    }

    default List<Component> getAttributesTooltip(List<Component> tooltips, ItemStack stack) {
        return tooltips;
    }

    default Multimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext slotContext, UUID uuid, ItemStack stack) {
        return LinkedHashMultimap.create();
    }
}
