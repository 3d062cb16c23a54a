/*
 * Turns a JsonObject into a prefixed, unpadded base64url text code and back. read checks the
 * trimmed text in a fixed order: empty, length, prefix, then decodable JSON object. It reports the
 * first failure as a Refusal instead of throwing. limited caps array sizes by throwing instead.
 */
package selnenor.vault.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.annotation.Nullable;

/**
 * Small helpers for compact text codes made of a prefix followed by a Base64-encoded JSON object.
 */
public final class ShareCode {
    public enum Refusal {
        EMPTY,
        TOO_LONG,
        WRONG_PREFIX,
        BROKEN
    }

    /**
     * payload is non-null exactly when refusal is null, and trimmedText is always kept so callers
     * can show the text that was checked.
     */
    public record Read(@Nullable JsonObject payload, @Nullable Refusal refusal, String trimmedText) {
        private static Read refused(Refusal refusal, String trimmedText) {
            return new Read(null, refusal, trimmedText);
        }

        public boolean isValid() {
            return payload != null;
        }
    }

    private ShareCode() {
    }

    /**
     * Produces the prefix followed by the payload's JSON as base64url without padding.
     */
    public static String write(String prefix, JsonObject payload) {
        return prefix + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Strips surrounding whitespace before testing, as read does, and returns false for null.
     */
    public static boolean hasPrefix(@Nullable String text, String prefix) {
        return text != null && text.strip().startsWith(prefix);
    }

    /**
     * Accepts canonical URL-safe tokens, while also forgiving copied standard-base64 text that used {@code +}
     * or {@code /} instead.
     */
    public static Read read(@Nullable String text, String prefix, int maxLength) {
        // Null and whitespace-only input both end as EMPTY with an empty trimmedText.
        String trimmedText = text == null ? "" : text.strip();
        if (trimmedText.isEmpty()) {
            return Read.refused(Refusal.EMPTY, trimmedText);
        }
        // Length is measured on the trimmed text including the prefix and is checked before the
        // prefix, so an overlong text with a wrong prefix reports TOO_LONG.
        if (trimmedText.length() > maxLength) {
            return Read.refused(Refusal.TOO_LONG, trimmedText);
        }
        if (!trimmedText.startsWith(prefix)) {
            return Read.refused(Refusal.WRONG_PREFIX, trimmedText);
        }

        try {
            // Mapping + to - and / to _ turns standard-alphabet text into the URL alphabet; the
            // decoder accepts input with or without = padding.
            String body = trimmedText.substring(prefix.length())
                    .replace('+', '-')
                    .replace('/', '_');
            JsonElement parsed = JsonParser.parseString(
                    new String(Base64.getUrlDecoder().decode(body), StandardCharsets.UTF_8)
            );
            // Valid JSON that is an array or a primitive is refused as BROKEN as well.
            if (!parsed.isJsonObject()) {
                return Read.refused(Refusal.BROKEN, trimmedText);
            }
            return new Read(parsed.getAsJsonObject(), null, trimmedText);
        } catch (RuntimeException brokenText) {
            // Malformed Base64 or JSON is refused as broken rather than thrown.
            return Read.refused(Refusal.BROKEN, trimmedText);
        }
    }

    /**
     * Returns the array unchanged, or throws if it has more than {@code maxEntries} entries.
     */
    public static JsonArray limited(JsonArray array, int maxEntries) {
        // An array of 5 entries with a limit of 5 passes unchanged; 6 entries throw.
        if (array.size() > maxEntries) {
            throw new IllegalArgumentException(
                    "A shared list with " + array.size() + " entries is over the limit of " + maxEntries
            );
        }
        return array;
    }
}
