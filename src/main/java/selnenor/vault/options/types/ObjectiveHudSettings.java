/*
 * Keeps per-objective HUD placement tweaks (an x/y offset, a scale and a simplified flag) in a map
 * keyed by an objective type string, with constants for seven known types. getSettings creates and
 * stores a default entry the first time a type is requested, so reading also fills the map;
 * createDefault fills all seven keys up front. The Adapter writes each map entry as a nested JSON
 * object under its key. It rebuilds the map from that same shape and fills any absent field with
 * the values createDefault uses.
 */
package selnenor.vault.options.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.client.render.HudPosition;
import selnenor.vault.core.data.adapter.IJsonAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

import org.jetbrains.annotations.Nullable;

public class ObjectiveHudSettings {
    public static final String ELIXIR = "elixir";
    public static final String BINGO = "bingo";
    public static final String SCAVENGER = "scavenger";
    public static final String CAKE = "cake";
    public static final String RUNE_BOSS = "rune_boss";
    public static final String MONOLITH = "monolith";
    public static final String ROYALE = "royale";

    /**
     * Keys are free-form; any string is accepted, not only the constants above.
     */
    private final Map<String, ObjectiveSettings> settings;

    public ObjectiveHudSettings() {
        this.settings = new HashMap<>();
    }

    public ObjectiveHudSettings(Map<String, ObjectiveSettings> settings) {
        // Copies the given map, so later changes to the argument do not reach this object.
        this.settings = new HashMap<>(settings);
    }

    public ObjectiveSettings getSettings(String objectiveType) {
        // Inserts a default entry on a miss, so the returned object is the stored one and edits to
        // it persist.
        return this.settings.computeIfAbsent(objectiveType, k -> ObjectiveSettings.createDefault());
    }

    public void setSettings(String objectiveType, ObjectiveSettings settings) {
        this.settings.put(objectiveType, settings);
    }

    public Map<String, ObjectiveSettings> getAllSettings() {
        // Returns the live backing map, not a copy; changes made through it affect this object.
        return this.settings;
    }

    public static ObjectiveHudSettings createDefault() {
        ObjectiveHudSettings settings = new ObjectiveHudSettings();
        settings.settings.put(ELIXIR, ObjectiveSettings.createDefault());
        settings.settings.put(BINGO, ObjectiveSettings.createDefault());
        settings.settings.put(SCAVENGER, ObjectiveSettings.createDefault());
        settings.settings.put(CAKE, ObjectiveSettings.createDefault());
        settings.settings.put(RUNE_BOSS, ObjectiveSettings.createDefault());
        settings.settings.put(MONOLITH, ObjectiveSettings.createDefault());
        settings.settings.put(ROYALE, ObjectiveSettings.createDefault());
        return settings;
    }

    @Getter
    @Setter
    public static class ObjectiveSettings {
        private float offsetX;
        private float offsetY;
        private float scale;
        private boolean simplified;

        public ObjectiveSettings(float offsetX, float offsetY, float scale, boolean simplified) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.scale = scale;
            this.simplified = simplified;
        }

        public static ObjectiveSettings createDefault() {
            // No offset, scale 1.0 and not simplified; the JSON reader falls back to these same
            // values field by field.
            return new ObjectiveSettings(0, 0, 1.0f, false);
        }

        /**
         * Adds this entry's offsets to the base offsets and keeps the base anchor. For example, a
         * base offset of (10, 5) with offsets (3, -2) gives (13, 3). Scale and simplified are not
         * applied here.
         */
        public HudPosition applyOffset(HudPosition basePosition) {
            // Create a new HudPosition with combined offsets but same anchor
            return new HudPosition(
                basePosition.getScreenAnchor(),
                basePosition.getOffsetX() + this.offsetX,
                basePosition.getOffsetY() + this.offsetY
            );
        }
    }

    public static final IJsonAdapter<ObjectiveHudSettings, JsonElement, Object> ADAPTER = new Adapter();

    public static class Adapter implements IJsonAdapter<ObjectiveHudSettings, JsonElement, Object> {
        /**
         * A null value writes an empty object; the key order in the output follows HashMap
         * iteration.
         */
        @Override
        public Optional<JsonElement> writeJson(@Nullable ObjectiveHudSettings value, Object context) {
            JsonObject json = new JsonObject();
            if (value != null) {
                for (Map.Entry<String, ObjectiveSettings> entry : value.settings.entrySet()) {
                    JsonObject settingsJson = new JsonObject();
                    settingsJson.addProperty("offsetX", entry.getValue().getOffsetX());
                    settingsJson.addProperty("offsetY", entry.getValue().getOffsetY());
                    settingsJson.addProperty("scale", entry.getValue().getScale());
                    settingsJson.addProperty("simplified", entry.getValue().isSimplified());
                    json.add(entry.getKey(), settingsJson);
                }
            }
            return Optional.of(json);
        }

        @Override
        public Optional<ObjectiveHudSettings> readJson(@Nullable JsonElement json, Object context) {
            if (json == null || !json.isJsonObject()) {
                return Optional.empty();
            }

            JsonObject jsonObject = json.getAsJsonObject();
            Map<String, ObjectiveSettings> settings = new HashMap<>();

            // Entries whose value is not a JSON object are skipped; every other key, known or not,
            // is kept.
            for (String key : jsonObject.keySet()) {
                JsonElement element = jsonObject.get(key);
                if (element.isJsonObject()) {
                    JsonObject settingsJson = element.getAsJsonObject();
                    float offsetX = settingsJson.has("offsetX") ? settingsJson.get("offsetX").getAsFloat() : 0;
                    float offsetY = settingsJson.has("offsetY") ? settingsJson.get("offsetY").getAsFloat() : 0;
                    float scale = settingsJson.has("scale") ? settingsJson.get("scale").getAsFloat() : 1.0f;
                    boolean simplified = settingsJson.has("simplified") ? settingsJson.get("simplified").getAsBoolean() : false;
                    settings.put(key, new ObjectiveSettings(offsetX, offsetY, scale, simplified));
                }
            }

            // Types absent from the JSON are not filled in here; getSettings adds a default for
            // each on first access.
            return Optional.of(new ObjectiveHudSettings(settings));
        }
    }
}
