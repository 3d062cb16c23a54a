/*
 * Defines a family of reset subcommands. Each one wipes one part of a player's saved progress, or
 * in a few cases data for every player or for the sender. build attaches each literal, usually
 * with an argument named player, to a context handler. Each handler resolves its target, calls one
 * or more private helpers that edit world data objects, sends a message and returns a Brigadier
 * result, 1 on success. The class keeps no fields: helpers look their data objects up anew on each
 * call, so they can be chained, as resetAll does in a fixed order. resetAll and vault_history
 * return 0 without changes while vault history is still being counted, and research_single returns
 * 0 for an unknown research name.
 */
package selnenor.vault.command.reset;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.VaultAltarTileEntity;
import selnenor.vault.bounty.board.BountyBoardActions;
import selnenor.vault.command.Command;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.UpdateTitlesDataMessage;
import selnenor.vault.research.type.Research;
import selnenor.vault.skill.PlayerVaultStats;
import selnenor.vault.skill.base.GroupedSkill;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.tree.ExpertiseTree;
import selnenor.vault.skill.tree.PrestigeTree;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.world.data.DeckRecipeTaskData;
import selnenor.vault.world.data.DiscoveredAlchemyEffectsData;
import selnenor.vault.world.data.DiscoveredModelsData;
import selnenor.vault.world.data.DiscoveredTrinketsData;
import selnenor.vault.world.data.DiscoveredWorkbenchModifiersData;
import selnenor.vault.world.data.ParadoxCrystalData;
import selnenor.vault.world.data.PersonalVaultData;
import selnenor.vault.world.data.PlayerBlackMarketData;
import selnenor.vault.world.data.PlayerExpertisesData;
import selnenor.vault.world.data.PlayerHistoricFavoritesData;
import selnenor.vault.world.data.PlayerPrestigePowersData;
import selnenor.vault.world.data.PlayerProficiencyData;
import selnenor.vault.world.data.PlayerReputationData;
import selnenor.vault.world.data.PlayerResearchesData;
import selnenor.vault.world.data.PlayerStatsData;
import selnenor.vault.world.data.PlayerTitlesData;
import selnenor.vault.world.data.PlayerVaultAltarData;
import selnenor.vault.world.data.PlayerVaultHistoryData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.Arrays;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;

public class ResetCommand extends Command {
   @Override
   public String getName() {
      return "reset";
   }

   @Override
   public int getRequiredPermissionLevel() {
      return 2;
   }

   @Override
   public boolean isDedicatedServerOnly() {
      return false;
   }

