/*
 * Gives the mod one place to reach the curio slots of a living entity through the Curios API. Each
 * lookup starts again from the entity's curios handler, and nothing is cached between calls. The
 * single-slot read and write share one optional chain that checks the index, so both treat a bad
 * slot the same way. The whole-inventory read walks every slot group, and the wearing check leaves
 * the search to the API's own finder.
 */
package selnenor.vault.integration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Tuple;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Reads and writes the curio slots of an entity by slot identifier and index. A missing handler,
 * slot or index reads as empty and refuses writes.
 */
public class IntegrationCurios {
    private IntegrationCurios() {
    }

    /**
     * Each step of the optional chain can end it: no handler, no slot group under the identifier,
     * or an index outside the group. For a group with two slots, index 2 or -1 fails the filter
     * and falls through to the empty result.
     */
    public static ItemStack getCurioItemStack(LivingEntity entity, String identifier, int index) {
        return CuriosApi.getCuriosHelper().getCuriosHandler(entity).resolve()
                .flatMap(handler -> handler.getStacksHandler(identifier))
                .map(stacks -> stacks.getStacks())
                .filter(stacks -> index >= 0 && index < stacks.getSlots())
                .map(stacks -> stacks.getStackInSlot(index))
                .orElse(ItemStack.f_41583_);
    }

    /** Puts the stack into the slot; returns whether the slot exists. */
    public static boolean setCurioItemStack(LivingEntity entity, ItemStack stack, String identifier, int index) {
        // This uses the same chain as the read above, so a missing handler, group or index returns
        // false and writes nothing.
        return CuriosApi.getCuriosHelper().getCuriosHandler(entity).resolve()
                .flatMap(handler -> handler.getStacksHandler(identifier))
                .map(stacks -> stacks.getStacks())
                .filter(stacks -> index >= 0 && index < stacks.getSlots())
                .map(stacks -> {
                    // The write happens inside map, so true is returned only after the stack has
                    // been placed.
                    stacks.setStackInSlot(index, stack);
                    return true;
                })
                .orElse(false);
    }

    /** Every non-empty curio, with its index, by slot identifier. */
    public static Map<String, List<Tuple<ItemStack, Integer>>> getCuriosItemStacks(LivingEntity entity) {
        // A LinkedHashMap keeps the identifiers in the order the handler's curios map hands them
        // over.
        Map<String, List<Tuple<ItemStack, Integer>>> result = new LinkedHashMap<>();
        // With no handler, ifPresent skips the body and the caller gets an empty map.
        CuriosApi.getCuriosHelper().getCuriosHandler(entity).ifPresent(handler -> handler.getCurios().forEach((identifier, stacksHandler) -> {
            IDynamicStackHandler stacks = stacksHandler.getStacks();
            List<Tuple<ItemStack, Integer>> list = new ArrayList<>();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                if (!stack.m_41619_()) {
                    list.add(new Tuple<>(stack, i));
                }
            }
            // A group whose slots are all empty still gets an entry, holding an empty list.
            result.put(identifier, list);
        }));
        return result;
    }

    /**
     * True when the API's finder returns at least one match for the item, in any slot group.
     */
    public static boolean isWearing(LivingEntity entity, Item item) {
        return !CuriosApi.getCuriosHelper().findCurios(entity, item).isEmpty();
    }
}
