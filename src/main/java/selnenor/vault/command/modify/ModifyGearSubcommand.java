/*
 * Builds the subcommand tree for editing the vault gear held in the executing player's main hand,
 * together with its handlers and tab-completion providers. register attaches each literal to the
 * given parent builder; instance handlers run through the shared INSTANCE, while a few static
 * handlers take the player directly. Most handlers follow the same sequence: fetch the held stack
 * through getHeldGear, read VaultGearData from it, check its state, change the data, then write it
 * back onto the same stack. Typed modifiers go from addModifier to addModifierByType, and for
 * effect avoidance on to addEffectAvoidance and getPoolValues, with prepareModifier filling
 * defaults before a modifier is added. A single Random is shared by every roll.
 */
package selnenor.vault.command.modify;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import selnenor.vault.VaultMod;
import selnenor.vault.config.AbilitiesConfig;
import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.config.gear.VaultGearTierConfig.AttributeGroup;
import selnenor.vault.config.gear.VaultGearTierConfig.ModifierAffixTagGroup;
import selnenor.vault.dynamodel.registry.DynamicModelRegistry;
import selnenor.vault.gear.VaultGearModifierHelper;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearAttributeRegistry;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.VaultGearModifier.AffixCategory;
import selnenor.vault.gear.attribute.VaultGearModifier.AffixType;
import selnenor.vault.gear.attribute.ability.AbilityLevelAttribute;
import selnenor.vault.gear.attribute.config.BooleanFlagGenerator;
import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.attribute.config.DoubleAttributeGenerator;
import selnenor.vault.gear.attribute.config.FloatAttributeGenerator;
import selnenor.vault.gear.attribute.config.IdentityObjectGenerator;
import selnenor.vault.gear.attribute.config.IntegerAttributeGenerator;
import selnenor.vault.gear.attribute.custom.effect.EffectAvoidanceGearAttribute;
import selnenor.vault.gear.attribute.custom.effect.EffectAvoidanceListGearAttribute;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.item.tool.ToolItem;
import selnenor.vault.skill.ability.AbilityType;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.world.data.DiscoveredModelsData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;

public class ModifyGearSubcommand {
   /**
    * Single shared handler object. Every non-static handler and suggestion provider wired up in
    * register is reached through it.
    */
   private static final ModifyGearSubcommand INSTANCE = new ModifyGearSubcommand();
   /**
    * Shared by the random add, remove and reforge commands and by the pool rolls in getPoolValues.
    */
   private static final Random rand = new Random();

