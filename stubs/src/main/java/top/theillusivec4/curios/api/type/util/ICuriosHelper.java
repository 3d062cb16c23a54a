// Stand-in for the Curios API: top.theillusivec4.curios.api.type.util.ICuriosHelper (only what the mod uses).
package top.theillusivec4.curios.api.type.util;

import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;

import org.apache.commons.lang3.tuple.ImmutableTriple;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public interface ICuriosHelper {
    LazyOptional<ICurio> getCurio(ItemStack stack);

    LazyOptional<ICuriosItemHandler> getCuriosHandler(LivingEntity livingEntity);

    Set<String> getCurioTags(Item item);

    Multimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext slotContext, UUID uuid, ItemStack stack);

    List<SlotResult> findCurios(LivingEntity livingEntity, Item item);

    Optional<SlotResult> findCurio(LivingEntity livingEntity, String identifier, int index);

    Optional<SlotResult> findFirstCurio(LivingEntity livingEntity, Predicate<ItemStack> filter);

    Optional<ImmutableTriple<String, Integer, ItemStack>> findEquippedCurio(Predicate<ItemStack> filter, LivingEntity livingEntity);

    boolean isStackValid(SlotContext slotContext, ItemStack stack);
}
