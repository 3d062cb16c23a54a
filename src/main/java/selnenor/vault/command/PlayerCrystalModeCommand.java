/*
 * Defines a `local_crystal_mode <player>` command that reads, sets or clears one player's crystal
 * mode stored in the world settings. With only the player argument it reports the stored mode or,
 * when none is stored, the value of the CRYSTAL_MODE game rule. One literal per VaultCrystalMode
 * value sets that mode, and a `default` literal removes the stored one. Both go through
 * setCrystalMode and clearCrystalMode, which first reject a sender inside a vault and a sender who
 * fails the level-4 check but targets someone else.
 */
package selnenor.vault.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import selnenor.vault.init.ModGameRules;
import selnenor.vault.world.VaultCrystalMode;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.WorldSettings;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class PlayerCrystalModeCommand extends Command {
   private static final String COMMANDS_PREFIX = "commands.";
   /**
    * Raised when the target already has the requested mode stored; the player's name and the
    * mode's name are filled into the translation.
    */
   private static final Dynamic2CommandExceptionType ERROR_ALREADY_SET = new Dynamic2CommandExceptionType(
      (playerName, mode) -> new TranslatableComponent("commands.the_vault.player_crystal_mode.failure", new Object[]{playerName, mode})
   );
   /**
    * Raised when a sender who fails the level-4 check targets a player other than themselves.
    */
   private static final DynamicCommandExceptionType ERROR_DIFFERENT_PLAYER = new DynamicCommandExceptionType(
      playerName -> new TranslatableComponent("commands.the_vault.player_crystal_mode.failure.different_player", new Object[]{playerName})
   );
   /**
    * Always filled with the sender's name, not the target's, because it is the sender's location
    * that is checked.
    */
   private static final DynamicCommandExceptionType ERROR_IN_VAULT = new DynamicCommandExceptionType(
      playerName -> new TranslatableComponent("commands.the_vault.player_crystal_mode.failure.in_vault", new Object[]{playerName})
   );
   /**
    * Raised by clearing when the target has no stored mode, so there is nothing to reset.
    */
   private static final DynamicCommandExceptionType ERROR_ALREADY_DEFAULT = new DynamicCommandExceptionType(
      playerName -> new TranslatableComponent("commands.the_vault.player_crystal_mode.failure.already_default", new Object[]{playerName})
   );

   @Override
   public String getName() {
      return "local_crystal_mode";
   }

   @Override
   public int getRequiredPermissionLevel() {
      // Level 0 lets anyone reach the command; the requires checks on each literal below gate
      // setting and clearing, while the bare query stays open to all.
      return 0;
   }

   @Override
   public void build(LiteralArgumentBuilder<CommandSourceStack> builder) {
      RequiredArgumentBuilder<CommandSourceStack, EntitySelector> player = Commands.m_82129_("player", EntityArgument.m_91466_());

      // One literal is added per enum value and named after that value, so a new mode gets its own
      // subcommand without changes here.
      for (VaultCrystalMode mode : VaultCrystalMode.values()) {
         player.then(Commands.m_82127_(mode.m_7912_()).requires(s -> {
            ServerLevel level = s.m_81372_();
            // The needed level is worked out from the game rule each time the node is checked: 0
            // while NO_OP_CRYSTAL_MODE is on, so any player can pick a mode, otherwise 2.
            return s.m_6761_(level.m_46469_().m_46207_(ModGameRules.NO_OP_CRYSTAL_MODE) ? 0 : 2);
         }).executes(ctx -> setCrystalMode(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"), mode)));
      }

      // Uses the same gate as the mode literals, so clearing is allowed exactly when setting is.
      player.then(Commands.m_82127_("default").requires(s -> {
         ServerLevel level = s.m_81372_();
         return s.m_6761_(level.m_46469_().m_46207_(ModGameRules.NO_OP_CRYSTAL_MODE) ? 0 : 2);
      }).executes(ctx -> clearCrystalMode(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"))));
      player.executes(ctx -> {
         ServerPlayer sender = ctx.getSource().m_81375_();
         // Querying is refused from inside a vault, the same as setting and clearing.
         if (ServerVaults.isInVault(sender.m_183503_())) {
            throw ERROR_IN_VAULT.create(sender.m_7755_());
         } else {
            ServerPlayer targetPlayer = EntityArgument.m_91474_(ctx, "player");
            WorldSettings worldSettings = WorldSettings.get(ctx.getSource().m_81372_());
            if (worldSettings.hasPlayerCrystalMode(targetPlayer.m_142081_())) {
               VaultCrystalMode mode = worldSettings.getPlayerCrystalMode(targetPlayer.m_142081_());
               ctx.getSource()
                  .m_81354_(new TranslatableComponent("commands.the_vault.player_crystal_mode.query", new Object[]{targetPlayer.m_7755_(), mode.m_7912_()}), false);
               // The command result is the mode's ordinal, so the first declared mode gives 0 and
               // the second gives 1.
               return mode.ordinal();
            } else {
               Level level = targetPlayer.m_183503_();
               // Without a stored mode, the value comes from the game rule of the target's own
               // level.
               VaultCrystalMode mode = level.m_46469_().m_46170_(ModGameRules.CRYSTAL_MODE).get();
               ctx.getSource()
                  .m_81354_(
                     new TranslatableComponent("commands.the_vault.player_crystal_mode.query.default", new Object[]{targetPlayer.m_7755_(), mode.m_7912_()}), false
                  );
               return mode.ordinal();
            }
         }
      });
      builder.then(player);
   }

   @Override
   public boolean isDedicatedServerOnly() {
      return false;
   }

   /**
    * Checks run in a fixed order: the sender's vault check, then the ownership check, then the
    * duplicate check. Only after all three pass is the world settings entry written and the
    * success message sent.
    */
   public static int setCrystalMode(CommandSourceStack source, Player targetPlayer, VaultCrystalMode mode) throws CommandSyntaxException {
      ServerPlayer sender = source.m_81375_();
      if (ServerVaults.isInVault(sender.m_183503_())) {
         throw ERROR_IN_VAULT.create(sender.m_7755_());
      } else {
         WorldSettings worldSettings = WorldSettings.get(source.m_81372_());
         // Senders who pass the level-4 check may target anyone; others may only target
         // themselves, compared by UUID.
         if (!sender.m_20310_(4) && !sender.m_142081_().equals(targetPlayer.m_142081_())) {
            throw ERROR_DIFFERENT_PLAYER.create(targetPlayer.m_7755_());
         } else {
            // Null stands for no stored mode, so any requested mode passes the equality check
            // below. A mode equal to the game rule's value is still stored explicitly.
            VaultCrystalMode playerMode = null;
            if (worldSettings.hasPlayerCrystalMode(targetPlayer.m_142081_())) {
               playerMode = worldSettings.getPlayerCrystalMode(targetPlayer.m_142081_());
            }

            if (playerMode == mode) {
               throw ERROR_ALREADY_SET.create(targetPlayer.m_7755_(), mode.m_7912_());
            } else {
               worldSettings.setPlayerCrystalMode(targetPlayer.m_142081_(), mode);
               source.m_81354_(
                  new TranslatableComponent("commands.the_vault.player_crystal_mode.success", new Object[]{targetPlayer.m_7755_(), mode.m_7912_()}), true
               );
               return 0;
            }
         }
      }
   }

   /**
    * Clearing uses the same vault and ownership checks as setting, then refuses when nothing is
    * stored.
    */
   public static int clearCrystalMode(CommandSourceStack source, Player targetPlayer) throws CommandSyntaxException {
      ServerPlayer sender = source.m_81375_();
      if (ServerVaults.isInVault(sender.m_183503_())) {
         throw ERROR_IN_VAULT.create(sender.m_7755_());
      } else {
         WorldSettings worldSettings = WorldSettings.get(source.m_81372_());
         if (!sender.m_20310_(4) && !sender.m_142081_().equals(targetPlayer.m_142081_())) {
            throw ERROR_DIFFERENT_PLAYER.create(targetPlayer.m_7755_());
         } else if (!worldSettings.hasPlayerCrystalMode(targetPlayer.m_142081_())) {
            throw ERROR_ALREADY_DEFAULT.create(targetPlayer.m_7755_());
         } else {
            worldSettings.clearPlayerCrystalMode(targetPlayer.m_142081_());
            // The message reports the mode now in effect, read from the CRYSTAL_MODE rule of the
            // source's level.
            VaultCrystalMode mode = source.m_81372_().m_46469_().m_46170_(ModGameRules.CRYSTAL_MODE).get();
            source.m_81354_(
               new TranslatableComponent("commands.the_vault.player_crystal_mode.success.default", new Object[]{targetPlayer.m_7755_(), mode.m_7912_()}), true
            );
            return 0;
         }
      }
   }
}
