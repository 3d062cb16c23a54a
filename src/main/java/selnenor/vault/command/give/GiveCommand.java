/*
 * Builds the give command's subcommand tree and the handlers that create mod items on demand and
 * hand them to a player. build passes one root builder to four builder methods, whose executes
 * lambdas call private handlers. Each handler reads its arguments back from the CommandContext by
 * name, so those strings must match the names used when the nodes were built. Handlers build an
 * ItemStack from ModConfigs data and give it to the source's player or an optional target,
 * reporting bad ids in chat. The static rand is shared by the magnet and card-filling handlers,
 * and model subcommands are fixed when build runs.
 */
package selnenor.vault.command.give;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import selnenor.vault.VaultMod;
import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.block.item.LootStatueBlockItem;
import selnenor.vault.command.Command;
import selnenor.vault.command.CommandSuggestions;
import selnenor.vault.config.ChallengeCrystalConfig;
import selnenor.vault.config.UniqueGearConfig;
import selnenor.vault.config.VaultRuneBossConfig;
import selnenor.vault.config.gear.EtchingTierConfig;
import selnenor.vault.config.gear.VaultEtchingConfig;
import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.modifier.deck.DeckModifier;
import selnenor.vault.core.data.compound.ItemStackList;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.CrateLootGenerator;
import selnenor.vault.core.vault.objective.AwardCrateObjective;
import selnenor.vault.core.world.generator.layout.ArchitectRoomEntry;
import selnenor.vault.dynamodel.model.armor.ArmorModel;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.IdentifiableItem;
import selnenor.vault.gear.trinket.TrinketEffect;
import selnenor.vault.gear.trinket.TrinketEffectRegistry;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.BoosterPackItem;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.item.CardItem;
import selnenor.vault.item.CompanionEggItem;
import selnenor.vault.item.CompanionParticleTrailItem;
import selnenor.vault.item.CompanionRelicItem;
import selnenor.vault.item.CompanionSeries;
import selnenor.vault.item.DeckSocketItem;
import selnenor.vault.item.FuryRuneItem;
import selnenor.vault.item.InfusedCatalystItem;
import selnenor.vault.item.LegacyMagnetItem;
import selnenor.vault.item.SigilItem;
import selnenor.vault.item.VaultDollItem;
import selnenor.vault.item.crystal.VaultCrystalItem;
import selnenor.vault.item.data.InscriptionData;
import selnenor.vault.item.gear.EtchingItem;
import selnenor.vault.item.gear.GreedyCharmItem;
import selnenor.vault.item.gear.TrinketItem;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.util.LootInitialization;
import selnenor.vault.util.SidedHelper;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.server.command.EnumArgument;

public class GiveCommand extends Command {

   /**
    * One shared Random for the whole class, used by giveMagnet for the perk yield and by
    * fillInventory for pool, color and tier picks; other handlers create their own JavaRandom
    * instead.
    */
   private static final Random rand = new Random();
   /**
    * Upper end of the greed tiers offered as suggestions for the etching command, so completion
    * lists 0 through 30 (31 entries).
    */
   private static final int HIGHEST_ETCHING_GREED_TIER = 30;
   /**
    * Upper bound enforced by the greedTier integer argument, so typed tiers above the suggested 30
    * are still accepted up to 1000, and 1001 fails argument parsing.
    */
   private static final int MAXIMUM_GIVEN_ETCHING_GREED_TIER = 1000;
   private static final double FURY_RUNE_DROP_DISTANCE = 6.0D;
   /**
    * Card modifier pool keys that fillInventory picks from uniformly, one pick per card; each key
    * must also be a key of POOL_TYPE.
    */
   private static final String[] CARD_POOLS = new String[]{"@default", "@arcane", "@scaling", "@resource"};
   private static final Map<String, String> POOL_TYPE = Map.of(
      "@default", "Stat", "@arcane", "Arcane", "@scaling", "Evolution", "@resource", "Resource"
   );

   @Override
   public String getName() {
      return "give";
   }

   @Override
   public int getRequiredPermissionLevel() {
      // Handed to the Command base as the permission level needed to run any subcommand built
      // here.
      return 2;
   }

   @Override
   public boolean isDedicatedServerOnly() {
      return false;
   }

   @Override
   public void build(LiteralArgumentBuilder<CommandSourceStack> builder) {
      // Each builder attaches its own children to the same root builder; the model builder also
      // reads the dynamic model registries at this moment, so it depends on them being filled
      // before build is called.
      this.buildLootGiving(builder);
      this.buildGearGiving(builder);
      this.buildModelGiving(builder);
      this.buildCardGiving(builder);
   }

