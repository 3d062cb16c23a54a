// Stand-in for Minecraft 1.18.2: net.minecraft.locale.Language (only what the mod uses).
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class Language {
    private static volatile Language instance = loadDefault();

    /** Reads every assets/<namespace>/lang/en_us.json the class path offers for the given namespaces. */
    private static Language loadDefault() {
        Map<String, String> map = new HashMap<>();
        // The host's own English for the messages its commands and screens raise here.
        map.put("command.context.here", "<--[HERE]");
        map.put("command.failed", "An unexpected error occurred trying to execute that command");
        map.put("chat.type.admin", "[%s: %s]");
        map.put("argument.entity.notfound.player", "No player was found");
        map.put("argument.entity.notfound.entity", "No entity was found");
        map.put("argument.entity.toomany", "Only one entity is allowed, but the provided selector allows more than one");
        map.put("argument.player.toomany", "Only one player is allowed, but the provided selector allows more than one");
        map.put("argument.entity.selector.not_allowed", "Selector not allowed");
        map.put("argument.player.unknown", "That player does not exist");
        map.put("argument.uuid.invalid", "Invalid UUID");
        map.put("argument.id.invalid", "Invalid ID");
        map.put("permissions.requires.player", "A player is required to run this command here");
        map.put("permissions.requires.entity", "An entity is required to run this command here");
        map.put("gui.done", "Done");
        map.put("gui.cancel", "Cancel");
        for (String ns : new String[]{"minecraft", "the_vault"}) {
            // A file that fails to read or parse is skipped with no message, and entries already
            // copied from it stay in the map, whereas the game logs such failures.
            try (InputStream in = Language.class.getResourceAsStream("/assets/" + ns + "/lang/en_us.json")) {
                if (in != null) {
                    JsonObject obj = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
                    // Values are kept as read, while the game first turns number formats such as
                    // %d or %.2f into %s.
                    obj.entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
                }
            } catch (Exception ignored) {
            }
        }
        return of(map);
    }

    public static Language of(Map<String, String> map) {
        return new Language() {
            @Override
            public String m_6834_(String key) {
                return map.getOrDefault(key, key);
            }

            @Override
            public boolean m_6722_(String key) {
                return map.containsKey(key);
            }
        };
    }

    /** getInstance */
    public static Language m_128107_() {
        return instance;
    }

    /** getVisualOrder(FormattedText): left-to-right text as it reads */
    public net.minecraft.util.FormattedCharSequence m_5536_(net.minecraft.network.chat.FormattedText text) {
        return net.minecraft.util.FormattedCharSequence.m_13742_(text);
    }

    /** getVisualOrder(List) */
    public java.util.List<net.minecraft.util.FormattedCharSequence> m_128112_(java.util.List<? extends net.minecraft.network.chat.FormattedText> texts) {
        java.util.List<net.minecraft.util.FormattedCharSequence> result = new java.util.ArrayList<>();
        for (net.minecraft.network.chat.FormattedText text : texts) {
            result.add(this.m_5536_(text));
        }
        return result;
    }

    /** getOrDefault */
    public abstract String m_6834_(String key);

    /** has */
    public abstract boolean m_6722_(String key);
}
