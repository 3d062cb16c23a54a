package selnenor.vault.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.TextColor;

/**
 * Named colours used across tooltips and screens. Text written in other configs as chat component
 * JSON may name one of these colours with a leading "$" (e.g. "color": "$uniqueHighlight");
 * replaceColorStrings turns such names into the configured colour.
 */
public class ColorsConfig extends Config {

    private static final TextColor FALLBACK = TextColor.m_131266_(0xFFFFFF);

    @Expose
    private Map<String, TextColor> colors;

    @Override
    public String getName() {
        return "colors";
    }

    @Override
    protected void reset() {
        this.colors = new LinkedHashMap<>();
        this.colors.put("text", TextColor.m_131266_(0x3F3F3F));
        this.colors.put("questHighlight", TextColor.m_131266_(0xC58E1C));
        this.colors.put("questMuted", TextColor.m_131266_(0x7A7A7A));
        this.colors.put("uniqueHighlight", TextColor.m_131266_(0xE67E22));
        this.colors.put("cooldown", TextColor.m_131266_(0x63D2E8));
        this.colors.put("knockback", TextColor.m_131266_(0xB7B7B7));
        this.colors.put("luckyHit", TextColor.m_131266_(0x7CD85C));
        this.colors.put("omega", TextColor.m_131266_(0x55FF55));
    }

    /** The named colour, or white when the config has no colour of that name. */
    public TextColor getColor(String name) {
        TextColor color = this.colors == null ? null : this.colors.get(name);
        return color == null ? FALLBACK : color;
    }

    /** Every configured colour as RGB, ascending, duplicates kept. */
    public int[] getSortedColorValues() {
        return this.colors == null ? new int[0] : this.colors.values().stream().mapToInt(TextColor::m_131265_).sorted().toArray();
    }

    /**
     * Walks a chat component JSON tree in place and replaces every "color" value of the form
     * "$name" by the configured colour's "#RRGGBB". Unknown names are left as they are.
     */
    public void replaceColorStrings(JsonElement element) {
        if (element == null) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : (JsonArray) element) {
                this.replaceColorStrings(child);
            }
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                JsonElement value = entry.getValue();
                if ("color".equals(entry.getKey()) && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    String text = value.getAsString();
                    if (text.startsWith("$") && this.colors != null && this.colors.containsKey(text.substring(1))) {
                        entry.setValue(new com.google.gson.JsonPrimitive(this.colors.get(text.substring(1)).m_131274_()));
                    }
                } else {
                    this.replaceColorStrings(value);
                }
            }
        }
    }
}
