/*
 * Rewrites legacy spawner tile texts inside a palette's JSON into vault spawner texts, rebuilding
 * objects and arrays as it recurses. Where a string sits decides how it is treated: values under
 * target become predicates, keys of an output object become tiles, and legacy text anywhere else
 * is only reported. Each conversion goes through LegacySpawnerData.convertPartial. A single Walk
 * collects the count and the problem snippets for the whole tree, and upgrade returns them as a
 * Result.
 */
package selnenor.vault.core.vault.wave;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import selnenor.vault.VaultMod;
import selnenor.vault.core.world.data.tile.PartialBlock;
import selnenor.vault.core.world.data.tile.PartialTile;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

/**
 * Converts {@code ispawner:spawner} entries in palettes into
 * {@code the_vault:vault_spawner} entries. The palette is walked
 * recursively; {@code target} values are converted as predicates and
 * {@code output} keys as tiles.
 */
public final class LegacySpawnerPalettes {

    private static final String LEGACY_SPAWNER_TEXT = "ispawner:spawner";
    private static final String VAULT_SPAWNER_TEXT = "the_vault:vault_spawner";

    private static final String TARGET = "target";
    private static final String OUTPUT = "output";
    private static final String POWERED = "powered";

    /**
     * Problem snippets longer than this are cut; for example, a 75-character text is kept as its
     * first 60 characters plus "...".
     */
    private static final int QUOTED_TEXT_LIMIT = 60;

    /**
     * @param palette           the converted palette
     * @param convertedSpawners amount of converted spawner entries, 0 when untouched
     * @param problems          quoted snippets that couldnt be fully converted
     */
    public record Result(JsonElement palette, int convertedSpawners, Set<String> problems) {

        /** Whether the walk converted or reported anything. */
        public boolean isTouched() {
            return this.convertedSpawners > 0 || !this.problems.isEmpty();
        }
    }

    /** Mutable state of one walk. */
    public static final class Walk {
        private int convertedSpawners;
        /**
         * A LinkedHashSet keeps problems in the order found and reports an identical snippet only
         * once.
         */
        private final Set<String> problems = new LinkedHashSet<>();
    }

    private LegacySpawnerPalettes() {
    }

