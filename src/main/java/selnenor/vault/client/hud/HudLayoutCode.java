/*
 * Turns the whole HUD into a share code and back. write() gathers each registered piece's sparse
 * exportCode() block, plus the layout's preset, into a ShareCode string under PREFIX. paste() and
 * restore() both go through read(), which validates the text, clears every saved piece, imports a
 * block or an empty one into every registered piece, and finally sets the preset and saves. Only
 * pieces from HudEntries.all() are written or re-imported, so a paste drops saved state for any
 * other id.
 */
package selnenor.vault.client.hud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.util.ShareCode;

import java.util.Locale;

/**
 * A HUD layout as one code: the preset and every piece's settings. Pasting one puts down the
 * whole HUD — pieces the code leaves out go back to their defaults.
 * <p>
 * The block rides in a {@link ShareCode} envelope with the {@code VHHUD1:} prefix.
 */
public final class HudLayoutCode {

    public static final String PREFIX = "VHHUD1:";

    /** The longest code text accepted. */
    private static final int MAX_LENGTH = 16_000;

    private HudLayoutCode() {
    }

    /** The whole HUD, from the pieces' saved settings in the layout. */
    public static String write() {
        JsonObject json = new JsonObject();
        json.addProperty("preset", HudEntries.layout().preset().name().toLowerCase(Locale.ROOT));
        JsonObject pieces = new JsonObject();
        for (HudEntry entry : HudEntries.all()) {
            JsonObject block = entry.exportCode();
            // Pieces with an empty block are left out, so the code only lists what differs from
            // defaults.
            if (block.size() > 0) {
                pieces.add(entry.id(), block);
            }
        }
        json.add("pieces", pieces);
        return ShareCode.write(PREFIX, json);
    }

    /** True for text shaped like a HUD layout code. */
    public static boolean looksLikeCode(String text) {
        return ShareCode.hasPrefix(text, PREFIX);
    }

    /**
     * Applies a code: every piece is reset to its default first (a layout code describes the
     * whole HUD, not the diff), then each entry's block is imported into it. Entries missing
     * from the code keep their defaults; look options missing from the code are left as they
     * are — see {@link HudEntry#importCode}. The layout is marked custom afterwards.
     *
     * @return how many pieces the code carried a block for
     */
    public static int paste(String text) {
        return read(text, true);
    }

    /**
     * Like {@link #paste}, but keeps the preset the code names rather than marking the
     * layout custom.
     */
    public static void restore(String snapshot) {
        read(snapshot, false);
    }

    /**
     * The one reader behind {@link #paste} and {@link #restore}: a paste leaves the layout as a
     * custom one, a restore takes the preset the code was saved from.
     */
    private static int read(String text, boolean asCustom) {
        ShareCode.Read read = ShareCode.read(text, PREFIX, MAX_LENGTH);
        if (!read.isValid()) {
            // An empty text, or one without the prefix, counts as not being a code at all; every
            // other refusal means a recognised code that can't be read.
            boolean notACode = read.refusal() == ShareCode.Refusal.EMPTY
                    || read.refusal() == ShareCode.Refusal.WRONG_PREFIX;
            throw new IllegalArgumentException(notACode ? "That is not a HUD layout code" : "That HUD layout code is broken");
        }

        JsonObject json = read.payload();
        HudLayout layout = HudEntries.layout();
        // Clearing first is what makes a paste describe the whole HUD: any setting the code
        // doesn't restate is gone.
        layout.forgetEveryPiece();

        // A missing or non-object pieces entry is treated as empty, which resets every piece to
        // its defaults.
        JsonObject pieces = json.has("pieces") && json.get("pieces").isJsonObject()
                ? json.getAsJsonObject("pieces") : new JsonObject();
        int applied = 0;
        for (HudEntry entry : HudEntries.all()) {
            JsonElement block = pieces.get(entry.id());
            boolean present = block != null && block.isJsonObject();
            // A piece without a block still gets an empty one, which clears its anchor, switch and
            // size through importCode() while leaving its look options untouched.
            entry.importCode(present ? block.getAsJsonObject() : new JsonObject());
            if (present) {
                applied++;
            }
        }
        // Example: a code naming classic restores as CLASSIC but pastes as CUSTOM.
        layout.setPreset(asCustom ? HudLayout.HudPreset.CUSTOM : presetOf(json));
        HudEntries.saveLayout();
        return applied;
    }

    private static HudLayout.HudPreset presetOf(JsonObject json) {
        // A code with no preset, or with one that matches no constant, gives CUSTOM.
        String name = json.has("preset") ? json.get("preset").getAsString() : "";
        for (HudLayout.HudPreset preset : HudLayout.HudPreset.values()) {
            if (preset.name().equalsIgnoreCase(name)) {
                return preset;
            }
        }
        return HudLayout.HudPreset.CUSTOM;
    }
}
