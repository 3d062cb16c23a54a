/*
 * Turns translation keys into text and rebuilds chat components with English wording. translate
 * uses the active Language on the client and english elsewhere. english prefers the Vault's
 * bundled en_us.json, which is read once into a cached map, and otherwise falls back to the active
 * Language. flattenToEnglish walks a component and its siblings recursively. Translatable parts
 * are expanded by formatEnglish, which splices each argument into the English template and
 * flattens component arguments the same way; every other part becomes a TextComponent of its
 * contents.
 */
package selnenor.vault.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class LanguageText {
    private static final String VAULT_ENGLISH_PATH = "/assets/the_vault/lang/en_us.json";
    /**
     * Matches one placeholder: a percent sign, an optional 1-based position followed by $, then a
     * letter, another percent sign or the end of the template; for "%2$s" group 1 is "2" and group
     * 2 is "s".
     */
    private static final Pattern FORMAT_ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    /**
     * Filled on first use by vaultEnglish; concurrent first calls may each parse the file, but
     * each result holds the same entries.
     */
    private static volatile Map<String, String> vaultEnglish;

    private LanguageText() {
    }

    public static String translate(String key) {
        if (FMLEnvironment.dist.isClient()) {
            return Language.m_128107_().m_6834_(key);
        }

        return english(key);
    }

    public static String english(String key) {
        String vaultLine = vaultEnglish().get(key);
        return vaultLine != null ? vaultLine : Language.m_128107_().m_6834_(key);
    }

    public static MutableComponent flattenToEnglish(Component component) {
        MutableComponent flat = flattenContents(component).m_6270_(component.m_7383_());

        for (Component sibling : component.m_7360_()) {
            flat.m_7220_(flattenToEnglish(sibling));
        }

        return flat;
    }

    private static MutableComponent flattenContents(Component component) {
        if (component instanceof TranslatableComponent translatable) {
            return formatEnglish(english(translatable.m_131328_()), translatable.m_131329_());
        }

        return new TextComponent(component.m_6111_());
    }

    private static MutableComponent formatEnglish(String template, Object[] arguments) {
        MutableComponent formatted = new TextComponent("");
        Matcher matcher = FORMAT_ARGUMENT.matcher(template);
        int textStart = 0;
        int nextImplicitArgument = 0;

        while (matcher.find()) {
            if (matcher.start() > textStart) {
                formatted.m_130946_(template.substring(textStart, matcher.start()));
            }

            // Moved past the placeholder before the %% case continues, so placeholder text is
            // never copied out as literal text.
            textStart = matcher.end();
            String conversion = matcher.group(2);
            if ("%".equals(conversion)) {
                formatted.m_130946_("%");
                continue;
            }

            // Explicit positions are 1-based and do not advance the implicit counter: "%s then
            // %2$s then %s" uses indices 0, 1, 1.
            int argumentIndex = matcher.group(1) != null
                    ? Integer.parseInt(matcher.group(1)) - 1
                    : nextImplicitArgument++;
            // An index outside the arguments, such as the -1 from "%0$s", emits nothing for that
            // placeholder instead of failing.
            if (argumentIndex >= 0 && argumentIndex < arguments.length) {
                formatted.m_7220_(argumentText(arguments[argumentIndex]));
            }
        }

        if (textStart < template.length()) {
            formatted.m_130946_(template.substring(textStart));
        }

        return formatted;
    }

    private static Component argumentText(Object argument) {
        if (argument instanceof Component argumentComponent) {
            return flattenToEnglish(argumentComponent);
        }

        // Non-component arguments go through String.valueOf, so a null argument becomes the text
        // "null".
        return new TextComponent(String.valueOf(argument));
    }

    private static Map<String, String> vaultEnglish() {
        Map<String, String> loaded = vaultEnglish;
        if (loaded == null) {
            loaded = readVaultEnglish();
            vaultEnglish = loaded;
        }

        return loaded;
    }

    private static Map<String, String> readVaultEnglish() {
        try (InputStream stream = LanguageText.class.getResourceAsStream(VAULT_ENGLISH_PATH)) {
            if (stream == null) {
                // A missing resource fails outright instead of yielding an empty map, which would
                // make english fall back for every key.
                throw new IllegalStateException("Missing " + VAULT_ENGLISH_PATH + " in the Vault jar");
            }

            JsonObject lines = JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)
            ).getAsJsonObject();

            Map<String, String> entries = new HashMap<>();
            lines.entrySet().forEach(line -> entries.put(line.getKey(), line.getValue().getAsString()));

            return Map.copyOf(entries);
        } catch (IOException unreadable) {
            throw new IllegalStateException("Cannot read " + VAULT_ENGLISH_PATH, unreadable);
        }
    }
}
