/*
 * Registers the mod's content with the JEI recipe viewer as a plugin. JEI calls the register
 * methods in phases: NBT-aware item subtypes first, then categories, catalysts and recipes, then
 * GUI handlers, and finally onRuntimeAvailable. Each custom RecipeType constant is used three
 * times, as a category in registerCategories, as catalyst items in registerRecipeCatalysts and as
 * recipe pages in registerRecipes, so a new type must be added in all three places. Most pages are
 * weighted loot tables built from ModConfigs pools. The four level-dependent types go through
 * levelFollowingPages: they are built for the current vault level at registration, and the runtime
 * is handed over once JEI is ready.
 */
package selnenor.vault.integration.jei;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.helper.RecipeViewerLink;
import selnenor.vault.client.gui.screen.CardDeckScreen;
import selnenor.vault.client.gui.screen.CompanionHomeScreen;
import selnenor.vault.client.gui.screen.TommyTradeScreen;
import selnenor.vault.client.gui.screen.block.PersonalVaultCatalystScreen;
import selnenor.vault.client.gui.screen.block.PersonalVaultCraftingScreen;
import selnenor.vault.client.gui.screen.block.PersonalVaultScreen;
import selnenor.vault.client.gui.screen.block.UnboxingStationScreen;
import selnenor.vault.client.gui.screen.block.UniqueWardrobeScreen;
import selnenor.vault.client.gui.screen.block.VaultStorageChestScreen;
import selnenor.vault.client.gui.screen.block.alchemy.AlchemyArchiveScreen;
import selnenor.vault.client.gui.screen.block.alchemy.AlchemyStationScreen;
import selnenor.vault.client.gui.screen.block.artisan.ArtisanStationScreen;
import selnenor.vault.client.gui.screen.block.cardbinder.CardBinderScreen;
import selnenor.vault.client.gui.screen.block.cardforge.CardForgeScreen;
import selnenor.vault.client.gui.screen.block.crystal.CrystalWorkbenchScreen;
import selnenor.vault.client.gui.screen.block.forge.VaultForgeScreen;
import selnenor.vault.client.gui.screen.block.skillaltar.SkillAltarScreen;
import selnenor.vault.client.gui.screen.block.toolstation.ToolStationScreen;
import selnenor.vault.client.gui.screen.canvas.CanvasContainerScreen;
import selnenor.vault.client.gui.screen.greed.GreedTraderScreen;
import selnenor.vault.client.gui.screen.player.AbstractSkillTabElementContainerScreen;
import selnenor.vault.config.OmegaSoulShardConfig;
import selnenor.vault.config.SoulShardConfig;
import selnenor.vault.config.altar.entry.AltarIngredientEntry;
import selnenor.vault.config.bounty.BountyBoardConfig;
import selnenor.vault.config.bounty.BountyBoardRewardsConfig;
import selnenor.vault.config.entry.LevelEntryMap;
import selnenor.vault.config.entry.vending.ProductEntry;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.integration.jei.lootbox.WeightedListJEI;
import selnenor.vault.integration.jei.lootbox.WeightedListJEICategory;
import selnenor.vault.integration.jei.lootinfo.LootInfoFactory;
import selnenor.vault.integration.jei.lootinfo.LootInfoGroupDefinitionRegistry;
import selnenor.vault.integration.jei.lootinfo.LootInfoRecipeCategory;
import selnenor.vault.integration.jei.lootinfo.LootWhereRecipeCategory;
import selnenor.vault.integration.jei.materialbox.MaterialBoxJEI;
import selnenor.vault.integration.jei.materialbox.MaterialBoxJEICategory;
import selnenor.vault.item.BasicMobEggItem;
import selnenor.vault.item.tool.Pulverizing;
import selnenor.vault.item.tool.Smelting;
import selnenor.vault.item.tool.ToolType;
import selnenor.vault.recipe.anvil.AnvilRecipes;
import selnenor.vault.util.SidedHelper;
import selnenor.vault.util.data.WeightedList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

