// Stand-in for Minecraft 1.18.2: net.minecraft.commands.Commands (only what the mod uses): owns the server's
// dispatcher and runs typed commands, reporting syntax errors and failures to the source.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Commands {
    private static final Logger LOGGER = LogManager.getLogger();
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_MODERATORS = 1;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;
    public static final int LEVEL_OWNERS = 4;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands(CommandSelection selection) {
        // Registers no vanilla commands, only those added by registration listeners; the game
        // registers its own before this event.
        net.minecraftforge.event.ForgeEventFactory.onCommandRegister(this.dispatcher, selection);
    }

    /** performCommand: runs one typed line (a leading '/' is skipped); returns the command's result, 0 on failure */
    public int m_82117_(CommandSourceStack source, String command) {
        StringReader reader = new StringReader(command);
        if (reader.canRead() && reader.peek() == '/') {
            reader.skip();
        }
        try {
            // Posts no Forge CommandEvent, so listeners cannot cancel or change the parse as in
            // the game.
            ParseResults<CommandSourceStack> parse = this.dispatcher.parse(reader, source);
            return this.dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.m_81352_(e.getRawMessage() instanceof net.minecraft.network.chat.Component c ? c : new TextComponent(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                MutableComponent context = new TextComponent("").m_130940_(ChatFormatting.GRAY)
                        .m_130938_(style -> style.m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command)));
                if (cursor > 10) {
                    context.m_130946_("...");
                }
                context.m_130946_(e.getInput().substring(Math.max(0, cursor - 10), cursor));
                if (cursor < e.getInput().length()) {
                    context.m_7220_(new TextComponent(e.getInput().substring(cursor)).m_130944_(ChatFormatting.RED, ChatFormatting.UNDERLINE));
                }
                context.m_7220_(new TranslatableComponent("command.context.here").m_130944_(ChatFormatting.RED, ChatFormatting.ITALIC));
                source.m_81352_(context);
            }
            return 0;
        } catch (Exception e) {
            MutableComponent message = new TextComponent(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
            LOGGER.error("Command exception: {}", command, e);
            source.m_81352_(new TranslatableComponent("command.failed").m_130938_(style -> style.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, message))));
            return 0;
        }
    }

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** getDispatcher */
    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return this.dispatcher;
    }

    public enum CommandSelection {
        ALL(true, true),
        DEDICATED(false, true),
        INTEGRATED(true, false);

        /** includeIntegrated */
        public final boolean f_82144_;
        /** includeDedicated */
        public final boolean f_82145_;

        CommandSelection(boolean includeIntegrated, boolean includeDedicated) {
            this.f_82144_ = includeIntegrated;
            this.f_82145_ = includeDedicated;
        }
    }
}