   /**
    * Attaches every gear-editing literal to the given parent builder. Each branch ends in an
    * executes call, so only a complete path such as setLevel followed by a number runs a handler;
    * a bare setLevel has no executor of its own.
    */
   public static void register(LiteralArgumentBuilder<CommandSourceStack> builder) {
      // The integer argument type bounds the level to 0 through 100, so setLevel never receives a
      // value outside that range.
      builder.then(
         Commands.m_82127_("setLevel")
            .then(
               Commands.m_82129_("level", IntegerArgumentType.integer(0, 100))
                  .executes(context -> INSTANCE.setLevel(context))
            )
      );
      // The random add, random remove and rerollAll literals take no arguments.
      builder.then(Commands.m_82127_("addRandomModifier").executes(context -> INSTANCE.addRandomModifier(context)));
      builder.then(
         Commands.m_82127_("removeRandomModifier").executes(context -> INSTANCE.removeRandomModifier(context))
      );
      builder.then(Commands.m_82127_("rerollAll").executes(context -> INSTANCE.rerollAllModifiers(context)));
      // add_ability_modifier takes an ability word and then a signed level change. The word is not
      // restricted to the suggested ids; addAbilityLevel validates it.
      builder.then(
         Commands.m_82127_("add_ability_modifier")
            .then(
               Commands.m_82129_("ability", StringArgumentType.word())
                  .suggests(
                     (context, suggestionsBuilder) -> {
                        // Suggests each top-level skill id, and for a SpecializedSkill its own id
                        // followed by every child id. orElseThrow makes completion fail when the
                        // abilities config holds no value.
                        AbilitiesConfig config = ModConfigs.ABILITIES;
                        return SharedSuggestionProvider.m_82970_(
                           config.get()
                              .orElseThrow()
                              .skills
                              .stream()
                              .flatMap(
                                 skill -> skill instanceof SpecializedSkill spec
                                       ? Stream.concat(Stream.of(spec.getId()), spec.getChildren().map(Skill::getId))
                                       : Stream.of(skill.getId())
                              )
                              .toList(),
                           suggestionsBuilder
                        );
                     }
                  )
                  .then(
                     Commands.m_82129_("levelChange", IntegerArgumentType.integer())
                        .executes(context -> INSTANCE.addAbilityLevel(context))
                  )
            )
      );
      // set_corrupted, set_not_corrupted and set_legendary take no arguments and act on whatever
      // the main hand holds.
      builder.then(Commands.m_82127_("set_corrupted").executes(context -> INSTANCE.corruptGear(context)));
      builder.then(Commands.m_82127_("set_not_corrupted").executes(context -> INSTANCE.uncorruptGear(context)));
      builder.then(Commands.m_82127_("set_legendary").executes(context -> INSTANCE.setGearLegendary(context)));
      // The slot count must be at least 1. This node is not attached to the parent directly; it
      // sits under repairs setSlots below.
      RequiredArgumentBuilder<CommandSourceStack, Integer> setRepairSlotValue = Commands.m_82129_("slots", IntegerArgumentType.integer(1))
         .executes(
            ctx -> setRepairSlots(
               ctx.getSource().m_81375_(),
               IntegerArgumentType.getInteger(ctx, "slots")
            )
         );
      // repairs groups three subcommands: fix and damage move the used repair count by one step in
      // either direction, and setSlots replaces the total slot count.
      LiteralArgumentBuilder<CommandSourceStack> repairsCommand = Commands.m_82127_("repairs");
      repairsCommand.then(
         Commands.m_82127_("fix").executes(ctx -> modifyRepairs(ctx.getSource().m_81375_(), false))
      );
      repairsCommand.then(
         Commands.m_82127_("damage").executes(ctx -> modifyRepairs(ctx.getSource().m_81375_(), true))
      );
      repairsCommand.then(Commands.m_82127_("setSlots").then(setRepairSlotValue));
      builder.then(repairsCommand);
      // The rarity is a string argument, so input with spaces must be quoted. The suggestions list
      // the six names that setRarityAndRollType accepts.
      builder.then(
         Commands.m_82127_("rarity")
            .then(
               Commands.m_82129_("value", StringArgumentType.string())
                  .suggests(INSTANCE::suggestRarityValues)
                  .executes(context -> INSTANCE.setRarityAndRollType(context))
            )
      );
      // Completion lists only models the player has discovered for the held item's model registry.
      // Execution accepts any resource location and leaves the checking to setGearModel.
      builder.then(
         Commands.m_82127_("model")
            .then(
               Commands.m_82129_("model", ResourceLocationArgument.m_106984_())
                  .suggests(INSTANCE::suggestModels)
                  .executes(
                     ctx -> setGearModel(ctx.getSource().m_81375_(), ResourceLocationArgument.m_107011_(ctx, "model"))
                  )
            )
      );
      // Potential accepts any integer, including negative values, because the argument type sets
      // no bounds.
      builder.then(
         Commands.m_82127_("potential")
            .then(
               Commands.m_82129_("value", IntegerArgumentType.integer())
                  .executes(
                     ctx -> setCraftingPotential(ctx.getSource().m_81375_(), IntegerArgumentType.getInteger(ctx, "value"))
                  )
            )
      );
      // addModifier reads three arguments in order: an affix name, an attribute id, and a greedy
      // value that takes the rest of the input. A value with spaces, such as an effect id plus a
      // chance, therefore arrives as one string. Each suggestion provider reads the arguments
      // before its own, so it depends on this order.
      builder.then(
         Commands.m_82127_("addModifier")
            .then(
               Commands.m_82129_("affix", StringArgumentType.word())
                  .suggests(INSTANCE::suggestAffixTypes)
                  .then(
                     Commands.m_82129_("modifier", ResourceLocationArgument.m_106984_())
                        .suggests(INSTANCE::suggestAttributes)
                        .then(
                           Commands.m_82129_("value", StringArgumentType.greedyString())
                              .suggests(INSTANCE::suggestAttributeValues)
                              .executes(INSTANCE::addModifier)
                        )
                  )
            )
      );
      // removeModifier takes an affix name, which may be BASE, and an attribute id. Completion
      // offers the ids already present on the held gear.
      builder.then(
         Commands.m_82127_("removeModifier")
            .then(
               Commands.m_82129_("affix", StringArgumentType.word())
                  .suggests(INSTANCE::suggestAffixTypes)
                  .then(
                     Commands.m_82129_("modifier", ResourceLocationArgument.m_106984_())
                        .suggests(INSTANCE::suggestExistingModifiers)
                        .executes(INSTANCE::removeModifier)
                  )
            )
      );
      // The roll type is not checked at parse time; setRollType checks it against the configured
      // roll pool names.
      builder.then(
         Commands.m_82127_("rollType")
            .then(Commands.m_82129_("rollType", StringArgumentType.string()).executes(INSTANCE::setRollType))
      );
      // unpack copies the gear data into a plain tag under nbtGearData, and pack reads that tag
      // back. pack therefore only succeeds after an unpack.
      builder.then(Commands.m_82127_("unpack").executes(INSTANCE::unpackGearData));
      builder.then(Commands.m_82127_("pack").executes(INSTANCE::packGearData));
      // Capacity must be zero or more.
      RequiredArgumentBuilder<CommandSourceStack, Integer> setToolCapacity = Commands.m_82129_(
            "capacity", IntegerArgumentType.integer(0)
         )
         .executes(INSTANCE::setToolCapacity);
      builder.then(Commands.m_82127_("setCapacity").then(setToolCapacity));
      builder.then(Commands.m_82127_("removeEtching").executes(INSTANCE::removeEtching));
   }

   /**
    * Overwrites the item level with the parsed argument and writes the data back. No state check
    * is made, and the handler returns 0 even when it succeeds.
    */
   private int setLevel(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack gear = getHeldGear(player);
      int level = IntegerArgumentType.getInteger(ctx, "level");
      VaultGearData data = VaultGearData.read(gear);
      data.setItemLevel(level);
      data.write(gear);
      return 0;
   }

   /**
    * Passes the world's game time and the shared Random to the helper, together with the stack.
    * When the helper reports no success, the player is told that no empty slots remain. No
    * VaultGearData is read or written here.
    */
   private int addRandomModifier(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      long gameTime = player.m_20193_().m_46467_();
      ItemStack gear = getHeldGear(player);
      if (!VaultGearModifierHelper.addNewModifier(gear, gameTime, rand).success()) {
         player.m_6352_(new TextComponent("No empty modifier slots remaining."), Util.f_137441_);
      }

      return 0;
   }

   /**
    * Hands the stack and the shared Random to the helper. An unsuccessful result is reported as no
    * modifiers being left to remove.
    */
   private int removeRandomModifier(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack gear = getHeldGear(player);
      if (!VaultGearModifierHelper.removeRandomModifier(gear, rand).success()) {
         player.m_6352_(new TextComponent("No modifiers remaining to remove."), Util.f_137441_);
      }

      return 0;
   }

   /**
    * Reforges every modifier on the held gear through the helper with the shared Random. The
    * result is ignored and nothing is reported to the player.
    */
   private int rerollAllModifiers(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack gear = getHeldGear(player);
      VaultGearModifierHelper.reForgeAllModifiers(gear, rand);
      return 0;
   }