@JeiPlugin
public class IntegrationJEI implements IModPlugin {
   /**
    * Every custom type lives in the "the_vault" namespace with its own path. Each one holds
    * WeightedListJEI pages, so a single generic category class can draw all of them.
    */
   private static final RecipeType<WeightedListJEI> MYSTERY_EGG_TYPE = RecipeType.create("the_vault", "mystery_egg", WeightedListJEI.class);
   private static final RecipeType<WeightedListJEI> MYSTERY_HOSTILE_EGG_TYPE = RecipeType.create(
      "the_vault", "mystery_hostile_egg", WeightedListJEI.class
   );
   private static final RecipeType<WeightedListJEI> VAULT_HOSTILE_EGG_TYPE = RecipeType.create(
      "the_vault", "vault_hostile_egg", WeightedListJEI.class
   );
   private static final RecipeType<WeightedListJEI> MOD_BOX_TYPE = RecipeType.create("the_vault", "mod_box", WeightedListJEI.class);
   private static final RecipeType<WeightedListJEI> BLACK_MARKET_TYPE = RecipeType.create(
      "the_vault", "black_market", WeightedListJEI.class
   );
   private static final RecipeType<WeightedListJEI> OMEGA_BLACK_MARKET_TYPE = RecipeType.create(
      "the_vault", "omega_black_market", WeightedListJEI.class
   );
   private static final RecipeType<WeightedListJEI> BOUNTY_REWARD_TYPE = RecipeType.create(
      "the_vault", "bounty_reward", WeightedListJEI.class
   );
   private static final RecipeType<WeightedListJEI> VAULT_ALTAR_INGREDIENT_TYPE = RecipeType.create(
      "the_vault", "vault_altar_ingredients", WeightedListJEI.class
   );
   private static final RecipeType<WeightedListJEI> EXOTIC_ALTAR_INGREDIENT_TYPE = RecipeType.create(
      "the_vault", "exotic_vault_altar_ingredients", WeightedListJEI.class
   );
   /**
    * Maps each level-dependent recipe type to a function from vault level to its pages.
    * registerRecipes asks it to register one type at a time for the player's level, and
    * onRuntimeAvailable passes it the JEI runtime. Both altar entries share altarIngredientRecipes
    * and differ only in which level table of VAULT_ALTAR_INGREDIENTS they read.
    */
   private final LevelFollowingRecipePages levelFollowingPages = new LevelFollowingRecipePages()
      .add(MaterialBoxJEICategory.RECIPE_TYPE, MaterialBoxJEI::createRecipes)
      .add(BOUNTY_REWARD_TYPE, IntegrationJEI::bountyRewardRecipes)
      .add(VAULT_ALTAR_INGREDIENT_TYPE, level -> altarIngredientRecipes(ModConfigs.VAULT_ALTAR_INGREDIENTS.getLEVELS(), level))
      .add(EXOTIC_ALTAR_INGREDIENT_TYPE, level -> altarIngredientRecipes(ModConfigs.VAULT_ALTAR_INGREDIENTS.getExoticLevels(), level));

