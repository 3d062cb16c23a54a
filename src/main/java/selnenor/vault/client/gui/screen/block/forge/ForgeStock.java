package selnenor.vault.client.gui.screen.block.forge;

import selnenor.vault.block.entity.base.ForgeRecipeTileEntity;
import selnenor.vault.client.data.ClientForgeRecipesData;
import selnenor.vault.client.gui.screen.canvas.CanvasMaterialsDock;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.container.VaultForgeContainer;
import selnenor.vault.container.spi.CurrencyStockMenu;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * What the Forge knows about the player's stock: the recipes each tab offers, how many of each
 * input is held, how many times each recipe's inputs are covered and which recipes are unlocked.
 */
final class ForgeStock {
    private static final String SCRAP_KEY = CurrencyStockMenu.stockKey(ModItems.VAULT_SCRAP);

    private final VaultForgeContainer menu;

    /** The catalogue each tab draws. */
    private final Map<VaultForgeContainer.Tab, List<VaultForgeRecipe>> recipesByTab = new EnumMap<>(VaultForgeContainer.Tab.class);
    /** The materials line each tab draws, rebuilt with the stock it was counted from. */
    private final Map<VaultForgeContainer.Tab, List<CanvasMaterialsDock.Entry>> dockByTab = new EnumMap<>(VaultForgeContainer.Tab.class);
    /** How many times over each recipe's inputs are covered. */
    private final Map<ResourceLocation, Long> craftable = new HashMap<>();
    /** The non-gear recipes the player can craft, which light up and list first. */
    private final Set<ResourceLocation> unlocked = new HashSet<>();

    /** The stock map the counts below were taken from, compared by identity to know when to recount. */
    @Nullable
    private Map<String, Integer> checkedStock;
    /**
     * Long.MIN_VALUE marks "never counted". The explicit check in refresh is needed because now -
     * Long.MIN_VALUE overflows to a negative number, which would pass the time test and skip the
     * first count.
     */
    private long checkedAtMs = Long.MIN_VALUE;
    /** The scrap held back when the counts were taken. */
    private long scrapHeldBack;
    /** The level the counts were taken at. */
    private int checkedLevel = -1;

    ForgeStock(VaultForgeContainer menu) {
        this.menu = menu;
        for (VaultForgeContainer.Tab tab : VaultForgeContainer.Tab.values()) {
            recipesByTab.put(tab, List.of());
            dockByTab.put(tab, List.of());
        }
    }

    /**
     * Recounts what the held stock affords, unless the stock report, the held-back scrap and the
     * level are unchanged and less than a quarter second has passed since the last count.
     */
    void refresh(long now, long scrapHeldBack) {
        // Recount at least this often even when the stock report is the same object.
        long refreshTimeoutMs = 250;

        Map<String, Integer> stock = menu.getStock();
        int level = ForgeLevelTrack.level();
        // The stock is compared by identity, not equality. A fresh map with equal contents still
        // triggers a recount, while changes made inside the same map wait for the 250 ms timeout
        // unless the scrap or level changed.
        if (stock == checkedStock && checkedAtMs != Long.MIN_VALUE && now - checkedAtMs < refreshTimeoutMs
                && this.scrapHeldBack == scrapHeldBack && checkedLevel == level)
            return;
        Player player = Minecraft.m_91087_().f_91074_;
        // The checked fields are set only after this, so a call without a player leaves everything
        // as it was and the next call tries again.
        if (player == null)
            return;
        this.checkedStock = stock;
        this.checkedAtMs = now;
        this.scrapHeldBack = scrapHeldBack;
        this.checkedLevel = level;

        // The catalogue is rebuilt first because pricing, unlocking and the docks all read
        // recipesByTab.
        splitRecipes();

        // Cleared so that recipes gone from the catalogue do not keep old counts or stay unlocked.
        craftable.clear();
        unlocked.clear();
        for (List<VaultForgeRecipe> page : recipesByTab.values()) {
            for (VaultForgeRecipe recipe : page) {
                // Inputs are priced at the current level.
                craftable.put(recipe.getId(), timesAffordable(recipe.getInputs(level)));
                // Gear recipes never enter the unlocked set, so isUnlocked is false for them.
                if (recipe.getType() != ForgeRecipeType.GEAR && recipe.canCraft(player, 0))
                    unlocked.add(recipe.getId());
            }
        }
        // Unlocked trinkets list first.
        putDiscoveredFirst(VaultForgeContainer.Tab.TRINKETS);
        for (VaultForgeContainer.Tab tab : VaultForgeContainer.Tab.values()) {
            // The docks are built last so they use the new counts, the re-sorted trinket list and
            // the checked level.
            dockByTab.put(tab, buildDock(player, tab));
        }
    }

    private void putDiscoveredFirst(VaultForgeContainer.Tab tab) {
        List<VaultForgeRecipe> ordered = new ArrayList<>(recipesByTab.get(tab));
        // false sorts before true, so unlocked recipes come first. List.sort is stable, so
        // catalogue order holds within each group. This must run after the unlocked set is filled.
        ordered.sort(Comparator.comparing(recipe -> !unlocked.contains(recipe.getId())));
        recipesByTab.put(tab, List.copyOf(ordered));
    }

