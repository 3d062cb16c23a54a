/*
 * Holds a horizontal and vertical alignment pair that the fluent setters can change in place, and
 * converts it to and from JSON through the shared ADAPTER. Writing stores each enum constant's
 * name in lower case under "horizontal" and "vertical". Reading accepts only an object that has
 * both keys and upper-cases each string back into a constant.
 */
package selnenor.vault.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.IJsonAdapter;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class Alignment {

    public Horizontal horizontal;
    public Vertical vertical;

    public Alignment(Horizontal horizontal, Vertical vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    /**
     * Leaves both fields null, so isCentered returns false and the getters return null until both
     * setters are called.
     */
    public Alignment() {

    }

    public static Alignment createDefault() {
        return new Alignment(Horizontal.CENTER, Vertical.MIDDLE);
    }

    public Horizontal getHorizontal() {
        return horizontal;
    }

    public Vertical getVertical() {
        return vertical;
    }

    /**
     * Returns this so calls chain, e.g. createDefault().setHorizontal(Horizontal.LEFT) gives LEFT
     * with MIDDLE.
     */
    public Alignment setHorizontal(Horizontal horizontal) {
        this.horizontal = horizontal;
        return this;
    }

    public Alignment setVertical(Vertical vertical) {
        this.vertical = vertical;
        return this;
    }

    public boolean isCentered() {
        return this.horizontal == Horizontal.CENTER && this.vertical == Vertical.MIDDLE;
    }

    public enum Horizontal {
        LEFT,
        CENTER,
        RIGHT;

        /**
         * Capitalises only the first letter of the constant name, so CENTER becomes "Center".
         */
        public String getFormattedName() {
            return this.name().substring(0, 1).toUpperCase() + this.name().substring(1).toLowerCase();
        }
    }

    public enum Vertical {
        TOP,
        MIDDLE,
        BOTTOM;

        public String getFormattedName() {
            return this.name().substring(0, 1).toUpperCase() + this.name().substring(1).toLowerCase();
        }
    }

    public static final Adapter ADAPTER = new Adapter();

    public static class Adapter implements IJsonAdapter<Alignment, JsonElement, Object> {

        @Override
        public Optional<JsonElement> writeJson(@Nullable Alignment value, Object context) {
            JsonObject json = new JsonObject();

            // A null value still yields a present, empty object rather than Optional.empty;
            // readJson reads that object back as empty because both keys are missing.
            if(value != null) {
                // For example, createDefault() writes {"horizontal":"center","vertical":"middle"}.
                json.addProperty("horizontal", value.horizontal.name().toLowerCase());
                json.addProperty("vertical", value.vertical.name().toLowerCase());
            }

            return Optional.of(json);
        }

        @Override
        public Optional<Alignment> readJson(@Nullable JsonElement json, Object context) {
            if(json == null)
                return Optional.empty();

            // Any non-object element, such as a string or an array, or an object missing either
            // key, reads as empty.
            if(json instanceof JsonObject jsonObj && jsonObj.has("horizontal") && jsonObj.has("vertical")) {
                // Upper-casing makes the match case-insensitive ("Left" reads as LEFT), but a name
                // matching no constant makes valueOf throw IllegalArgumentException instead of
                // returning empty.
                Horizontal horizontal = Horizontal.valueOf(jsonObj.get("horizontal").getAsString().toUpperCase());
                Vertical vertical = Vertical.valueOf(jsonObj.get("vertical").getAsString().toUpperCase());
                return Optional.of(new Alignment(horizontal, vertical));
            }

            return Optional.empty();
        }
    }
}
