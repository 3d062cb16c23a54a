/*
 * Drop condition that passes when the context's player holds at least one item matching any of its
 * predicates. test walks the predicates in list order. For each one, it searches the three
 * compartment lists of the player's inventory and then the player's Curios slots, stopping at the
 * first hit. The list is filled from the "item" JSON array by deserialize or through
 * addItemPredicate, and serialize writes it back under the same key.
 */
package selnenor.vault.antique.condition;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.world.data.item.ItemPredicate;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;

public class AntiqueConditionPlayerHasItem extends AntiqueCondition {

    /**
     * An empty list makes test return false for every player. Entries are only ever appended, so
     * deserializing into the same instance twice accumulates predicates.
     */
    private final List<ItemPredicate> predicates = new ArrayList<>();

    @Override
    public boolean test(DropConditionContext context) {
        ServerPlayer player = context.getPlayer();
        // A context without a player fails the condition rather than reaching the inventory
        // lookup.
        if (player == null) return false;

        for (ItemPredicate pred : predicates) {
            if (hasItem(player, pred)) return true;
        }

        return false;
    }

    private boolean hasItem(ServerPlayer player, ItemPredicate pred) {
        Inventory inventory = player.m_150109_();
        for (List<ItemStack> compartment : List.of(inventory.f_35974_, inventory.f_35975_, inventory.f_35976_)) {
            for (ItemStack stack : compartment) {
                if (!stack.m_41619_() && pred.test(stack)) return true;
            }
        }

        // Reached only when no inventory stack matched; the Curios search applies the same
        // empty-stack skip and predicate test.
        return CuriosApi.getCuriosHelper()
            .findFirstCurio(player, stack -> !stack.m_41619_() && pred.test(stack))
            .isPresent();
    }


    @Override
    public JsonObject serialize(JsonSerializationContext ctx) {
        JsonObject json = new JsonObject();
        JsonArray array = new JsonArray();

        predicates.forEach(itemPredicate -> {
            // Predicates the adapter cannot write are left out, so the array can be shorter than
            // the list.
            Adapters.ITEM_PREDICATE.writeJson(itemPredicate).ifPresent(array::add);
        });

        json.add("item", array);

        return json;
    }

    @Override
    public void deserialize(JsonDeserializationContext ctx, JsonObject json) {
        if (!json.has("item")) return;

        JsonArray array = json.getAsJsonArray("item");

        for (int i = 0; i < array.size(); i++) {
            JsonElement itemJson = array.get(i);
            // A missing "item" key leaves the list untouched, and any array entry the adapter
            // cannot read is skipped instead of failing the whole condition.
            Adapters.ITEM_PREDICATE.readJson(itemJson).ifPresent(predicates::add);
        }
    }

    public void addItemPredicate(ItemPredicate predicate) {
        if (predicate != null) {
            predicates.add(predicate);
        }
    }
}
