/*
 * Derives storage tiers from the running server's crafting recipes and caches them in one volatile
 * map built on first use. buildFrom sorts single-item recipes into pack and unpack directions and
 * keeps only pairs whose ratios match, and chainedForms multiplies those direct steps up to three
 * levels deep. The cache is dropped on a full datapack reload and when the server stops, so the
 * next formsOf call rebuilds it from the current recipes. Without a running server formsOf returns
 * an empty list and caches nothing.
 */
package selnenor.vault.item;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Knows how ordinary items pack into their storage forms and back, read from the server's crafting
 * recipes. Counts multiply along the chain and only <i>complete</i> round-trips qualify: a pack
 * recipe needs an unpack recipe of the same ratio to count as a form.
 */
@Mod.EventBusSubscriber
public final class ItemStorageForms {
    /** How many nesting steps are followed from a base item. */
    private static final int LONGEST_CHAIN = 3;

    /** One nesting step: {@code baseItemsPerForm} of the base item pack into one {@code form}. */
    public record StorageForm(Item form, int baseItemsPerForm) {}

    /**
     * Key for both recipe maps, always ordered form then base, so a pack recipe and its unpack
     * recipe land on the same key.
     */
    private record FormPair(Item form, Item base) {}

    /**
     * Null until first use and after any reset; once built it holds an immutable map of immutable
     * lists.
     */
    @Nullable
    private static volatile Map<Item, List<StorageForm>> formsByBaseItem;

    private ItemStorageForms() {}

    /** Every round-trippable form of {@code baseItem}, largest first; empty when nothing nests into it. */
    public static List<StorageForm> formsOf(Item baseItem) {
        // The field is read once, so a reset from an event handler during this call cannot null
        // the map this call uses.
        Map<Item, List<StorageForm>> forms = formsByBaseItem;
        if (forms == null) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return List.of(); // no running server, so no recipes to read
            // Built from the server's recipe manager and stored for later calls.
            forms = buildFrom(server.m_129894_());
            formsByBaseItem = forms;
        }
        // Items with no round-trip form get an immutable empty list.
        return forms.getOrDefault(baseItem, List.of());
    }

    /** A null player means a full datapack reload; the cached forms are rebuilt on next use. */
    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        if (event.getPlayer() == null) formsByBaseItem = null;
    }

    /** The cached forms belong to the stopped server's recipes. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        formsByBaseItem = null;
    }

    private static Map<Item, List<StorageForm>> buildFrom(RecipeManager recipes) {
        Map<FormPair, Integer> unpacks = new HashMap<>(); // 1 form → baseItemsPerForm bases
        Map<FormPair, Integer> packs = new HashMap<>();   // baseItemsPerForm bases → 1 form
        // Only crafting-type recipes are scanned.
        for (CraftingRecipe recipe : recipes.m_44013_(RecipeType.f_44107_)) {
            ItemStack result = recipe.m_8043_();
            if (result.m_41619_() || result.m_41782_()) continue; // tagged results are not plain forms
            // The filtered ingredient count is the ratio recorded for a pack recipe, e.g. nine
            // identical ingots give 9.
            List<Ingredient> ingredients = recipe.m_7527_().stream()
                    .filter(ingredient -> !ingredient.m_43947_())
                    .toList();
            Optional<Item> onlyIngredient = soleItemOf(ingredients);
            // Recipes that mix items, or that turn an item into itself, never count.
            if (onlyIngredient.isEmpty() || onlyIngredient.get() == result.m_41720_()) continue;
            // One ingredient yielding two or more items is an unpack; e.g. one block giving 9
            // ingots records (block, ingot) → 9.
            if (ingredients.size() == 1 && result.m_41613_() >= 2) {
                unpacks.put(new FormPair(onlyIngredient.get(), result.m_41720_()), result.m_41613_());
            } else if (ingredients.size() >= 2 && result.m_41613_() == 1) {
                // Two or more copies of one item yielding exactly one result is a pack; nine
                // ingots into one block records (block, ingot) → 9. Other shapes are ignored, and
                // a later recipe for the same pair replaces an earlier one.
                packs.put(new FormPair(result.m_41720_(), onlyIngredient.get()), ingredients.size());
            }
        }

        // Round-trip by construction: an unpack stands only behind a pack of the same ratio.
        Map<Item, List<StorageForm>> direct = new HashMap<>();
        unpacks.forEach((pair, baseItemsPerForm) -> {
            // The ratios must be equal: a block that unpacks to 9 but takes 4 to pack is dropped.
            if (baseItemsPerForm.equals(packs.get(pair))) {
                direct.computeIfAbsent(pair.base(), base -> new ArrayList<>())
                        .add(new StorageForm(pair.form(), baseItemsPerForm));
            }
        });

        Map<Item, List<StorageForm>> chained = new HashMap<>();
        // Only items that have at least one direct form become keys; each gets its full chain.
        direct.keySet().forEach(base -> chained.put(base, chainedForms(base, direct)));
        // The returned map and its lists are immutable.
        return Map.copyOf(chained);
    }

    /** Every storage tier reachable from {@code base} within {@link #LONGEST_CHAIN} nestings, largest first. */
    private static List<StorageForm> chainedForms(Item base, Map<Item, List<StorageForm>> direct) {
        List<StorageForm> forms = new ArrayList<>();
        // Starts from the base itself at ratio 1, so the first step's ratio passes through
        // unchanged.
        List<StorageForm> frontier = List.of(new StorageForm(base, 1));
        // With nugget→ingot at 9 and ingot→block at 9: depth 0 reaches the ingot at 9, depth 1
        // reaches the block at 9×9 = 81, and the loop stops after three depths or when nothing new
        // was reached.
        for (int depth = 0; depth < LONGEST_CHAIN && !frontier.isEmpty(); depth++) {
            List<StorageForm> next = new ArrayList<>();
            for (StorageForm known : frontier) {
                for (StorageForm step : direct.getOrDefault(known.form(), List.of())) {
                    StorageForm reached = new StorageForm(step.form(), known.baseItemsPerForm() * step.baseItemsPerForm());
                    // A cycle back to the base, or a form already found, is skipped, so each form
                    // appears once.
                    if (reached.form() == base || forms.stream().anyMatch(form -> form.form() == reached.form())) continue;
                    forms.add(reached);
                    next.add(reached); // one base can form several parents; keep the shallowest derivation
                }
            }
            frontier = next;
        }
        // Largest first: the example above gives block at 81, then ingot at 9.
        forms.sort(Comparator.comparingInt(StorageForm::baseItemsPerForm).reversed());
        return List.copyOf(forms);
    }

    /** The single item every ingredient accepts, or empty when a slot takes anything else (or two items). */
    private static Optional<Item> soleItemOf(List<Ingredient> ingredients) {
        Item sole = null;
        for (Ingredient ingredient : ingredients) {
            ItemStack[] matching = ingredient.m_43908_();
            // Each ingredient must match exactly one untagged stack.
            if (matching.length != 1 || matching[0].m_41782_()) return Optional.empty();
            Item item = matching[0].m_41720_();
            // A second, different item in any ingredient rejects the whole list.
            if (sole != null && sole != item) return Optional.empty();
            sole = item;
        }
        // An empty list leaves sole null and returns empty.
        return Optional.ofNullable(sole);
    }
}
