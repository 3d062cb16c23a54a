// Stand-in for Minecraft 1.18.2: net.minecraft.network.chat.MutableComponent (only what the mod uses).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.function.UnaryOperator;

public interface MutableComponent extends Component {
    /** setStyle */
    MutableComponent m_6270_(Style style);

    /** append(String) */
    default MutableComponent m_130946_(String text) {
        return this.m_7220_(new TextComponent(text));
    }

    /** append(Component) */
    MutableComponent m_7220_(Component component);

    /** withStyle(UnaryOperator) */
    default MutableComponent m_130938_(UnaryOperator<Style> op) {
        this.m_6270_(op.apply(this.m_7383_()));
        return this;
    }

    /** withStyle(Style) */
    default MutableComponent m_130948_(Style style) {
        this.m_6270_(style.m_131146_(this.m_7383_()));
        return this;
    }

    /** withStyle(ChatFormatting...) */
    default MutableComponent m_130944_(ChatFormatting... formats) {
        this.m_6270_(this.m_7383_().m_131152_(formats));
        return this;
    }

    /** withStyle(ChatFormatting), as some callers name it */
    default MutableComponent withStyle(ChatFormatting format) {
        return this.m_130940_(format);
    }

    /** withStyle(ChatFormatting) */
    default MutableComponent m_130940_(ChatFormatting format) {
        this.m_6270_(this.m_7383_().m_131157_(format));
        return this;
    }
}
