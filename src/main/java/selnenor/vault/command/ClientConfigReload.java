/*
 * Registers a `client reloadcfg` subcommand, needing permission level 2, that re-runs config
 * registration and then drops the healthbar and map room icon caches. The caller is told in red
 * when any config ended up in the invalid set, otherwise in green.
 */
package selnenor.vault.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import selnenor.vault.client.render.healthbar.HealthbarRenderer;
import selnenor.vault.config.VaultMapRoomIconsConfig;
import selnenor.vault.init.ModConfigs;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.TextComponent;

public class ClientConfigReload extends Command {
   @Override
   public String getName() {
      return "client";
   }

   @Override
   public int getRequiredPermissionLevel() {
      return 2;
   }

   @Override
   public void build(LiteralArgumentBuilder<CommandSourceStack> root) {
      root.then(Commands.m_82127_("reloadcfg").executes(this::reloadClientConfigs));
   }

   @Override
   public boolean isDedicatedServerOnly() {
      return false;
   }

   private int reloadClientConfigs(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      try {
         // Registration runs before the caches are cleared, so anything rebuilt afterwards reads
         // the freshly loaded configs.
         ModConfigs.register();
         HealthbarRenderer.clearCaches();
         VaultMapRoomIconsConfig.clearCache();
      } catch (Exception e) {
         e.printStackTrace();
         // The trace is printed, then the exception is rethrown so the command fails instead of
         // reporting a reload.
         throw e;
      }

      if (!ModConfigs.INVALID_CONFIGS.isEmpty()) {
         context.getSource()
            .m_81354_(new TextComponent("Configs reloaded, with errors!").m_130940_(ChatFormatting.RED), true);
      } else {
         context.getSource().m_81354_(new TextComponent("Configs reloaded!").m_130940_(ChatFormatting.GREEN), true);
      }

      // Both outcomes return 0, so the result does not separate a clean reload from one with
      // errors.
      return 0;
   }
}
