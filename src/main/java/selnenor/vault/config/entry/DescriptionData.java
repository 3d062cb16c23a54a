package selnenor.vault.config.entry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Text kept in a config as chat component JSON, so owners can write colours and styles in it.
 */
public class DescriptionData {

    @Expose
    private JsonElement text;

    public DescriptionData(JsonElement text) {
        this.text = text;
    }

    /** Wraps an existing component. */
    public static DescriptionData of(Component component) {
        return new DescriptionData(JsonParser.parseString(Component.Serializer.m_130703_(component)));
    }

    /** A placeholder naming what the text is for, to be replaced in the file. */
    public static DescriptionData getDefault(String name) {
        JsonObject object = new JsonObject();
        object.addProperty("text", "Description of " + name + ".");
        return new DescriptionData(object);
    }

    public JsonElement getText() {
        return this.text;
    }

    /** The text as a component, or null when there is none or it does not parse. */
    @Nullable
    public MutableComponent getComponent() {
        if (this.text == null || this.text.isJsonNull()) {
            return null;
        }
        try {
            return Component.Serializer.m_130691_(this.text);
        } catch (JsonParseException e) {
            VaultMod.LOGGER.error("Invalid description text in config: {}", this.text, e);
            return null;
        }
    }
}
