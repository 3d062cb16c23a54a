package selnenor.vault.container.crystal;

import selnenor.vault.client.data.ClientForgeRecipesData;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.container.CrystalWorkbenchContainer;
import selnenor.vault.container.spi.StationPayment;
import selnenor.vault.event.event.ForgeGearEvent;
import selnenor.vault.gear.crafting.recipe.CrystalSealForgeRecipe;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.util.CoinDefinition;
import selnenor.vault.util.InventoryUtil;
import selnenor.vault.util.SidedHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

/**
 * The crafting part of the Crystal Workbench: one result slot holding one candidate output, fed by
 * either a forge-recipe row (catalysts, inscriptions and crystal seals) or an augment row, and paid
 * for through {@link StationPayment}.
 */
public final class CrystalWorkbenchCraft {
    /** The most crystal seals one seal craft can make. */
    public static final int MOST_SEALS_PER_CRAFT = 64;

    private static final float CRAFT_SOUND_VOLUME = 0.6f;

    private final CrystalWorkbenchContainer menu;
    private final ResultContainer result;
    private @Nullable CrystalWorkbenchTab selectedTab;
    /** Recipe id, or an augment row's theme series id. */
    private String selectedKey = "";
    /** Set after a completed craft, so the next refresh rolls a new result. */
    private boolean rollDue;

    public CrystalWorkbenchCraft(CrystalWorkbenchContainer menu, ResultContainer result) {
        this.menu = menu;
        this.result = result;
    }

    /** The forge recipe type a tab draws from. */
    public static ForgeRecipeType recipeType(CrystalWorkbenchTab tab) {
        // Every other tab maps to CATALYST, AUGMENTS included; selectedRecipe returns before
        // calling this for AUGMENTS.
        return switch (tab) {
            case INSCRIPTIONS -> ForgeRecipeType.INSCRIPTION;
            case OBJECTIVES -> ForgeRecipeType.CRYSTAL_SEAL;
            default -> ForgeRecipeType.CATALYST;
        };
    }

    /**
     * The server view of the catalyst or inscription tab's recipes, in config order. Other tabs
     * give an empty list.
     */
    public static List<VaultForgeRecipe> serverRecipes(CrystalWorkbenchTab tab) {
        List<VaultForgeRecipe> result = new ArrayList<>();
        // OBJECTIVES is left out here because seal recipes are read through sealRecipes.
        if (tab == CrystalWorkbenchTab.CATALYSTS) {
            ModConfigs.CATALYST_RECIPES.getConfigRecipes()
                    .forEach(configRecipe -> result.add(configRecipe.makeRecipe()));
        } else if (tab == CrystalWorkbenchTab.INSCRIPTIONS) {
            ModConfigs.INSCRIPTION_RECIPES.getConfigRecipes()
                    .forEach(configRecipe -> result.add(configRecipe.makeRecipe()));
        }
        return result;
    }

    /** Seal recipes come from a different config than the other recipes. */
    public static List<CrystalSealForgeRecipe> sealRecipes() {
        List<CrystalSealForgeRecipe> result = new ArrayList<>();
        ModConfigs.CRYSTAL_SEAL_RECIPES.getConfigRecipes()
                .forEach(configRecipe -> result.add(configRecipe.makeRecipe()));
        return result;
    }

    /** Catalyst, inscription and seal recipes as the client knows them. */
    public static List<VaultForgeRecipe> clientRecipes(CrystalWorkbenchTab tab) {
        if (tab != CrystalWorkbenchTab.CATALYSTS && tab != CrystalWorkbenchTab.INSCRIPTIONS
                && tab != CrystalWorkbenchTab.OBJECTIVES) {
            return List.of();
        }
        // For OBJECTIVES this yields the seal recipes, through recipeType.
        return ClientForgeRecipesData.getRecipes(List.of(recipeType(tab)));
    }

    /**
     * One stack of every material any forge or augment recipe on the station takes, deduped by
     * item, coins excluded.
     */
    public static List<ItemStack> everyMaterial() {
        Map<Item, ItemStack> byItem = new LinkedHashMap<>();
        // Catalysts, then inscriptions, then seals, then augment costs. putIfAbsent keeps the
        // first stack seen for each item, so a count is that first recipe's count, not a total.
        for (CrystalWorkbenchTab tab : List.of(CrystalWorkbenchTab.CATALYSTS, CrystalWorkbenchTab.INSCRIPTIONS)) {
            for (VaultForgeRecipe recipe : serverRecipes(tab)) {
                recipe.getInputs().forEach(input -> byItem.putIfAbsent(input.m_41720_(), input));
            }
        }
        for (VaultForgeRecipe recipe : sealRecipes()) {
            recipe.getInputs().forEach(input -> byItem.putIfAbsent(input.m_41720_(), input));
        }
        CrystalWorkbenchAugments.everyCost().forEach(input -> byItem.putIfAbsent(input.m_41720_(), input));
        // Coins are removed after deduping.
        return CoinDefinition.withoutCoins(new ArrayList<>(byItem.values()));
    }

