// Stand-in for Minecraft 1.18.2: net.minecraft.network.chat.BaseComponent (only what the mod uses).
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class BaseComponent implements MutableComponent {
    protected final List<Component> f_130578_ = new ArrayList<>();
    private Style style = Style.f_131099_;

    @Override
    public MutableComponent m_7220_(Component component) {
        this.f_130578_.add(component);
        return this;
    }

    @Override
    public List<Component> m_7360_() {
        return this.f_130578_;
    }

    @Override
    public MutableComponent m_6270_(Style style) {
        this.style = style;
        return this;
    }

    @Override
    public Style m_7383_() {
        return this.style;
    }

    @Override
    public String m_6111_() {
        return "";
    }

    @Override
    public abstract BaseComponent m_6879_();

    @Override
    public final MutableComponent m_6881_() {
        BaseComponent copy = this.m_6879_();
        copy.f_130578_.addAll(this.f_130578_);
        copy.m_6270_(this.style);
        return copy;
    }

    @Override
    public FormattedCharSequence m_7532_() {
        // Minecraft's BaseComponent caches this visual-order text and rebuilds it only when the
        // active language changes; this stub builds it anew on every call.
        return FormattedCharSequence.m_13742_(this);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof BaseComponent other && this.f_130578_.equals(other.f_130578_) && Objects.equals(this.m_7383_(), other.m_7383_());
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.style, this.f_130578_);
    }

    @Override
    public String toString() {
        return "BaseComponent{style=" + this.style + ", siblings=" + this.f_130578_ + "}";
    }
}