   @Override
   public void build(LiteralArgumentBuilder<CommandSourceStack> builder) {
      // Each literal below takes an argument named player that its handler reads back with
      // EntityArgument.m_91474_; the int the handler returns becomes the command's result in
      // Brigadier, 1 for success and 0 for a refusal.
      builder.then(Commands.m_82127_("all").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetAll)));
      builder.then(Commands.m_82127_("skill_points").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetSkillPoints)));
      builder.then(Commands.m_82127_("prestige_points").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetPrestigePoints)));
      builder.then(Commands.m_82127_("prestige_powers").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetPrestigePowers)));
      builder.then(
         Commands.m_82127_("level_abilities_talents_and_expertises")
            .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetLevelAbilitiesTalentsAndExpertises))
      );
      builder.then(Commands.m_82127_("level").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetLevel)));
      builder.then(Commands.m_82127_("abilities_and_talents").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetAbilitiesAndTalents)));
      builder.then(Commands.m_82127_("expertises").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetExpertises)));
      builder.then(Commands.m_82127_("research").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetResearch)));
      builder.then(Commands.m_82127_("knowledge").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetKnowledge)));
      builder.then(Commands.m_82127_("altar_recipe").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetAltarRecipe)));
      builder.then(Commands.m_82127_("altar_level").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetAltarLevel)));
      builder.then(Commands.m_82127_("black_market").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetBlackMarket)));
      builder.then(Commands.m_82127_("vault_history").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetVaultHistory)));
      builder.then(Commands.m_82127_("god_reputations").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetGodsReputation)));
      builder.then(Commands.m_82127_("paradox").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetParadox)));
      builder.then(Commands.m_82127_("trinkets").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetTrinkets)));
      builder.then(Commands.m_82127_("bounties").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetBounties)));
      builder.then(Commands.m_82127_("armor_models").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetArmorModels)));
      builder.then(Commands.m_82127_("alchemy_effects").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetAlchemyEffects)));
      builder.then(Commands.m_82127_("ascension_titles").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetAscensionTitles)));
      builder.then(Commands.m_82127_("proficiencies").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetProficiencies)));
      builder.then(
         Commands.m_82127_("deck_station_recipes").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetDeckStationRecipes))
      );
      // expertise and expertises are separate literals with separate handlers: expertises runs the
      // per-skill regret loop in resetPlayerExpertises, while expertise calls
      // resetAndReturnExpertisePoints and resetExpertiseTree on the data objects.
      builder.then(Commands.m_82127_("expertise").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::resetExpertiseAll)));
      // expertise_world, black_markets_all, personal_vault and personal_vault_timer take no player
      // argument. The first two act on data for every player, and the last two act on the player
      // taken from the command source.
      builder.then(Commands.m_82127_("expertise_world").executes(this::resetExpertiseWorld));
      builder.then(Commands.m_82127_("black_markets_all").executes(this::resetBlackMarketsAll));
      // research_single chains a second argument of type StringArgumentType.string(), so a
      // research name containing spaces must be quoted.
      builder.then(
         Commands.m_82127_("research_single")
            .then(Commands.m_82129_("player", EntityArgument.m_91466_()).then(Commands.m_82129_("research", StringArgumentType.string()).executes(this::resetResearchSingle)))
      );
      builder.then(Commands.m_82127_("personal_vault").executes(this::resetPersonalVault));
      builder.then(Commands.m_82127_("personal_vault_timer").executes(this::resetPersonalVaultTimer));
   }

   /**
    * Runs nothing at all while vault history is being counted. Otherwise it applies every
    * per-player helper in the order below and returns 1.
    */
   private int resetAll(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      // Resolving the player argument can throw CommandSyntaxException, in which case none of the
      // resets below run.
      ServerPlayer player = EntityArgument.m_91474_(context, "player");
      if (this.refuseWhileVaultHistoryIsCounted(context, player)) {
         return 0;
      } else {
         // Skills are reset with refundPoints false here; skill points are reset separately two
         // steps later by resetSkillPoints.
         this.resetPlayerAbilitiesAndTalents(player, false);
         this.resetPlayerLevel(player);
         this.resetSkillPoints(player);
         this.resetPrestigePoints(player);
         this.resetPlayerExpertises(player);
         this.resetPlayerResearch(player);
         this.resetPlayerKnowledge(player);
         this.resetPlayerAltarRecipe(player);
         this.resetPlayerAltarLevel(player);
         this.resetBlackMarket(player);
         this.resetGodReputations(player);
         this.resetParadoxProgress(player);
         this.clearPlayerTrinkets(player);
         this.clearActiveBounties(player);
         this.clearArmorModels(player);
         this.clearAlchemyEffects(player);
         this.clearAscensionTitles(player);
         this.resetProficiencies(player);
         this.resetDeckStationRecipes(player);
         this.resetPlayerVaultHistory(player);
         // Runs after resetPrestigePoints, so the prestige point total the player ends with is the
         // one resetPrestigePowers writes: the spent learn points of a freshly copied prestige
         // tree.
         this.resetPrestigePowers(player);
         context.getSource().m_81354_(new TextComponent("Reset all stats for player " + player.m_6302_()), true);
         return 1;
      }
   }

   /**
    * Uses the one-argument abilities overload, so unlike resetAll, the skill reset here passes
    * refundPoints true.
    */
   private int resetLevelAbilitiesTalentsAndExpertises(CommandContext<CommandSourceStack> commandContext) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(commandContext, "player");
      this.resetPlayerLevel(player);
      this.resetPlayerAbilitiesAndTalents(player);
      this.resetPlayerExpertises(player);
      commandContext.getSource()
         .m_81354_(new TextComponent("Reset level, abilities, talents and expertises for player " + player.m_6302_()), true);
      return 1;
   }

   private int resetSkillPoints(CommandContext<CommandSourceStack> commandContext) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(commandContext, "player");
      this.resetSkillPoints(player);
      commandContext.getSource().m_81354_(new TextComponent("Reset skill points for player " + player.m_6302_()), true);
      return 1;
   }

   private int resetPrestigePoints(CommandContext<CommandSourceStack> commandContext) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(commandContext, "player");
      this.resetPrestigePoints(player);
      commandContext.getSource().m_81354_(new TextComponent("Reset prestige points for player " + player.m_6302_()), true);
      return 1;
   }

   private int resetPrestigePowers(CommandContext<CommandSourceStack> commandContext) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(commandContext, "player");
      this.resetPrestigePowers(player);
      commandContext.getSource().m_81354_(new TextComponent("Reset prestige powers for player " + player.m_6302_()), true);
      return 1;
   }

   /**
    * Replaces the player's prestige tree with a copy of the configured tree, or of a new empty
    * PrestigeTree when the config holds none. Prestige points are then set to that copy's spent
    * learn points; for example, a copy reporting 0 spent points leaves the player with 0. A
    * delayed attribute snapshot refresh is requested last.
    */
   private int resetPrestigePowers(ServerPlayer player) {
      PlayerPrestigePowersData data = PlayerPrestigePowersData.get(player.m_183503_());
      PrestigeTree prestige = (PrestigeTree)(ModConfigs.PRESTIGE_POWERS.get().orElse(new PrestigeTree())).copy();
      data.setPrestige(player, prestige);
      PlayerVaultStatsData.get(player.m_183503_()).setPrestigePoints(player, prestige.getSpentLearnPoints());
      AttributeSnapshotHelper.getInstance().refreshSnapshotDelayed(player);
      return 1;
   }

   private int resetLevel(CommandContext<CommandSourceStack> commandContext) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(commandContext, "player");
      this.resetPlayerLevel(player);
      commandContext.getSource().m_81354_(new TextComponent("Reset level for player " + player.m_6302_()), true);
      return 1;
   }

   private int resetAbilitiesAndTalents(CommandContext<CommandSourceStack> commandContext) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(commandContext, "player");
      this.resetPlayerAbilitiesAndTalents(player);
      commandContext.getSource().m_81354_(new TextComponent("Reset abilities and talents for player " + player.m_6302_()), true);
      return 1;
   }

   private int resetExpertises(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(context, "player");
      this.resetPlayerExpertises(player);
      context.getSource().m_81354_(new TextComponent("Reset expertises for player " + player.m_6302_()), true);
      return 1;
   }

   /**
    * The research subcommand resets knowledge too, so it covers everything knowledge does plus the
    * research tree.
    */
   private int resetResearch(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(context, "player");
      this.resetPlayerResearch(player);
      this.resetPlayerKnowledge(player);
      context.getSource().m_81354_(new TextComponent("Reset research and knowledge for player " + player.m_6302_()), true);
      return 1;
   }

   private int resetKnowledge(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(context, "player");
      this.resetPlayerKnowledge(player);
      context.getSource().m_81354_(new TextComponent("Reset knowledge for player " + player.m_6302_()), true);
      return 1;
   }

   private int resetAltarRecipe(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(context, "player");
      this.resetPlayerAltarRecipe(player);
      context.getSource().m_81354_(new TextComponent("Reset altar recipe for player " + player.m_6302_()), true);
      return 1;
   }

   private int resetAltarLevel(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(context, "player");
      this.resetPlayerAltarLevel(player);
      context.getSource().m_81354_(new TextComponent("Reset altar level for player " + player.m_6302_()), true);
      return 1;
   }

   private int resetBlackMarket(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(context, "player");
      this.resetBlackMarket(player);
      context.getSource().m_81354_(new TextComponent("Reset black market for player " + player.m_6302_()), true);
      return 1;
   }

   /**
    * Guarded like resetAll: while history is being counted, nothing is forgotten and 0 is
    * returned.
    */
   private int resetVaultHistory(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(context, "player");
      if (this.refuseWhileVaultHistoryIsCounted(context, player)) {
         return 0;
      } else {
         this.resetPlayerVaultHistory(player);
         context.getSource().m_81354_(new TextComponent("Reset vault history for player " + player.m_6302_()), true);
         return 1;
      }
   }

   private int resetGodsReputation(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(context, "player");
      this.resetGodReputations(player);
      context.getSource().m_81354_(new TextComponent("Reset god reputations for player " + player.m_6302_()), true);
      return 1;
   }

   private int resetParadox(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(context, "player");
      this.resetParadoxProgress(player);
      context.getSource().m_81354_(new TextComponent("Reset paradox progress for player " + player.m_6302_()), true);
      return 1;
   }

   private int resetTrinkets(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(context, "player");
      this.clearPlayerTrinkets(player);
      context.getSource().m_81354_(new TextComponent("Reset trinkets for player " + player.m_6302_()), true);
      return 1;
   }

   private int resetBounties(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(context, "player");
      this.clearActiveBounties(player);
      context.getSource().m_81354_(new TextComponent("Reset bounties for player " + player.m_6302_()), true);
      return 1;
   }

   private int resetWorkbenchModifiers(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(context, "player");
      this.clearWorkbenchModifiers(player);
      context.getSource().m_81354_(new TextComponent("Reset workbench modifiers for player " + player.m_6302_()), true);
      return 1;
   }

   private int resetArmorModels(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(context, "player");
      this.clearArmorModels(player);
      context.getSource().m_81354_(new TextComponent("Reset armor models for player " + player.m_6302_()), true);
      return 1;
   }

   private int resetAlchemyEffects(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(context, "player");
      this.clearAlchemyEffects(player);
      context.getSource().m_81354_(new TextComponent("Reset alchemy effects for player " + player.m_6302_()), true);
      return 1;
   }

   private int resetAscensionTitles(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(context, "player");
      this.clearAscensionTitles(player);
      context.getSource().m_81354_(new TextComponent("Reset ascension titles for player " + player.m_6302_()), true);
      return 1;
   }

   private int resetProficiencies(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(context, "player");
      this.resetProficiencies(player);
      context.getSource().m_81354_(new TextComponent("Reset proficiencies for player " + player.m_6302_()), true);
      return 1;
   }

   private int resetDeckStationRecipes(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(context, "player");
      this.resetDeckStationRecipes(player);
      context.getSource().m_81354_(new TextComponent("Reset deck station recipes for player " + player.m_6302_()), true);
      return 1;
   }

   /**
    * Takes a different path from the expertises subcommand and has no try/catch, so an exception
    * from either data call propagates out of the handler instead of being logged here.
    */
   private int resetExpertiseAll(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer player = EntityArgument.m_91474_(context, "player");
      ServerLevel world = player.m_183503_();
      PlayerVaultStatsData statsData = PlayerVaultStatsData.get(world);
      statsData.resetAndReturnExpertisePoints(player);
      PlayerExpertisesData expertisesData = PlayerExpertisesData.get(world);
      expertisesData.resetExpertiseTree(player);
      context.getSource().m_81354_(new TextComponent("Reset expertises for player " + player.m_6302_()), true);
      return 1;
   }

   /**
    * Uses the level from the command source for both world-wide calls; points are reset before
    * trees, the same order as the per-player expertise handler.
    */
   private int resetExpertiseWorld(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerLevel world = context.getSource().m_81372_();
      PlayerVaultStatsData statsData = PlayerVaultStatsData.get(world);
      statsData.resetAndReturnAllPlayerExpertisePoints(world);
      PlayerExpertisesData expertisesData = PlayerExpertisesData.get(world);
      expertisesData.resetAllPlayerExpertiseTrees(world);
      context.getSource().m_81354_(new TextComponent("Reset all player expertises globally"), true);
      return 1;
   }

   /**
    * Walks every UUID-to-black-market entry in the server's black market data and resets trades on
    * each, passing the map key as the owner id.
    */
   private int resetBlackMarketsAll(CommandContext<CommandSourceStack> context) {
      PlayerBlackMarketData.get(context.getSource().m_81377_()).getPlayerMap().forEach((uuid, blackMarket) -> blackMarket.resetTrades(uuid));
      context.getSource().m_81354_(new TextComponent("Reset all player black markets"), true);
      return 1;
   }

   /**
    * Looks the research up by the raw argument string. A name unknown to ModConfigs.RESEARCHES
    * yields the Unknown research error and result 0, with no data touched.
    */
   private int resetResearchSingle(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      ServerPlayer target = EntityArgument.m_91474_(context, "player");
      Research research = ModConfigs.RESEARCHES.getByName(StringArgumentType.getString(context, "research"));
      if (research == null) {
         context.getSource().m_81352_(new TextComponent("Unknown research"));
         return 0;
      } else {
         PlayerResearchesData.get(target.m_183503_()).removeResearch(target, research);
         context.getSource().m_81354_(new TextComponent("Removed research for player " + target.m_6302_()), true);
         return 1;
      }
   }

   /**
    * Acts on the player taken from the command source, not a target argument, and resets that
    * player's whole personal vault entry.
    */
   private int resetPersonalVault(CommandContext<CommandSourceStack> commandContext) throws CommandSyntaxException {
      ServerPlayer player = commandContext.getSource().m_81375_();
      PersonalVaultData.Entry entry = PersonalVaultData.getEntry(player.m_142081_());
      entry.reset();
      commandContext.getSource().m_81354_(new TextComponent("Personal vault reset."), true);
      return 1;
   }

   /**
    * Only the unlock time is zeroed. Because the entry's fields are assigned directly rather than
    * through a method, changed is set by hand next to it.
    */
   private int resetPersonalVaultTimer(CommandContext<CommandSourceStack> commandContext) throws CommandSyntaxException {
      ServerPlayer player = commandContext.getSource().m_81375_();
      PersonalVaultData.Entry entry = PersonalVaultData.getEntry(player.m_142081_());
      entry.unlockTime = 0L;
      entry.changed = true;
      commandContext.getSource().m_81354_(new TextComponent("Personal vault timer reset."), true);
      return 1;
   }

   /**
    * Sets the vault level to 0, then calls refreshTabListName so the player's tab list name is
    * rebuilt after the change.
    */
   private void resetPlayerLevel(ServerPlayer player) {
      PlayerVaultStatsData.get(player.m_183503_()).setVaultLevel(player, 0);
      player.refreshTabListName();
   }

   private void resetSkillPoints(ServerPlayer player) {
      PlayerVaultStatsData.get(player.m_183503_()).resetSkillPoints(player);
   }

   private void resetPrestigePoints(ServerPlayer player) {
      PlayerVaultStatsData.get(player.m_183503_()).resetPrestigePoints(player);
   }

   private void resetPlayerAbilitiesAndTalents(ServerPlayer player) {
      this.resetPlayerAbilitiesAndTalents(player, true);
   }

   /**
    * refundPoints is passed straight to resetSkills. The one-argument overload above passes true,
    * and only resetAll passes false.
    */
   private void resetPlayerAbilitiesAndTalents(ServerPlayer player, boolean refundPoints) {
      PlayerVaultStatsData.get(player.m_183503_()).resetSkills(player, refundPoints);
   }

   /**
    * Regrets every unlocked learnable expertise one at a time, each with a fresh empty
    * SkillContext, and syncs the tree after each regret. Any exception stops the remaining steps,
    * is logged with the player's name and produces an error text for the player. A failed reset
    * can therefore leave some expertises regretted and the stats untouched.
    */
   private void resetPlayerExpertises(ServerPlayer player) {
      try {
         PlayerVaultStatsData statsData = PlayerVaultStatsData.get(player.m_183503_());
         PlayerExpertisesData expertisesData = PlayerExpertisesData.get(player.m_183503_());
         ExpertiseTree expertisesTree = expertisesData.getExpertises(player);
         PlayerVaultStats stats = statsData.getVaultStats(player);

         // getAll filters to LearnableSkill entries that report isUnlocked, so locked expertises
         // are never regretted.
         for (Skill skill : expertisesTree.getAll(LearnableSkill.class, Skill::isUnlocked)) {
            SkillContext context = SkillContext.empty();
            // grouped skills are regretted through their group after selecting this entry
            if (skill.getParent() instanceof GroupedSkill) {
               ((GroupedSkill)skill.getParent()).select(skill.getId());
               // From here on the group stands in for the entry; if the group is not a
               // LearnableSkill, the check below skips it and nothing is regretted for this entry.
               skill = skill.getParent();
            }

            if (skill instanceof LearnableSkill) {
               LearnableSkill learnable = (LearnableSkill)skill;
               learnable.regret(context);
               expertisesTree.sync(context);
            }
         }

         // Whatever the regrets may have changed, the expertise point total ends at 0, so spent
         // expertise points are not returned by this path.
         stats.setExpertisePoints(0);
         stats.sync(player.m_183503_().m_142572_());
         statsData.m_77762_();
      } catch (Exception e) {
         player.m_6352_(new TextComponent("Error resetting expertises. Check server logs."), player.m_142081_());
         VaultMod.LOGGER.error("Error in resetPlayerExpertises for player: " + player.m_6302_(), e);
      }
   }

   private void resetPlayerResearch(ServerPlayer player) {
      PlayerResearchesData.get(player.m_183503_()).resetResearchTree(player);
   }

   private void resetPlayerKnowledge(ServerPlayer player) {
      PlayerVaultStatsData.get(player.m_183503_()).resetKnowledge(player);
   }

   /**
    * Drops both the normal and the greed crystal recipe for the player. It then cancels input on
    * any of the player's altars that are currently accepting, and finally unregisters every altar
    * position listed for the player.
    */
   private void resetPlayerAltarRecipe(ServerPlayer player) {
      PlayerVaultAltarData data = PlayerVaultAltarData.get(player.m_183503_());
      data.removeRecipe(player.m_142081_());
      data.removeGreedCrystalRecipe(player.m_142081_());
      List<BlockPos> altars = data.getAltars(player.m_142081_());
      // Only positions passing m_46749_ on the player's level are looked up, and only
      // VaultAltarTileEntity blocks in the ACCEPTING state get onRemoveInput. Altars in other
      // states keep their state and are only unregistered below.
      altars.stream()
         .filter(pos -> player.m_183503_().m_46749_(pos))
         .map(pos -> player.m_183503_().m_7702_(pos))
         .filter(tile -> tile instanceof VaultAltarTileEntity)
         .map(tile -> (VaultAltarTileEntity)tile)
         .filter(altar -> altar.getAltarState() == VaultAltarTileEntity.AltarState.ACCEPTING)
         .forEach(altar -> altar.onRemoveInput(player.m_142081_()));
      // iterate over a copy, removeAltar changes the underlying list
      altars.stream().toList().forEach(pos -> data.removeAltar(player.m_142081_(), pos));
      data.m_77762_();
   }

   /**
    * Clears crystal records under the player's UUID in PlayerStatsData, which is fetched here
    * without any level.
    */
   private void resetPlayerAltarLevel(ServerPlayer player) {
      PlayerStatsData.get().clearCrystals(player.m_142081_());
   }

   private void resetBlackMarket(ServerPlayer player) {
      PlayerBlackMarketData.get(player.f_8924_).getBlackMarket(player).resetTrades(player.m_142081_());
   }

   /**
    * Returns true and sends an error carrying getCountedPercent while history is still counting;
    * for example, a value of 40 produces "(40% done)". Callers must return 0 without touching data
    * when it returns true.
    */
   private boolean refuseWhileVaultHistoryIsCounted(CommandContext<CommandSourceStack> context, ServerPlayer player) {
      PlayerVaultHistoryData history = PlayerVaultHistoryData.get(player.f_8924_);
      if (!history.isCounting()) {
         return false;
      } else {
         context.getSource()
            .m_81352_(new TextComponent("Vault history is still being counted after the update (" + history.getCountedPercent() + "% done), try again in a minute"));
         return true;
      }
   }

   /**
    * Forgets the player in vault history data, then removes the player's key from the historic
    * favorites map itself before calling m_77762_ on that data.
    */
   private void resetPlayerVaultHistory(ServerPlayer player) {
      PlayerVaultHistoryData.get(player.f_8924_).forget(player.m_142081_());
      PlayerHistoricFavoritesData favoritesData = PlayerHistoricFavoritesData.get(player.m_183503_());
      favoritesData.getPlayerMap().remove(player.m_142081_());
      favoritesData.m_77762_();
   }

   /**
    * Cancels reputation by adding its negation for each of the four listed gods; for example,
    * reputation 12 becomes 12 + (-12) = 0. Only positive values are changed: a god at 0 or below
    * keeps its value, and gods not in the list are not visited.
    */
   private void resetGodReputations(ServerPlayer player) {
      List<VaultGod> gods = Arrays.asList(VaultGod.IDONA, VaultGod.TENOS, VaultGod.VELARA, VaultGod.WENDARR);
      gods.forEach(god -> {
         int reputation = PlayerReputationData.getReputation(player.m_142081_(), god);
         if (reputation > 0) {
            PlayerReputationData.addReputation(player.m_142081_(), god, -reputation);
         }
      });
   }

   /**
    * Resets the entry returned by getOrCreate for the player's UUID, then calls m_77760_(true) on
    * the data, as the trinket, title and proficiency helpers also do.
    */
   private void resetParadoxProgress(ServerPlayer player) {
      ParadoxCrystalData data = ParadoxCrystalData.get(player.f_8924_);
      data.getOrCreate(player.m_142081_()).reset();
      data.m_77760_(true);
   }

   /**
    * Clears the discovered trinket collection in place rather than removing the player's entry,
    * then calls syncTo for the player.
    */
   private void clearPlayerTrinkets(ServerPlayer player) {
      DiscoveredTrinketsData data = DiscoveredTrinketsData.get(player.f_8924_);
      data.getDiscoveredTrinkets(player.m_142081_()).clear();
      data.m_77760_(true);
      data.syncTo(player);
   }

   /**
    * Delegates entirely to BountyBoardActions.resetBoard, passing true as its second argument.
    */
   private void clearActiveBounties(ServerPlayer player) {
      BountyBoardActions.resetBoard(player, true);
   }

   private void clearWorkbenchModifiers(ServerPlayer player) {
      DiscoveredWorkbenchModifiersData data = DiscoveredWorkbenchModifiersData.get(player.f_8924_);
      data.resetCrafts(player.m_142081_());
      data.syncTo(player);
   }

   private void clearArmorModels(ServerPlayer player) {
      DiscoveredModelsData.get(player.f_8924_).reset(player.m_142081_());
   }

   /**
    * Resets the player's discovered alchemy effects, then calls syncTo for the player, following
    * the same pattern as the trinket helper.
    */
   private void clearAlchemyEffects(ServerPlayer player) {
      DiscoveredAlchemyEffectsData data = DiscoveredAlchemyEffectsData.get(player.f_8924_);
      data.resetPlayerEffects(player.m_142081_());
      data.syncTo(player);
   }

   /**
    * Removes the player's title entry, then sends the whole remaining entries map, not just this
    * player's part, in an UpdateTitlesDataMessage over ModNetwork.CHANNEL to this player only.
    */
   private void clearAscensionTitles(ServerPlayer player) {
      PlayerTitlesData data = PlayerTitlesData.get();
      data.entries.remove(player.m_142081_());
      data.m_77760_(true);
      ModNetwork.CHANNEL.sendTo(new UpdateTitlesDataMessage(data.entries), player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
   }

   /**
    * Sets absolute proficiency to 0 rather than removing the entry, then calls
    * sendProficiencyInformation so the player is sent the new value.
    */
   private void resetProficiencies(ServerPlayer player) {
      PlayerProficiencyData data = PlayerProficiencyData.get(player.f_8924_);
      data.setAbsoluteProficiency(player.m_142081_(), 0);
      data.m_77760_(true);
      data.sendProficiencyInformation(player);
   }

   /**
    * Clears this player's deck station recipe tasks through DeckRecipeTaskData.resetPlayer, with
    * no separate sync call here.
    */
   private void resetDeckStationRecipes(ServerPlayer player) {
      DeckRecipeTaskData data = DeckRecipeTaskData.get(player.f_8924_);
      data.resetPlayer(player);
   }
}