    public @Nullable CrystalWorkbenchTab selectedTab() {
        return selectedTab;
    }

    public String selectedKey() {
        return selectedKey;
    }

    public boolean isSelected(CrystalWorkbenchTab tab, String key) {
        return tab == selectedTab && key.equals(selectedKey);
    }

    /**
     * Choose a line and, on the server, roll its result.
     *
     * <p>Non-crafting tabs are ignored rather than cleared, so the current selection stays.
     */
    public void select(Player selector, CrystalWorkbenchTab tab, String key) {
        // Returns before touching any field, so the result is not re-rolled either.
        if (!tab.crafts()) {
            return;
        }
        this.selectedTab = tab;
        this.selectedKey = key;
        // On the client only the selection is recorded; the result slot is filled by the server
        // roll alone.
        if (selector instanceof ServerPlayer player) {
            roll(player);
        }
    }

    /** Re-roll the result if a roll is due. */
    public void refreshIfDue(ServerPlayer player) {
        if (this.rollDue) {
            roll(player);
        }
    }

    private void roll(ServerPlayer player) {
        // The flag is cleared before filling, so a later refreshIfDue doesn't roll again.
        this.rollDue = false;
        // Slot 0 is overwritten even with an empty stack, so an uncraftable selection clears a
        // stale result.
        this.result.m_6836_(0, this.createResult(player));
    }

    private ItemStack createResult(ServerPlayer player) {
        if (this.selectedTab == null || this.selectedKey.isEmpty()) {
            return ItemStack.f_41583_;
        }
        if (this.selectedTab == CrystalWorkbenchTab.AUGMENTS) {
            return CrystalWorkbenchAugments.isCraftableBy(player, this.selectedKey)
                    ? CrystalWorkbenchAugments.result(this.selectedKey)
                    : ItemStack.f_41583_;
        }
        VaultForgeRecipe recipe = this.selectedRecipe();
        int level = SidedHelper.getVaultLevel(player);
        // The output is made with no inputs at the player's vault level; an empty stack stands for
        // a refused recipe.
        return recipe != null && recipe.canCraft(player, level)
                ? recipe.createOutput(List.of(), player, level)
                : ItemStack.f_41583_;
    }

    /** The forge recipe the current selection names, when it is one. */
    public @Nullable VaultForgeRecipe selectedRecipe() {
        if (this.selectedTab == null || this.selectedTab == CrystalWorkbenchTab.AUGMENTS
                || this.selectedKey.isEmpty()) {
            return null;
        }
        // A key that doesn't parse gives null, and so no recipe.
        ResourceLocation id = ResourceLocation.m_135820_(this.selectedKey);
        return id == null ? null : recipeType(this.selectedTab).getRecipe(id);
    }

    /** What one craft of the selection costs, whichever kind of row it is. */
    public List<ItemStack> selectedCosts() {
        // With no tab selected this falls through to selectedRecipe, which gives null, so the cost
        // list is empty.
        if (this.selectedTab == CrystalWorkbenchTab.AUGMENTS) {
            return CrystalWorkbenchAugments.cost(this.selectedKey);
        }
        VaultForgeRecipe recipe = this.selectedRecipe();
        return recipe == null ? List.of() : recipe.getInputs();
    }

    /**
     * Whether the player could pay for one craft of the selection right now.
     */
    public boolean canAffordSelected(Player taker) {
        if (this.selectedTab == null) {
            return false;
        }
        List<ItemStack> costs = this.selectedCosts();
        // The server counts what the player holds now; the client count is also handed the menu.
        return taker instanceof ServerPlayer player
                ? StationPayment.affordableTimesNow(player, costs) >= 1
                : StationPayment.affordableTimes(taker, menu, costs) >= 1;
    }

    /** Whether the result slot may be taken by the player right now. */
    public boolean canTake(Player taker) {
        // A result must be present and affordable; one alone isn't enough.
        return !this.result.m_8020_(0).m_41619_() && this.canAffordSelected(taker);
    }

