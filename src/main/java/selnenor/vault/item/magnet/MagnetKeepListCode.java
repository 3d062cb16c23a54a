/*
 * Turns kept item ids into shareable text and back. encode writes the ids as strings in a JSON
 * array under the key "k" and wraps it with PREFIX through ShareCode. decode lets ShareCode check
 * the length and prefix, maps each refusal to a message, then reads at most 256 ids from the same
 * array. Callers get a Decoded that holds either the id strings or an error.
 */
package selnenor.vault.item.magnet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.util.ShareCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

// The magnet keep list, encoded as a block of text that can be shared
// through the clipboard.
public final class MagnetKeepListCode {

    public static final String PREFIX = "VHKEEP1:";
    public static final int MAX_LENGTH = 24_000;

    // Longer item ids are dropped while decoding.
    public static final int MAX_ITEM_ID_LENGTH = 256;

    private static final String KEPT_KEY = "k";

    private MagnetKeepListCode() {
    }

    public static String encode(Collection<ResourceLocation> keptItemIds) {
        JsonArray kept = new JsonArray();
        keptItemIds.forEach(itemId -> kept.add(itemId.toString()));

        JsonObject payload = new JsonObject();
        payload.add(KEPT_KEY, kept);

        return ShareCode.write(PREFIX, payload);
    }

    public static Decoded decode(String text) {
        ShareCode.Read read = ShareCode.read(text, PREFIX, MAX_LENGTH);
        if (!read.isValid()) {
            // Each refusal becomes a readable message; a wrong prefix and a broken body read the
            // same.
            return Decoded.refused(switch (read.refusal()) {
                case EMPTY -> "Your clipboard is empty";
                case TOO_LONG -> "That text is too long to be a keep list";
                case WRONG_PREFIX, BROKEN -> "That isn't a keep list code";
            });
        }

        try {
            List<String> itemIds = new ArrayList<>();
            // At most 256 entries are read from the code.
            for (JsonElement itemId : ShareCode.limited(read.payload().getAsJsonArray(KEPT_KEY), 256)) {
                String itemIdText = itemId.getAsString();

                // Over-length item ids are dropped before they reach validation.
                if (itemIdText.length() <= MAX_ITEM_ID_LENGTH) {
                    itemIds.add(itemIdText);
                }
            }

            // Ids are only length-checked here; whether they name real items is left to the
            // caller.
            return new Decoded(List.copyOf(itemIds), null);
        } catch (RuntimeException brokenCode) {
            return Decoded.refused("That keep list code is broken");
        }
    }

    // The item ids kept in the code, or, when it is refused, the reason why it was.
    public record Decoded(List<String> itemIds, String error) {

        private static Decoded refused(String error) {
            return new Decoded(List.of(), error);
        }

        public boolean isValid() {
            // A null error marks success, so a valid code with no entries still yields an empty
            // list.
            return error == null;
        }
    }
}
