// Stand-in for Minecraft 1.18.2: net.minecraft.commands.arguments.UuidArgument (only what the mod uses).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.TranslatableComponent;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UuidArgument implements ArgumentType<UUID> {
    /** ERROR_INVALID_UUID */
    public static final SimpleCommandExceptionType f_113847_ = new SimpleCommandExceptionType(new TranslatableComponent("argument.uuid.invalid"));
    private static final Pattern ALLOWED_CHARACTERS = Pattern.compile("^([-A-Fa-f0-9]+)");

    /** uuid */
    public static UuidArgument m_113850_() {
        return new UuidArgument();
    }

    /** getUuid */
    public static UUID m_113853_(CommandContext<?> context, String name) {
        return context.getArgument(name, UUID.class);
    }

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        String rest = reader.getRemaining();
        Matcher matcher = ALLOWED_CHARACTERS.matcher(rest);
        if (matcher.find()) {
            String text = matcher.group(1);
            try {
                UUID uuid = UUID.fromString(text);
                reader.setCursor(reader.getCursor() + text.length());
                return uuid;
            } catch (IllegalArgumentException ignored) {
            }
        }
        throw f_113847_.create();
    }
}
