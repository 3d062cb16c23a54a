// Stand-in for Minecraft 1.18.2: net.minecraft.commands.arguments.MessageArgument (only what the mod uses):
// the rest of the line as chat text.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;

public class MessageArgument implements ArgumentType<MessageArgument.Message> {
    /** message */
    public static MessageArgument m_96832_() {
        return new MessageArgument();
    }

    /** getMessage */
    public static Component m_96835_(CommandContext<CommandSourceStack> context, String name) {
        // Gives the raw text as a component; Minecraft also replaces entity selectors in the
        // message when the source has permission level 2.
        return new TextComponent(context.getArgument(name, Message.class).m_96850_());
    }

    @Override
    public Message parse(StringReader reader) {
        String text = reader.getRemaining();
        reader.setCursor(reader.getTotalLength());
        return new Message(text);
    }

    public static class Message {
        private final String text;

        public Message(String text) {
            this.text = text;
        }

        /** getText */
        public String m_96850_() {
            return this.text;
        }
    }
}