   private void buildLootGiving(LiteralArgumentBuilder<CommandSourceStack> builder) {
      // The statue name is a single word argument; the statue stack goes straight to m_36356_ on
      // the source's player rather than through EntityHelper.giveItem.
      builder.then(
         Commands.m_82127_("loot_statue")
            .then(
               Commands.m_82129_("name", StringArgumentType.word())
                  .executes(
                     ctx -> this.giveLootStatue(StringArgumentType.getString(ctx, "name"), ctx, ctx.getSource().m_81375_())
                  )
            )
      );
      // A quoted or plain string is accepted as enhancementId and passed on to givePaxel.
      builder.then(
         Commands.m_82127_("paxel")
            .then(
               Commands.m_82129_("enhancementId", StringArgumentType.string())
                  .executes(ctx -> this.givePaxel(ctx, ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "enhancementId")))
            )
      );
      // The name is a single word; it is looked up as a profile when the command runs, and the
      // doll goes to the player running the command, not to the named player.
      builder.then(
         Commands.m_82127_("vault_doll")
            .then(
               Commands.m_82129_("playerIGN", StringArgumentType.word())
                  .executes(ctx -> this.giveVaultDoll(ctx, StringArgumentType.getString(ctx, "playerIGN")))
            )
      );
      // Arguments nest crateType, level (at least 0), itemQuantity (at least 0.0) and player, and
      // each depth has its own executes, so the command stops after level, after itemQuantity or
      // after player, with the overloads of giveCrate filling the missing values.
      builder.then(
         Commands.m_82127_("crate")
            .then(
               Commands.m_82129_("crateType", EnumArgument.enumArgument(VaultCrateBlock.Type.class))
                  .then(
                     Commands.m_82129_("level", IntegerArgumentType.integer(0))
                        .then(
                           Commands.m_82129_("itemQuantity", FloatArgumentType.floatArg(0.0F))
                              .then(
                                 Commands.m_82129_("player", EntityArgument.m_91466_())
                                    .executes(
                                       ctx -> {
                                          // The player is read inside a try so that a failed
                                          // lookup falls back to the source's own player instead
                                          // of ending the command.
                                          ServerPlayer player;
                                          try {
                                             player = EntityArgument.m_91474_(ctx, "player");
                                          } catch (IllegalArgumentException | CommandSyntaxException exception) {
                                             player = ctx.getSource().m_81375_();
                                          }

                                          return this.giveCrate(ctx, FloatArgumentType.getFloat(ctx, "itemQuantity"), player);
                                       }
                                    )
                              )
                              .executes(ctx -> this.giveCrate(ctx, FloatArgumentType.getFloat(ctx, "itemQuantity")))
                           )
                           .executes(this::giveCrate)
                     )
               )
      );
      // time must be at least 1; with no player argument the egg goes to the source's player
      // through the second executes.
      builder.then(
         Commands.m_82127_("companion_egg")
            .then(
               Commands.m_82129_("time", IntegerArgumentType.integer(1))
                  .then(
                     Commands.m_82129_("series", EnumArgument.enumArgument(CompanionSeries.class))
                        .then(
                           Commands.m_82129_("player", EntityArgument.m_91466_())
                              .executes(
                                 ctx -> {
                                    // Unlike the crate branch, a failed player lookup here is not
                                    // caught, so it ends the command with the syntax error.
                                    ServerPlayer player = EntityArgument.m_91474_(ctx, "player");
                                    int time = IntegerArgumentType.getInteger(ctx, "time");
                                    CompanionSeries series = ctx.getArgument("series", CompanionSeries.class);
                                    return this.giveCompanionEgg(ctx, player, time, series);
                                 }
                              )
                        )
                        .executes(
                           ctx -> {
                              ServerPlayer player = ctx.getSource().m_81375_();
                              int time = IntegerArgumentType.getInteger(ctx, "time");
                              CompanionSeries series = ctx.getArgument("series", CompanionSeries.class);
                              return this.giveCompanionEgg(ctx, player, time, series);
                           }
                        )
                  )
            )
      );
      // Suggestions list the pre-built tool keys, but any string is accepted; giveTool checks it
      // against PRE_BUILT_TOOLS and reports unknown ids.
      builder.then(
         Commands.m_82127_("tool")
            .then(
               Commands.m_82129_("prebuiltId", StringArgumentType.string())
                  .suggests((ctx, sBuilder) -> SharedSuggestionProvider.m_82970_(ModConfigs.PRE_BUILT_TOOLS.getKeys(), sBuilder))
                  .executes(this::giveTool)
            )
      );
      // The player argument is required here; there is no fallback to the source's player.
      builder.then(
         Commands.m_82127_("trail").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::giveCompanionTrail))
      );
      // Pool ids are suggested from the keys of COMPANION_RELICS.pools; both the bare pool node
      // and the player child run giveCompanionRelic, which tells the two apart by trying to read
      // "player".
      builder.then(
         Commands.m_82127_("companion_relic")
            .then(
               Commands.m_82129_("pool", ResourceLocationArgument.m_106984_())
                  .suggests((ctx, sb) -> SharedSuggestionProvider.m_82926_(ModConfigs.COMPANION_RELICS.pools.keySet(), sb))
                  .executes(this::giveCompanionRelic)
                  .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::giveCompanionRelic))
            )
      );
      // The tree allows deck_modifier alone, deck_modifier with player, deck_modifier with
      // modifier_roll, and all three; the roll branches call giveDeckModifierWithRoll, the others
      // giveDeckModifier with no roll.
      builder.then(
         Commands.m_82127_("deck_socket")
            .then(
               (RequiredArgumentBuilder)(Commands.m_82129_("deck_modifier", StringArgumentType.word())
                     .suggests(
                        (suggest, suggestionBuilder) -> {
                           // Suggestions add every key of DECK_MODIFIERS as typed, with no
                           // filtering by what has been typed so far.
                           ModConfigs.DECK_MODIFIERS.getValues().keySet().forEach(suggestionBuilder::suggest);
                           return suggestionBuilder.buildFuture();
                        }
                     )
                     .then(
                        ((RequiredArgumentBuilder)Commands.m_82129_("modifier_roll", StringArgumentType.word())
                              .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::giveDeckModifierWithRoll)))
                           .executes(this::giveDeckModifierWithRoll)
                     ))
                  .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::giveDeckModifier))
               .executes(this::giveDeckModifier)
            )
      );
      // Strength keys are suggested from RUNE_BOSS; the trailing literal sealed switches
      // dropFuryRune to put a random shelf item inside the rune.
      builder.then(
         Commands.m_82127_("fury_rune")
            .then(
               ((RequiredArgumentBuilder)Commands.m_82129_("strength", StringArgumentType.word())
                     .suggests(
                        (context, suggestions) -> SharedSuggestionProvider.m_82981_(
                              ModConfigs.RUNE_BOSS.getStrengths().stream().map(VaultRuneBossConfig.Strength::getKey), suggestions
                           )
                     )
                     .then(Commands.m_82127_("sealed").executes(context -> this.dropFuryRune(context, true))))
                  .executes(context -> this.dropFuryRune(context, false))
            )
      );
      // Pool keys come from SIGIL_DEFINITIONS for completion only; giveSigil stores whatever word
      // was typed as the pool id.
      builder.then(
         Commands.m_82127_("sigil")
            .then(
               Commands.m_82129_("poolId", StringArgumentType.word())
                  .suggests(
                     (suggest, suggestionBuilder) -> {
                        ModConfigs.SIGIL_DEFINITIONS.getPoolKeys().forEach(suggestionBuilder::suggest);
                        return suggestionBuilder.buildFuture();
                     }
                  )
                  .executes(this::giveSigil)
            )
      );
      // The etching type is a resource location, suggested as command names built from display
      // names; greedTier is required and is followed by an optional low, top or random literal
      // that selects the roll mode, with random the same as leaving it out.
      builder.then(
         Commands.m_82127_("etching")
            .then(
               Commands.m_82129_("type", ResourceLocationArgument.m_106984_())
                  .suggests(this::suggestEtchingIds)
                  .then(
                     ((RequiredArgumentBuilder)((RequiredArgumentBuilder)((RequiredArgumentBuilder)Commands.m_82129_(
                                 "greedTier",
                                 IntegerArgumentType.integer(0, MAXIMUM_GIVEN_ETCHING_GREED_TIER)
                              )
                              .suggests(this::suggestEtchingGreedTiers)
                              .executes(context -> this.giveEtching(context, EtchingTierConfig.RollMode.RANDOM)))
                           .then(Commands.m_82127_("low").executes(context -> this.giveEtching(context, EtchingTierConfig.RollMode.LOWEST))))
                        .then(Commands.m_82127_("top").executes(context -> this.giveEtching(context, EtchingTierConfig.RollMode.HIGHEST))))
                     .then(Commands.m_82127_("random").executes(context -> this.giveEtching(context, EtchingTierConfig.RollMode.RANDOM)))
                  )
            )
      );
      // The bare greedy_charm literal and its random child both roll with RollMode.RANDOM; low and
      // top select LOWEST and HIGHEST.
      builder.then(
         ((LiteralArgumentBuilder)((LiteralArgumentBuilder)((LiteralArgumentBuilder)Commands.m_82127_("greedy_charm")
                  .executes(context -> this.giveGreedyCharm(context, EtchingTierConfig.RollMode.RANDOM)))
               .then(Commands.m_82127_("low").executes(context -> this.giveGreedyCharm(context, EtchingTierConfig.RollMode.LOWEST))))
            .then(Commands.m_82127_("top").executes(context -> this.giveGreedyCharm(context, EtchingTierConfig.RollMode.HIGHEST))))
         .then(Commands.m_82127_("random").executes(context -> this.giveGreedyCharm(context, EtchingTierConfig.RollMode.RANDOM)))
      );
      // The perk is parsed as a constant of LegacyMagnetItem.Perk, so only names of that enum are
      // accepted.
      builder.then(
         Commands.m_82127_("magnet")
            .then(
               Commands.m_82129_("perk", EnumArgument.enumArgument(LegacyMagnetItem.Perk.class))
                  .executes(c -> this.giveMagnet(c, c.getArgument("perk", LegacyMagnetItem.Perk.class)))
            )
      );
      // The normal branch takes a pool and a level and then zero to five modifier ids; each depth
      // passes its own count to createNormalInscription, so mod3 alone executes with 3 and reads
      // mod1 to mod3.
      builder.then(
         Commands.m_82127_("inscription")
               .then(
                  Commands.m_82127_("normal")
                     .then(
                        Commands.m_82129_("pool", ResourceLocationArgument.m_106984_())
                           .suggests(this::suggestInscriptionPools)
                           .then(
                              ((RequiredArgumentBuilder)Commands.m_82129_("level", IntegerArgumentType.integer(0))
                                    .executes(ctx -> this.createNormalInscription(ctx, 0)))
                                 .then(
                                    ((RequiredArgumentBuilder)Commands.m_82129_("mod1", ResourceLocationArgument.m_106984_())
                                          .suggests(CommandSuggestions.SUGGEST_MODIFIER)
                                          .executes(ctx -> this.createNormalInscription(ctx, 1)))
                                       .then(
                                          ((RequiredArgumentBuilder)Commands.m_82129_("mod2", ResourceLocationArgument.m_106984_())
                                                .suggests(CommandSuggestions.SUGGEST_MODIFIER)
                                                .executes(ctx -> this.createNormalInscription(ctx, 2)))
                                             .then(
                                                ((RequiredArgumentBuilder)Commands.m_82129_("mod3", ResourceLocationArgument.m_106984_())
                                                      .suggests(CommandSuggestions.SUGGEST_MODIFIER)
                                                      .executes(ctx -> this.createNormalInscription(ctx, 3)))
                                                   .then(
                                                      ((RequiredArgumentBuilder)Commands.m_82129_("mod4", ResourceLocationArgument.m_106984_())
                                                            .suggests(CommandSuggestions.SUGGEST_MODIFIER)
                                                            .executes(ctx -> this.createNormalInscription(ctx, 4)))
                                                         .then(
                                                            Commands.m_82129_("mod5", ResourceLocationArgument.m_106984_())
                                                               .suggests(CommandSuggestions.SUGGEST_MODIFIER)
                                                               .executes(ctx -> this.createNormalInscription(ctx, 5))
                                                         )
                                                   )
                                             )
                                       )
                                 )
                           )
                     )
               )
            
            .then(
               Commands.m_82127_("super")
                  .then(
                     ((RequiredArgumentBuilder)Commands.m_82129_("roomType", EnumArgument.enumArgument(ArchitectRoomEntry.Type.class))
                           .executes(ctx -> this.createSuperInscription(ctx, 0)))
                        .then(
                           ((RequiredArgumentBuilder)Commands.m_82129_("mod1", ResourceLocationArgument.m_106984_())
                                 .suggests(CommandSuggestions.SUGGEST_MODIFIER)
                                 .executes(ctx -> this.createSuperInscription(ctx, 1)))
                              .then(
                                 ((RequiredArgumentBuilder)Commands.m_82129_("mod2", ResourceLocationArgument.m_106984_())
                                       .suggests(CommandSuggestions.SUGGEST_MODIFIER)
                                       .executes(ctx -> this.createSuperInscription(ctx, 2)))
                                    .then(
                                       ((RequiredArgumentBuilder)Commands.m_82129_("mod3", ResourceLocationArgument.m_106984_())
                                             .suggests(CommandSuggestions.SUGGEST_MODIFIER)
                                             .executes(ctx -> this.createSuperInscription(ctx, 3)))
                                          .then(
                                             ((RequiredArgumentBuilder)Commands.m_82129_("mod4", ResourceLocationArgument.m_106984_())
                                                   .suggests(CommandSuggestions.SUGGEST_MODIFIER)
                                                   .executes(ctx -> this.createSuperInscription(ctx, 4)))
                                                .then(
                                                   Commands.m_82129_("mod5", ResourceLocationArgument.m_106984_())
                                                      .suggests(CommandSuggestions.SUGGEST_MODIFIER)
                                                      .executes(ctx -> this.createSuperInscription(ctx, 5))
                                                )
                                          )
                                    )
                              )
                        )
                  )
            )
      );
      // At least one modifier is required here, because the super boolean node has no executes of
      // its own; counts run from 1 to 5.
      builder.then(
         Commands.m_82127_("catalyst")
            .then(
               Commands.m_82129_("super", BoolArgumentType.bool())
                  .then(
                     ((RequiredArgumentBuilder)Commands.m_82129_("mod1", ResourceLocationArgument.m_106984_())
                           .suggests(CommandSuggestions.SUGGEST_MODIFIER)
                           .executes(ctx -> this.createCatalyst(ctx, 1)))
                        .then(
                           ((RequiredArgumentBuilder)Commands.m_82129_("mod2", ResourceLocationArgument.m_106984_())
                                 .suggests(CommandSuggestions.SUGGEST_MODIFIER)
                                 .executes(ctx -> this.createCatalyst(ctx, 2)))
                              .then(
                                 ((RequiredArgumentBuilder)Commands.m_82129_("mod3", ResourceLocationArgument.m_106984_())
                                       .suggests(CommandSuggestions.SUGGEST_MODIFIER)
                                       .executes(ctx -> this.createCatalyst(ctx, 3)))
                                    .then(
                                       ((RequiredArgumentBuilder)Commands.m_82129_("mod4", ResourceLocationArgument.m_106984_())
                                             .suggests(CommandSuggestions.SUGGEST_MODIFIER)
                                             .executes(ctx -> this.createCatalyst(ctx, 4)))
                                          .then(
                                             Commands.m_82129_("mod5", ResourceLocationArgument.m_106984_())
                                                .suggests(CommandSuggestions.SUGGEST_MODIFIER)
                                                .executes(ctx -> this.createCatalyst(ctx, 5))
                                          )
                                    )
                              )
                        )
                  )
            )
      );
      // type is suggested from the challenge crystal ids; without embers the handler gets null and
      // rolls embers from the entry's range.
      builder.then(
         Commands.m_82127_("challenge_crystal")
            .then(
               Commands.m_82129_("type", StringArgumentType.string())
                  .suggests(this::suggestChallengeCrystals)
                  .then(
                     ((RequiredArgumentBuilder)Commands.m_82129_("level", IntegerArgumentType.integer(0))
                           .executes(context -> this.giveChallengeCrystal(context, null)))
                        .then(
                           Commands.m_82129_("embers", IntegerArgumentType.integer(0))
                              .executes(context -> this.giveChallengeCrystal(context, IntegerArgumentType.getInteger(context, "embers")))
                        )
                  )
            )
      );
   }

   private void buildGearGiving(LiteralArgumentBuilder<CommandSourceStack> builder) {
      // The unique name is matched as a path under the mod namespace; level is limited to 0 to
      // 100, while suggestions only go up to the player's own vault level.
      builder.then(
         Commands.m_82127_("unique")
            .then(
               Commands.m_82129_("uniqueName", StringArgumentType.string())
                  .suggests(this::suggestUniqueItems)
                  .then(
                     Commands.m_82129_("level", IntegerArgumentType.integer(0, 100))
                        .suggests(this::suggestPlayerLevel)
                        .executes(this::giveUniqueItemByName)
                  )
            )
      );
      // Gives every unique in the registry at one level, with the same 0 to 100 limit.
      builder.then(
         Commands.m_82127_("all_uniques")
            .then(Commands.m_82129_("level", IntegerArgumentType.integer(0, 100)).suggests(this::suggestPlayerLevel).executes(this::giveAllUniqueItems))
      );
      // No arguments; one random trinket for each registered trinket effect.
      builder.then(Commands.m_82127_("all_trinkets").executes(this::testGiveAllTrinkets));
   }

   private void buildModelGiving(LiteralArgumentBuilder<CommandSourceStack> builder) {
      // Literals are created for the models present in the registries at build time only, so a
      // model registered later has no subcommand until the tree is built again.
      ModDynamicModels.Armor.MODEL_REGISTRY.forEach((setId, armorModel) -> {
         // Each armor set adds its own model_set literal; Brigadier merges same-named children, so
         // these combine into one model_set branch with one child per set id.
         builder.then(
            Commands.m_82127_("model_set").then(Commands.m_82127_(setId.toString()).executes(ctx -> this.giveAllPieces(ctx, armorModel)))
         );
         // Each slot piece is added only if the model defines it, so a set without boots gets no
         // boots literal.
         armorModel.getPiece(EquipmentSlot.HEAD)
            .ifPresent(
               piece -> builder.then(
                  Commands.m_82127_("model")
                     .then(
                        Commands.m_82127_("helmet")
                           .then(
                              Commands.m_82127_(piece.getId().toString()).executes(ctx -> this.givePiece(ctx, ModItems.HELMET, piece.getId()))
                           )
                     )
               )
            );
         armorModel.getPiece(EquipmentSlot.CHEST)
            .ifPresent(
               piece -> builder.then(
                  Commands.m_82127_("model")
                     .then(
                        Commands.m_82127_("chestplate")
                           .then(
                              Commands.m_82127_(piece.getId().toString()).executes(ctx -> this.givePiece(ctx, ModItems.CHESTPLATE, piece.getId()))
                           )
                     )
               )
            );
         armorModel.getPiece(EquipmentSlot.LEGS)
            .ifPresent(
               piece -> builder.then(
                  Commands.m_82127_("model")
                     .then(
                        Commands.m_82127_("leggings")
                           .then(Commands.m_82127_(piece.getId().toString()).executes(ctx -> this.givePiece(ctx, ModItems.LEGGINGS, piece.getId())))
                     )
               )
            );
         armorModel.getPiece(EquipmentSlot.FEET)
            .ifPresent(
               piece -> builder.then(
                  Commands.m_82127_("model")
                     .then(Commands.m_82127_("boots").then(Commands.m_82127_(piece.getId().toString()).executes(ctx -> this.givePiece(ctx, ModItems.BOOTS, piece.getId()))))
               )
            );
      });
      // Sword, axe, focus, shield, wand and magnet registries follow the same pattern: one literal
      // per model id under a fixed item-type literal, giving that model on the matching mod item.
      ModDynamicModels.Swords.REGISTRY
         .forEach(
            (setId, armorModel) -> builder.then(
               Commands.m_82127_("model")
                  .then(
                     Commands.m_82127_("sword")
                        .then(
                           Commands.m_82127_(armorModel.getId().toString())
                              .executes(ctx -> this.givePiece(ctx, ModItems.SWORD, armorModel.getId()))
                        )
                  )
            )
         );
      ModDynamicModels.Axes.REGISTRY
         .forEach(
            (setId, armorModel) -> builder.then(
               Commands.m_82127_("model")
                  .then(
                     Commands.m_82127_("axe")
                        .then(Commands.m_82127_(armorModel.getId().toString()).executes(ctx -> this.givePiece(ctx, ModItems.AXE, armorModel.getId())))
                  )
            )
         );
      ModDynamicModels.Focus.REGISTRY
         .forEach(
            (setId, armorModel) -> builder.then(
               Commands.m_82127_("model")
                  .then(
                     Commands.m_82127_("focus")
                        .then(Commands.m_82127_(armorModel.getId().toString()).executes(ctx -> this.givePiece(ctx, ModItems.FOCUS, armorModel.getId())))
                  )
            )
         );
      ModDynamicModels.Shields.REGISTRY
         .forEach(
            (setId, armorModel) -> builder.then(
               Commands.m_82127_("model")
                  .then(
                     Commands.m_82127_("shield")
                        .then(Commands.m_82127_(armorModel.getId().toString()).executes(ctx -> this.givePiece(ctx, ModItems.SHIELD, armorModel.getId())))
                  )
            )
         );
      ModDynamicModels.Wands.REGISTRY
         .forEach(
            (setId, armorModel) -> builder.then(
               Commands.m_82127_("model")
                  .then(
                     Commands.m_82127_("wands")
                        .then(Commands.m_82127_(armorModel.getId().toString()).executes(ctx -> this.givePiece(ctx, ModItems.WAND, armorModel.getId())))
                  )
            )
         );
      ModDynamicModels.Magnets.REGISTRY
         .forEach(
            (setId, magnetModel) -> builder.then(
               Commands.m_82127_("model")
                  .then(
                     Commands.m_82127_("magnet")
                        .then(Commands.m_82127_(magnetModel.getId().toString()).executes(ctx -> this.givePiece(ctx, ModItems.MAGNET, magnetModel.getId())))
                  )
            )
         );
      // Gives one magnet per registered magnet model in registry order and returns 0 whatever
      // happens; givePiece catches its own errors, so one failing model does not stop the rest.
      builder.then(Commands.m_82127_("all_magnets").executes(ctx -> {
         ModDynamicModels.Magnets.REGISTRY.forEach((setId, magnetModel) -> this.givePiece(ctx, ModItems.MAGNET, magnetModel.getId()));
         return 0;
      }));
   }

   private void buildCardGiving(LiteralArgumentBuilder<CommandSourceStack> builder) {
      // tier is limited to 1 to 5 by the argument; color is a word checked against CardEntry.Color
      // in the handler, and the optional modifier switches to createCardWithModifier.
      builder.then(
         Commands.m_82127_("card")
            .then(
               Commands.m_82129_("tier", IntegerArgumentType.integer(1, 5))
                  .then(
                     ((RequiredArgumentBuilder)Commands.m_82129_("color", StringArgumentType.word())
                           .suggests(this::suggestColors)
                           .executes(this::createCard))
                        .then(
                           Commands.m_82129_("modifier", StringArgumentType.word())
                              .suggests(this::suggestCardModifiers)
                              .executes(this::createCardWithModifier)
                        )
                  )
            )
      );
      // Deck template ids are suggested from CARD_DECK and checked again in createDeck.
      builder.then(
         Commands.m_82127_("deck")
            .then(Commands.m_82129_("template", StringArgumentType.word()).suggests(this::suggestDeckTemplates).executes(this::createDeck))
      );
      // Booster pack templates are parsed as resource locations but compared to the config ids as
      // strings in createBoosterPack.
      builder.then(
         Commands.m_82127_("booster_pack")
            .then(Commands.m_82129_("template", ResourceLocationArgument.m_106984_()).suggests(this::suggestPackTemplates).executes(this::createBoosterPack))
      );
      // Fills every free inventory slot with random cards.
      builder.then(Commands.m_82127_("fill_cards").executes(this::fillInventory));
   }

   private int giveLootStatue(String name, CommandContext<CommandSourceStack> context, ServerPlayer player) {
      // The statue stack is built from the name alone; the context argument is not read.
      ItemStack statue = LootStatueBlockItem.getStatueBlockItem(name);
      player.m_36356_(statue);
      return 0;
   }

   public int givePaxel(CommandContext<CommandSourceStack> context, ServerPlayer player, String enhancementSId) {
      // The enhancement id parameter does not affect the stack; the paxel is a plain
      // VAULTERITE_PICKAXE stack.
      ItemStack paxelStack = new ItemStack(ModItems.VAULTERITE_PICKAXE);
      EntityHelper.giveItem(player, paxelStack);
      return 0;
   }

   private int giveVaultDoll(CommandContext<CommandSourceStack> context, String playerIGN) throws CommandSyntaxException {
      ServerPlayer serverPlayer = context.getSource().m_81375_();
      ItemStack dollStack = new ItemStack(ModItems.VAULT_DOLL);
      ServerLevel serverLevel = context.getSource().m_81372_();
      // The profile is looked up from the typed name; when present the doll is set up from it and
      // given to the sender, when absent a red message goes to the sender and nothing is given; 0
      // is returned in both cases.
      serverLevel.m_142572_().m_129927_().m_10996_(playerIGN).ifPresentOrElse(gp -> {
         VaultDollItem.setNewDollAttributes(dollStack, gp, context.getSource().m_81372_());
         EntityHelper.giveItem(serverPlayer, dollStack);
      }, () -> serverPlayer.m_6352_(new TextComponent("Unable to find player's IGN: " + playerIGN).m_130940_(ChatFormatting.RED), Util.f_137441_));
      return 0;
   }

   private int giveCrate(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      // Entry point when neither itemQuantity nor player was typed: quantity 0.0F, then the
      // source's player.
      return this.giveCrate(ctx, 0.0F);
   }

   private int giveCrate(CommandContext<CommandSourceStack> ctx, float itemQuantity) throws CommandSyntaxException {
      // The source's player is read here, so a non-player source fails with a
      // CommandSyntaxException before any crate is built.
      ServerPlayer player = ctx.getSource().m_81375_();
      return this.giveCrate(ctx, itemQuantity, player);
   }

   private int giveCrate(CommandContext<CommandSourceStack> ctx, float itemQuantity, ServerPlayer player) throws CommandSyntaxException {
      // Reading crateType back as VaultCrateBlock.Type relies on the enum argument created in
      // buildLootGiving under the same name.
      VaultCrateBlock.Type type = ctx.getArgument("crateType", VaultCrateBlock.Type.class);
      ItemStack crate = ItemStack.f_41583_;
      int level = IntegerArgumentType.getInteger(ctx, "level");
      switch (type) {
         case BOUNTY:
            // Bounty crates always start from the "stony" kind with value 1 and ignore
            // itemQuantity; the loot is then rolled for the given player and level.
            crate = VaultCrateBlock.withRolledBountyCrateLoot(VaultCrateBlock.getBountyCrateOfKind("stony", 1), player, level);
            break;
         case GREED:
            // Greed crates are rolled at least at level 1, so a typed level of 0 becomes 1 while 5
            // stays 5.
            crate = VaultCrateBlock.rollGreedCrate(player, Math.max(1, level));
            break;
         default:
            // Every other crate type builds an objective from its config under the lowercased type
            // name, e.g. a type whose toString is "ABC" uses key "abc"; its loot table, artifact
            // flag and artifact chance then feed the generator together with itemQuantity.
            AwardCrateObjective objective = AwardCrateObjective.ofConfig(type, type.toString().toLowerCase(), level, true);
            CrateLootGenerator crateLootGenerator = new CrateLootGenerator(
               objective.get(AwardCrateObjective.LOOT_TABLE),
               itemQuantity,
               ItemStackList.create(),
               objective.has(AwardCrateObjective.ADD_ARTIFACT),
               objective.<Float>get(AwardCrateObjective.ARTIFACT_CHANCE)
            );
            // A fresh seed from a new java.util.Random makes each crate roll independent of
            // earlier commands.
            NonNullList<ItemStack> loot = crateLootGenerator.createLootForCommand(JavaRandom.ofInternal(new Random().nextLong()), level);
            crate = VaultCrateBlock.getCrateWithLoot(type, loot);
      }

      // The switch assigns crate in every branch, so the player receives the rolled crate rather
      // than the initial placeholder.
      ItemHandlerHelper.giveItemToPlayer(player, crate);
      return 0;
   }

   private int giveCompanionEgg(CommandContext<CommandSourceStack> context, ServerPlayer player, int time, CompanionSeries series) {
      ItemStack egg = new ItemStack(ModItems.COMPANION_EGG);
      // The remaining time and series are written into the egg stack before it is given.
      CompanionEggItem.setRemainingTime(egg, time);
      CompanionEggItem.setSeries(egg, series);
      ItemHandlerHelper.giveItemToPlayer(player, egg);
      return 0;
   }

   private int giveTool(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = context.getSource().m_81375_();
      String prebuiltId = StringArgumentType.getString(context, "prebuiltId");
      // An unknown prebuilt id returns 1 with a red message, while success returns 0; callers
      // reading the result should not take 0 as failure here.
      if (!ModConfigs.PRE_BUILT_TOOLS.hasId(prebuiltId)) {
         player.m_6352_(new TextComponent("Unknown prebuilt tool ID: " + prebuiltId).m_130940_(ChatFormatting.RED), Util.f_137441_);
         return 1;
      } else {
         ItemStack toolStack = new ItemStack(ModItems.TOOL);
         // apply writes the configured tool into the plain TOOL stack before it is given.
         ModConfigs.PRE_BUILT_TOOLS.apply(prebuiltId, toolStack);
         EntityHelper.giveItem(player, toolStack);
         player.m_6352_(new TextComponent("Given tool: " + prebuiltId), Util.f_137441_);
         return 0;
      }
   }

   private int giveCompanionTrail(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
      // The trail is random on each call; the sender only sees "OK", not which trail was created.
      ItemStack stack = CompanionParticleTrailItem.createRandom();
      EntityHelper.giveItem(target, stack);
      ctx.getSource().m_81354_(new TextComponent("OK"), false);
      return 1;
   }

   private int giveCompanionRelic(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player;
      // The player argument exists only on the child node, so reading it on the bare pool node
      // throws and the relic goes to the source's player.
      try {
         player = EntityArgument.m_91474_(context, "player");
      } catch (IllegalArgumentException | CommandSyntaxException e) {
         player = context.getSource().m_81375_();
      }

      ResourceLocation poolId = ResourceLocationArgument.m_107011_(context, "pool");
      // Unknown pools are rejected up front with an error and result 0.
      if (!ModConfigs.COMPANION_RELICS.pools.containsKey(poolId)) {
         context.getSource().m_81352_(new TextComponent("Unknown companion relic pool: " + poolId));
         return 0;
      } else {
         // The relic is generated at the vault level of the receiving player, which can differ
         // from the sender's.
         int level = PlayerVaultStatsData.get(player.m_183503_()).getVaultStats(player.m_142081_()).getVaultLevel();
         // One RandomSource drives both the pool roll and the model pick, and a nano-time seed
         // makes every call differ.
         RandomSource random = JavaRandom.ofNanoTime();
         // The effectively final copy lets the lambda below use the player chosen in the
         // try/catch.
         ServerPlayer finalPlayer = player;
         // If the pool yields no entry an error is sent, but the method still returns 1 after the
         // known-pool check passed.
         ModConfigs.COMPANION_RELICS.generate(poolId, level, random).ifPresentOrElse(entry -> {
            ItemStack stack = CompanionRelicItem.create(entry.getModifiers(), entry.getModel().get(random));
            // Ancient and greed flags are only set when true, leaving the stack untouched
            // otherwise.
            if (entry.isAncient()) {
               CompanionRelicItem.setAncient(stack, true);
            }

            if (entry.isGreed()) {
               CompanionRelicItem.setGreed(stack, true);
            }

            EntityHelper.giveItem(finalPlayer, stack);
            context.getSource()
               .m_81354_(new TextComponent("Given companion relic (" + poolId + ") to " + finalPlayer.m_7755_().getString()), false);
         }, () -> context.getSource().m_81352_(new TextComponent("Failed to generate relic from pool: " + poolId)));
         return 1;
      }
   }

   private int giveDeckModifier(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      // Without a modifier_roll argument the roll id is null, which the shared overload treats as
      // the normal roll.
      return this.giveDeckModifier(ctx, null);
   }

   private int giveDeckModifierWithRoll(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      String rollId = StringArgumentType.getString(ctx, "modifier_roll");
      return this.giveDeckModifier(ctx, rollId);
   }

   private int giveDeckModifier(CommandContext<CommandSourceStack> ctx, @Nullable String rollId) throws CommandSyntaxException {
      ServerPlayer target;
      try {
         // player is optional in every deck_socket branch, so a missing or failed lookup falls
         // back to the source's player.
         target = EntityArgument.m_91474_(ctx, "player");
      } catch (IllegalArgumentException | CommandSyntaxException exception) {
         target = ctx.getSource().m_81375_();
      }

      String deckModifier = StringArgumentType.getString(ctx, "deck_modifier");
      ServerPlayer finalTarget = target;
      // An id missing from DECK_MODIFIERS gives nothing and sends no message, and the method still
      // returns 1.
      ModConfigs.DECK_MODIFIERS.getById(deckModifier).ifPresent(modifier -> {
         // "normal" is a reserved roll name meaning no special roll, so it maps to null and needs
         // no entry in modifierRolls.
         String selectedRollId = "normal".equals(rollId) ? null : rollId;
         // A named roll must be a key of the modifier's modifierRolls; otherwise the error lists
         // those keys sorted through a TreeSet, followed by normal.
         if (selectedRollId != null && !modifier.getConfig().modifierRolls.containsKey(selectedRollId)) {
            ctx.getSource()
               .m_81352_(
                  new TextComponent(
                     "No roll \""
                           + selectedRollId
                           + "\" on "
                           + deckModifier
                           + ", rolls: "
                           + String.join(", ", new TreeSet<>(modifier.getConfig().modifierRolls.keySet()))
                           + ", normal"
                  )
               );
         } else {
            ItemStack stack = new ItemStack(ModItems.DECK_SOCKET);
            // The configured modifier is written to JSON and read back, and roll and population
            // are applied to the result of that read, not to the instance obtained from
            // DECK_MODIFIERS.
            DeckModifier<?> copy = (DeckModifier<?>)DeckModifier.ADAPTER.writeJson(modifier).flatMap(DeckModifier.ADAPTER::readJson).orElse(null);
            // If either adapter step returns empty the copy is null, and the command ends with
            // nothing given and no message.
            if (copy != null) {
               // The roll is applied before onPopulate so that population runs with the selected
               // roll in place.
               copy.applyModifierRoll(selectedRollId);
               copy.onPopulate(JavaRandom.ofNanoTime());
               DeckSocketItem.setDeckModifier(stack, copy);
               EntityHelper.giveItem(finalTarget, stack);
               ctx.getSource().m_81354_(new TextComponent("Given deck modifier"), false);
            }
         }
      });
      return 1;
   }

   private int dropFuryRune(CommandContext<CommandSourceStack> context, boolean sealed) throws CommandSyntaxException {
      ServerPlayer player = context.getSource().m_81375_();
      String key = StringArgumentType.getString(context, "strength");
      // Unknown strength keys end with an error and result 0 before anything is spawned.
      VaultRuneBossConfig.Strength strength = ModConfigs.RUNE_BOSS.getStrength(key).orElse(null);
      if (strength == null) {
         context.getSource().m_81352_(new TextComponent("Unknown rune strength: " + key));
         return 0;
      } else {
         ItemStack sealedItem = ItemStack.f_41583_;
         // Only a sealed rune needs a shelf; an unsealed one carries the empty placeholder stack.
         if (sealed) {
            List<ItemStack> shelf = strength.createShelf();
            // A strength whose shelf is empty cannot produce a sealed rune, so the command reports
            // it and returns 0 instead of calling nextInt with a bound of 0.
            if (shelf.isEmpty()) {
               context.getSource().m_81352_(new TextComponent(strength.getName() + " runes never hold an item"));
               return 0;
            }

            // Each shelf item has the same chance; with 4 items nextInt(4) picks index 0 to 3.
            sealedItem = shelf.get(JavaRandom.ofNanoTime().nextInt(shelf.size()));
         }

         Vec3 look = player.m_20154_();
         // The rune entity is spawned 6 blocks out along the horizontal components of the look
         // vector, e.g. a look of (0.6, -0.8, 0) moves it 3.6 on x and 0 on z, while y comes from
         // m_20188_ on the player.
         ItemEntity rune = new ItemEntity(
            player.f_19853_,
            player.m_20185_() + look.f_82479_ * 6.0,
            player.m_20188_(),
            player.m_20189_() + look.f_82481_ * 6.0,
            FuryRuneItem.create(strength.getKey(), sealedItem)
         );
         rune.m_32060_();
         // The entity is added to the player's level, so the rune appears in the world instead of
         // in the inventory.
         player.f_19853_.m_7967_(rune);
         return 1;
      }
   }

   private int giveSigil(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack stack = new ItemStack(ModItems.SIGIL);
      SigilItem.setPoolId(stack, StringArgumentType.getString(ctx, "poolId"));
      // The level comes from the server-wide stats data for this player's id, and
      // initializeVaultLoot receives the stack with its pool id already set.
      int level = PlayerVaultStatsData.getServer().getVaultStats(player.m_142081_()).getVaultLevel();
      EntityHelper.giveItem(player, LootInitialization.initializeVaultLoot(stack, level));
      return 0;
   }

   private static String capitalize(String str) {
      // Returns null or empty input unchanged; otherwise upper-cases the first character and
      // lower-cases the rest, so "hELLO" becomes "Hello".
      return str != null && !str.isEmpty() ? str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase() : str;
   }

   private CompletableFuture<Suggestions> suggestEtchingIds(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
      // Suggests command names rather than raw ids; ids without a config entry are dropped by the
      // null filter, and resolveEtchingId maps a typed name back to its id.
      List<String> names = ModConfigs.ETCHINGS.getEtchingIds().stream().map(ModConfigs.ETCHINGS::getEtchingConfig).filter(Objects::nonNull).map(entry -> etchingCommandName(entry.getName())).toList();
      return SharedSuggestionProvider.m_82970_(names, builder);
   }

   private CompletableFuture<Suggestions> suggestEtchingGreedTiers(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
      // Offers tiers 0 to HIGHEST_ETCHING_GREED_TIER as strings in ascending order.
      return SharedSuggestionProvider.m_82981_(
         IntStream.rangeClosed(0, HIGHEST_ETCHING_GREED_TIER).mapToObj(String::valueOf), builder
      );
   }

   // Turns an etching display name into a lowercase, underscore-separated command token.
   private static String etchingCommandName(String etchingName) {
      // Apostrophes are removed first so they do not become separators, then each run of other
      // non-alphanumerics becomes one underscore and edge underscores are trimmed, e.g. "Miner's
      // Luck!" gives "miners luck!", then "miners_luck_", then "miners_luck".
      return etchingName.toLowerCase(Locale.ROOT).replace("'", "").replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
   }

   private static Optional<ResourceLocation> resolveEtchingId(ResourceLocation typed) {
      // Resolution tries three forms in order: the typed id itself, an entry whose command name
      // equals the typed m_135815_ value, and the mod id "etching_" plus that value; the first hit
      // wins.
      if (ModConfigs.ETCHINGS.getEtchingConfig(typed) != null) {
         return Optional.of(typed);
      } else {
         // A name typed without a namespace is parsed into a different namespace, so the exact
         // lookup above usually fails and this loop matches it by command name instead.
         for (ResourceLocation etchingId : ModConfigs.ETCHINGS.getEtchingIds()) {
            VaultEtchingConfig.EtchingEntry entry = ModConfigs.ETCHINGS.getEtchingConfig(etchingId);
            if (entry != null && etchingCommandName(entry.getName()).equals(typed.m_135815_())) {
               return Optional.of(etchingId);
            }
         }

         // Last form, e.g. a typed "foo" is tried as the mod id "etching_foo"; if no config exists
         // for it the result is empty.
         ResourceLocation byAttributeName = VaultMod.id("etching_" + typed.m_135815_());
         return ModConfigs.ETCHINGS.getEtchingConfig(byAttributeName) != null ? Optional.of(byAttributeName) : Optional.empty();
      }
   }

   private CompletableFuture<Suggestions> suggestChallengeCrystals(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
      // Suggests every challenge id from CHALLENGE_CRYSTALS.
      List<String> ids = ModConfigs.CHALLENGE_CRYSTALS.getChallenges().keySet().stream().toList();
      return SharedSuggestionProvider.m_82970_(ids, builder);
   }

   private int giveGreedyCharm(CommandContext<CommandSourceStack> context, EtchingTierConfig.RollMode rollMode) throws CommandSyntaxException {
      ServerPlayer player = context.getSource().m_81375_();
      // The charm is created with the player's own random source and the chosen roll mode; the
      // confirmation names the mode through describeRollMode.
      EntityHelper.giveItem(player, GreedyCharmItem.create(rollMode, player.m_21187_()));
      context.getSource()
         .m_81354_(new TextComponent("Gave a Greedy Charm" + describeRollMode(rollMode)).m_130940_(ChatFormatting.GREEN), false);
      return 1;
   }

   private int giveEtching(CommandContext<CommandSourceStack> context, EtchingTierConfig.RollMode rollMode) throws CommandSyntaxException {
      ServerPlayer player = context.getSource().m_81375_();
      ResourceLocation typed = ResourceLocationArgument.m_107011_(context, "type");
      int greedTier = IntegerArgumentType.getInteger(context, "greedTier");
      // The typed id is resolved first, so a suggested command name like "miners_luck" still finds
      // its config entry.
      Optional<ResourceLocation> etchingId = resolveEtchingId(typed);
      if (etchingId.isEmpty()) {
         context.getSource().m_81352_(new TextComponent("No etching called " + typed.m_135815_()).m_130940_(ChatFormatting.RED));
         return 0;
      } else {
         VaultEtchingConfig.EtchingEntry entry = ModConfigs.ETCHINGS.getEtchingConfig(etchingId.get());
         // EtchingItem.create returns empty when the entry has no roll at this greed tier, which
         // is reported rather than giving a blank item.
         Optional<ItemStack> stack = EtchingItem.create(etchingId.get(), entry, player.m_21187_(), greedTier, rollMode);
         if (stack.isEmpty()) {
            context.getSource()
               .m_81352_(
                  new TextComponent(entry.getName() + " has no roll at greed tier " + greedTier).m_130940_(ChatFormatting.RED)
               );
            return 0;
         } else {
            EntityHelper.giveItem(player, stack.get());
            context.getSource()
               .m_81354_(
                  new TextComponent("Gave " + entry.getName() + ", greed tier " + greedTier + describeRollMode(rollMode))
                     .m_130940_(ChatFormatting.GREEN),
                  false
               );
            return 1;
         }
      }
   }

   private static String describeRollMode(EtchingTierConfig.RollMode rollMode) {
      // The switch expression has no default, so a new RollMode constant needs a case here before
      // the class compiles; RANDOM adds no suffix.
      return switch (rollMode) {
         case HIGHEST -> " (top roll)";
         case LOWEST -> " (lowest roll)";
         case RANDOM -> "";
      };
   }

   private int giveChallengeCrystal(CommandContext<CommandSourceStack> context, @Nullable Integer embers) throws CommandSyntaxException {
      ServerPlayer player = context.getSource().m_81375_();
      String id = StringArgumentType.getString(context, "type");
      int level = IntegerArgumentType.getInteger(context, "level");
      ChallengeCrystalConfig.Entry entry = ModConfigs.CHALLENGE_CRYSTALS.getChallenge(id).orElse(null);
      if (entry == null) {
         context.getSource().m_81352_(new TextComponent("No challenge crystal found for ID: " + id).m_130940_(ChatFormatting.RED));
         return 0;
      } else {
         // An explicit embers value, including 0, is used as given; only a missing one is rolled
         // from the entry's ember range.
         int rolledEmbers = embers != null ? embers : entry.getEmberRange().getRandom();
         EntityHelper.giveItem(player, VaultCrystalItem.createChallenge(id, entry, rolledEmbers, level));
         return 1;
      }
   }

   private int giveMagnet(CommandContext<CommandSourceStack> c, LegacyMagnetItem.Perk perk) throws CommandSyntaxException {
      ServerPlayer player = c.getSource().m_81375_();
      player.m_183503_();
      ItemStack stack = ModItems.MAGNET.m_7968_();
      // The perk value comes from the configured upgrade's yield rolled with the shared rand.
      LegacyMagnetItem.setPerk(stack, perk, ModConfigs.MAGNET_CONFIG.getPerkUpgrade(perk).getYield(rand));
      EntityHelper.giveItem(player, stack);
      return 0;
   }

   private CompletableFuture<Suggestions> suggestUniqueItems(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
      Set<ResourceLocation> uniqueIds = ModConfigs.UNIQUE_GEAR.getRegistry().keySet();
      // Suggestions show only the path of each unique id, sorted alphabetically, which matches how
      // giveUniqueItemByName rebuilds the id under the mod namespace.
      List<String> uniqueNames = uniqueIds.stream().map(ResourceLocation::m_135815_).sorted().collect(Collectors.toList());
      return SharedSuggestionProvider.m_82970_(uniqueNames, builder);
   }

   private CompletableFuture<Suggestions> suggestPlayerLevel(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) throws CommandSyntaxException {
      ServerPlayer player = context.getSource().m_81375_();
      // Suggests every level from 0 to the sender's vault level, e.g. level 12 gives the 13
      // strings "0" to "12".
      return SharedSuggestionProvider.m_82981_(
         IntStream.rangeClosed(0, SidedHelper.getVaultLevel(player)).mapToObj(String::valueOf), builder
      );
   }

   private int giveUniqueItemByName(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      String uniqueName = StringArgumentType.getString(ctx, "uniqueName");
      int level = IntegerArgumentType.getInteger(ctx, "level");
      // The typed name is always placed in the mod namespace, so uniques registered in another
      // namespace cannot be found by name.
      ResourceLocation uniqueId = VaultMod.id(uniqueName);
      // The pool is chosen before the entry lookup; see findPoolForUniqueItem for the order of
      // choices.
      ResourceLocation poolId = this.findPoolForUniqueItem(uniqueId);
      if (poolId == null) {
         player.m_6352_(new TextComponent("Unknown unique item: " + uniqueName).m_130940_(ChatFormatting.RED), Util.f_137441_);
         return 0;
      } else {
         Optional<UniqueGearConfig.Entry> uniqueEntry = ModConfigs.UNIQUE_GEAR.getEntry(uniqueId);
         if (uniqueEntry.isEmpty()) {
            player.m_6352_(new TextComponent("Unknown unique item: " + uniqueName).m_130940_(ChatFormatting.RED), Util.f_137441_);
            return 0;
         } else {
            String gearRollType = "Unique";
            // The "Unique" roll pool must exist in the gear type config before any stack is built.
            if (ModConfigs.VAULT_GEAR_TYPE_CONFIG.getRollPool(gearRollType).isEmpty()) {
               player.m_6352_(new TextComponent("Could not determine appropriate gear roll type").m_130940_(ChatFormatting.RED), Util.f_137441_);
               return 0;
            } else {
               // An entry whose item creates an empty stack is reported rather than given.
               ItemStack gearStack = new ItemStack(uniqueEntry.get().getItem());
               if (gearStack.m_41619_()) {
                  player.m_6352_(new TextComponent("Failed to create item for " + uniqueName).m_130940_(ChatFormatting.RED), Util.f_137441_);
                  return 0;
               } else {
                  // Level, roll type, unique pool and key are written into the stack before
                  // initializeVaultLoot runs. That call therefore receives a stack that already
                  // carries them, and it may return a different stack, which is why the result
                  // replaces gearStack.
                  VaultGearData data = VaultGearData.read(gearStack);
                  data.setItemLevel(level);
                  data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_ROLL_TYPE, gearRollType);
                  data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_UNIQUE_POOL, poolId);
                  data.createOrReplaceAttributeValue(ModGearAttributes.UNIQUE_ITEM_KEY, uniqueId);
                  data.write(gearStack);
                  gearStack = LootInitialization.initializeVaultLoot(gearStack, level);
                  // The stack is added through m_36054_ on the inventory, with no fallback if that
                  // call does not take it.
                  player.m_150109_().m_36054_(gearStack);
                  player.m_6352_(
                     new TextComponent("Gave " + uniqueEntry.get().getName() + " (Level " + level + ")").m_130940_(ChatFormatting.GREEN),
                     Util.f_137441_
                  );
                  return 1;
               }
            }
         }
      }
   }

   private int giveAllUniqueItems(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      int level = IntegerArgumentType.getInteger(ctx, "level");

      // Each unique is handled on its own: a failure is reported in chat and the loop continues
      // with the next entry.
      for (UniqueGearConfig.Entry uniqueEntry : ModConfigs.UNIQUE_GEAR.getRegistry().values()) {
         ResourceLocation uniqueId = uniqueEntry.getId();
         ResourceLocation poolId = this.findPoolForUniqueItem(uniqueId);
         if (poolId == null) {
            player.m_6352_(new TextComponent("Unknown unique item: " + uniqueEntry.getName()).m_130940_(ChatFormatting.RED), Util.f_137441_);
         } else {
            ItemStack gearStack = new ItemStack(uniqueEntry.getItem());
            if (gearStack.m_41619_()) {
               player.m_6352_(new TextComponent("Failed to create item for " + uniqueEntry.getName()).m_130940_(ChatFormatting.RED), Util.f_137441_);
            } else {
               VaultGearData data = VaultGearData.read(gearStack);
               data.setItemLevel(level);
               data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_ROLL_TYPE, "Unique");
               data.createOrReplaceAttributeValue(ModGearAttributes.GEAR_UNIQUE_POOL, poolId);
               data.createOrReplaceAttributeValue(ModGearAttributes.UNIQUE_ITEM_KEY, uniqueId);
               data.write(gearStack);
               // Same preparation as giveUniqueItemByName: level, roll type, pool and key are
               // written before initializeVaultLoot, whose result replaces gearStack.
               gearStack = LootInitialization.initializeVaultLoot(gearStack, level);
               // Only identifiable items go through identification; other items are given as
               // initialized.
               if (gearStack.m_41720_() instanceof IdentifiableItem identifiableItem) {
                  // An item this player cannot identify is skipped entirely and never reaches the
                  // inventory.
                  if (!identifiableItem.canIdentify(player, gearStack)) {
                     continue;
                  }

                  VaultGearState state = identifiableItem.getState(gearStack);
                  // Only unidentified stacks are identified at once, so the player receives items
                  // with their rolls already visible.
                  if (state == VaultGearState.UNIDENTIFIED) {
                     identifiableItem.instantIdentify(player, gearStack);
                  }
               }

               player.m_150109_().m_36054_(gearStack);
            }
         }
      }

      return 1;
   }

   private ResourceLocation findPoolForUniqueItem(ResourceLocation uniqueId) {
      Map<ResourceLocation, WeightedList<ResourceLocation>> pools = ModConfigs.UNIQUE_GEAR.getPools();
      ResourceLocation dedicatedPool = VaultMod.id(uniqueId.m_135815_());
      // A pool sharing the unique's path under the mod namespace takes priority, e.g. a unique
      // with path "foo" uses pool "foo" if it exists.
      if (pools.containsKey(dedicatedPool)) {
         return dedicatedPool;
      } else {
         // Otherwise the first pool whose weighted list contains the id is used; if the id is in
         // several pools, the map's iteration order decides which one.
         for (Map.Entry<ResourceLocation, WeightedList<ResourceLocation>> entry : pools.entrySet()) {
            if (entry.getValue().contains(uniqueId)) {
               return entry.getKey();
            }
         }

         // With no dedicated or containing pool, the default pool from UniqueGearConfig is used.
         return UniqueGearConfig.DEFAULT_POOL;
      }
   }

   private int testGiveAllTrinkets(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = context.getSource().m_81375_();

      // Trinkets are given in the registry's ordered entry order, one random trinket per effect.
      for (TrinketEffect<?> trinket : TrinketEffectRegistry.getOrderedEntries()) {
         EntityHelper.giveItem(player, TrinketItem.createRandomTrinket(trinket));
      }

      return 0;
   }

   private int giveAllPieces(CommandContext<CommandSourceStack> context, ArmorModel armorModel) throws CommandSyntaxException {
      // Each slot is given only if the set defines a piece for it, using the matching mod item for
      // that slot.
      armorModel.getPiece(EquipmentSlot.HEAD).ifPresent(armorModelPiece -> this.givePiece(context, ModItems.HELMET, armorModelPiece.getId()));
      armorModel.getPiece(EquipmentSlot.CHEST).ifPresent(armorModelPiece -> this.givePiece(context, ModItems.CHESTPLATE, armorModelPiece.getId()));
      armorModel.getPiece(EquipmentSlot.LEGS).ifPresent(armorModelPiece -> this.givePiece(context, ModItems.LEGGINGS, armorModelPiece.getId()));
      armorModel.getPiece(EquipmentSlot.FEET).ifPresent(armorModelPiece -> this.givePiece(context, ModItems.BOOTS, armorModelPiece.getId()));
      return 0;
   }

   private int givePiece(CommandContext<CommandSourceStack> context, Item gear, ResourceLocation modelId) {
      // The try lets this method be called from forEach lambdas, which cannot throw the checked
      // CommandSyntaxException; such an exception returns 0 with nothing given.
      try {
         ItemStack helmetStack = new ItemStack(gear);
         // In a production environment, models that cannot appear normally on this item are
         // skipped without a message; in development every model can be given.
         if (FMLEnvironment.production && !ModConfigs.GEAR_MODEL_ROLL_RARITIES.canAppearNormally(helmetStack, modelId)) {
            return 0;
         }

         // Gear is identified, common rarity and carries the chosen model before it is handed out.
         this.configureGear(helmetStack, modelId, VaultGearRarity.COMMON);
         ServerPlayer player = context.getSource().m_81375_();
         EntityHelper.giveItem(player, helmetStack);
         return 0;
      } catch (CommandSyntaxException e) {
         return 0;
      }
   }

   private void configureGear(ItemStack gearStack, ResourceLocation modelId, VaultGearRarity rarity) {
      VaultGearData gearData = VaultGearData.read(gearStack);
      // State, rarity, model and a color value of -1 are written together and saved back with
      // write; without write the stack keeps its old data.
      gearData.setState(VaultGearState.IDENTIFIED);
      gearData.setRarity(rarity);
      gearData.createOrReplaceAttributeValue(ModGearAttributes.GEAR_MODEL, modelId);
      gearData.createOrReplaceAttributeValue(ModGearAttributes.GEAR_COLOR, -1);
      gearData.write(gearStack);
   }

   private CompletableFuture<Suggestions> suggestColors(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
      // Suggests each enum constant name as declared, which is the exact form Color.valueOf
      // accepts in createCard.
      List<String> colors = Arrays.<CardEntry.Color>stream(CardEntry.Color.values()).map(Enum::name).collect(Collectors.toList());
      return SharedSuggestionProvider.m_82970_(colors, builder);
   }

   private CompletableFuture<Suggestions> suggestCardModifiers(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
      Set<String> directModifiers = ModConfigs.CARD_MODIFIERS.getValues().keySet();
      // The keys are copied into a list so they can be sorted before being suggested.
      List<String> allSuggestions = new ArrayList<>(directModifiers);
      Collections.sort(allSuggestions);
      return SharedSuggestionProvider.m_82970_(allSuggestions, builder);
   }

   private CompletableFuture<Suggestions> suggestDeckTemplates(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
      return SharedSuggestionProvider.m_82970_(ModConfigs.CARD_DECK.getIds(), builder);
   }

   private CompletableFuture<Suggestions> suggestPackTemplates(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
      return SharedSuggestionProvider.m_82970_(ModConfigs.BOOSTER_PACK.getIds(), builder);
   }

   private int createCard(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      int tier = IntegerArgumentType.getInteger(ctx, "tier");
      String colorName = StringArgumentType.getString(ctx, "color");

      CardEntry.Color color;
      try {
         // The color word is matched against the enum names case-sensitively; a mismatch is
         // reported in chat and returns 0.
         color = CardEntry.Color.valueOf(colorName);
      } catch (IllegalArgumentException e) {
         player.m_6352_(new TextComponent("Invalid color: " + colorName).m_130940_(ChatFormatting.RED), Util.f_137441_);
         return 0;
      }

      CardEntry.Config entryConfig = new CardEntry.Config();
      // The card entry gets exactly the chosen color and an empty group set, named "Custom Card".
      entryConfig.colors = Set.of(color);
      entryConfig.groups = new HashSet<>();
      entryConfig.name = new TextComponent("Custom Card");
      // The value is taken from a random "@default" modifier config; if that pool yields nothing,
      // the entry keeps the value from its fresh Config.
      ModConfigs.CARD_MODIFIERS.getRandom("@default", JavaRandom.ofNanoTime()).ifPresent(config -> entryConfig.value = config.value);
      CardEntry entry = entryConfig.toEntry();
      List<CardEntry> entries = new ArrayList<>();
      entries.add(entry);
      // The card holds a single entry at the typed tier.
      Card card = new Card(tier, entries);
      ItemStack cardItem = CardItem.create(card);
      player.m_150109_().m_36054_(cardItem);
      player.m_6352_(new TextComponent("Created card (Tier " + tier + ", " + colorName + ")").m_130940_(ChatFormatting.GREEN), Util.f_137441_);
      return 1;
   }

   private int createCardWithModifier(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      int tier = IntegerArgumentType.getInteger(ctx, "tier");
      String colorName = StringArgumentType.getString(ctx, "color");
      String modifierId = StringArgumentType.getString(ctx, "modifier");

      CardEntry.Color color;
      try {
         color = CardEntry.Color.valueOf(colorName);
      } catch (IllegalArgumentException e) {
         player.m_6352_(new TextComponent("Invalid color: " + colorName).m_130940_(ChatFormatting.RED), Util.f_137441_);
         return 0;
      }

      // A modifier id that yields no config is reported and nothing is given.
      Optional<CardEntry.Config> configOpt = ModConfigs.CARD_MODIFIERS.getRandom(modifierId, JavaRandom.ofNanoTime());
      if (configOpt.isEmpty()) {
         player.m_6352_(new TextComponent("Modifier not found: " + modifierId).m_130940_(ChatFormatting.RED), Util.f_137441_);
         return 0;
      } else {
         // The rolled config's colors and groups are replaced before toEntry, so the card shows
         // only the typed color and no groups.
         CardEntry.Config entryConfig = configOpt.get();
         entryConfig.colors = Set.of(color);
         entryConfig.groups = new HashSet<>();
         CardEntry entry = entryConfig.toEntry();
         Card card = new Card(tier, Collections.singletonList(entry));
         ItemStack cardItem = CardItem.create(card);
         player.m_150109_().m_36054_(cardItem);
         player.m_6352_(
            new TextComponent("Created card (Tier " + tier + ", " + colorName + ", " + modifierId + ")").m_130940_(ChatFormatting.GREEN), Util.f_137441_
         );
         return 1;
      }
   }

   private int createDeck(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      String template = StringArgumentType.getString(ctx, "template");
      // Unknown templates are rejected before a stack is made.
      if (!ModConfigs.CARD_DECK.has(template)) {
         player.m_6352_(new TextComponent("Unknown deck template: " + template).m_130940_(ChatFormatting.RED), Util.f_137441_);
         return 0;
      } else {
         ItemStack deckItem = new ItemStack(ModItems.CARD_DECK);
         CardDeckItem.setId(deckItem, template);
         // The template id is set on the deck even if generation yields no deck, in which case the
         // item holds only the id.
         ModConfigs.CARD_DECK.generate(template, JavaRandom.ofNanoTime()).ifPresent(deck -> CardDeckItem.setCardDeck(deckItem, deck));
         player.m_150109_().m_36054_(deckItem);
         player.m_6352_(new TextComponent("Created card deck from template: " + template).m_130940_(ChatFormatting.GREEN), Util.f_137441_);
         return 1;
      }
   }

   private int createBoosterPack(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ResourceLocation template = ResourceLocationArgument.m_107011_(ctx, "template");
      // The parsed location is compared as its string form to the config ids, so a template typed
      // without a namespace only matches ids stored in that default form.
      if (!ModConfigs.BOOSTER_PACK.getIds().contains(template.toString())) {
         player.m_6352_(new TextComponent("Unknown booster pack template: " + template).m_130940_(ChatFormatting.RED), Util.f_137441_);
         return 0;
      } else {
         ItemStack packItem = new ItemStack(ModItems.BOOSTER_PACK);
         BoosterPackItem.setId(packItem, template.toString());
         // A custom name is set only if the config has one for the template.
         ModConfigs.BOOSTER_PACK.getName(template.toString()).ifPresent(name -> packItem.m_41714_(name));
         player.m_150109_().m_36054_(packItem);
         player.m_6352_(new TextComponent("Created booster pack from template: " + template).m_130940_(ChatFormatting.GREEN), Util.f_137441_);
         return 1;
      }
   }

   private int fillInventory(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();

      // The loop runs until the inventory query m_36062_ returns -1, adding one card per pass.
      while (player.m_150109_().m_36062_() != -1) {
         // Each card picks a pool uniformly from CARD_POOLS with the shared rand.
         String pool = CARD_POOLS[rand.nextInt(CARD_POOLS.length)];
         Optional<CardEntry.Config> configOpt = ModConfigs.CARD_MODIFIERS.getRandom(pool, JavaRandom.ofNanoTime());
         // If a pool yields no config the method returns 0 at once, keeping the cards added so
         // far.
         if (configOpt.isEmpty()) {
            return 0;
         }

         CardEntry.Config entryConfig = configOpt.get();
         // colors and groups are wrapped in new HashSet instances before the adds below, so those
         // adds never touch the set objects that came back from getRandom.
         entryConfig.colors = new HashSet<>(entryConfig.colors);
         entryConfig.groups = new HashSet<>(entryConfig.groups);
         // One random color is added to any colors the config already had, and the pool's group
         // label from POOL_TYPE is added as well.
         entryConfig.colors.add(CardEntry.Color.values()[rand.nextInt(CardEntry.Color.values().length)]);
         entryConfig.groups.add(POOL_TYPE.get(pool));
         CardEntry entry = entryConfig.toEntry();
         // Tier is uniform over 1 to 5: nextInt(5) gives 0 to 4, e.g. 3 becomes tier 4.
         int tier = 1 + rand.nextInt(5);
         Card card = new Card(tier, Collections.singletonList(entry));
         player.m_150109_().m_36054_(CardItem.create(card));
      }

      return 1;
   }

   private CompletableFuture<Suggestions> suggestInscriptionPools(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
      return SharedSuggestionProvider.m_82926_(ModConfigs.INSCRIPTION.pools.keySet(), builder);
   }

   private List<ResourceLocation> parseModifierArgs(CommandContext<CommandSourceStack> ctx, int count) {
      // Reads mod1 up to mod<count> in order; count must be 0 to 5, and every name up to count
      // must have been parsed in this context or the argument lookup fails.
      String[] argNames = new String[]{"mod1", "mod2", "mod3", "mod4", "mod5"};
      List<ResourceLocation> modifierIds = new ArrayList<>();

      for (int i = 0; i < count; i++) {
         modifierIds.add(ResourceLocationArgument.m_107011_(ctx, argNames[i]));
      }

      return modifierIds;
   }

   private int createNormalInscription(CommandContext<CommandSourceStack> ctx, int modifierCount) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ResourceLocation pool = ResourceLocationArgument.m_107011_(ctx, "pool");
      int level = IntegerArgumentType.getInteger(ctx, "level");
      // Generation returns empty for an unknown pool, and that is reported as such.
      Optional<InscriptionData> generated = ModConfigs.INSCRIPTION.generate(pool, level, JavaRandom.ofNanoTime());
      if (generated.isEmpty()) {
         ctx.getSource().m_81352_(new TextComponent("Unknown inscription pool: " + pool));
         return 0;
      } else {
         InscriptionData data = generated.get();

         // Typed modifiers are added on top of what the pool generated.
         for (ResourceLocation id : this.parseModifierArgs(ctx, modifierCount)) {
            data.addModifier(id);
         }

         ItemStack inscription = new ItemStack(ModItems.INSCRIPTION);
         data.write(inscription);
         // If m_36054_ returns false the stack goes to m_36176_ on the player instead, so the
         // inscription is not lost when the add fails.
         if (!player.m_150109_().m_36054_(inscription)) {
            player.m_36176_(inscription, false);
         }

         ctx.getSource()
            .m_81354_(
               new TextComponent("Created inscription from pool " + pool + " (level " + level + ") with " + modifierCount + " extra modifiers."),
               true
            );
         return 1;
      }
   }

   private int createSuperInscription(CommandContext<CommandSourceStack> ctx, int modifierCount) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ArchitectRoomEntry.Type roomType = ctx.getArgument("roomType", ArchitectRoomEntry.Type.class);
      // Each room type maps to a fixed color integer that is stored with the room; the switch has
      // no default, so a new room type needs a case here.
      int color = switch (roomType) {
         case COMMON -> 16777215;
         case OMEGA -> 5635925;
         case CHALLENGE -> 16733695;
      };
      InscriptionData data = InscriptionData.empty();
      data.setSuper(true);
      // The super inscription starts empty and holds one room of the typed type with a value of 1.
      data.add(roomType, 1, color);
      // A random model index is drawn below the INSCRIPTION config's getMaxModel().
      data.setModel(JavaRandom.ofNanoTime().nextInt(ModConfigs.INSCRIPTION.getMaxModel()));

      for (ResourceLocation id : this.parseModifierArgs(ctx, modifierCount)) {
         data.addModifier(id);
      }

      ItemStack inscription = new ItemStack(ModItems.INSCRIPTION);
      data.write(inscription);
      if (!player.m_150109_().m_36054_(inscription)) {
         player.m_36176_(inscription, false);
      }

      ctx.getSource()
         .m_81354_(new TextComponent("Created super inscription with " + roomType.getName() + " room and " + modifierCount + " modifiers."), true);
      return 1;
   }

   private int createCatalyst(CommandContext<CommandSourceStack> ctx, int count) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      boolean isSuper = BoolArgumentType.getBool(ctx, "super");
      // The catalyst is created with 0 as its first value and the typed modifiers in order, then
      // marked super or not from the boolean argument.
      ItemStack catalyst = InfusedCatalystItem.create(0, this.parseModifierArgs(ctx, count));
      InfusedCatalystItem.setSuper(catalyst, isSuper);
      if (!player.m_150109_().m_36054_(catalyst)) {
         player.m_36176_(catalyst, false);
      }

      String superStr = isSuper ? "super " : "";
      ctx.getSource().m_81354_(new TextComponent("Created " + superStr + "catalyst with " + count + " modifiers."), true);
      return 1;
   }
}
