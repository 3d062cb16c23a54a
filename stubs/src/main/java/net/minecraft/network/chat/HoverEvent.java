// Stand-in for Minecraft 1.18.2: net.minecraft.network.chat.HoverEvent (only what the mod uses).
package net.minecraft.network.chat;

import javax.annotation.Nullable;
import java.util.Objects;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    /** getAction */
    public Action<?> m_130820_() {
        return this.action;
    }

    /** getValue */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T m_130823_(Action<T> action) {
        return this.action == action ? (T) this.value : null;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof HoverEvent other && this.action == other.action && Objects.equals(this.value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.action, this.value);
    }

    public static class Action<T> {
        /**
         * Only show_text and show_item exist here, while Minecraft also has show_entity, and its
         * actions carry their own JSON readers and writers.
         */
        public static final Action<Component> f_130831_ = new Action<>("show_text");
        public static final Action<ItemStackInfo> f_130832_ = new Action<>("show_item");

        private final String name;

        public Action(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "<action " + this.name + ">";
        }
    }

    public static class ItemStackInfo {
        private final net.minecraft.world.item.ItemStack stack;

        public ItemStackInfo(net.minecraft.world.item.ItemStack stack) {
            this.stack = stack.m_41777_();
        }

        @Override
        public boolean equals(Object o) {
            return this == o || o instanceof ItemStackInfo other && Objects.equals(this.stack, other.stack);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.stack);
        }
    }
}
