// Stand-in for Minecraft 1.18.2: net.minecraft.util.GsonHelper (only what the mod uses).
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public class GsonHelper {
    /** getAsString(object, key, fallback) */
    public static String m_13851_(JsonObject object, String key, String fallback) {
        return object.has(key) ? m_13805_(object.get(key), key) : fallback;
    }

    /** convertToString */
    public static String m_13805_(JsonElement element, String key) {
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }
        // The message prints the element itself, while Minecraft's GsonHelper names the element's
        // JSON type; the same holds for the float message below.
        throw new JsonSyntaxException("Expected " + key + " to be a string, was " + element);
    }

    /** getAsFloat(object, key, fallback) */
    public static float m_13820_(JsonObject object, String key, float fallback) {
        if (!object.has(key)) {
            return fallback;
        }
        JsonElement element = object.get(key);
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            return element.getAsFloat();
        }
        throw new JsonSyntaxException("Expected " + key + " to be a Float, was " + element);
    }
}