    /** Charge the costs for a taken result on the server. False means nothing was spent. */
    public boolean charge(Player taker) {
        if (taker instanceof ServerPlayer player) {
            // Augment rows are checked again at take time, because discovery or level may have
            // changed since the roll. Recipe rows aren't checked again here.
            if (this.selectedTab == CrystalWorkbenchTab.AUGMENTS
                    && !CrystalWorkbenchAugments.isCraftableBy(player, this.selectedKey)) {
                return false;
            }
            return StationPayment.pay(player, this.selectedCosts(), 1);
        }
        // Off the server nothing is paid, and true lets the client-side take go ahead.
        return true;
    }

    /**
     * Finish a taken craft: post the forge event for recipe rows, play the crafting sound, roll the
     * next result and refresh the stock.
     */
    public void afterTaken(Player taker) {
        if (!(taker instanceof ServerPlayer player)) {
            return;
        }
        VaultForgeRecipe recipe = this.selectedRecipe();
        if (recipe != null) {
            // Posted before the re-roll, while the selection still names the recipe just crafted.
            MinecraftForge.EVENT_BUS.post(new ForgeGearEvent(player, recipe));
        }
        player.f_19853_.m_5594_(null, player.m_142538_(), SoundEvents.f_12471_,
                SoundSource.PLAYERS, CRAFT_SOUND_VOLUME, 1f);
        this.rollDue = true;
        this.roll(player);
        // Stock is refreshed last, after payment and the new roll.
        this.menu.refreshStock(player);
    }

    /**
     * Craft crystal seals from a seal recipe straight into the player's inventory.
     * {@code max} makes up to {@link #MOST_SEALS_PER_CRAFT}, limited by inventory room and by how
     * many crafts the player can afford; otherwise one. Whatever doesn't fit is dropped.
     */
    public void craftSeal(ServerPlayer player, ResourceLocation recipeId, boolean max) {
        CrystalSealForgeRecipe recipe = ModConfigs.CRYSTAL_SEAL_RECIPES.getRecipe(recipeId);
        if (recipe == null || !recipe.canCraft(player, SidedHelper.getVaultLevel(player))) {
            return;
        }
        // One output is built and only its count changes later, so every seal in a batch is a copy
        // of one roll. It is built at level 0, unlike createResult.
        ItemStack prototype = recipe.createOutput(List.of(), player, 0);
        // For example: max with room for 40 gives a limit of 40. Without max it gives 1, or 0 when
        // there is no room.
        int limit = Math.min(max ? MOST_SEALS_PER_CRAFT : 1,
                InventoryUtil.roomFor(player.m_150109_(), prototype));
        // For example: a limit of 40 with 12 affordable crafts gives 12 crafts.
        int times = Math.min(limit, StationPayment.affordableTimesNow(player, recipe.getInputs()));
        if (!StationPayment.pay(player, recipe.getInputs(), times)) {
            return;
        }
        // The count is set only after payment succeeds, so the stack matches what was paid for.
        prototype.m_41764_(times);
        this.menu.moveIntoInventory(prototype);
        // Whatever moveIntoInventory couldn't place stays in prototype and is dropped here.
        if (!prototype.m_41619_()) {
            player.m_36176_(prototype, false);
        }
        // One event per batch, however many seals were made.
        MinecraftForge.EVENT_BUS.post(new ForgeGearEvent(player, recipe));
        player.f_19853_.m_5594_(null, player.m_142538_(), SoundEvents.f_12471_,
                SoundSource.PLAYERS, CRAFT_SOUND_VOLUME, 1f);
        this.menu.refreshStock(player);
    }

    /** One shift-click out of the result slot: needs room and a successful charge. */
    public void quickMoveOut(Player taker, Slot resultSlot) {
        ItemStack stack = resultSlot.m_7993_();
        // Charging comes last, so nothing is paid when the slot can't be picked up or there's no
        // room. Room for one item is enough to pass.
        if (!resultSlot.m_8010_(taker) || InventoryUtil.roomFor(taker.m_150109_(), stack) < 1
                || !this.charge(taker)) {
            return;
        }
        // Copy first: the slot is emptied next, and the copy is what goes into the inventory.
        ItemStack taken = stack.m_41777_();
        resultSlot.m_5852_(ItemStack.f_41583_);
        this.menu.moveIntoInventory(taken);
        // This re-rolls the now-empty slot for the same selection.
        this.afterTaken(taker);
    }

}
