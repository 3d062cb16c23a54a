/*
 * Keeps one process-wide list of JSON patches, each paired with a filter over config-relative file
 * names, and runs the matching ones in registration order when a config file is read. Both
 * registration and lookup normalise paths by turning backslashes into slashes and dropping the
 * config folder prefix, so keys look like "classes/miner.json". patchedReader parses, patches and
 * reserialises only when at least one patch matches, and patchedTree does the same for a tree that
 * is already parsed. A patch that throws or returns null stops the load with an
 * IllegalStateException naming the patch class and the file.
 */
package selnenor.vault.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Registry of {@link JsonElement JSON-tree patches} applied to config files on
 * load, before they are bound to their config classes.
 *
 * <p>The patch is applied in memory when the file is read, so the file on disk
 * is left untouched.
 *
 * <p>Patches run against the raw JSON tree rather than Java classes, so an older
 * file can be adapted to a newer schema even though it no longer deserialises
 * into the current class shape.
 */
public final class ConfigPatches {

    /**
     * Stripped only when a path starts with it; any other path is used as given.
     */
    private static final String CONFIG_FOLDER = "config/the_vault/";
    private static final String JSON_EXTENSION = ".json";

    /**
     * CopyOnWriteArrayList lets registration run during a load, because iteration works on a
     * snapshot; list order is the order patches are applied.
     */
    private static final List<RegisteredPatch> REGISTERED_PATCHES = new CopyOnWriteArrayList<>();

    private record RegisteredPatch(Predicate<String> fileFilter, UnaryOperator<JsonElement> patch) {
    }

    private ConfigPatches() {
    }

    /**
     * Registers a patch for a single config file. The file is given relative to
     * the config folder, e.g. {@code classes/miner.json}. The patch receives the
     * parsed JSON tree and returns the tree to use instead - either the same
     * instance after mutating it in place, or a brand new tree.
     */
    public static void register(String file, UnaryOperator<JsonElement> patch) {
        // The patch itself is null-checked by the predicate overload this delegates to.
        Objects.requireNonNull(file, "config patch file must not be null");

        // "config/the_vault/classes/miner.json" and "classes\miner.json" both normalise to
        // "classes/miner.json"; the extension check is case-sensitive, so ".JSON" is rejected.
        String normalisedFile = toConfigFileName(file);
        if (!normalisedFile.endsWith(JSON_EXTENSION)) {
            throw new IllegalArgumentException("config patch file must end with " + JSON_EXTENSION + ": " + file);
        }

        // Exact string equality against the normalised name, so the patch matches one file only.
        register(normalisedFile::equals, patch);
    }

    /**
     * Registers a patch for every config file matching the given filter. The
     * filter is tested against the config-relative path, in the same
     * form {@link #register(String, UnaryOperator)} expects. Intended for
     * package-wide retrofits, e.g. adjusting every class of a kind
     * ({@code file -> file.startsWith("classes/")}).
     */
    public static void register(Predicate<String> files, UnaryOperator<JsonElement> patch) {
        Objects.requireNonNull(files, "config patch file filter must not be null");
        Objects.requireNonNull(patch, "config patch must not be null");

        REGISTERED_PATCHES.add(new RegisteredPatch(files, patch));
    }

    /**
     * Applies every matching patch to the raw contents of a config file and
     * returns a {@link Reader} over the result. When no patch applies to the
     * file the provided reader is returned untouched, so unpatched configs keep
     * streaming straight into Gson without a round trip through a string.
     *
     * @param path   the path of the file being read, used only to derive
     *               the config-relative patch key
     * @param reader the reader over the file contents
     * @return a reader over the (possibly) patched contents
     */
    public static Reader patchedReader(String path, Reader reader) {
        // With no patches registered the reader is never parsed, which avoids the cost on every
        // load.
        if (REGISTERED_PATCHES.isEmpty()) {
            return reader;
        }

        String key = toConfigFileName(path);
        List<UnaryOperator<JsonElement>> matchingPatches = findMatchingPatches(key);
        if (matchingPatches.isEmpty()) {
            return reader;
        }

        // Parsing consumes the given reader; the patched tree is reserialised with toString, so
        // the file's layout is not kept.
        JsonElement tree = runPatches(key, matchingPatches, JsonParser.parseReader(reader));
        return new StringReader(tree.toString());
    }

    /**
     * Applies every matching patch to an already parsed JSON tree.
     */
    public static JsonElement patchedTree(String path, JsonElement tree) {
        if (REGISTERED_PATCHES.isEmpty()) {
            return tree;
        }

        String key = toConfigFileName(path);
        // With no matching patch the loop runs zero times and the same tree comes back.
        return runPatches(key, findMatchingPatches(key), tree);
    }

    private static List<UnaryOperator<JsonElement>> findMatchingPatches(String key) {
        List<UnaryOperator<JsonElement>> matchingPatches = new ArrayList<>();
        for (RegisteredPatch registeredPatch : REGISTERED_PATCHES) {
            if (registeredPatch.fileFilter().test(key)) {
                matchingPatches.add(registeredPatch.patch());
            }
        }

        return matchingPatches;
    }

    private static JsonElement runPatches(String key, List<UnaryOperator<JsonElement>> matchingPatches, JsonElement tree) {
        JsonElement current = tree;
        // Each patch receives the previous patch's result, so later patches see earlier changes.
        for (UnaryOperator<JsonElement> patch : matchingPatches) {
            current = applyOnePatch(key, patch, current);
        }

        return current;
    }

    private static JsonElement applyOnePatch(String key, UnaryOperator<JsonElement> patch, JsonElement tree) {
        JsonElement patched;
        try {
            patched = patch.apply(tree);
        } catch (RuntimeException exception) {
            // Runtime failures are wrapped with the patch class and file key; Errors are not
            // caught and pass through unwrapped.
            throw new IllegalStateException("config patch " + patch.getClass().getName() + " failed for " + key, exception);
        }
        // A null result is rejected here, since the next patch or the config binding would
        // otherwise receive null.
        if (patched == null) {
            throw new IllegalStateException("config patch " + patch.getClass().getName() + " returned null for " + key);
        }

        return patched;
    }

    private static String toConfigFileName(String path) {
        // Windows separators are unified first, so the prefix test also matches backslash paths.
        String normalisedPath = path.replace('\\', '/');
        return normalisedPath.startsWith(CONFIG_FOLDER)
            ? normalisedPath.substring(CONFIG_FOLDER.length())
            : normalisedPath;
    }
}
