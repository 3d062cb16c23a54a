// Stand-in for Minecraft 1.18.2: net.minecraft.commands.arguments.EntityArgument (only what the mod uses).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class EntityArgument implements ArgumentType<EntitySelector> {
    /** ERROR_NOT_SINGLE_ENTITY */
    public static final SimpleCommandExceptionType f_91434_ = new SimpleCommandExceptionType(new TranslatableComponent("argument.entity.toomany"));
    /** ERROR_NOT_SINGLE_PLAYER */
    public static final SimpleCommandExceptionType f_91435_ = new SimpleCommandExceptionType(new TranslatableComponent("argument.player.toomany"));
    /** NO_ENTITIES_FOUND */
    public static final SimpleCommandExceptionType f_91436_ = new SimpleCommandExceptionType(new TranslatableComponent("argument.entity.notfound.entity"));
    /** NO_PLAYERS_FOUND (also raised for a missing single player) */
    public static final SimpleCommandExceptionType f_91438_ = new SimpleCommandExceptionType(new TranslatableComponent("argument.entity.notfound.player"));
    /** ERROR_SELECTORS_NOT_ALLOWED */
    public static final SimpleCommandExceptionType f_91439_ = new SimpleCommandExceptionType(new TranslatableComponent("argument.entity.selector.not_allowed"));

    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    /** player */
    public static EntityArgument m_91466_() {
        return new EntityArgument(true, true);
    }

    /** players */
    public static EntityArgument m_91470_() {
        return new EntityArgument(false, true);
    }

    /** getPlayer */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).m_121163_(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text;
        // Accepts only a bare @s, @p, @a, @r or @e, with no bracketed arguments or UUIDs, unlike
        // the game's full selector parser.
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            text = "@" + (reader.canRead() ? reader.read() : "");
            // The game raises a players-only error for @e here and an unknown-selector error for
            // other types.
            if (!List.of("@s", "@p", "@a", "@r", "@e").contains(text) || this.playersOnly && text.equals("@e")) {
                reader.setCursor(start);
                throw f_91439_.createWithContext(reader);
            }
        } else {
            while (reader.canRead() && reader.peek() != ' ') {
                reader.skip();
            }
            text = reader.getString().substring(start, reader.getCursor());
        }
        boolean many = text.equals("@a") || text.equals("@e");
        if (this.single && many) {
            reader.setCursor(start);
            throw (this.playersOnly ? f_91435_ : f_91434_).createWithContext(reader);
        }
        return new EntitySelector(text, this.single ? 1 : Integer.MAX_VALUE, this.playersOnly);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // The game instead parses the partial selector and also offers bracketed selector
        // arguments.
        if (context.getSource() instanceof SharedSuggestionProvider provider) {
            List<String> names = new ArrayList<>(provider.m_5982_());
            if (provider.m_6761_(2)) {
                names.addAll(List.of("@s", "@p", "@r"));
                if (!this.single) {
                    names.add("@a");
                }
            }
            return SharedSuggestionProvider.m_82970_(names, builder);
        }
        return Suggestions.empty();
    }
}
