package selnenor.vault.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.TextComponent;

/**
 * A command of the mod. Each one lives under the root literal {@code /the_vault}, in a branch
 * named by {@link #getName()} that only sources with the required permission level may use.
 */
public abstract class Command {

    public abstract String getName();

    public abstract int getRequiredPermissionLevel();

    public abstract boolean isDedicatedServerOnly();

    public abstract void build(LiteralArgumentBuilder<CommandSourceStack> builder);

    public void registerCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> branch = Commands.m_82127_(this.getName())
                .requires(source -> source.m_6761_(this.getRequiredPermissionLevel()));
        this.build(branch);
        dispatcher.register(Commands.m_82127_("the_vault").then(branch));
    }

    /** Sends the message to the source as success feedback; showOps also tells other operators. */
    protected void sendFeedback(CommandContext<CommandSourceStack> context, String message, boolean showOps) {
        context.getSource().m_81354_(new TextComponent(message), showOps);
    }
}
