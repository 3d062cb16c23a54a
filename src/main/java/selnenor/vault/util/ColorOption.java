/*
 * Holds a changeable RGB colour tied to one HunterSpec, with a JSON adapter to read and write it.
 * The setters clamp each channel to 0..1, but the constructor and the reader store values as
 * given. getColor therefore clamps again before it builds a java.awt.Color. The reader needs a
 * "spec" that names a constant and uses 1 for any missing channel.
 */
package selnenor.vault.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.IJsonAdapter;

import java.awt.Color;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * A colour option of the hunter highlight for one kind of hunted thing: red, green and blue from
 * 0 to 1.
 */
public class ColorOption {

    public static final Adapter ADAPTER = new Adapter();

    /**
     * Final: the spec a colour belongs to never changes after construction.
     */
    private final HunterSpec hunterSpec;
    private float red;
    private float green;
    private float blue;

    public ColorOption(HunterSpec hunterSpec, float red, float green, float blue) {
        this.hunterSpec = hunterSpec;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public HunterSpec getHunterSpec() {
        return this.hunterSpec;
    }

    public float getRed() {
        return this.red;
    }

    public float getGreen() {
        return this.green;
    }

    public float getBlue() {
        return this.blue;
    }

    public void setRed(float red) {
        // Clamps into 0..1, so 1.3 is stored as 1.0 and -0.2 as 0.0.
        this.red = clamp(red);
    }

    public void setGreen(float green) {
        this.green = clamp(green);
    }

    public void setBlue(float blue) {
        this.blue = clamp(blue);
    }

    public Color getColor() {
        // The float Color constructor rejects channels outside 0..1, so clamping here also covers
        // values that came unclamped through the constructor or JSON.
        return new Color(clamp(this.red), clamp(this.green), clamp(this.blue));
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * The kinds of blocks the hunter highlights, each with its own colour.
     */
    public enum HunterSpec {
        WOODEN,
        GILDED,
        LIVING,
        ORNATE,
        COINS,
        OBJECTIVES
    }

    public static class Adapter implements IJsonAdapter<ColorOption, JsonElement, Object> {
        @Override
        public Optional<JsonElement> writeJson(@Nullable ColorOption value, Object context) {
            if (value == null) {
                return Optional.empty();
            }

            JsonObject json = new JsonObject();
            // The constant's name is written and read back with valueOf, so renaming a constant
            // makes saved entries for it unreadable.
            json.addProperty("spec", value.hunterSpec.name());
            json.addProperty("red", value.red);
            json.addProperty("green", value.green);
            json.addProperty("blue", value.blue);
            return Optional.of(json);
        }

        @Override
        public Optional<ColorOption> readJson(@Nullable JsonElement json, Object context) {
            // A null value, a non-object, or an object without "spec" gives an empty result.
            if (!(json instanceof JsonObject object) || !object.has("spec")) {
                return Optional.empty();
            }

            HunterSpec spec;

            try {
                // valueOf is case-sensitive; an unknown name throws and is turned into an empty
                // result.
                spec = HunterSpec.valueOf(object.get("spec").getAsString());
            } catch (IllegalArgumentException e) {
                return Optional.empty();
            }

            // A missing channel defaults to 1.0, so {"spec":"COINS"} reads as white.
            return Optional.of(new ColorOption(spec,
                    object.has("red") ? object.get("red").getAsFloat() : 1.0F,
                    object.has("green") ? object.get("green").getAsFloat() : 1.0F,
                    object.has("blue") ? object.get("blue").getAsFloat() : 1.0F));
        }
    }
}
