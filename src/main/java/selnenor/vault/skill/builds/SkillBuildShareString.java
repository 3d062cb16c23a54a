/*
 * Converts a SkillBuild to and from a prefixed share text by way of a compact JSON payload with
 * one-letter keys: n for the name, i for the icon, a for abilities, t for talents and g for greed
 * nodes. encode fills that object and hands it to ShareCode.write. decode lets ShareCode.read
 * check the prefix and length and parse the text, then maps each refusal to a player-facing
 * message. On success, readPayload rebuilds the build, and any runtime failure becomes the
 * not-a-build message. Decoded carries either a build or an error, never both.
 */
package selnenor.vault.skill.builds;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.util.ShareCode;

import java.util.ArrayList;
import java.util.List;

public final class SkillBuildShareString {
    public static final String PREFIX = "VH1:";
    public static final int MAX_LENGTH = 4_000;
    /**
     * Caps every list read back from a payload, because all three lists pass through limited.
     */
    private static final int MAX_ENTRIES = 256;

    public static final String ERROR_EMPTY = "Your clipboard is empty";
    public static final String ERROR_TOO_LONG = "That text is too long to be a build";
    public static final String ERROR_OLD_FORMAT = "Share strings from before 4.0.0 no longer work. Save the build again in game.";
    public static final String ERROR_NOT_A_BUILD = "That isn't a build. Copy it again from an altar or the website.";

    private SkillBuildShareString() {
    }

    /**
     * Refusals hold a null build and a message, and successes hold a build and a null error;
     * isValid looks only at the build.
     */
    public record Decoded(SkillBuild build, String error) {
        public static Decoded refused(String error) {
            return new Decoded(null, error);
        }

        public boolean isValid() {
            return this.build != null;
        }
    }

    public static String encode(SkillBuild build) {
        JsonObject payload = new JsonObject();
        payload.addProperty("n", build.name());

        JsonArray icon = new JsonArray();
        // The kind goes out as the string form of its share code, which readPayload turns back
        // with Kind.ofShareCode.
        icon.add(String.valueOf(build.icon().kind().getShareCode()));
        icon.add(build.icon().id());
        payload.add("i", icon);

        JsonArray abilities = new JsonArray();
        for (SkillBuild.AbilityPick pick : build.abilities()) {
            // Each pick becomes a two-element [id, tier] array, the exact shape readPairs insists
            // on when reading.
            abilities.add(pair(pick.specializationId(), pick.tier()));
        }
        payload.add("a", abilities);

        JsonArray talents = new JsonArray();
        for (SkillBuild.TalentPick pick : build.talents()) {
            talents.add(pair(pick.talentId(), pick.tier()));
        }
        payload.add("t", talents);

        JsonArray greed = new JsonArray();
        build.greedNodeIds().forEach(greed::add);
        payload.add("g", greed);

        return ShareCode.write(PREFIX, payload);
    }

    private static JsonArray pair(String id, int tier) {
        JsonArray pair = new JsonArray();
        pair.add(id);
        pair.add(tier);
        return pair;
    }

    public static Decoded decode(String text) {
        ShareCode.Read read = ShareCode.read(text, PREFIX, MAX_LENGTH);
        if (!read.isValid()) {
            String error;
            switch (read.refusal()) {
                case EMPTY -> error = ERROR_EMPTY;
                case TOO_LONG -> error = ERROR_TOO_LONG;
                // Splitting with limit -1 keeps trailing empty pieces, so "a;b;" yields three
                // pieces and is reported as an old-format string rather than as a non-build.
                case WRONG_PREFIX -> error = looksLikeOldShareString(read.trimmedText()) ? ERROR_OLD_FORMAT : ERROR_NOT_A_BUILD;
                case BROKEN -> error = ERROR_NOT_A_BUILD;
                // Reached only for a refusal value not handled by the cases above.
                default -> throw new IncompatibleClassChangeError();
            }
            return Decoded.refused(error);
        }
        try {
            return new Decoded(readPayload(read.payload()), null);
        } catch (RuntimeException brokenText) {
            return Decoded.refused(ERROR_NOT_A_BUILD);
        }
    }

    private static boolean looksLikeOldShareString(String text) {
        return text.split(";", -1).length == 3;
    }

    private static SkillBuild readPayload(JsonObject payload) {
        // Every key is optional: a missing name becomes "", a missing or wrong-sized icon stays
        // NONE, and missing lists stay empty.
        String name = payload.has("n") ? payload.get("n").getAsString() : "";

        SkillBuildIcon icon = SkillBuildIcon.NONE;
        if (payload.has("i")) {
            JsonArray iconArray = payload.getAsJsonArray("i");
            if (iconArray.size() == 2) {
                icon = new SkillBuildIcon(
                        SkillBuildIcon.Kind.ofShareCode(iconArray.get(0).getAsString()),
                        iconArray.get(1).getAsString()
                );
            }
        }

        List<SkillBuild.AbilityPick> abilities = new ArrayList<>();
        for (JsonArray pair : readPairs(payload, "a")) {
            abilities.add(new SkillBuild.AbilityPick(pair.get(0).getAsString(), pair.get(1).getAsInt()));
        }

        List<SkillBuild.TalentPick> talents = new ArrayList<>();
        for (JsonArray pair : readPairs(payload, "t")) {
            talents.add(new SkillBuild.TalentPick(pair.get(0).getAsString(), pair.get(1).getAsInt()));
        }

        List<String> greed = new ArrayList<>();
        if (payload.has("g")) {
            for (JsonElement nodeId : limited(payload.getAsJsonArray("g"))) {
                greed.add(nodeId.getAsString());
            }
        }

        // The first constructor argument is left empty because the share text carries no value for
        // it.
        return new SkillBuild("", name, icon, abilities, talents, greed);
    }

    private static List<JsonArray> readPairs(JsonObject payload, String key) {
        List<JsonArray> pairs = new ArrayList<>();
        if (!payload.has(key)) {
            return pairs;
        }
        for (JsonElement element : limited(payload.getAsJsonArray(key))) {
            JsonArray pair = element.getAsJsonArray();
            // Guarantees that the get(0) and get(1) calls in readPayload find both elements.
            if (pair.size() != 2) {
                throw new IllegalArgumentException("A build entry must be [id, tier]");
            }
            pairs.add(pair);
        }
        return pairs;
    }

    private static JsonArray limited(JsonArray array) {
        return ShareCode.limited(array, MAX_ENTRIES);
    }
}