   /**
    * Items in this list are split into separate JEI entries by their NBT, so stacks of the same
    * item with different data appear as distinct ingredients. JEWEL and TOOL instead get
    * interpreters that key on chosen parts of the stack.
    */
   public void registerItemSubtypes(ISubtypeRegistration registration) {
      registration.useNbtForSubtypes(
         new Item[]{
            ModItems.RESPEC_FLASK,
            ModItems.FACETED_FOCUS,
            ModItems.TRINKET,
            ModItems.ETCHING,
            ModItems.GOD_BLESSING,
            ModItems.AUGMENT,
            ModBlocks.ASHIUM_ORE.m_5456_(),
            ModBlocks.ALEXANDRITE_ORE.m_5456_(),
            ModBlocks.BENITOITE_ORE.m_5456_(),
            ModBlocks.BLACK_OPAL_ORE.m_5456_(),
            ModBlocks.BOMIGNITE_ORE.m_5456_(),
            ModBlocks.ECHO_ORE.m_5456_(),
            ModBlocks.GORGINITE_ORE.m_5456_(),
            ModBlocks.ISKALLIUM_ORE.m_5456_(),
            ModBlocks.LARIMAR_ORE.m_5456_(),
            ModBlocks.PAINITE_ORE.m_5456_(),
            ModBlocks.PETZANITE_ORE.m_5456_(),
            ModBlocks.PUFFIUM_ORE.m_5456_(),
            ModBlocks.SPARKLETINE_ORE.m_5456_(),
            ModBlocks.TUBIUM_ORE.m_5456_(),
            ModBlocks.UPALINE_ORE.m_5456_(),
            ModBlocks.WUTODIE_ORE.m_5456_(),
            ModBlocks.XENIUM_ORE.m_5456_(),
            ModBlocks.PLACEHOLDER.m_5456_(),
            ModBlocks.HERALD_TROPHY_BLOCK_ITEM,
            ModBlocks.SOUL_PLAQUE_BLOCK_ITEM,
            ModBlocks.GOD_ALTAR.m_5456_(),
            ModItems.TITLE_SCROLL,
            ModItems.ANTIQUE,
            ModItems.CARD_DECK,
            ModBlocks.MARKER_BLOCK.m_5456_(),
            ModItems.SIGIL
         }
      );
      // Builds a jewel's subtype key from the set of its affix attribute names, not their values.
      // The names are sorted and joined with dots, so affixes read as b, a, a give the key "a.b",
      // and jewels with the same affix kinds share one entry whatever their rolls. A jewel with no
      // affixes gets the empty key.
      registration.registerSubtypeInterpreter(VanillaTypes.ITEM_STACK, ModItems.JEWEL, (stack, context) -> {
         VaultGearData data = VaultGearData.read(stack);
         Set<String> modifiers = new HashSet<>();

         // The HashSet drops repeated attributes, and the sort that follows makes the key
         // independent of affix order.
         for (VaultGearModifier<?> modifier : data.getAllModifierAffixes()) {
            modifiers.add(modifier.getAttribute().getRegistryName().toString());
         }

         List<String> sorted = new ArrayList<>(modifiers);
         Collections.sort(sorted);
         return String.join(".", sorted);
      });
      // A tool whose ToolType cannot be resolved gets the empty key, so all such tools fall into
      // one entry.
      registration.registerSubtypeInterpreter(VanillaTypes.ITEM_STACK, ModItems.TOOL, (stack, context) -> {
         ToolType type = ToolType.of(stack);
         return type == null ? "" : type.getId();
      });
   }

