// Stand-in for Minecraft 1.18.2: net.minecraft.commands.arguments.GameProfileArgument (only what the mod uses).
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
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
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    /** ERROR_UNKNOWN_PLAYER */
    public static final SimpleCommandExceptionType f_94580_ = new SimpleCommandExceptionType(new TranslatableComponent("argument.player.unknown"));

    /** gameProfile */
    public static GameProfileArgument m_94584_() {
        return new GameProfileArgument();
    }

    /** getGameProfiles */
    public static Collection<GameProfile> m_94590_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Result.class).m_6474_(context.getSource());
    }

    @Override
    public Result parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            // An @e selector fails with the selectors-not-allowed error here, where the game
            // raises its players-only error.
            EntitySelector selector = EntityArgument.m_91470_().parse(reader);
            return source -> {
                List<ServerPlayer> players = selector.m_121166_(source);
                if (players.isEmpty()) {
                    throw EntityArgument.f_91438_.create();
                }
                List<GameProfile> profiles = new ArrayList<>();
                for (ServerPlayer player : players) {
                    profiles.add(player.m_36316_());
                }
                return profiles;
            };
        }
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        String name = reader.getString().substring(start, reader.getCursor());
        return source -> {
            // Checks online players first; the game looks the name up only in the profile cache.
            ServerPlayer online = source.m_81377_().m_6846_().m_11255_(name);
            if (online != null) {
                return Collections.singleton(online.m_36316_());
            }
            return source.m_81377_().m_129927_().m_10996_(name).map(Collections::singleton).orElseThrow(f_94580_::create);
        };
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Offers only names; the game also suggests selectors.
        if (context.getSource() instanceof SharedSuggestionProvider provider) {
            return SharedSuggestionProvider.m_82970_(provider.m_5982_(), builder);
        }
        return Suggestions.empty();
    }

    @FunctionalInterface
    public interface Result {
        /** getNames */
        Collection<GameProfile> m_6474_(CommandSourceStack source) throws CommandSyntaxException;
    }
}
