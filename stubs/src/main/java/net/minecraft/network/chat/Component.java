// Stand-in for Minecraft 1.18.2: net.minecraft.network.chat.Component (only what the mod uses).
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import net.minecraft.util.FormattedCharSequence;

import javax.annotation.Nullable;
import java.util.List;
import java.util.Optional;

public interface Component extends Message, FormattedText {
    /** getStyle */
    Style m_7383_();

    /** getContents: this component's own text, without siblings */
    String m_6111_();

    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    /** getString(maxLength) */
    default String m_130668_(int maxLength) {
        String s = this.getString();
        return s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    /** getSiblings */
    List<Component> m_7360_();

    /** plainCopy */
    MutableComponent m_6879_();

    /** copy */
    MutableComponent m_6881_();

    /** getVisualOrderText */
    FormattedCharSequence m_7532_();

    @Override
    default <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style parent) {
        Style style = this.m_7383_().m_131146_(parent);
        Optional<T> result = this.visitSelf(consumer, style);
        if (result.isPresent()) {
            return result;
        }
        for (Component sibling : this.m_7360_()) {
            Optional<T> r = sibling.m_7451_(consumer, style);
            if (r.isPresent()) {
                return r;
            }
        }
        return Optional.empty();
    }

    /** visitSelf */
    default <T> Optional<T> visitSelf(StyledContentConsumer<T> consumer, Style style) {
        return consumer.m_7164_(style, this.m_6111_());
    }

    /** nullToEmpty */
    static Component m_130674_(@Nullable String text) {
        return text != null ? new TextComponent(text) : TextComponent.f_131282_;
    }

    class Serializer {
        private static final Gson GSON = new Gson();

        private Serializer() {
        }

        /** fromJson(JsonElement) */
        @Nullable
        public static MutableComponent m_130691_(@Nullable JsonElement json) {
            if (json == null || json.isJsonNull()) {
                return null;
            }
            if (json.isJsonPrimitive()) {
                return new TextComponent(json.getAsString());
            }
            if (json.isJsonArray()) {
                MutableComponent result = null;
                for (JsonElement e : json.getAsJsonArray()) {
                    MutableComponent c = m_130691_(e);
                    if (result == null) {
                        result = c;
                    } else if (c != null) {
                        result.m_7220_(c);
                    }
                }
                return result;
            }
            JsonObject obj = json.getAsJsonObject();
            MutableComponent result;
            if (obj.has("text")) {
                result = new TextComponent(obj.get("text").getAsString());
            } else if (obj.has("translate")) {
                String key = obj.get("translate").getAsString();
                if (obj.has("with")) {
                    JsonArray with = obj.getAsJsonArray("with");
                    Object[] args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        args[i] = m_130691_(with.get(i));
                        if (args[i] instanceof TextComponent t && t.m_7383_().m_131179_() && t.m_7360_().isEmpty()) {
                            args[i] = t.m_131292_();
                        }
                    }
                    result = new TranslatableComponent(key, args);
                } else {
                    result = new TranslatableComponent(key);
                }
            } else {
                // Minecraft also reads score, selector, keybind and nbt components, and throws
                // JsonParseException for an object it cannot read. This stub turns any object
                // without text or translate into an empty TextComponent, keeping its extra and
                // style.
                result = new TextComponent("");
            }
            if (obj.has("extra")) {
                for (JsonElement e : obj.getAsJsonArray("extra")) {
                    MutableComponent c = m_130691_(e);
                    if (c != null) {
                        result.m_7220_(c);
                    }
                }
            }
            result.m_6270_(Style.Serializer.read(obj));
            return result;
        }

        /** fromJson(String) */
        @Nullable
        public static MutableComponent m_130701_(String json) {
            return m_130691_(JsonParser.parseString(json));
        }

        /** toJsonTree */
        public static JsonElement m_130716_(Component component) {
            JsonObject obj = new JsonObject();
            Style.Serializer.write(component.m_7383_(), obj);
            if (component instanceof TranslatableComponent t) {
                obj.addProperty("translate", t.m_131328_());
                if (t.m_131329_().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : t.m_131329_()) {
                        with.add(arg instanceof Component c ? m_130716_(c) : new JsonPrimitive(String.valueOf(arg)));
                    }
                    obj.add("with", with);
                }
            } else {
                // Minecraft writes text only for TextComponent and throws IllegalArgumentException
                // for a component type it cannot serialize. Here every non-translatable component
                // becomes a text entry holding its contents.
                obj.addProperty("text", component.m_6111_());
            }
            if (!component.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.m_7360_()) {
                    extra.add(m_130716_(sibling));
                }
                obj.add("extra", extra);
            }
            return obj;
        }

        /** toJson */
        public static String m_130703_(Component component) {
            // Minecraft's serializer uses a Gson with HTML escaping turned off. This plain Gson
            // escapes characters such as < and > as unicode sequences, although the JSON still
            // parses back to the same text.
            return GSON.toJson(m_130716_(component));
        }
    }
}
