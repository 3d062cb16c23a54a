// Stand-in for Curios: top.theillusivec4.curios.common.CuriosHelper (finds and checks the curios an entity wears).
package top.theillusivec4.curios.common;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.tags.ITagManager;

import org.apache.commons.lang3.tuple.ImmutableTriple;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.CuriosCapability;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.util.ICuriosHelper;
import top.theillusivec4.curios.common.slottype.SlotHelper;
import top.theillusivec4.curios.common.slottype.SlotType;

public final class CuriosHelper implements ICuriosHelper {
    @Override
    public LazyOptional<ICurio> getCurio(ItemStack stack) {
        // Only items that implement ICurioItem get a curio here, wrapped around the stack; Curios
        // reads the curio capability attached to the stack, so in this stub other items that carry
        // one get empty.
        if (stack.m_41720_() instanceof ICurioItem curioItem) {
            return LazyOptional.of(() -> new ICurio() {
                @Override
                public boolean canEquip(SlotContext slotContext) {
                    return curioItem.canEquip(slotContext, stack);
                }

                @Override
                public boolean canUnequip(SlotContext slotContext) {
                    return curioItem.canUnequip(slotContext, stack);
                }
            });
        }
        return LazyOptional.empty();
    }

    /** The curios inventory attached to the entity; players get one when they are created. */
    @Override
    public LazyOptional<ICuriosItemHandler> getCuriosHandler(LivingEntity livingEntity) {
        return livingEntity.getCapability(CuriosCapability.INVENTORY);
    }

    /** The slot types whose item tag (curios:<type>) holds the item; the curios:curio tag admits it to every type. */
    @Override
    public Set<String> getCurioTags(Item item) {
        Set<String> tags = new LinkedHashSet<>();
        ITagManager<Item> tagManager = ForgeRegistries.ITEMS.tags();
        if (tagManager == null) {
            return tags;
        }
        boolean anySlot = inTag(tagManager, "curio", item);
        for (SlotType type : ((SlotHelper) CuriosApi.getSlotHelper()).getSlotTypes()) {
            if (anySlot || inTag(tagManager, type.getIdentifier(), item)) {
                tags.add(type.getIdentifier());
            }
        }
        return tags;
    }

    private static boolean inTag(ITagManager<Item> tagManager, String path, Item item) {
        return tagManager.getTag(tagManager.createTagKey(new ResourceLocation("curios", path))).contains(item);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext slotContext, UUID uuid, ItemStack stack) {
        // This stub returns only the item's own modifiers and ignores the stack's
        // CurioAttributeModifiers tag, which Curios uses in place of them when the stack has one.
        if (stack.m_41720_() instanceof ICurioItem curioItem) {
            return curioItem.getAttributeModifiers(slotContext, uuid, stack);
        }
        return LinkedHashMultimap.create();
    }

    @Override
    public List<SlotResult> findCurios(LivingEntity livingEntity, Item item) {
        return this.find(livingEntity, stack -> stack.m_41720_() == item, false);
    }

    @Override
    public Optional<SlotResult> findCurio(LivingEntity livingEntity, String identifier, int index) {
        return this.getCuriosHandler(livingEntity).resolve()
            .flatMap(handler -> handler.getStacksHandler(identifier))
            .filter(stacksHandler -> index >= 0 && index < stacksHandler.getSlots())
            .map(stacksHandler -> result(livingEntity, identifier, stacksHandler, index))
            .filter(result -> !result.stack().m_41619_());
    }

    @Override
    public Optional<SlotResult> findFirstCurio(LivingEntity livingEntity, Predicate<ItemStack> filter) {
        return this.find(livingEntity, filter, true).stream().findFirst();
    }

    @Override
    public Optional<ImmutableTriple<String, Integer, ItemStack>> findEquippedCurio(Predicate<ItemStack> filter, LivingEntity livingEntity) {
        return this.findFirstCurio(livingEntity, filter)
            .map(result -> ImmutableTriple.of(result.slotContext().identifier(), result.slotContext().index(), result.stack()));
    }

    @Override
    public boolean isStackValid(SlotContext slotContext, ItemStack stack) {
        return !stack.m_41619_() && this.getCurioTags(stack.m_41720_()).contains(slotContext.identifier());
    }

    /** The worn non-empty stacks that pass the filter, by slot type and then slot index. */
    private List<SlotResult> find(LivingEntity livingEntity, Predicate<ItemStack> filter, boolean firstOnly) {
        List<SlotResult> results = new ArrayList<>();
        Optional<ICuriosItemHandler> handler = this.getCuriosHandler(livingEntity).resolve();
        if (handler.isEmpty()) {
            return results;
        }
        for (Map.Entry<String, ICurioStacksHandler> entry : handler.get().getCurios().entrySet()) {
            ICurioStacksHandler stacksHandler = entry.getValue();
            for (int index = 0; index < stacksHandler.getSlots(); index++) {
                ItemStack stack = stacksHandler.getStacks().getStackInSlot(index);
                if (!stack.m_41619_() && filter.test(stack)) {
                    results.add(result(livingEntity, entry.getKey(), stacksHandler, index));
                    if (firstOnly) {
                        return results;
                    }
                }
            }
        }
        return results;
    }

    private static SlotResult result(LivingEntity livingEntity, String identifier, ICurioStacksHandler stacksHandler, int index) {
        boolean visible = index >= stacksHandler.getRenders().size() || stacksHandler.getRenders().get(index);
        return new SlotResult(new SlotContext(identifier, livingEntity, index, false, visible),
            stacksHandler.getStacks().getStackInSlot(index));
    }
}
