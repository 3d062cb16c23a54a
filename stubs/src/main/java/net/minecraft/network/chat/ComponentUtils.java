// Stand-in for Minecraft 1.18.2: net.minecraft.network.chat.ComponentUtils (only what the mod uses).
package net.minecraft.network.chat;

public class ComponentUtils {
    /** mergeStyles */
    public static MutableComponent m_130750_(MutableComponent component, Style style) {
        if (style.m_131179_()) {
            return component;
        }
        Style own = component.m_7383_();
        if (own.m_131179_()) {
            return component.m_6270_(style);
        }
        return own.equals(style) ? component : component.m_6270_(own.m_131146_(style));
    }
}
