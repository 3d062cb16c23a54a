/*
 * Holds the stash settings read from vault_stash.json: item categories, conversion ladders, item
 * breakdowns, the faceted focus item, log limits, and the model and particle looks. After loading,
 * onLoad checks every part and throws an IllegalStateException that names the file at the first
 * problem. It then appends the code-defined drop looks from StashDropLooks to each kind of config
 * look, and getModelLooks and getParticleLooks return those merged lists. reset supplies the
 * built-in defaults.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import selnenor.vault.config.customisation.CustomisationDiscovery;
import selnenor.vault.gear.modification.ArtisanActions;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.stash.StashDropLooks;
import selnenor.vault.stash.StashLooks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public class VaultStashConfig extends Config {

    /**
     * Fallbacks used by getLogLines and getLogMergeMillis when the configured value is zero or
     * negative.
     */
    private static final int DEFAULT_LOG_LINES = 20;
    private static final int DEFAULT_LOG_MERGE_SECONDS = 60;

    @Expose private List<VaultStashConfig.Category> categories;
    @Expose private List<VaultStashConfig.Ladder> ladders;
    @Expose private List<VaultStashConfig.Breakdown> breakdowns;
    @Expose private Item facetedFocus;
    @Expose private int logLines;
    @Expose private int logMergeSeconds;
    @Expose private VaultStashConfig.Looks looks;

    /**
     * Filled by onLoad with config looks first and drop looks after, as immutable copies; until
     * onLoad succeeds they are empty lists.
     */
    private List<VaultStashConfig.Look> modelLooksWithDropLooks = List.of();
    private List<VaultStashConfig.Look> particleLooksWithDropLooks = List.of();

    public static class Category {
        @Expose public String id;
        @Expose public String name;
        @Expose public Item icon;
        @Expose public List<Item> items = new ArrayList<>();
        @Expose public List<ResourceLocation> itemTags = new ArrayList<>();
    }

    /**
     * onLoad requires at least two forms, with the first factor equal to 1 and each later factor
     * strictly greater, for example 1, 9, 81.
     */
    public static class Ladder {
        @Expose public List<VaultStashConfig.LadderForm> forms = new ArrayList<>();
    }

    public static class LadderForm {
        @Expose public Item item;
        @Expose public int factor;
    }

    /**
     * onLoad requires at least one part, and each part needs a known item and a positive count.
     */
    public static class Breakdown {
        @Expose public Item item;
        @Expose public List<VaultStashConfig.BreakdownPart> into = new ArrayList<>();
    }

    public static class BreakdownPart {
        @Expose public Item item;
        @Expose public int count;
    }

    public static class Looks {
        @Expose public List<VaultStashConfig.Look> models = new ArrayList<>();
        @Expose public List<VaultStashConfig.Look> particles = new ArrayList<>();
    }

    /**
     * Model and particle looks share this shape: tint and sound are checked only for models, and
     * trail only for particles. Looks with the same name form a family whose members must differ
     * by variant.
     */
    public static class Look {
        @Expose public String id;
        @Expose public String name;
        @Expose @Nullable public String variant;
        @Expose public String tint;
        @Expose public String trail;
        @Expose @Nullable public String sound;
        @Expose public VaultStashConfig.Unlock unlock;
    }

    /**
     * discovery is required only when type is DISCOVERY.
     */
    public static class Unlock {
        @Expose public VaultStashConfig.UnlockType type;
        @Expose @Nullable public CustomisationDiscovery discovery;
    }

    /**
     * SerializedName maps the lower-case JSON strings onto these constants.
     */
    public enum UnlockType {
        @SerializedName("default") DEFAULT,
        @SerializedName("discovery") DISCOVERY,
        @SerializedName("forge") FORGE,
        @SerializedName("reward") REWARD
    }

    @Override
    public String getName() {
        return "vault_stash";
    }

    public List<VaultStashConfig.Category> getCategories() {
        return categories;
    }

    public List<VaultStashConfig.Ladder> getLadders() {
        return ladders;
    }

    public List<VaultStashConfig.Breakdown> getBreakdowns() {
        return breakdowns;
    }

    public Item getFacetedFocus() {
        return facetedFocus;
    }

    public int getLogLines() {
        // For example, a configured 0 or -5 yields 20.
        return logLines > 0 ? logLines : DEFAULT_LOG_LINES;
    }

    public long getLogMergeMillis() {
        // The 1000L literal makes the product a long, so large second counts cannot overflow int;
        // a configured 0 gives 60 * 1000 = 60000 ms.
        return (logMergeSeconds > 0 ? logMergeSeconds : DEFAULT_LOG_MERGE_SECONDS) * 1000L;
    }

    public List<VaultStashConfig.Look> getModelLooks() {
        return modelLooksWithDropLooks;
    }

    public List<VaultStashConfig.Look> getParticleLooks() {
        return particleLooksWithDropLooks;
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        if (categories == null || categories.isEmpty()) {
            throw invalid("has no categories");
        }
        // Null ladders or breakdowns become empty lists so the loops below and the getters never
        // see null.
        if (ladders == null) {
            ladders = new ArrayList<>();
        }
        if (breakdowns == null) {
            breakdowns = new ArrayList<>();
        }
        // Each kind needs at least one look because withDropLooks reads the first config look of
        // each list.
        if (looks == null || looks.models.isEmpty() || looks.particles.isEmpty()) {
            throw invalid("needs at least one model look and one particle look");
        }

        requireItem(facetedFocus, "facetedFocus");

        Set<String> categoryIds = new HashSet<>();
        for (VaultStashConfig.Category category : categories) {
            // HashSet.add returns false for a repeated id, so one test catches missing, blank and
            // duplicate ids.
            if (category.id == null || category.id.isBlank() || !categoryIds.add(category.id)) {
                throw invalid("has a category without a unique id");
            }
            if (category.name == null || category.name.isBlank()) {
                throw invalid("category " + category.id + " has no name");
            }
            requireItem(category.icon, "icon of category " + category.id);
            // Only the listed items are checked; itemTags are not validated here.
            for (Item item : category.items) {
                requireItem(item, "an item of category " + category.id);
            }
        }

        for (VaultStashConfig.Ladder ladder : ladders) {
            if (ladder.forms.size() < 2) {
                throw invalid("has a ladder with fewer than two forms");
            }
            if (ladder.forms.get(0).factor != 1) {
                throw invalid("has a ladder whose first form does not have factor 1");
            }
            // Starting at 0 lets the first form pass, since its factor is already known to be 1;
            // factors 1, 9, 9 fail at the third form because 9 <= 9.
            int previousFactor = 0;
            for (VaultStashConfig.LadderForm form : ladder.forms) {
                requireItem(form.item, "a ladder form");
                if (form.factor <= previousFactor) {
                    throw invalid("has a ladder whose factors do not grow");
                }
                previousFactor = form.factor;
            }
        }

        for (VaultStashConfig.Breakdown breakdown : breakdowns) {
            requireItem(breakdown.item, "a broken down item");
            if (breakdown.into.isEmpty()) {
                throw invalid("breaks down an item into nothing");
            }
            for (VaultStashConfig.BreakdownPart part : breakdown.into) {
                requireItem(part.item, "a breakdown part");
                if (part.count <= 0) {
                    throw invalid("has a breakdown part without a positive count");
                }
            }
        }

        // The merged lists are assigned only after every check above has passed, so a throw leaves
        // the previous lists in place.
        this.modelLooksWithDropLooks = withDropLooks(looks.models, StashDropLooks.of(StashLooks.Kind.MODEL), true);
        this.particleLooksWithDropLooks = withDropLooks(looks.particles, StashDropLooks.of(StashLooks.Kind.PARTICLES), false);
    }

    /**
     * Rejects config looks of type REWARD or that reuse a drop look id, and requires the first
     * config look to unlock by DEFAULT. It then appends the drop looks after the config looks,
     * runs checkLooks on the combined list so drop looks meet the same rules, and returns an
     * immutable copy.
     */
    private List<VaultStashConfig.Look> withDropLooks(List<VaultStashConfig.Look> configLooks, List<VaultStashConfig.Look> dropLooks, boolean models) {
        Set<String> dropLookIds = new HashSet<>();
        for (VaultStashConfig.Look dropLook : dropLooks) {
            dropLookIds.add(dropLook.id);
        }
        for (VaultStashConfig.Look look : configLooks) {
            if (look.unlock != null && look.unlock.type == UnlockType.REWARD) {
                throw invalid("look " + look.id + " is a Twitch drop look, those are defined in code");
            }
            if (dropLookIds.contains(look.id)) {
                throw invalid("look " + look.id + " uses the id of a Twitch drop look");
            }
        }
        // Only the first config look is required to be DEFAULT; later looks may use any type
        // except REWARD.
        if (configLooks.get(0).unlock == null || configLooks.get(0).unlock.type != UnlockType.DEFAULT) {
            throw invalid("the first look of each kind must be unlocked by default");
        }

        List<VaultStashConfig.Look> looks = new ArrayList<>(configLooks);
        looks.addAll(dropLooks);
        checkLooks(looks, models);
        return List.copyOf(looks);
    }

    /**
     * models selects the model rules (tint and optional sound) or the particle rule (a non-null
     * trail); the remaining rules apply to both kinds.
     */
    private void checkLooks(List<VaultStashConfig.Look> looks, boolean models) {
        Set<String> ids = new HashSet<>();
        for (VaultStashConfig.Look look : looks) {
            // Ids must be non-blank, pass ResourceLocation.m_135830_ and be unique across the
            // config and drop looks together.
            if (look.id == null || look.id.isBlank() || !ResourceLocation.m_135830_(look.id) || !ids.add(look.id)) {
                throw invalid("has a look without a unique, lower case id");
            }
            if (look.name == null || look.name.isBlank()) {
                throw invalid("look " + look.id + " has no name");
            }
            if (look.variant != null && look.variant.isBlank()) {
                throw invalid("look " + look.id + " has an empty variant");
            }
            if (look.unlock == null || look.unlock.type == null) {
                throw invalid("look " + look.id + " has no unlock");
            }
            if (look.unlock.type == UnlockType.DISCOVERY && look.unlock.discovery == null) {
                throw invalid("look " + look.id + " needs a discovery");
            }
            // parseTint returns -1 for a missing or malformed tint, so any negative result means
            // invalid.
            if (models && parseTint(look.tint) < 0) {
                throw invalid("model look " + look.id + " needs a tint like #A1B2C3");
            }
            if (models && look.sound != null && !isRegisteredSound(look.sound)) {
                throw invalid("model look " + look.id + " names an unknown sound " + look.sound);
            }
            // An empty trail string is accepted and means no trail; only null is rejected.
            if (!models && look.trail == null) {
                throw invalid("particle look " + look.id + " needs a trail id (empty for none)");
            }
        }
        checkVariants(looks);
    }

    /**
     * Groups looks by name. A family may hold at most 5 looks, and a family of two or more needs a
     * distinct non-null variant on every member, while a look with a unique name may omit its
     * variant. Two looks named "Boxed Crate" with variants "Wooden" and "Wooden" fail at the
     * second.
     */
    private void checkVariants(List<VaultStashConfig.Look> looks) {
        // LinkedHashMap keeps names in first-seen order, so the first oversized family in list
        // order is the one reported.
        Map<String, List<VaultStashConfig.Look>> looksByName = new LinkedHashMap<>();
        for (VaultStashConfig.Look look : looks) {
            looksByName.computeIfAbsent(look.name, name -> new ArrayList<>()).add(look);
        }
        for (List<VaultStashConfig.Look> family : looksByName.values()) {
            if (family.size() > 5) {
                throw invalid("has " + family.size() + " looks named " + family.get(0).name + ", a look has at most 5 variants");
            }
            if (family.size() < 2) {
                continue;
            }
            Set<String> variants = new HashSet<>();
            for (VaultStashConfig.Look look : family) {
                if (look.variant == null || !variants.add(look.variant)) {
                    throw invalid("look " + look.id + " shares the name " + look.name + " with other looks, so it needs a variant of its own");
                }
            }
        }
    }

    private static boolean isRegisteredSound(String sound) {
        // A null id means the string could not be parsed, and the registry lookup is skipped.
        ResourceLocation soundId = ResourceLocation.m_135820_(sound);
        return soundId != null && ForgeRegistries.SOUND_EVENTS.containsKey(soundId);
    }

    /**
     * Accepts only '#' followed by exactly six hex digits in either case and returns the RGB
     * value, from 0 to 0xFFFFFF; anything else, including null, gives -1. For example, "#A1B2C3"
     * gives 10597059 and "#FFFFFF" gives 16777215.
     */
    public static int parseTint(@Nullable String tint) {
        if (tint != null && tint.matches("#[0-9a-fA-F]{6}")) {
            return Integer.parseInt(tint.substring(1), 16);
        }
        return -1;
    }

    private void requireItem(@Nullable Item item, String what) {
        // Rejects null, Items.f_41852_ and any item that ForgeRegistries.ITEMS does not contain.
        if (item == null || item == Items.f_41852_ || !ForgeRegistries.ITEMS.containsValue(item)) {
            throw invalid("names an unknown item as " + what);
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw invalid(...) and the
     * compiler sees that control ends there; messages start with "Config vault_stash.json ".
     */
    private IllegalStateException invalid(String problem) {
        return new IllegalStateException("Config " + getName() + ".json " + problem);
    }

    @Override
    protected void reset() {
        this.categories = new ArrayList<>();

        VaultStashConfig.Category gems = new VaultStashConfig.Category();
        gems.id = "gems";
        gems.name = "Gems";
        gems.icon = Items.f_42415_;
        // The gems the stations ask for: forge, seal and jewel recipes, the enchanter, the sealer and personal vault crafting.
        gems.items.addAll(List.of(Items.f_42415_, ModItems.VAULT_DIAMOND, Items.f_42616_, ModItems.ALEXANDRITE_GEM, ModItems.PAINITE_GEM, ModItems.ECHO_GEM));
        this.categories.add(gems);

        VaultStashConfig.Category materials = new VaultStashConfig.Category();
        materials.id = "materials";
        materials.name = "Materials";
        materials.icon = ModItems.VAULT_ALLOY;
        materials.items.addAll(List.of(ModItems.VAULT_ALLOY, ModItems.VAULT_SCRAP, ModItems.VAULT_PLATING, Items.f_42417_, ModItems.INSCRIPTION_PIECE,
            ModItems.COSMIC_DUST, ModItems.COMPANION_RELIC_FRAGMENT, ModItems.CRYSTAL_SEAL_EMPTY,
            // Card juice for the card forge, ember and vault gold for the ascension forge.
            ModItems.CARD_JUICE, ModItems.EMBER, ModBlocks.VAULT_GOLD));
        this.categories.add(materials);

        VaultStashConfig.Category foci = new VaultStashConfig.Category();
        foci.id = "foci";
        foci.name = "Foci";
        foci.icon = ModItems.WILD_FOCUS;
        // The artisan station's materials.
        ArtisanActions.buttons().forEach(action -> foci.items.add(action.material().m_41720_()));
        this.categories.add(foci);

        this.ladders = new ArrayList<>();
        this.breakdowns = new ArrayList<>();
        this.facetedFocus = Items.f_42127_;
        this.logLines = DEFAULT_LOG_LINES;
        this.logMergeSeconds = DEFAULT_LOG_MERGE_SECONDS;

        this.looks = new VaultStashConfig.Looks();

        VaultStashConfig.Look defaultModel = new VaultStashConfig.Look();
        defaultModel.id = "wooden_boxed";
        defaultModel.name = "Boxed Crate";
        defaultModel.variant = "Wooden";
        defaultModel.tint = "#FFFFFF";
        defaultModel.sound = "the_vault:vault_stash_open_wooden";
        defaultModel.unlock = new VaultStashConfig.Unlock();
        defaultModel.unlock.type = UnlockType.DEFAULT;
        this.looks.models.add(defaultModel);

        // The particle default sets no tint or sound because checkLooks checks those only for
        // model looks.
        VaultStashConfig.Look noParticles = new VaultStashConfig.Look();
        noParticles.id = "none";
        noParticles.name = "No particles";
        noParticles.trail = "";
        noParticles.unlock = new VaultStashConfig.Unlock();
        noParticles.unlock.type = UnlockType.DEFAULT;
        this.looks.particles.add(noParticles);
    }

}
