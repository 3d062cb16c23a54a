/*
 * Defines a `spectate` command with three branches: watch a named player, stop, and cycle to the
 * next target. Starting requires that the SPECTATOR_MODE game rule is not OFF, that the target is
 * an online runner in a vault, and that the caller is not already in spectator game mode;
 * VaultSpectatorData then performs the switch. Stop and next both require spectator game mode, and
 * next also requires VaultSpectatorData to have recorded the caller as spectating. Each handler
 * reports a failure as an error message and returns 0, and returns 1 on success.
 */
package selnenor.vault.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Listeners;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.world.SpectatorMode;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.VaultSpectatorData;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class SpectateCommand extends Command {
   @Override
   public String getName() {
      return "spectate";
   }

   @Override
   public int getRequiredPermissionLevel() {
      return 2;
   }

   @Override
   public void build(LiteralArgumentBuilder<CommandSourceStack> builder) {
      builder.then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(this::spectatePlayer))
         .then(Commands.m_82127_("stop").executes(this::stopSpectating))
         .then(Commands.m_82127_("next").executes(this::spectateNext));
   }

   @Override
   public boolean isDedicatedServerOnly() {
      return false;
   }

   private int spectatePlayer(CommandContext<CommandSourceStack> context) {
      // The pattern match binds the caller as a server player; console and other non-player
      // sources are turned away.
      if (!(context.getSource().m_81373_() instanceof ServerPlayer player)) {
         context.getSource().m_81352_(new TextComponent("Only players can use this command"));
         return 0;
      } else {
         SpectatorMode spectatorMode = player.m_183503_().m_46469_().m_46170_(ModGameRules.SPECTATOR_MODE).get();
         // The rule is read from the caller's level; only OFF blocks starting, and any other value
         // allows it.
         if (spectatorMode == SpectatorMode.OFF) {
            context.getSource().m_81352_(new TextComponent("Spectator mode is disabled"));
            return 0;
         } else {
            ServerPlayer targetPlayer;
            // A failed selector lookup is caught and reported as a plain message instead of
            // reaching the caller as a command syntax error.
            try {
               targetPlayer = EntityArgument.m_91474_(context, "player");
            } catch (Exception e) {
               context.getSource().m_81352_(new TextComponent("Player not found"));
               return 0;
            }

            Optional<Vault> vaultOptional = ServerVaults.get(targetPlayer.m_183503_());
            if (vaultOptional.isEmpty()) {
               context.getSource().m_81352_(new TextComponent("Target player is not in a vault"));
               return 0;
            } else {
               Vault vault = vaultOptional.get();
               Listeners listeners = vault.<Listeners>get(Vault.LISTENERS);
               // The target counts only if a Runner listener in that vault carries the target's
               // UUID and is online. A runner who has gone offline, or a player in the vault who
               // is not a runner, fails here.
               boolean isRunner = listeners.getAll(Runner.class).stream().anyMatch(runner -> runner.<UUID>get(Listener.ID).equals(targetPlayer.m_142081_()) && runner.isOnline());
               if (!isRunner) {
                  context.getSource().m_81352_(new TextComponent("Target player is not an active runner in a vault"));
                  return 0;
               } else if (player.f_8941_.m_9290_() == GameType.SPECTATOR) {
                  context.getSource()
                     .m_81352_(
                        new TextComponent(
                           "You are already in spectator mode. Use '/spectate stop' first or '/spectate next' to cycle targets"
                        )
                     );
                  return 0;
               } else if (VaultSpectatorData.startSpectating(player, targetPlayer.m_142081_())) {
                  context.getSource()
                     .m_81354_(new TextComponent("You are now spectating " + targetPlayer.m_5446_().getString()), false);
                  return 1;
               } else {
                  context.getSource().m_81352_(new TextComponent("Failed to start spectating"));
                  return 0;
               }
            }
         }
      }
   }

   private int stopSpectating(CommandContext<CommandSourceStack> context) {
      if (!(context.getSource().m_81373_() instanceof ServerPlayer player)) {
         context.getSource().m_81352_(new TextComponent("Only players can use this command"));
         return 0;
      } else {
         // Only the game mode is checked here, not whether VaultSpectatorData tracks the player,
         // before stopSpectating is called with the caller's UUID.
         if (player.f_8941_.m_9290_() != GameType.SPECTATOR) {
            context.getSource().m_81352_(new TextComponent("You are not in spectator mode"));
            return 0;
         } else {
            VaultSpectatorData.stopSpectating(player.m_142081_());
            context.getSource().m_81354_(new TextComponent("Stopped spectating"), false);
            return 1;
         }
      }
   }

   private int spectateNext(CommandContext<CommandSourceStack> context) {
      if (!(context.getSource().m_81373_() instanceof ServerPlayer player)) {
         context.getSource().m_81352_(new TextComponent("Only players can use this command"));
         return 0;
      } else if (player.f_8941_.m_9290_() != GameType.SPECTATOR) {
         context.getSource().m_81352_(new TextComponent("You are not in spectator mode"));
         return 0;
      } else {
         VaultSpectatorData data = VaultSpectatorData.get(player.m_20194_());
         // Unlike stop, next requires the player to be tracked by the spectator data, because
         // cycling works from the target recorded there.
         if (!data.isPlayerSpectating(player.m_142081_())) {
            context.getSource().m_81352_(new TextComponent("You are not spectating through the vault system"));
            return 0;
         } else if (VaultSpectatorData.changeSpectatorTarget(player.m_142081_())) {
            // The new target is read back after the change. A null id gives a generic message, and
            // an id with no matching player in the server's player list is shown as Unknown
            // Player.
            UUID newTarget = data.getSpectatingTarget(player.m_142081_());
            if (newTarget != null) {
               ServerPlayer targetPlayer = player.m_20194_().m_6846_().m_11259_(newTarget);
               String targetName = targetPlayer != null ? targetPlayer.m_5446_().getString() : "Unknown Player";
               context.getSource().m_81354_(new TextComponent("Now spectating " + targetName), false);
            } else {
               context.getSource().m_81354_(new TextComponent("Switched spectator target"), false);
            }

            return 1;
         } else {
            // A false result from changeSpectatorTarget is reported as there being no other active
            // runner to switch to.
            context.getSource().m_81352_(new TextComponent("Cannot cycle spectator target (no other active runners found)"));
            return 0;
         }
      }
   }
}