   /**
    * Catalysts are the items JEI shows as the makers or sources of a recipe type. One item may
    * serve several types, and one type may have several items.
    */
   public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
      registration.addRecipeCatalyst(new ItemStack(ModBlocks.VAULT_RECYCLER), new RecipeType[]{VaultRecyclerRecipeJEICategory.RECIPE_TYPE});
      registration.addRecipeCatalyst(new ItemStack(ModItems.MATERIAL_BOX), new RecipeType[]{MaterialBoxJEICategory.RECIPE_TYPE});
      registration.addRecipeCatalyst(new ItemStack(ModItems.MYSTERY_EGG), new RecipeType[]{MYSTERY_EGG_TYPE});
      registration.addRecipeCatalyst(new ItemStack(ModItems.MYSTERY_HOSTILE_EGG), new RecipeType[]{MYSTERY_HOSTILE_EGG_TYPE});
      registration.addRecipeCatalyst(new ItemStack(ModItems.VAULT_HOSTILE_EGG), new RecipeType[]{VAULT_HOSTILE_EGG_TYPE});
      registration.addRecipeCatalyst(new ItemStack(ModItems.MOD_BOX), new RecipeType[]{MOD_BOX_TYPE});
      registration.addRecipeCatalyst(new ItemStack(ModBlocks.BLACK_MARKET), new RecipeType[]{BLACK_MARKET_TYPE});
      // The same Black Market block is the catalyst for both the normal and the omega trade pools.
      registration.addRecipeCatalyst(new ItemStack(ModBlocks.BLACK_MARKET), new RecipeType[]{OMEGA_BLACK_MARKET_TYPE});
      registration.addRecipeCatalyst(new ItemStack(ModBlocks.BOUNTY_BLOCK), new RecipeType[]{BOUNTY_REWARD_TYPE});
      // Both the altar block and VAULT_ROCK are catalysts for the regular altar pages and for the
      // exotic altar pages.
      registration.addRecipeCatalyst(new ItemStack(ModBlocks.VAULT_ALTAR), new RecipeType[]{VAULT_ALTAR_INGREDIENT_TYPE});
      registration.addRecipeCatalyst(new ItemStack(ModItems.VAULT_ROCK), new RecipeType[]{VAULT_ALTAR_INGREDIENT_TYPE});
      registration.addRecipeCatalyst(new ItemStack(ModBlocks.VAULT_ALTAR), new RecipeType[]{EXOTIC_ALTAR_INGREDIENT_TYPE});
      registration.addRecipeCatalyst(new ItemStack(ModItems.VAULT_ROCK), new RecipeType[]{EXOTIC_ALTAR_INGREDIENT_TYPE});
      LootInfoGroupDefinitionRegistry.get()
         .values()
         .forEach(definition -> {
            // A definition gets a catalyst only when its recipe type is set and its stack passes
            // the check. Its category is still added in registerCategories whatever this check
            // returns.
            if (!definition.itemStack().m_41619_() && definition.recipeType() != null) {
               registration.addRecipeCatalyst(definition.itemStack(), new RecipeType[]{definition.recipeType()});
            }
         });
      // Pulverizing and Smelting are called here, in registerCategories and in registerRecipes,
      // each time with that phase's registration object, so each class must take part in all three
      // phases.
      Pulverizing.register(registration);
      Smelting.register(registration);
   }

   public void registerCategories(IRecipeCategoryRegistration registration) {
      IJeiHelpers jeiHelpers = registration.getJeiHelpers();
      IGuiHelper guiHelper = jeiHelpers.getGuiHelper();
      // JEI asks for categories before recipes, so every type that gets recipes in registerRecipes
      // must have its category added here first.
      registration.addRecipeCategories(new IRecipeCategory[]{new VaultRecyclerRecipeJEICategory(guiHelper)});
      registration.addRecipeCategories(new IRecipeCategory[]{new MaterialBoxJEICategory(guiHelper)});
      // Each WeightedListJEICategory binds one recipe type to its icon stack and a fixed English
      // title.
      registration.addRecipeCategories(new IRecipeCategory[]{new WeightedListJEICategory(guiHelper, MYSTERY_EGG_TYPE, new ItemStack(ModItems.MYSTERY_EGG), new TextComponent("Mystery Egg"))});
      registration.addRecipeCategories(new IRecipeCategory[]{new WeightedListJEICategory(guiHelper, MYSTERY_HOSTILE_EGG_TYPE, new ItemStack(ModItems.MYSTERY_HOSTILE_EGG), new TextComponent("Hostile Mystery Egg"))});
      registration.addRecipeCategories(new IRecipeCategory[]{new WeightedListJEICategory(guiHelper, VAULT_HOSTILE_EGG_TYPE, new ItemStack(ModItems.VAULT_HOSTILE_EGG), new TextComponent("Vault Hostile Egg"))});
      registration.addRecipeCategories(new IRecipeCategory[]{new WeightedListJEICategory(guiHelper, MOD_BOX_TYPE, new ItemStack(ModItems.MOD_BOX), new TextComponent("Mod Box"))});
      registration.addRecipeCategories(new IRecipeCategory[]{new WeightedListJEICategory(guiHelper, BLACK_MARKET_TYPE, new ItemStack(ModBlocks.BLACK_MARKET), new TextComponent("Black Market"))});
      registration.addRecipeCategories(new IRecipeCategory[]{new WeightedListJEICategory(guiHelper, OMEGA_BLACK_MARKET_TYPE, new ItemStack(ModBlocks.BLACK_MARKET), new TextComponent("Omega Black Market"))});
      // This category's icon is VAULT_CRATE_BOUNTY, while its catalyst in registerRecipeCatalysts
      // is BOUNTY_BLOCK.
      registration.addRecipeCategories(new IRecipeCategory[]{new WeightedListJEICategory(guiHelper, BOUNTY_REWARD_TYPE, new ItemStack(ModBlocks.VAULT_CRATE_BOUNTY), new TextComponent("Bounty Rewards"))});
      registration.addRecipeCategories(new IRecipeCategory[]{new WeightedListJEICategory(guiHelper, VAULT_ALTAR_INGREDIENT_TYPE, new ItemStack(ModItems.VAULT_ROCK), new TextComponent("Vault Crystal"))});
      registration.addRecipeCategories(new IRecipeCategory[]{new WeightedListJEICategory(guiHelper, EXOTIC_ALTAR_INGREDIENT_TYPE, new ItemStack(ModItems.VAULT_ROCK), new TextComponent("Exotic Altar Items"))});
      // Adds one loot-info category per registered group definition, using that definition's type,
      // icon and title.
      LootInfoGroupDefinitionRegistry.get()
         .values()
         .forEach(definition -> registration.addRecipeCategories(new IRecipeCategory[]{new LootInfoRecipeCategory(guiHelper, definition.recipeType(), definition.itemStack(), definition.titleComponent())}));
      registration.addRecipeCategories(new IRecipeCategory[]{new LootWhereRecipeCategory(guiHelper)});
      Pulverizing.register(registration);
      Smelting.register(registration);
   }

   /**
    * Builds the recipe pages for every category. The player's vault level, or 0 when there is no
    * client player, picks which level-dependent pages are shown.
    */
   public void registerRecipes(IRecipeRegistration registration) {
      AnvilRecipes.registerJEI(registration);
      // Objects.requireNonNull throws when this client field is null, which stops registration
      // before the recycler recipes are added. The result of the chained call is discarded.
      Objects.requireNonNull(Minecraft.m_91087_().f_91073_).m_7465_();
      List<VaultRecyclerRecipeJEI> recipes = VaultRecyclerRecipeJEI.getRecipeList();
      registration.addRecipes(VaultRecyclerRecipeJEICategory.RECIPE_TYPE, recipes);
      int playerLevel;
      if (Minecraft.m_91087_().f_91074_ != null) {
         playerLevel = SidedHelper.getVaultLevel(Minecraft.m_91087_().f_91074_);
      } else {
         playerLevel = 0;
      }

      // Material box pages are produced by MaterialBoxJEI::createRecipes for the level given here.
      this.levelFollowingPages.register(registration, playerLevel, MaterialBoxJEICategory.RECIPE_TYPE);
      // The three egg pools map straight to pages, and each page shows the stack its ProductEntry
      // generates.
      registration.addRecipes(MYSTERY_EGG_TYPE, WeightedListJEI.fromWeightedList(ModConfigs.MYSTERY_EGG.POOL, p -> p.generateItemStack()));
      registration.addRecipes(
         MYSTERY_HOSTILE_EGG_TYPE, WeightedListJEI.fromWeightedList(ModConfigs.MYSTERY_HOSTILE_EGG.POOL, p -> p.generateItemStack())
      );
      registration.addRecipes(VAULT_HOSTILE_EGG_TYPE, WeightedListJEI.fromWeightedList(ModConfigs.VAULT_HOSTILE_EGG.POOL, ProductEntry::generateItemStack));
      WeightedList<ProductEntry> modBoxPool = new WeightedList<>();
      // Each entry's weight is scaled by its mod's weight, clamped to the int range
      ModConfigs.MOD_BOX.POOL.values().forEach(pool -> {
         int modWeight = Math.max(0, pool.getWeight());
         if (modWeight != 0) {
            pool.getEntries().forEach(entry -> {
               if (entry.weight <= 0) {
                  return;
               }

               long combinedWeight = (long)modWeight * entry.weight;
               int clampedWeight = combinedWeight > 2147483647L ? Integer.MAX_VALUE : (int)combinedWeight;
               modBoxPool.add(entry.value, clampedWeight);
            });
         }
      });
      registration.addRecipes(MOD_BOX_TYPE, WeightedListJEI.fromWeightedList(modBoxPool, p -> p.generateItemStack()));
      // Shard trades from all trade groups are flattened into one pool with their own weights. A
      // trade listed in two groups is added twice.
      WeightedList<SoulShardConfig.ShardTrade> bmPool = new WeightedList<>();
      ModConfigs.SOUL_SHARD
         .getTrades()
         .forEach(t -> t.getShardTrades().forEach(e -> bmPool.add(e.value, e.weight)));
      WeightedList<OmegaSoulShardConfig.ShardTrade> omegaPool = new WeightedList<>();
      ModConfigs.OMEGA_SOUL_SHARD
         .getTrades()
         .forEach(t -> t.getShardTrades().forEach(e -> omegaPool.add(e.value, e.weight)));
      // Black market pages display each trade's item.
      registration.addRecipes(BLACK_MARKET_TYPE, WeightedListJEI.fromWeightedList(bmPool, st -> st.getItem()));
      registration.addRecipes(OMEGA_BLACK_MARKET_TYPE, WeightedListJEI.fromWeightedList(omegaPool, st -> st.getItem()));
      this.levelFollowingPages.register(registration, playerLevel, BOUNTY_REWARD_TYPE);

      // The altar tables are read inside a try block, so a bad config is logged and the rest of
      // the registration goes on. If the regular table throws, the exotic pages are not registered
      // either.
      try {
         this.levelFollowingPages.register(registration, playerLevel, VAULT_ALTAR_INGREDIENT_TYPE);
         this.levelFollowingPages.register(registration, playerLevel, EXOTIC_ALTAR_INGREDIENT_TYPE);
      } catch (Exception e) {
         VaultMod.LOGGER.error("Failed reading altar ingredient config", e);
      }

      // Each loot-info group's pages are built from its resource location key and filed under that
      // definition's recipe type.
      LootInfoGroupDefinitionRegistry.get()
         .forEach((resourceLocation, definition) -> registration.addRecipes(definition.recipeType(), LootInfoFactory.create(resourceLocation)));
      registration.addRecipes(LootWhereRecipeCategory.RECIPE_TYPE, LootWhereRecipeCategory.pages());
      IVanillaRecipeFactory vanillaRecipeFactory = registration.getVanillaRecipeFactory();
      // Anvil recipes are built with JEI's vanilla factory and shown in JEI's own anvil category,
      // apart from the AnvilRecipes.registerJEI call at the start.
      registration.addRecipes(RecipeTypes.ANVIL, AnvilRecipesJEI.getAnvilRecipes(vanillaRecipeFactory));
      Pulverizing.register(registration);
      Smelting.register(registration);
      IIngredientManager ingredientManager = registration.getIngredientManager();
      // Adds the deck socket variants before any hiding, so they exist as ingredients even though
      // they are not default entries.
      this.addDeckSocketIngredients(ingredientManager);
      // These blocks and items are removed from the ingredient list. Each is wrapped in a fresh
      // single-item stack, so only entries equal to that plain stack are targeted.
      List<ItemStack> itemsToHide = Stream.of(
            ModBlocks.ALTAR_CHEST_ITEM_PLACEABLE,
            ModBlocks.ENIGMA_CHEST_ITEM_PLACEABLE,
            ModBlocks.FLESH_CHEST_ITEM_PLACEABLE,
            ModBlocks.GILDED_CHEST_ITEM_PLACEABLE,
            ModBlocks.HARDENED_CHEST_ITEM_PLACEABLE,
            ModBlocks.LIVING_CHEST_ITEM_PLACEABLE,
            ModBlocks.ORNATE_CHEST_ITEM_PLACEABLE,
            ModBlocks.TREASURE_CHEST_ITEM_PLACEABLE,
            ModBlocks.WOODEN_CHEST_ITEM_PLACEABLE,
            ModBlocks.SOUL_PLAQUE_BLOCK_ITEM,
            ModBlocks.PLAYER_CUSTOMISATION_STATION,
            ModBlocks.CARD_ESSENCE_EXTRACTOR,
            ModBlocks.GREED_CAULDRON,
            ModBlocks.VOID_CRUCIBLE,
            ModItems.VOID_STONE,
            ModItems.SOUL_FLAME,
            ModItems.BOSS_RUNE,
            ModItems.BOTTLE,
            ModItems.GREEDY_SPARK,
            ModItems.GREED_BOX,
            ModItems.VAULT_ALLOY,
            ModItems.IDENTIFICATION_TOME
         )
         .<ItemStack>map(ItemStack::new)
         .toList();
      ingredientManager.removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, itemsToHide);
      // Also hides every mob egg that no egg pool can give.
      ingredientManager.removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, mobEggsPlayersCannotGet());
   }

   /**
    * Merges bounty rewards of every rarity that are open at vaultLevel into one weighted pool. A
    * null or failing stack is skipped. The same stack offered under several rarities is added once
    * per rarity with that rarity's weight.
    */
   private static List<WeightedListJEI> bountyRewardRecipes(int vaultLevel) {
      WeightedList<ItemStack> bountyPool = new WeightedList<>();

      for (VaultGearRarity rarity : BountyBoardConfig.REWARD_RARITIES) {
         // Integer.MAX_VALUE is passed as the third bound, so no upper limit is applied beyond
         // vaultLevel.
         for (BountyBoardRewardsConfig.Entry entry : ModConfigs.BOUNTY_BOARD_REWARDS.getRewardsOpenFor(rarity, vaultLevel, Integer.MAX_VALUE)) {
            if (entry.getItemStack() != null && !entry.getItemStack().m_41619_()) {
               bountyPool.add(entry.getItemStack(), entry.getWeight());
            }
         }
      }

      return WeightedListJEI.fromWeightedList(bountyPool, stack -> stack);
   }

   /**
    * Merges every named ingredient pool in the table's entry for vaultLevel into one weighted
    * list. When the table has no entry for that level, the empty map gives an empty list of pages
    * instead of an error.
    */
   private static List<WeightedListJEI> altarIngredientRecipes(
      LevelEntryMap<Map<String, WeightedList<AltarIngredientEntry>>> table, int vaultLevel
   ) {
      WeightedList<AltarIngredientEntry> merged = new WeightedList<>();
      table.getForLevel(vaultLevel).orElse(Collections.emptyMap()).values().forEach(pool -> pool.forEach(entry -> merged.add(entry.value, entry.weight)));
      // Each ingredient is shown by the first of its items. An ingredient with no items maps to
      // the ItemStack constant, so a page is still made for it.
      return WeightedListJEI.fromWeightedList(merged, ingredient -> ingredient.getItems().isEmpty() ? ItemStack.f_41583_ : ingredient.getItems().get(0));
   }

   /**
    * Gathers the items of the three egg pools into a set, then returns a stack for every
    * registered BasicMobEggItem outside that set. Eggs that appear only in other pools, such as
    * the mod box, are still returned and therefore hidden.
    */
   private static List<ItemStack> mobEggsPlayersCannotGet() {
      Set<Item> eggsFromEggPools = Stream.of(ModConfigs.MYSTERY_EGG.POOL, ModConfigs.MYSTERY_HOSTILE_EGG.POOL, ModConfigs.VAULT_HOSTILE_EGG.POOL)
         .flatMap(Collection::stream)
         .map(entry -> entry.value.getItem())
         .collect(Collectors.toSet());
      return ForgeRegistries.ITEMS
         .getValues()
         .stream()
         .filter(item -> item instanceof BasicMobEggItem && !eggsFromEggPools.contains(item))
         .map(ItemStack::new)
         .toList();
   }

   /**
    * Passes an empty list and a CreativeModeTab to DECK_SOCKET, which may add stacks to it. Only
    * what it adds is registered, and nothing is registered when it adds none.
    */
   private void addDeckSocketIngredients(IIngredientManager ingredientManager) {
      NonNullList<ItemStack> cores = NonNullList.m_122779_();
      ModItems.DECK_SOCKET.m_6787_(CreativeModeTab.f_40754_, cores);
      if (!cores.isEmpty()) {
         ingredientManager.addIngredientsAtRuntime(VanillaTypes.ITEM_STACK, cores);
      }
   }

   /**
    * Attaches a RemoveJEIContainerHandler to each listed screen class. Because the handlers are
    * generic, they cover subclasses too, such as those of AbstractSkillTabElementContainerScreen.
    */
   public void registerGuiHandlers(IGuiHandlerRegistration registration) {
      registration.addGenericGuiContainerHandler(AbstractSkillTabElementContainerScreen.class, new RemoveJEIContainerHandler<>());
      registration.addGenericGuiContainerHandler(SkillAltarScreen.class, new RemoveJEIContainerHandler<>());
      registration.addGenericGuiContainerHandler(PersonalVaultScreen.class, new RemoveJEIContainerHandler<>());
      registration.addGenericGuiContainerHandler(PersonalVaultCatalystScreen.class, new RemoveJEIContainerHandler<>());
      registration.addGenericGuiContainerHandler(PersonalVaultCraftingScreen.class, new RemoveJEIContainerHandler<>());
      registration.addGenericGuiContainerHandler(CompanionHomeScreen.class, new RemoveJEIContainerHandler<>());
      registration.addGenericGuiContainerHandler(TommyTradeScreen.class, new RemoveJEIContainerHandler<>());
      registration.addGenericGuiContainerHandler(CardBinderScreen.class, new RemoveJEIContainerHandler<>());
      registration.addGenericGuiContainerHandler(CardDeckScreen.class, new RemoveJEIContainerHandler<>());
      registration.addGenericGuiContainerHandler(CardForgeScreen.class, new RemoveJEIContainerHandler<>());
      registration.addGenericGuiContainerHandler(UnboxingStationScreen.class, new RemoveJEIContainerHandler<>());
      registration.addGenericGuiContainerHandler(ArtisanStationScreen.class, new RemoveJEIContainerHandler<>());
      registration.addGenericGuiContainerHandler(VaultForgeScreen.class, new RemoveJEIContainerHandler<>());
      registration.addGenericGuiContainerHandler(CrystalWorkbenchScreen.class, new RemoveJEIContainerHandler<>());
      registration.addGenericGuiContainerHandler(ToolStationScreen.class, new RemoveJEIContainerHandler<>());
      registration.addGenericGuiContainerHandler(AlchemyStationScreen.class, new RemoveJEIContainerHandler<>());
      registration.addGenericGuiContainerHandler(AlchemyArchiveScreen.class, new RemoveJEIContainerHandler<>());
      registration.addGenericGuiContainerHandler(GreedTraderScreen.class, new RemoveJEIContainerHandler<>());
      registration.addGenericGuiContainerHandler(UniqueWardrobeScreen.class, new RemoveJEIContainerHandler<>());
      // The rectangles from getChipStripAreas are reported to JEI as extra GUI space, so JEI keeps
      // its overlay clear of the chest's chip strip.
      registration.addGenericGuiContainerHandler(VaultStorageChestScreen.class, new IGuiContainerHandler<VaultStorageChestScreen>() {
         @Override
         @Nonnull
         public List<Rect2i> getGuiExtraAreas(@Nonnull VaultStorageChestScreen screen) {
            return screen.getChipStripAreas();
         }
      });
      // Lets ingredients dragged out of JEI be dropped onto the canvas screen as ghost items.
      registration.addGhostIngredientHandler(CanvasContainerScreen.class, new GhostItemDropHandler<>());
   }

   /**
    * Runs once JEI is ready. It hands the runtime to the level-following pages and connects
    * RecipeViewerLink, so other screens can open JEI on a stack.
    */
   public void onRuntimeAvailable(@Nonnull IJeiRuntime runtime) {
      this.levelFollowingPages.attach(runtime);
      RecipeViewerLink.connect((stack, lookup) -> {
         // A RECIPES lookup focuses on the stack as an output, which shows how to get it. Any
         // other lookup focuses on it as an input, which shows what it is used in.
         RecipeIngredientRole role = lookup == RecipeViewerLink.Lookup.RECIPES ? RecipeIngredientRole.OUTPUT : RecipeIngredientRole.INPUT;
         runtime.getRecipesGui()
            .show(runtime.getJeiHelpers().getFocusFactory().createFocus(role, VanillaTypes.ITEM_STACK, stack));
      });
   }

   @Nonnull
   public ResourceLocation getPluginUid() {
      // JEI identifies this plugin by this id, so it must stay unique and stable.
      return VaultMod.id("jei_integration");
   }
}
