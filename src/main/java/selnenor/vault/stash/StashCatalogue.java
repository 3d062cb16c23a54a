package selnenor.vault.stash;

import selnenor.vault.config.VaultStashConfig;
import selnenor.vault.init.ModConfigs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The materials a stash can hold, built from the vault stash config: its categories, one form per depositable item
 * (one per gear tag for the faceted focus) and the configured breakdowns.
 *
 * Counting is by {@link StashForm#baseKey()}, not by form, so all forms of one ladder draw from the same pool.
 */
@Mod.EventBusSubscriber
public final class StashCatalogue {

    /** Separates a focus's item from its tag in {@link StashForm#key()}. */
    public static final String FACET_SEPARATOR = "#";

    /** The NBT key under which a focus carries its reforge tag. */
    public static final String FACET_TAG_KEY = "modTag";

    /**
     * Guards rebuilding {@link #current}, which is dropped on tag reloads and rebuilt when the config it was built from
     * is replaced.
     */
    private static final Object BUILD_LOCK = new Object();
    @Nullable
    private static volatile StashCatalogue current;

    private final VaultStashConfig builtFrom;
    private final List<StashCategory> categories;
    private final List<StashForm> forms;
    private final Map<String, StashForm> formsByKey;

    /** Plain forms by item; facet forms are kept out. */
    private final Map<Item, StashForm> plainFormsByItem;

    /** Forms grouped by the base key they draw from, in catalogue order. */
    private final Map<String, List<StashForm>> formsByBaseKey;

    private final Item facetedFocus;
    private final Map<Item, List<BreakdownPart>> breakdownsByItem;

    public record BreakdownPart(String baseKey, long units) {
    }

    private StashCatalogue(
        VaultStashConfig builtFrom,
        List<StashCategory> categories,
        List<StashForm> forms,
        Item facetedFocus,
        Map<Item, List<BreakdownPart>> breakdownsByItem
    ) {
        this.builtFrom = builtFrom;
        this.categories = List.copyOf(categories);
        this.forms = List.copyOf(forms);
        this.facetedFocus = facetedFocus;
        this.breakdownsByItem = Map.copyOf(breakdownsByItem);

        Map<String, StashForm> formsByKey = new HashMap<>();
        Map<Item, StashForm> plainFormsByItem = new HashMap<>();
        Map<String, List<StashForm>> formsByBaseKey = new LinkedHashMap<>();

        for (StashForm form : forms) {
            formsByKey.put(form.key(), form);

            if (!form.isFacet()) {
                plainFormsByItem.put(form.item(), form);
            }

            formsByBaseKey.computeIfAbsent(form.baseKey(), key -> new ArrayList<>()).add(form);
        }

        this.formsByKey = Map.copyOf(formsByKey);
        this.plainFormsByItem = Map.copyOf(plainFormsByItem);

        Map<String, List<StashForm>> frozen = new LinkedHashMap<>();
        formsByBaseKey.forEach((baseKey, group) -> frozen.put(baseKey, List.copyOf(group)));
        this.formsByBaseKey = Collections.unmodifiableMap(frozen);
    }

    public static StashCatalogue get() {
        StashCatalogue catalogue = current;
        if (catalogue != null && catalogue.builtFrom == ModConfigs.VAULT_STASH) {
            return catalogue;
        }

        synchronized (BUILD_LOCK) {
            // Rebuild also when the config was replaced without a tag reload.
            catalogue = current;
            if (catalogue == null || catalogue.builtFrom != ModConfigs.VAULT_STASH) {
                catalogue = build(ModConfigs.VAULT_STASH);
                current = catalogue;
            }

            return catalogue;
        }
    }

    @SubscribeEvent
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        synchronized (BUILD_LOCK) {
            current = null;
        }
    }

    public List<StashCategory> categories() {
        return this.categories;
    }

    public List<StashForm> forms() {
        return this.forms;
    }

    public Optional<StashForm> form(String formKey) {
        return Optional.ofNullable(this.formsByKey.get(formKey));
    }

    public List<StashForm> formsOfBase(String baseKey) {
        return this.formsByBaseKey.getOrDefault(baseKey, List.of());
    }

    public Set<String> baseKeys() {
        return this.formsByBaseKey.keySet();
    }

    public Item facetedFocus() {
        return this.facetedFocus;
    }

    /**
     * The form a stack would deposit into.
     *
     * A faceted focus resolves by its tag; any other item carrying NBT has no form.
     */
    public Optional<StashForm> formOf(ItemStack stack) {
        if (stack.m_41619_()) {
            return Optional.empty();
        }

        if (stack.m_41720_() == this.facetedFocus) {
            String tag = facetTagOf(stack);

            // A focus without a tag, or with other data, has no form.
            return tag == null || tag.isEmpty() ? Optional.empty() : Optional.ofNullable(this.formsByKey.get(this.facetKey(tag)));
        }

        if (carriesData(stack)) {
            return Optional.empty();
        }

        return Optional.ofNullable(this.plainFormsByItem.get(stack.m_41720_()));
    }

    /** A faceted focus whose tag names no group in the gear tag config. */
    public boolean isUnresolvedFacetedFocus(ItemStack stack) {
        if (stack.m_41619_() || stack.m_41720_() != this.facetedFocus) {
            return false;
        }

        String tag = facetTagOf(stack);
        return tag != null && ModConfigs.VAULT_GEAR_TAG_CONFIG.getGroupTag(tag) == null;
    }

    /**
     * Whether the stash takes a stack: anything it catalogues, an unresolved faceted focus, or anything with a
     * configured breakdown.
     */
    public boolean isMaterial(ItemStack stack) {
        return this.formOf(stack).isPresent() || this.isUnresolvedFacetedFocus(stack) || !this.breakdownOf(stack).isEmpty();
    }

    /**
     * The base-key parts a stack breaks down into; empty for stacks carrying NBT and for items without a configured
     * breakdown.
     */
    public List<BreakdownPart> breakdownOf(ItemStack stack) {
        if (stack.m_41619_() || carriesData(stack)) {
            return List.of();
        }

        return this.breakdownsByItem.getOrDefault(stack.m_41720_(), List.of());
    }

    /** Breakdowns keyed by the broken-down item's registry name. */
    public Map<String, List<BreakdownPart>> breakdownsByBaseKey() {
        Map<String, List<BreakdownPart>> byBaseKey = new HashMap<>();
        this.breakdownsByItem.forEach((item, parts) -> byBaseKey.put(idOf(item), parts));

        return byBaseKey;
    }

    /** The key a given focus tag's form carries, without needing the form to exist. */
    public String facetKey(String tag) {
        return Objects.requireNonNull(this.facetedFocus.getRegistryName()) + FACET_SEPARATOR + tag;
    }

    /**
     * Empty when the focus carries no NBT, the tag when its only entry is a string under {@link #FACET_TAG_KEY}, and
     * null otherwise.
     */
    @Nullable
    static String facetTagOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || tag.m_128456_()) {
            return "";
        }

        // Exactly one key, a string (type 8) under the facet tag key.
        if (tag.m_128440_() != 1 || !tag.m_128425_(FACET_TAG_KEY, 8)) {
            return null;
        }

        return tag.m_128461_(FACET_TAG_KEY);
    }

    /** Whether the stack carries any non-empty NBT. */
    private static boolean carriesData(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();

        return tag != null && !tag.m_128456_();
    }

    // ---- Construction ----------------------------------------------------

    private static StashCatalogue build(VaultStashConfig config) {
        // Forms with a factor above one are packed forms; an item may appear in only one ladder.
        Map<Item, VaultStashConfig.LadderForm> packedForms = new HashMap<>();
        Map<Item, VaultStashConfig.Ladder> laddersByBase = new HashMap<>();

        // The ladder's base is its first form.
        for (VaultStashConfig.Ladder ladder : config.getLadders()) {
            Item base = ladder.forms.get(0).item;

            for (VaultStashConfig.LadderForm form : ladder.forms) {
                if (packedForms.containsKey(form.item) || laddersByBase.containsKey(form.item)) {
                    throw invalid("puts " + idOf(form.item) + " in two ladders");
                }

                if (form.factor > 1) {
                    packedForms.put(form.item, form);
                }
            }

            laddersByBase.put(base, ladder);
        }

        Item facetedFocus = config.getFacetedFocus();
        List<StashCategory> categories = new ArrayList<>();
        List<StashForm> forms = new ArrayList<>();
        Set<Item> materials = new HashSet<>();

        for (VaultStashConfig.Category category : config.getCategories()) {
            categories.add(new StashCategory(category.id, category.name, category.icon));

            for (Item item : category.items) {
                if (packedForms.containsKey(item)) {
                    throw invalid("lists " + idOf(item) + ", a packed ladder form; list its base item instead");
                }

                // An item may be listed only once.
                if (!materials.add(item)) {
                    throw invalid("lists " + idOf(item) + " twice");
                }

                addMaterial(forms, item, category.id, facetedFocus, laddersByBase.get(item));
            }

            for (ResourceLocation tagId : category.itemTags) {
                for (Item item : ForgeRegistries.ITEMS.tags().getTag(ItemTags.create(tagId))) {
                    // Tag members already listed, or packed forms, are skipped rather than refused.
                    if (!packedForms.containsKey(item) && materials.add(item)) {
                        addMaterial(forms, item, category.id, facetedFocus, laddersByBase.get(item));
                    }
                }
            }
        }

        // Every ladder's base must be listed by some category.
        for (Item ladderBase : laddersByBase.keySet()) {
            if (!materials.contains(ladderBase)) {
                throw invalid("has a ladder for " + idOf(ladderBase) + ", which no category lists");
            }
        }

        return new StashCatalogue(config, categories, forms, facetedFocus,
            buildBreakdowns(config, forms, materials, packedForms.keySet()));
    }

    /**
     * Reads the config's breakdowns. An item the stash already holds, a packed form, or an item broken down twice is
     * refused, as is a part the stash does not hold.
     */
    private static Map<Item, List<BreakdownPart>> buildBreakdowns(
        VaultStashConfig config,
        List<StashForm> forms,
        Set<Item> materials,
        Set<Item> packedForms
    ) {
        Map<Item, StashForm> plainFormsByItem = new HashMap<>();
        for (StashForm form : forms) {
            if (!form.isFacet()) {
                plainFormsByItem.put(form.item(), form);
            }
        }

        Map<Item, List<BreakdownPart>> breakdownsByItem = new HashMap<>();

        for (VaultStashConfig.Breakdown breakdown : config.getBreakdowns()) {
            if (materials.contains(breakdown.item) || packedForms.contains(breakdown.item)
                || breakdownsByItem.containsKey(breakdown.item)) {
                throw invalid("breaks down " + idOf(breakdown.item) + ", which the stash already holds or breaks down");
            }

            List<BreakdownPart> parts = new ArrayList<>();
            for (VaultStashConfig.BreakdownPart part : breakdown.into) {
                StashForm form = plainFormsByItem.get(part.item);
                if (form == null) {
                    throw invalid("breaks " + idOf(breakdown.item) + " into " + idOf(part.item)
                        + ", which the stash does not hold");
                }

                parts.add(new BreakdownPart(form.baseKey(), (long) part.count * form.factor()));
            }

            breakdownsByItem.put(breakdown.item, List.copyOf(parts));
        }

        return breakdownsByItem;
    }

    /**
     * One form per gear tag for the faceted focus, one per ladder form for a ladder base, and otherwise a single plain
     * form.
     */
    private static void addMaterial(
        List<StashForm> forms,
        Item item,
        String categoryId,
        Item facetedFocus,
        @Nullable VaultStashConfig.Ladder ladder
    ) {
        String baseKey = idOf(item);

        if (item == facetedFocus) {
            for (String tag : ModConfigs.VAULT_GEAR_TAG_CONFIG.getTags()) {
                String facetKey = baseKey + FACET_SEPARATOR + tag;

                forms.add(StashForm.of(facetKey, item, tag, facetKey, 1, categoryId, forms.size()));
            }

            return;
        }

        if (ladder == null) {
            forms.add(StashForm.of(baseKey, item, null, baseKey, 1, categoryId, forms.size()));

            return;
        }

        // Every ladder form draws from the base item's key.
        for (VaultStashConfig.LadderForm form : ladder.forms) {
            forms.add(StashForm.of(idOf(form.item), form.item, null, baseKey, form.factor, categoryId, forms.size()));
        }
    }

    /** The item's full registry name. */
    private static String idOf(Item item) {
        return Objects.requireNonNull(item.getRegistryName()).toString();
    }

    private static IllegalStateException invalid(String problem) {
        return new IllegalStateException("Config vault_stash.json " + problem);
    }
}