    /** Cheap raw text check for the legacy spawner id not followed by {@code _}. */
    public static boolean mentionsLegacySpawner(String text) {
        // Every match is checked in turn, so ispawner:spawner_x alone gives false, but a later
        // plain ispawner:spawner in the same text gives true; a match at the very end of the text
        // counts.
        for (int index = text.indexOf(LEGACY_SPAWNER_TEXT); index >= 0; index = text.indexOf(LEGACY_SPAWNER_TEXT, index + LEGACY_SPAWNER_TEXT.length())) {
            int after = index + LEGACY_SPAWNER_TEXT.length();
            if (after >= text.length() || text.charAt(after) != '_') {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts a palette loaded from the given path, logging conversions and
     * problems.
     */
    public static JsonElement upgradeOnLoad(JsonElement palette, String path) {
        // A quick scan of the serialized JSON lets palettes without the id come back as the same
        // instance, skipping the rebuild.
        if (!LegacySpawnerPalettes.mentionsLegacySpawner(palette.toString())) {
            return palette;
        }
        Result result = LegacySpawnerPalettes.upgrade(palette);
        if (result.convertedSpawners() > 0) {
            VaultMod.LOGGER.warn("old ispawner spawners in {}, converted them on load", path);
        }
        result.problems().forEach(what -> VaultMod.LOGGER.warn("couldnt convert an old spawner in {}: {}", path, what));
        return result.palette();
    }

    /** Converts every legacy spawner text in the tree. */
    public static Result upgrade(JsonElement palette) {
        Walk walk = new Walk();
        JsonElement upgraded = LegacySpawnerPalettes.walkElement(palette, walk);
        return new Result(upgraded, walk.convertedSpawners, walk.problems);
    }

    private static JsonElement walkElement(JsonElement element, Walk walk) {
        // Objects and arrays are rebuilt rather than edited, so the input tree keeps its
        // structure; primitives are returned as they are.
        if (element.isJsonObject()) {
            JsonObject upgraded = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                // Object members go through walkEntry, because only there is the key known that
                // decides how a string is treated.
                upgraded.add(entry.getKey(), LegacySpawnerPalettes.walkEntry(entry.getKey(), entry.getValue(), walk));
            }
            return upgraded;
        }
        if (element.isJsonArray()) {
            JsonArray upgraded = new JsonArray();
            // Array elements have no key, so a legacy string directly inside an array passes
            // through without being converted or reported.
            element.getAsJsonArray().forEach(child -> upgraded.add(LegacySpawnerPalettes.walkElement(child, walk)));
            return upgraded;
        }
        return element;
    }

    private static JsonElement walkEntry(String key, JsonElement value, Walk walk) {
        // a single target predicate
        if (key.equals(LegacySpawnerPalettes.TARGET) && LegacySpawnerPalettes.isLegacyText(value)) {
            return new JsonPrimitive(LegacySpawnerPalettes.convertText(value.getAsString(), true, walk));
        }
        // a list of target predicates
        if (key.equals(LegacySpawnerPalettes.TARGET) && value.isJsonArray()) {
            JsonArray targets = new JsonArray();
            // Only legacy strings in a target list are converted; other elements are kept as they
            // are and not walked further.
            value.getAsJsonArray().forEach(target -> targets.add(LegacySpawnerPalettes.isLegacyText(target)
                    ? new JsonPrimitive(LegacySpawnerPalettes.convertText(target.getAsString(), true, walk)) : target));
            return targets;
        }
        // output keys are tiles
        if (key.equals(LegacySpawnerPalettes.OUTPUT) && value.isJsonObject()) {
            JsonObject outputs = new JsonObject();
            for (Map.Entry<String, JsonElement> output : value.getAsJsonObject().entrySet()) {
                // Keys are converted with asPredicate false, so spots and mob counts are kept. If
                // two keys convert to the same text, the later value replaces the earlier one.
                String outputKey = LegacySpawnerPalettes.isLegacyText(new JsonPrimitive(output.getKey()))
                        ? LegacySpawnerPalettes.convertText(output.getKey(), false, walk) : output.getKey();
                outputs.add(outputKey, LegacySpawnerPalettes.walkElement(output.getValue(), walk));
            }
            return outputs;
        }
        if (LegacySpawnerPalettes.isLegacyText(value)) {
            // legacy text anywhere else is only reported
            walk.problems.add(LegacySpawnerPalettes.quoted(value.getAsString()));
            return value;
        }
        return LegacySpawnerPalettes.walkElement(value, walk);
    }

    private static boolean isLegacyText(JsonElement value) {
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            return false;
        }
        // Leading spaces are trimmed. Unlike mentionsLegacySpawner, the id must start the text, so
        // ispawner:spawner_foo, or a text with the id further on, doesn't match.
        String text = value.getAsString().trim();
        return text.startsWith(LegacySpawnerPalettes.LEGACY_SPAWNER_TEXT)
                && !text.startsWith(LegacySpawnerPalettes.LEGACY_SPAWNER_TEXT + "_");
    }

    /**
     * Converts a legacy spawner tile text into a vault spawner one. Text that
     * doesn't parse is reported and kept as it is.
     */
    private static String convertText(String text, boolean asPredicate, Walk walk) {
        PartialTile tile;
        try {
            tile = PartialTile.parse(text.trim());
        } catch (CommandSyntaxException | IllegalArgumentException exception) {
            walk.problems.add(LegacySpawnerPalettes.quoted(text));
            return text;
        }
        // A text that starts with the id but parses to another block is returned unchanged and is
        // not counted.
        if (!PartialBlock.of(LegacySpawnerData.LEGACY_SPAWNER_ID).isSubsetOf(tile.getState().getBlock())) {
            return text;
        }
        CompoundTag converted = new CompoundTag();
        List<String> dropped = new ArrayList<>();
        // Absent entity NBT adds nothing; the block may still be converted through its properties
        // alone.
        tile.getEntity().asWhole().ifPresent(nbt -> {
            LegacySpawnerData.PartialConversion conversion = LegacySpawnerData.convertPartial(nbt, asPredicate);
            converted.m_128391_(conversion.converted());
            dropped.addAll(conversion.droppedKeys());
        });
        // Only powered=true has a counterpart; every other property, powered=false included, is
        // reported as name=value.
        tile.getState().getProperties().getProperties().forEach((name, value) -> {
            // powered legacy spawners become champion spawners
            if (name.equals(LegacySpawnerPalettes.POWERED) && value.equals("true")) {
                converted.m_128379_(LegacySpawnerData.CHAMPION_SPAWNER, true);
            } else {
                dropped.add(name + "=" + value);
            }
        });
        // All dropped keys and properties of one text become a single comma-separated problem
        // entry.
        if (!dropped.isEmpty()) {
            walk.problems.add(String.join(", ", dropped));
        }
        // Counted even when problems were recorded, since the text is still replaced.
        walk.convertedSpawners++;
        // With no converted data the bare id is returned; otherwise the NBT is appended as SNBT,
        // so ispawner:spawner[powered=true] becomes the_vault:vault_spawner{champion_spawner:1b}.
        return converted.m_128456_() ? LegacySpawnerPalettes.VAULT_SPAWNER_TEXT
                : LegacySpawnerPalettes.VAULT_SPAWNER_TEXT + converted;
    }

    private static String quoted(String text) {
        return text.length() <= LegacySpawnerPalettes.QUOTED_TEXT_LIMIT ? text
                : text.substring(0, LegacySpawnerPalettes.QUOTED_TEXT_LIMIT) + "...";
    }
}