    private void splitRecipes() {
        Map<VaultForgeContainer.Tab, List<VaultForgeRecipe>> split = new EnumMap<>(VaultForgeContainer.Tab.class);
        for (VaultForgeContainer.Tab tab : VaultForgeContainer.Tab.values())
            split.put(tab, new ArrayList<>());
        ForgeRecipeTileEntity tile = menu.getTile();
        // Without a tile, every tab becomes empty.
        if (tile != null) {
            for (VaultForgeRecipe recipe : ClientForgeRecipesData.getRecipes(tile.getSupportedRecipeTypes())) {
                VaultForgeContainer.Tab tab = tabOf(recipe.getType());
                // Recipe types with no tab are dropped.
                if (tab != null)
                    split.get(tab).add(recipe);
            }
        }
        split.forEach((tab, list) -> recipesByTab.put(tab, List.copyOf(list)));
    }

    @Nullable
    private static VaultForgeContainer.Tab tabOf(ForgeRecipeType type) {
        if (type == ForgeRecipeType.GEAR)
            return VaultForgeContainer.Tab.GEAR;
        if (type == ForgeRecipeType.FORGED_FOCI)
            return VaultForgeContainer.Tab.FOCI;
        if (type == ForgeRecipeType.TRINKET)
            return VaultForgeContainer.Tab.TRINKETS;
        return null;
    }

    List<VaultForgeRecipe> recipes(VaultForgeContainer.Tab tab) {
        // Never null, because the constructor and splitRecipes fill every tab.
        return recipesByTab.get(tab);
    }

    /** The recipe in the tab whose id path matches. */
    Optional<VaultForgeRecipe> recipe(VaultForgeContainer.Tab tab, String path) {
        for (VaultForgeRecipe recipe : recipesByTab.get(tab)) {
            // Only the path is compared, so the namespace is ignored and the first match in tab
            // order wins.
            if (recipe.getId().m_135815_().equals(path))
                return Optional.of(recipe);
        }
        return Optional.empty();
    }

    /** How many times over the inputs cover; 0 for a recipe the stock did not price. */
    long craftable(VaultForgeRecipe recipe) {
        // Before the first refresh, and for recipes outside the catalogue, this is 0.
        return craftable.getOrDefault(recipe.getId(), 0L);
    }

    /** Whether the recipe is unlocked. */
    boolean isUnlocked(VaultForgeRecipe recipe) {
        return unlocked.contains(recipe.getId());
    }

    /** The materials line below a tab. */
    List<CanvasMaterialsDock.Entry> dock(VaultForgeContainer.Tab tab) {
        return dockByTab.get(tab);
    }

    /** How many of the input the menu holds, with the held-back scrap taken off scrap. */
    long count(ItemStack input) {
        long held = menu.countForCost(input);
        if (input.m_41720_() == ModItems.VAULT_SCRAP)
            held = Math.max(0L, held - scrapHeldBack);
        return held;
    }

    /** The scrap available after the held-back amount. */
    long scrap() {
        return count(new ItemStack(ModItems.VAULT_SCRAP));
    }

    /** The inputs the stock does not cover for one craft at the current level. */
    List<ItemStack> missing(VaultForgeRecipe recipe) {
        List<ItemStack> missing = new ArrayList<>();
        for (ItemStack input : recipe.getInputs(ForgeLevelTrack.level())) {
            if (count(input) < input.m_41613_())
                missing.add(input);
        }
        return missing;
    }

    /** How many times over these inputs are covered; 0 when no input has a positive count. */
    private long timesAffordable(List<ItemStack> inputs) {
        long times = Long.MAX_VALUE;
        for (ItemStack input : inputs) {
            // Inputs whose m_41613_ is 0 or less set no limit.
            if (input.m_41613_() <= 0)
                continue;
            // Integer division floors: needing 3 and 5 while holding 10 and 12 gives min(3, 2) =
            // 2.
            times = Math.min(times, count(input) / input.m_41613_());
        }
        // An empty list, or one where every input is skipped, gives 0 rather than Long.MAX_VALUE.
        return times == Long.MAX_VALUE ? 0 : times;
    }

    private List<CanvasMaterialsDock.Entry> buildDock(Player player, VaultForgeContainer.Tab tab) {
        // Every material the tab's recipes spend at the checked level; the Gear tab also lists
        // scrap, noted as used for proficiency.
        List<ItemStack> inputs = new ArrayList<>();
        for (VaultForgeRecipe recipe : recipesByTab.get(tab))
            inputs.addAll(recipe.getInputs(checkedLevel));

        if (tab != VaultForgeContainer.Tab.GEAR) {
            return CanvasMaterialsDock.recipeEntries(player, inputs, this::count);
        }

        // Scrap is added to the inputs so the Gear dock is offered it even when no gear recipe
        // spends it.
        inputs.add(new ItemStack(ModItems.VAULT_SCRAP));
        List<CanvasMaterialsDock.Entry> entries = new ArrayList<>();
        for (CanvasMaterialsDock.Entry entry : CanvasMaterialsDock.recipeEntries(player, inputs, this::count)) {
            if (!entry.key().equals(SCRAP_KEY)) {
                entries.add(entry);
                continue;
            }
            List<Component> lines = new ArrayList<>(entry.sourceLines());
            lines.add(CanvasMaterialsDock.sourceLine("Used for Proficiency"));
            // Only the scrap entry is rebuilt. It keeps its key, icon and total and gains one
            // source line.
            entries.add(new CanvasMaterialsDock.Entry(entry.key(), entry.icon(), entry.total(), lines));
        }
        return List.copyOf(entries);
    }
}