   /**
    * Adds a PREFIX ability-level modifier carrying the given key and level change. The hand is
    * checked here rather than through getHeldGear, so a wrong item produces a message instead of
    * an exception. The level change may be zero or negative, and the identified state is not
    * checked.
    */
   private int addAbilityLevel(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = context.getSource().m_81375_();
      ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
      if (!held.m_41619_() && held.m_41720_() instanceof VaultGearItem) {
         String abilityKey = StringArgumentType.getString(context, "ability");
         // A key passes when it is all_abilities, matches an AbilityType, or names an ability in
         // the abilities config. The config lookup runs only for keys that fail the first two
         // tests; any other key is reported and nothing is written.
         if (!abilityKey.equals("all_abilities") && !AbilityType.matches(abilityKey)) {
            Skill ability = ModConfigs.ABILITIES.getAbilityById(abilityKey).orElse(null);
            if (ability == null) {
               player.m_6352_(new TextComponent("Unknown ability: " + abilityKey), Util.f_137441_);
               return 0;
            }
         }

         int levelChange = IntegerArgumentType.getInteger(context, "levelChange");
         VaultGearData data = VaultGearData.read(held);
         // The result of addModifier is ignored, and the data is written back either way.
         data.addModifier(AffixType.PREFIX, new VaultGearModifier<>(ModGearAttributes.ABILITY_LEVEL, new AbilityLevelAttribute(abilityKey, levelChange)));
         data.write(held);
         return 0;
      } else {
         player.m_6352_(new TextComponent("Not holding VaultGear item"), Util.f_137441_);
         return 0;
      }
   }

   /**
    * Gear whose data reports it is not modifiable is treated as already corrupted and refused.
    * Otherwise the helper marks the stack. No data is written in this method.
    */
   private int corruptGear(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = context.getSource().m_81375_();
      ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
      if (!held.m_41619_() && held.m_41720_() instanceof VaultGearItem) {
         VaultGearData data = VaultGearData.read(held);
         if (!data.isModifiable()) {
            player.m_6352_(new TextComponent("Item already corrupted"), Util.f_137441_);
            return 0;
         }

         selnenor.vault.gear.VaultGearModifierHelper.setGearCorrupted(held);
         return 0;
      } else {
         player.m_6352_(new TextComponent("Not holding VaultGear item"), Util.f_137441_);
         return 0;
      }
   }

   /**
    * Reverses corruption. Only gear that reports it is not modifiable proceeds. The method removes
    * both the corrupted and the dungeoned flags, then strips the CORRUPTED category from each
    * modifier that carries it; the modifiers themselves stay on the gear.
    */
   private int uncorruptGear(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = context.getSource().m_81375_();
      ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
      if (!held.m_41619_() && held.m_41720_() instanceof VaultGearItem) {
         VaultGearData data = VaultGearData.read(held);
         if (data.isModifiable()) {
            player.m_6352_(new TextComponent("Item is not corrupted"), Util.f_137441_);
            return 0;
         }

         data.removeAttribute(ModGearAttributes.IS_CORRUPTED);
         data.removeAttribute(ModGearAttributes.IS_DUNGEONED);
         List<VaultGearModifier<?>> corruptedModifiers = data.getModifiersFulfilling(
            modifier -> modifier.hasCategory(AffixCategory.CORRUPTED)
         );

         for (VaultGearModifier<?> modifier : corruptedModifiers) {
            modifier.removeCategory(AffixCategory.CORRUPTED);
         }

         data.write(held);
         return 0;
      } else {
         player.m_6352_(new TextComponent("Not holding VaultGear item"), Util.f_137441_);
         return 0;
      }
   }

   /**
    * Sets IS_LEGENDARY to true, creating the attribute if it is absent. Gear that is not
    * modifiable is reported as corrupted and refused.
    */
   private int setGearLegendary(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = context.getSource().m_81375_();
      ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
      if (!held.m_41619_() && held.m_41720_() instanceof VaultGearItem) {
         VaultGearData data = VaultGearData.read(held);
         if (!data.isModifiable()) {
            player.m_6352_(new TextComponent("Item is corrupted"), Util.f_137441_);
            return 0;
         }

         data.createOrReplaceAttributeValue(ModGearAttributes.IS_LEGENDARY, true);
         data.write(held);
         return 0;
      } else {
         player.m_6352_(new TextComponent("Not holding VaultGear item"), Util.f_137441_);
         return 0;
      }
   }

   /**
    * Moves the used repair count by one step: breakItem adds one, otherwise one is taken away.
    * Only identified gear is accepted. Returns 1 after a change and 0 when the change is refused.
    */
   private static int modifyRepairs(ServerPlayer player, boolean breakItem) {
      ItemStack gear = getHeldGear(player);
      VaultGearData data = VaultGearData.read(gear);
      if (data.getState() != VaultGearState.IDENTIFIED) {
         player.m_6352_(new TextComponent("Only identified gear can be modified"), Util.f_137441_);
         return 0;
      } else {
         // Example: with 3 repair slots and 2 used, damage gives 3, which is allowed; a second
         // damage gives 4, which is above 3 and is refused. fix with 0 used gives -1 and is
         // refused.
         int usedRepairSlots = data.getUsedRepairSlots() + (breakItem ? 1 : -1);
         // A count equal to the slot total is still accepted; only a count above it is refused.
         if (usedRepairSlots > data.getRepairSlots()) {
            player.m_6352_(new TextComponent("Item is already at maximum used repair slots"), Util.f_137441_);
            return 0;
         } else if (usedRepairSlots < 0) {
            player.m_6352_(new TextComponent("Item is already at 0 used repair slots"), Util.f_137441_);
            return 0;
         } else {
            data.setUsedRepairSlots(usedRepairSlots);
            data.write(gear);
            if (breakItem) {
               player.m_6352_(new TextComponent("Item repair slot usage increased"), Util.f_137441_);
            } else {
               player.m_6352_(new TextComponent("Item repair slot usage decreased"), Util.f_137441_);
            }

            return 1;
         }
      }
   }

