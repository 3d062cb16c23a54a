// Stand-in for Minecraft 1.18.2: net.minecraft.commands.SharedSuggestionProvider (only what the mod uses).
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.resources.ResourceLocation;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    /** getOnlinePlayerNames */
    Collection<String> m_5982_();

    /** hasPermission */
    boolean m_6761_(int level);

    /** suggestResource(Iterable) */
    static CompletableFuture<Suggestions> m_82926_(Iterable<ResourceLocation> ids, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        boolean hasColon = remaining.indexOf(':') > -1;
        for (ResourceLocation id : ids) {
            if (hasColon) {
                if (m_82949_(remaining, id.toString())) {
                    builder.suggest(id.toString());
                }
            } else if (m_82949_(remaining, id.m_135827_()) || id.m_135827_().equals("minecraft") && m_82949_(remaining, id.m_135815_())) {
                builder.suggest(id.toString());
            }
        }
        return builder.buildFuture();
    }

    /** suggestResource(Stream) */
    static CompletableFuture<Suggestions> m_82957_(Stream<ResourceLocation> ids, SuggestionsBuilder builder) {
        return m_82926_(ids::iterator, builder);
    }

    /** suggest(Iterable) */
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> values, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String value : values) {
            if (m_82949_(remaining, value.toLowerCase(Locale.ROOT))) {
                builder.suggest(value);
            }
        }
        return builder.buildFuture();
    }

    /** suggest(Stream) */
    static CompletableFuture<Suggestions> m_82981_(Stream<String> values, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        values.filter(v -> m_82949_(remaining, v.toLowerCase(Locale.ROOT))).forEach(builder::suggest);
        return builder.buildFuture();
    }

    /** suggest(String[]) */
    static CompletableFuture<Suggestions> m_82967_(String[] values, SuggestionsBuilder builder) {
        return m_82970_(java.util.Arrays.asList(values), builder);
    }

    /** matchesSubStr: input matches the start of the candidate or of any '_'-separated part of it */
    static boolean m_82949_(String input, String candidate) {
        for (int i = 0; !candidate.startsWith(input, i); i++) {
            i = candidate.indexOf('_', i);
            if (i < 0) {
                return false;
            }
        }
        return true;
    }
}
