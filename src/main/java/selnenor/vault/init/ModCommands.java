/*
 * Builds a list of command objects and, when Forge fires its command-registration event, hands
 * each one the dispatcher so it can add its own nodes. Each call to commands() creates new
 * instances, so every registration pass works on its own objects. The skip rule depends only on
 * each command's isDedicatedServerOnly flag and the environment passed in. Commands are registered
 * in the order the list holds them, with the client-only entry last.
 */
package selnenor.vault.init;

import com.mojang.brigadier.CommandDispatcher;

import selnenor.vault.command.AscensionTitleCommand;
import selnenor.vault.command.ClientConfigReload;
import selnenor.vault.command.Command;
import selnenor.vault.command.LevelSyncCommand;
import selnenor.vault.command.ParticleCensusCommand;
import selnenor.vault.command.PlayerCrystalModeCommand;
import selnenor.vault.command.PlayerVaultModeCommand;
import selnenor.vault.command.SpawnersCommand;
import selnenor.vault.command.SpectateCommand;
import selnenor.vault.command.TeamCommand;
import selnenor.vault.command.admin.AdminCommand;
import selnenor.vault.command.give.GiveCommand;
import selnenor.vault.command.greed.GreedCommand;
import selnenor.vault.command.modify.ModifyCommand;
import selnenor.vault.command.reset.ResetCommand;
import selnenor.vault.command.vault.VaultCommand;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Registers every command of the mod under {@code /the_vault} when the server builds its command
 * tree. Commands meant for dedicated servers alone are left out of single-player worlds.
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ModCommands {

    public static List<Command> commands() {
        // The immutable List.of result is copied into an ArrayList because add on List.of would
        // throw UnsupportedOperationException when the client-only entry is appended.
        List<Command> commands = new ArrayList<>(List.of(
                new AdminCommand(),
                new AscensionTitleCommand(),
                new ClientConfigReload(),
                new GiveCommand(),
                new GreedCommand(),
                new LevelSyncCommand(),
                new ModifyCommand(),
                new PlayerCrystalModeCommand(),
                new PlayerVaultModeCommand(),
                new ResetCommand(),
                new SpawnersCommand(),
                new SpectateCommand(),
                new TeamCommand(),
                new VaultCommand()
        ));
        // The particle census reads the client's particle engine, a client-only class: a dedicated server has none.
        if (FMLEnvironment.dist.isClient()) {
            commands.add(new ParticleCensusCommand());
        }
        return commands;
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The event supplies both the dispatcher to fill and the kind of server being set up.
        register(event.getDispatcher(), event.getEnvironment());
    }

    /**
     * Public, so it can also be driven with any dispatcher outside the event.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, Commands.CommandSelection environment) {
        for (Command command : commands()) {
            // Only the INTEGRATED selection skips anything. For example, a command whose
            // isDedicatedServerOnly is true is left out when this is INTEGRATED and registered for
            // any other selection.
            if (command.isDedicatedServerOnly() && environment == Commands.CommandSelection.INTEGRATED) {
                continue;
            }
            command.registerCommand(dispatcher);
        }
    }
}