   /**
    * Replaces the repair slot total on identified gear and reports the old and new counts. The
    * used count is left unchanged, and this method does not compare it with the new total.
    */
   private static int setRepairSlots(ServerPlayer player, int slots) {
      ItemStack gear = getHeldGear(player);
      VaultGearData data = VaultGearData.read(gear);
      if (data.getState() != VaultGearState.IDENTIFIED) {
         player.m_6352_(new TextComponent("Only identified gear can be modified"), Util.f_137441_);
         return 0;
      } else {
         int oldSlots = data.getRepairSlots();
         data.setRepairSlots(slots);
         data.write(gear);
         player.m_6352_(new TextComponent("Changed repair slots from " + oldSlots + " to " + slots), Util.f_137441_);
         return 1;
      }
   }

   /**
    * Maps the exact, case-sensitive name to a rarity, so rare or RARE are reported as unknown
    * along with the list of valid names. On success it sets both the rarity and the roll type from
    * the same string: Epic, for example, stores rarity EPIC and roll type Epic.
    */
   private int setRarityAndRollType(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack gear = getHeldGear(player);
      String value = StringArgumentType.getString(ctx, "value");
      VaultGearData data = VaultGearData.read(gear);
      VaultGearRarity rarity = null;
      if ("Scrappy".equals(value)) {
         rarity = VaultGearRarity.SCRAPPY;
      } else if ("Common".equals(value)) {
         rarity = VaultGearRarity.COMMON;
      } else if ("Rare".equals(value)) {
         rarity = VaultGearRarity.RARE;
      } else if ("Epic".equals(value)) {
         rarity = VaultGearRarity.EPIC;
      } else if ("Omega".equals(value)) {
         rarity = VaultGearRarity.OMEGA;
      } else if ("Chaotic".equals(value)) {
         rarity = VaultGearRarity.CHAOTIC;
      }

      if (rarity == null) {
         player.m_6352_(new TextComponent("Unknown rarity: " + value).m_130940_(ChatFormatting.RED), Util.f_137441_);
         player.m_6352_(new TextComponent("Valid rarities: Scrappy, Common, Rare, Epic, Omega, Chaotic"), Util.f_137441_);
         return 0;
      } else {
         VaultGearRarity oldRarity = data.getRarity();
         String oldRollType = data.getFirstValue(ModGearAttributes.GEAR_ROLL_TYPE).orElse("Unknown");
         data.setRarity(rarity);
         // This stores the rarity name as the roll type without the roll-pool check that
         // setRollType applies.
         data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_ROLL_TYPE, value);
         data.write(gear);
         player.m_6352_(new TextComponent("Changed rarity from " + oldRarity + " to " + rarity), Util.f_137441_);
         return 1;
      }
   }

   /**
    * Sets the gear model attribute. In production two extra checks apply: a model that cannot
    * appear normally on this gear makes the command return 0 with no message, and a model whose
    * properties require rewards is refused. Outside production both checks are skipped; the
    * identified-state check applies in both cases.
    */
   private static int setGearModel(ServerPlayer player, ResourceLocation model) {
      ItemStack gear = getHeldGear(player);
      VaultGearData data = VaultGearData.read(gear);
      if (FMLEnvironment.production && !ModConfigs.GEAR_MODEL_ROLL_RARITIES.canAppearNormally(gear, model)) {
         return 0;
      } else if (data.getState() != VaultGearState.IDENTIFIED) {
         player.m_6352_(new TextComponent("Only identified gear can be modified"), Util.f_137441_);
         return 0;
      } else {
         // Looks the model up in the registry tied to the held item. A missing registry or a
         // missing model counts as not requiring rewards.
         boolean hasRewards = ModDynamicModels.REGISTRIES
            .getAssociatedRegistry(gear.m_41720_())
            .flatMap(i -> i.get(model))
            .map(m -> (Boolean)m.getModelProperties().doesRequireRewards())
            .orElse(false);
         if (hasRewards && FMLEnvironment.production) {
            player.m_6352_(new TextComponent("Cannot change model for identified gear with rewards"), Util.f_137441_);
            return 0;
         } else {
            data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_MODEL, model);
            data.write(gear);
            player.m_6352_(new TextComponent("Updated gear model to " + model), Util.f_137441_);
            return 1;
         }
      }
   }

   /**
    * Replaces the crafting potential on identified gear. The old value is reported as 0 when the
    * attribute is absent.
    */
   private static int setCraftingPotential(ServerPlayer player, int potential) {
      ItemStack gear = getHeldGear(player);
      VaultGearData data = VaultGearData.read(gear);
      if (data.getState() != VaultGearState.IDENTIFIED) {
         player.m_6352_(new TextComponent("Only identified gear can be modified"), Util.f_137441_);
         return 0;
      } else {
         int oldPotential = data.getFirstValue(ModGearAttributes.CRAFTING_POTENTIAL).orElse(0);
         data.createOrReplaceAttributeValue(ModGearAttributes.CRAFTING_POTENTIAL, potential);
         data.write(gear);
         player.m_6352_(new TextComponent("Changed crafting potential from " + oldPotential + " to " + potential), Util.f_137441_);
         return 1;
      }
   }

   /**
    * Parses the affix name as an AffixType constant, resolves the attribute id, checks that the
    * gear is identified, then hands the raw value text to addModifierByType. Data is written only
    * when that call returns true. Any exception it throws is caught and reported with its message,
    * and success stays false, so the command returns 0.
    */
   private int addModifier(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack gear = getHeldGear(player);
      String affixTypeStr = StringArgumentType.getString(ctx, "affix");

      AffixType affixType;
      try {
         // valueOf needs the exact constant name; any other text, including a lowercase form,
         // fails at this point.
         affixType = AffixType.valueOf(affixTypeStr);
      } catch (IllegalArgumentException e) {
         player.m_6352_(new TextComponent("Invalid affix type: " + affixTypeStr).m_130940_(ChatFormatting.RED), Util.f_137441_);
         return 0;
      }

      ResourceLocation modifierRL = ResourceLocationArgument.m_107011_(ctx, "modifier");
      VaultGearAttribute<?> attribute = VaultGearAttributeRegistry.getAttribute(modifierRL);
      if (attribute == null) {
         player.m_6352_(new TextComponent("Unknown attribute: " + modifierRL).m_130940_(ChatFormatting.RED), Util.f_137441_);
         return 0;
      } else {
         VaultGearData data = VaultGearData.read(gear);
         if (data.getState() != VaultGearState.IDENTIFIED) {
            player.m_6352_(new TextComponent("Only identified gear can be modified"), Util.f_137441_);
            return 0;
         } else {
            String valueStr = StringArgumentType.getString(ctx, "value");
            boolean success = false;

            try {
               success = addModifierByType(gear, data, affixType, attribute, valueStr);
               if (success) {
                  data.write(gear);
                  player.m_6352_(new TextComponent("Added " + affixType + " modifier: " + modifierRL).m_130940_(ChatFormatting.GREEN), Util.f_137441_);
               } else {
                  player.m_6352_(new TextComponent("Failed to add modifier: " + modifierRL).m_130940_(ChatFormatting.RED), Util.f_137441_);
               }
            } catch (Exception e) {
               player.m_6352_(new TextComponent("Error adding modifier: " + e.getMessage()).m_130940_(ChatFormatting.RED), Util.f_137441_);
               e.printStackTrace();
            }

            return success ? 1 : 0;
         }
      }
   }

   /**
    * Removes one modifier whose attribute id matches. With BASE the affix type becomes null and
    * the base attribute source is searched first; the first match there is removed with the extra
    * flag, and the command ends. Otherwise the modifiers of the named affix type are filtered, and
    * only the first match is removed.
    */
   private int removeModifier(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack gear = getHeldGear(player);
      String affixTypeStr = StringArgumentType.getString(ctx, "affix");
      AffixType affixType;
      // "BASE" targets the gear's base attributes instead of an affix
      if ("BASE".equals(affixTypeStr)) {
         affixType = null;
      } else {
         try {
            affixType = AffixType.valueOf(affixTypeStr);
         } catch (IllegalArgumentException e) {
            player.m_6352_(new TextComponent("Invalid affix type: " + affixTypeStr).m_130940_(ChatFormatting.RED), Util.f_137441_);
            return 0;
         }
      }

      ResourceLocation modifierRL = ResourceLocationArgument.m_107011_(ctx, "modifier");
      VaultGearData data = VaultGearData.read(gear);
      if (data.getState() != VaultGearState.IDENTIFIED) {
         player.m_6352_(new TextComponent("Only identified gear can be modified"), Util.f_137441_);
         return 0;
      } else {
         // When no base instance matches, control falls through to the affix search below with a
         // null affix type.
         if (affixType == null) {
            List<? extends VaultGearAttributeInstance<?>> base = VaultGearData.Type.ATTRIBUTES.getAttributeSource(data).toList();

            for (VaultGearAttributeInstance<?> instance : base) {
               // Only instances that are VaultGearModifiers with a non-null attribute and registry
               // name can match; every other base instance is skipped.
               if (instance instanceof VaultGearModifier<?> modifier
                  && modifier.getAttribute() != null
                  && modifier.getAttribute().getRegistryName() != null
                  && modifier.getAttribute().getRegistryName().equals(modifierRL)) {
                  data.removeModifier(modifier, true);
                  data.write(gear);
                  player.m_6352_(new TextComponent("Removed modifier: " + modifierRL).m_130940_(ChatFormatting.GREEN), Util.f_137441_);
                  return 1;
               }
            }
         }

         List<VaultGearModifier<?>> matchingModifiers = data.getModifiers(affixType).stream().filter(modifier -> {
            if (modifier.getAttribute() != null && modifier.getAttribute().getRegistryName() != null) {
               return modifier.getAttribute().getRegistryName().equals(modifierRL);
            }

            return false;
         }).toList();
         if (matchingModifiers.isEmpty()) {
            player.m_6352_(new TextComponent("No matching modifiers found for: " + modifierRL), Util.f_137441_);
            return 0;
         } else {
            // Only the first match is taken, so two identical modifiers need two calls to remove.
            VaultGearModifier<?> modifierToRemove = matchingModifiers.get(0);
            // The data is written only when the removal reports success.
            boolean removed = data.removeModifier(modifierToRemove);
            if (removed) {
               data.write(gear);
               player.m_6352_(new TextComponent("Removed " + affixType + " modifier: " + modifierRL).m_130940_(ChatFormatting.GREEN), Util.f_137441_);
               return 1;
            } else {
               player.m_6352_(new TextComponent("Failed to remove modifier: " + modifierRL).m_130940_(ChatFormatting.RED), Util.f_137441_);
               return 0;
            }
         }
      }
   }

   /**
    * Stores the roll type only if it is one of the configured roll pool names; otherwise the known
    * names are listed. Returns 0 on every path.
    */
   private int setRollType(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack gear = getHeldGear(player);
      String rollType = StringArgumentType.getString(ctx, "rollType");
      if (!ModConfigs.VAULT_GEAR_TYPE_CONFIG.getRollPoolNames().contains(rollType)) {
         player.m_6352_(new TextComponent("Unknown roll type " + rollType), Util.f_137441_);
         player.m_6352_(new TextComponent("Known roll types: " + ModConfigs.VAULT_GEAR_TYPE_CONFIG.getRollPoolNames().toString()), Util.f_137441_);
         return 0;
      } else {
         VaultGearData data = VaultGearData.read(gear);
         data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_ROLL_TYPE, rollType);
         data.write(gear);
         return 0;
      }
   }

   /**
    * Rebuilds the gear data from the nbtGearData tag left by unpack, writes it onto the stack,
    * then deletes that tag. getHeldGear is not used, so this works on any item that has gear data,
    * not only on a VaultGearItem.
    */
   private int packGearData(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack gear = player.m_21205_();
      if (!gear.m_41619_() && AttributeGearData.hasData(gear)) {
         if (!gear.m_41784_().m_128441_("nbtGearData")) {
            player.m_6352_(new TextComponent("Gear data is not unpacked."), Util.f_137441_);
            return 0;
         }

         CompoundTag tag = gear.m_41784_().m_128469_("nbtGearData");
         // The rebuilt data is written before the tag is removed. If reading the tag throws, the
         // unpacked copy therefore stays on the stack.
         AttributeGearData.fromNbt(gear, tag).write(gear);
         gear.m_41784_().m_128473_("nbtGearData");
         return 0;
      } else {
         player.m_6352_(new TextComponent("No gear data found on item."), Util.f_137441_);
         return 0;
      }
   }

   /**
    * Serialises the current gear data to a compound tag and stores it under nbtGearData on the
    * item's own tag, where pack looks for it. This method removes nothing from the stack.
    */
   private int unpackGearData(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack gear = player.m_21205_();
      if (!gear.m_41619_() && AttributeGearData.hasData(gear)) {
         CompoundTag data = AttributeGearData.read(gear).toNbt();
         gear.m_41784_().m_128365_("nbtGearData", data);
         return 0;
      } else {
         player.m_6352_(new TextComponent("No gear data found on item."), Util.f_137441_);
         return 0;
      }
   }

   /**
    * Requires a VaultGearItem through getHeldGear and then a ToolItem. Replaces the capacity
    * attribute, reporting 0 as the old value when the attribute is absent.
    */
   private int setToolCapacity(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack gear = getHeldGear(player);
      int capacity = IntegerArgumentType.getInteger(ctx, "capacity");
      if (!(gear.m_41720_() instanceof ToolItem)) {
         player.m_6352_(new TextComponent("Only tool items can have capacity modified").m_130940_(ChatFormatting.RED), Util.f_137441_);
         return 0;
      } else {
         VaultGearData data = VaultGearData.read(gear);
         int oldCapacity = data.getFirstValue(ModGearAttributes.TOOL_CAPACITY).orElse(0);
         data.createOrReplaceAttributeValue(ModGearAttributes.TOOL_CAPACITY, capacity);
         data.write(gear);
         player.m_6352_(
            new TextComponent("Changed tool capacity from " + oldCapacity + " to " + capacity).m_130940_(ChatFormatting.GREEN), Util.f_137441_
         );
         return 1;
      }
   }

   /**
    * Reads the etching id, removes the attribute that EtchingHelper maps it to if there is one,
    * then removes the etching attribute itself. An id with no mapped attribute still has its
    * etching entry removed.
    */
   private int removeEtching(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack gear = getHeldGear(player);
      VaultGearData data = VaultGearData.read(gear);
      ResourceLocation etchingId = data.getFirstValue(ModGearAttributes.ETCHING).orElse(null);
      if (etchingId == null) {
         player.m_6352_(new TextComponent("This gear has no etching").m_130940_(ChatFormatting.RED), Util.f_137441_);
         return 0;
      } else {
         VaultGearAttribute<?> etchingAttribute = EtchingHelper.attributeOf(etchingId);
         if (etchingAttribute != null) {
            data.removeAttribute(etchingAttribute);
         }

         data.removeAttribute(ModGearAttributes.ETCHING);
         data.write(gear);
         player.m_6352_(new TextComponent("Removed etching from gear").m_130940_(ChatFormatting.GREEN), Util.f_137441_);
         return 1;
      }
   }

   /**
    * Offers, as strings, the ids from the held item's model registry that the player has
    * discovered. Items with no associated registry get no suggestions.
    */
   private CompletableFuture<Suggestions> suggestModels(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) throws CommandSyntaxException {
      ServerPlayer player = context.getSource().m_81375_();
      DiscoveredModelsData modelsData = DiscoveredModelsData.get(player.f_8924_);
      Set<ResourceLocation> discoveredModels = modelsData.getDiscoveredModels(player.m_142081_());
      Optional<DynamicModelRegistry<?>> registry = ModDynamicModels.REGISTRIES.getAssociatedRegistry(player.m_21205_().m_41720_());
      if (registry.isPresent()) {
         List<String> models = registry.get().getIds().stream().filter(discoveredModels::contains).map(ResourceLocation::toString).collect(Collectors.toList());
         return SharedSuggestionProvider.m_82970_(models, builder);
      } else {
         return Suggestions.empty();
      }
   }

   /**
    * The same six names, spelled the same way, that setRarityAndRollType accepts.
    */
   private CompletableFuture<Suggestions> suggestRarityValues(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
      List<String> rarityValues = Arrays.asList("Scrappy", "Common", "Rare", "Epic", "Omega", "Chaotic");
      return SharedSuggestionProvider.m_82970_(rarityValues, builder);
   }

   /**
    * Lists every AffixType constant name plus BASE, which removeModifier treats as the base
    * attributes.
    */
   private CompletableFuture<Suggestions> suggestAffixTypes(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
      List<String> affixTypes = Arrays.stream(AffixType.values()).map(Enum::name).collect(Collectors.toList());
      affixTypes.add("BASE");
      return SharedSuggestionProvider.m_82970_(affixTypes, builder);
   }

   /**
    * Resolves the affix first and gives no suggestions if it is not an AffixType constant. For a
    * gear item with a tier config, it offers the distinct attribute ids in that affix's modifier
    * group. If there is no config or no group, or the group lists no ids, it falls back to every
    * registered attribute id.
    */
   private CompletableFuture<Suggestions> suggestAttributes(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) throws CommandSyntaxException {
      ServerPlayer player = context.getSource().m_81375_();
      String affixTypeStr = StringArgumentType.getString(context, "affix");
      AffixType affixType;
      try {
         affixType = AffixType.valueOf(affixTypeStr);
      } catch (IllegalArgumentException e) {
         return Suggestions.empty();
      }

      ItemStack held = player.m_21205_();
      if (held.m_41720_() instanceof VaultGearItem) {
         Optional<VaultGearTierConfig> config = VaultGearTierConfig.getConfig(held);
         if (config.isPresent()) {
            ModifierAffixTagGroup affixGroup = ModifierAffixTagGroup.ofAffixType(affixType);
            AttributeGroup attributeGroup = config.get().getModifierGroup(affixGroup);
            if (attributeGroup != null) {
               List<String> attributeIds = attributeGroup.stream().map(group -> group.getAttribute().toString()).distinct().collect(Collectors.toList());
               if (!attributeIds.isEmpty()) {
                  return SharedSuggestionProvider.m_82970_(attributeIds, builder);
               }
            }
         }
      }

      List<String> allAttributes = VaultGearAttributeRegistry.getRegistry()
         .getKeys()
         .stream()
         .map(ResourceLocation::toString)
         .collect(Collectors.toList());
      return SharedSuggestionProvider.m_82970_(allAttributes, builder);
   }

   /**
    * Chooses suggestions by attribute: true and false for boolean flags, every registered mob
    * effect id for effect immunity, skill and child ids for ability level, and effect ids from the
    * gear's rolled pool for effect avoidance. Other attributes get an empty list. Any exception
    * thrown while building the list is swallowed and results in no suggestions.
    */
   private CompletableFuture<Suggestions> suggestAttributeValues(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
      try {
         ResourceLocation modifierRL = ResourceLocationArgument.m_107011_(context, "modifier");
         VaultGearAttribute<?> attribute = VaultGearAttributeRegistry.getAttribute(modifierRL);
         if (attribute != null) {
            List<String> suggestions = new ArrayList<>();
            ConfigurableAttributeGenerator<?, ?> generator = attribute.getGenerator();
            // The generator check comes first, so a boolean-flag attribute gets true and false
            // even if it is also one of the attributes named below.
            if (generator instanceof BooleanFlagGenerator) {
               suggestions.add("true");
               suggestions.add("false");
            } else if (attribute == ModGearAttributes.EFFECT_IMMUNITY) {
               ForgeRegistries.MOB_EFFECTS.getKeys().stream().map(ResourceLocation::toString).forEach(suggestions::add);
            } else if (attribute == ModGearAttributes.ABILITY_LEVEL) {
               ModConfigs.ABILITIES.get().orElseThrow()
                  .skills
                  .stream()
                  .flatMap(skill -> skill instanceof SpecializedSkill spec ? Stream.concat(Stream.of(spec.getId()), spec.getChildren().map(Skill::getId)) : Stream.of(skill.getId()))
                  .forEach(suggestions::add);
            } else if (attribute == ModGearAttributes.EFFECT_AVOIDANCE || attribute == ModGearAttributes.EFFECT_LIST_AVOIDANCE) {
               ServerPlayer player = context.getSource().m_81375_();
               // Affix text that is not a constant throws here, and the catch below turns that
               // into no suggestions.
               AffixType affixType = AffixType.valueOf(StringArgumentType.getString(context, "affix"));

               for (Object poolValue : getPoolValues(player.m_21205_(), affixType, attribute)) {
                  // Only single-effect pool values add ids; list values add nothing.
                  if (poolValue instanceof EffectAvoidanceGearAttribute single) {
                     suggestions.add(single.getEffect().getRegistryName().toString());
                  }
               }
            }

            return SharedSuggestionProvider.m_82970_(suggestions, builder);
         }
      } catch (Exception e) {
      }

      return Suggestions.empty();
   }

   /**
    * Offers the registry ids of modifiers already on identified gear under the given affix.
    * Modifiers with no attribute or no id are dropped, and duplicates are kept. Affix text that is
    * not an AffixType constant gives no suggestions.
    */
   private CompletableFuture<Suggestions> suggestExistingModifiers(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) throws CommandSyntaxException {
      ServerPlayer player = context.getSource().m_81375_();
      String affixTypeStr = StringArgumentType.getString(context, "affix");
      AffixType affixType;
      try {
         affixType = AffixType.valueOf(affixTypeStr);
      } catch (IllegalArgumentException e) {
         return Suggestions.empty();
      }

      ItemStack held = player.m_21205_();
      if (held.m_41720_() instanceof VaultGearItem) {
         VaultGearData data = VaultGearData.read(held);
         if (data.getState() == VaultGearState.IDENTIFIED) {
            List<String> existingModifiers = data.getModifiers(affixType)
               .stream()
               .map(
                  modifier -> modifier.getAttribute() != null && modifier.getAttribute().getRegistryName() != null
                     ? modifier.getAttribute().getRegistryName().toString()
                     : null
               )
               .filter(Objects::nonNull)
               .collect(Collectors.toList());
            return SharedSuggestionProvider.m_82970_(existingModifiers, builder);
         }
      }

      return Suggestions.empty();
   }

   /**
    * Returns the main-hand stack only when its item is a VaultGearItem. Otherwise it tells the
    * player and throws IllegalArgumentException, which ends the calling handler before any data is
    * read.
    */
   private static ItemStack getHeldGear(ServerPlayer player) {
      ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
      if (!(held.m_41720_() instanceof VaultGearItem)) {
         player.m_6352_(new TextComponent("No vaultgear held in hand"), Util.f_137441_);
         throw new IllegalArgumentException("Not vaultgear in hand");
      } else {
         return held;
      }
   }

   /**
    * Builds a modifier from the value text according to the attribute's generator, checked in a
    * fixed order: float, integer, double and boolean flag, then the effect immunity attribute,
    * then identity objects and effect avoidance. Returns the result of adding the modifier to data
    * under the affix type. Parse errors are caught, printed and turned into false. An attribute
    * that fits no branch, or an immunity id that names no registered effect, is logged and returns
    * false.
    */
   private static boolean addModifierByType(ItemStack gear, VaultGearData data, AffixType affixType, VaultGearAttribute<?> attribute, String valueStr) {
      try {
         // Example: a float attribute with value 0.15 becomes a Float modifier holding 0.15. With
         // value abc, parseFloat throws and the outer catch returns false.
         if (attribute.getGenerator() instanceof FloatAttributeGenerator) {
            float value = Float.parseFloat(valueStr);
            VaultGearModifier<Float> modifier = new VaultGearModifier<>((VaultGearAttribute<Float>) attribute, value);
            prepareModifier(modifier);
            return data.addModifier(affixType, modifier);
         }

         if (attribute.getGenerator() instanceof IntegerAttributeGenerator) {
            int value = Integer.parseInt(valueStr);
            VaultGearModifier<Integer> modifier = new VaultGearModifier<>((VaultGearAttribute<Integer>) attribute, value);
            prepareModifier(modifier);
            return data.addModifier(affixType, modifier);
         }

         if (attribute.getGenerator() instanceof DoubleAttributeGenerator) {
            double value = Double.parseDouble(valueStr);
            VaultGearModifier<Double> modifier = new VaultGearModifier<>((VaultGearAttribute<Double>) attribute, value);
            prepareModifier(modifier);
            return data.addModifier(affixType, modifier);
         }

         if (attribute.getGenerator() instanceof BooleanFlagGenerator) {
            // parseBoolean yields true only for the word true in any letter case. Any other text,
            // a typo included, stores false rather than failing.
            boolean value = Boolean.parseBoolean(valueStr);
            VaultGearModifier<Boolean> modifier = new VaultGearModifier<>((VaultGearAttribute<Boolean>) attribute, value);
            prepareModifier(modifier);
            return data.addModifier(affixType, modifier);
         }

         // Effect immunity is handled before the identity-object check, so its text is looked up
         // as a mob effect id rather than stored as a plain string.
         if (attribute != ModGearAttributes.EFFECT_IMMUNITY) {
            if (attribute.getGenerator() instanceof IdentityObjectGenerator) {
               VaultGearModifier<String> modifier = new VaultGearModifier<>((VaultGearAttribute<String>) attribute, valueStr);
               prepareModifier(modifier);
               return data.addModifier(affixType, modifier);
            }

            if (attribute == ModGearAttributes.EFFECT_AVOIDANCE || attribute == ModGearAttributes.EFFECT_LIST_AVOIDANCE) {
               return addEffectAvoidance(gear, data, affixType, attribute, valueStr);
            }
         } else {
            try {
               // If parsing a malformed id throws, the method returns false without the log line
               // below.
               MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(ResourceLocation.parse(valueStr));
               if (effect != null) {
                  // This modifier is added without going through prepareModifier, so its
                  // identifier, tier and group are left as constructed.
                  VaultGearModifier<MobEffect> modifier = new VaultGearModifier<>((VaultGearAttribute<MobEffect>) attribute, effect);
                  return data.addModifier(affixType, modifier);
               }
            } catch (Exception e) {
               return false;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }

      // Reached when no branch applied or the immunity effect was not found.
      VaultMod.LOGGER.error("Failed to add modifier of type: " + attribute.getRegistryName());
      return false;
   }

   // The value is "<chance>" or "<effect id> <chance>"; the chance is always the last token
   private static boolean addEffectAvoidance(ItemStack gear, VaultGearData data, AffixType affixType, VaultGearAttribute<?> attribute, String valueStr) {
      String[] parts = valueStr.trim().split("\\s+");
      // An empty or blank value leaves one empty token, so parseFloat throws here and the catch in
      // addModifierByType turns that into false. With three or more tokens, every token between
      // the first and the last is ignored.
      float chance = Float.parseFloat(parts[parts.length - 1]);
      String effectId = parts.length > 1 ? parts[0] : null;

      for (Object poolValue : getPoolValues(gear, affixType, attribute)) {
         Object value = null;
         if (poolValue instanceof EffectAvoidanceListGearAttribute list) {
            // The chance from the roll is discarded; only the effects and the name come from the
            // pool.
            value = new EffectAvoidanceListGearAttribute(list.getEffects(), list.getName(), chance);
         } else if (poolValue instanceof EffectAvoidanceGearAttribute single
            && (effectId == null || single.getEffect().getRegistryName().toString().equals(effectId))) {
            value = new EffectAvoidanceGearAttribute(single.getEffect(), chance);
         }

         if (value != null) {
            VaultGearModifier<Object> modifier = new VaultGearModifier<>((VaultGearAttribute<Object>) attribute, value);
            prepareModifier(modifier);
            return data.addModifier(affixType, modifier);
         }
      }

      return false;
   }

   /**
    * For each entry in this affix's group of the gear's tier config whose attribute id equals the
    * given attribute's and which is not empty, makes a modifier from element 0 with the shared
    * Random and keeps its value. Values follow the group's order. Returns an empty list when the
    * gear has no config or the group is absent.
    */
   private static List<Object> getPoolValues(ItemStack gear, AffixType affixType, VaultGearAttribute<?> attribute) {
      List<Object> values = new ArrayList<>();
      VaultGearTierConfig.getConfig(gear).ifPresent(config -> {
         AttributeGroup attributeGroup = config.getModifierGroup(ModifierAffixTagGroup.ofAffixType(affixType));
         if (attributeGroup != null) {
            attributeGroup.stream()
               .filter(group -> group.getAttribute().equals(attribute.getRegistryName()) && !group.isEmpty())
               .forEach(group -> values.add(group.get(0).makeModifier(group, rand).getValue()));
         }
      });
      return values;
   }

   /**
    * Gives a modifier built in this class defaults for three fields before it is added. A missing
    * identifier becomes the attribute's registry id, a negative rolled tier becomes 0, and a null
    * group becomes an empty string. Values that are already set are left as they are.
    */
   private static <T> void prepareModifier(VaultGearModifier<T> modifier) {
      if (modifier.getModifierIdentifier() == null && modifier.getAttribute().getRegistryName() != null) {
         modifier.setModifierIdentifier(modifier.getAttribute().getRegistryName());
      }

      if (modifier.getRolledTier() < 0) {
         modifier.setRolledTier(0);
      }

      if (modifier.getModifierGroup() == null) {
         modifier.setModifierGroup("");
      }
   }
}
