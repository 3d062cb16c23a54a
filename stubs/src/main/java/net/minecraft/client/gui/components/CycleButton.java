// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.components.CycleButton (only what the mod uses).
package net.minecraft.client.gui.components;

import com.google.common.collect.ImmutableList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class CycleButton<T> extends AbstractButton {
    static final BooleanSupplier DEFAULT_ALT_LIST_SELECTOR = Screen::m_96639_;
    private final Component name;
    private int index;
    private T value;
    private final ValueListSupplier<T> values;
    private final Function<T, Component> valueStringifier;
    private final Function<CycleButton<T>, MutableComponent> narrationProvider;
    private final OnValueChange<T> onValueChange;
    private final boolean displayOnlyValue;

    CycleButton(int x, int y, int width, int height, Component message, Component name, int index, T value,
                ValueListSupplier<T> values, Function<T, Component> valueStringifier,
                Function<CycleButton<T>, MutableComponent> narrationProvider, OnValueChange<T> onValueChange,
                boolean displayOnlyValue) {
        super(x, y, width, height, message);
        this.name = name;
        this.index = index;
        this.value = value;
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.narrationProvider = narrationProvider;
        this.onValueChange = onValueChange;
        this.displayOnlyValue = displayOnlyValue;
    }

    @Override
    public void m_5691_() {
        if (Screen.m_96638_()) {
            this.cycleValue(-1);
        } else {
            this.cycleValue(1);
        }
    }

    private void cycleValue(int delta) {
        List<T> list = this.values.m_142477_();
        this.index = Math.floorMod(this.index + delta, list.size());
        T next = list.get(this.index);
        this.updateValue(next);
        this.onValueChange.m_168965_(this, next);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (delta > 0.0D) {
            this.cycleValue(-1);
        } else if (delta < 0.0D) {
            this.cycleValue(1);
        }
        return true;
    }

    private void updateValue(T value) {
        this.m_93666_(this.createLabelForValue(value));
        this.value = value;
    }

    private Component createLabelForValue(T value) {
        return this.displayOnlyValue ? this.valueStringifier.apply(value) : this.createFullName(value);
    }

    private MutableComponent createFullName(T value) {
        return CommonComponents.m_178393_(this.name, this.valueStringifier.apply(value));
    }

    @Override
    protected MutableComponent m_5646_() {
        return this.narrationProvider.apply(this);
    }

    @Override
    public void m_142291_(NarrationElementOutput output) {
        // Minecraft also adds a usage hint naming the next value when the button is active; this
        // narrates only the title from the narration provider.
        output.m_169146_(NarratedElementType.TITLE, this.m_5646_());
    }

    public MutableComponent m_168904_() {
        return m_168799_(this.displayOnlyValue ? this.createFullName(this.value) : this.m_6035_());
    }

    public static <T> Builder<T> m_168894_(Function<T, Component> valueStringifier) {
        return new Builder<>(valueStringifier);
    }

    public static Builder<Boolean> m_168919_() {
        return new Builder<Boolean>(value -> value ? CommonComponents.f_130653_ : CommonComponents.f_130654_)
                .m_168950_(ImmutableList.of(Boolean.TRUE, Boolean.FALSE));
    }

    public static Builder<Boolean> m_168916_(boolean initialValue) {
        return m_168919_().m_168948_(initialValue);
    }

    public static class Builder<T> {
        private int initialIndex;
        private T initialValue;
        private final Function<T, Component> valueStringifier;
        private Function<CycleButton<T>, MutableComponent> narrationProvider = CycleButton::m_168904_;
        private ValueListSupplier<T> values = ValueListSupplier.m_168970_(ImmutableList.of());
        private boolean displayOnlyValue;

        public Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        public Builder<T> m_168950_(Collection<T> values) {
            this.values = ValueListSupplier.m_168970_(values);
            return this;
        }

        public Builder<T> m_168952_(List<T> defaultList, List<T> selectedList) {
            this.values = ValueListSupplier.m_168971_(DEFAULT_ALT_LIST_SELECTOR, defaultList, selectedList);
            return this;
        }

        public Builder<T> m_168948_(T value) {
            this.initialValue = value;
            int i = this.values.m_142478_().indexOf(value);
            if (i != -1) {
                this.initialIndex = i;
            }
            return this;
        }

        public Builder<T> m_168959_(Function<CycleButton<T>, MutableComponent> narrationProvider) {
            this.narrationProvider = narrationProvider;
            return this;
        }

        public Builder<T> m_168929_() {
            this.displayOnlyValue = true;
            return this;
        }

        public CycleButton<T> m_168936_(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            List<T> list = this.values.m_142478_();
            if (list.isEmpty()) {
                throw new IllegalStateException("No values for cycle button");
            }
            T value = this.initialValue != null ? this.initialValue : list.get(this.initialIndex);
            Component valueText = this.valueStringifier.apply(value);
            Component message = this.displayOnlyValue ? valueText : CommonComponents.m_178393_(name, valueText);
            return new CycleButton<>(x, y, width, height, message, name, this.initialIndex, value, this.values,
                    this.valueStringifier, this.narrationProvider, onValueChange, this.displayOnlyValue);
        }
    }

    public interface OnValueChange<T> {
        void m_168965_(CycleButton<T> button, T value);
    }

    interface ValueListSupplier<T> {
        List<T> m_142477_();

        List<T> m_142478_();

        static <T> ValueListSupplier<T> m_168970_(Collection<T> values) {
            List<T> list = ImmutableList.copyOf(values);
            return new ValueListSupplier<>() {
                @Override
                public List<T> m_142477_() {
                    return list;
                }

                @Override
                public List<T> m_142478_() {
                    return list;
                }
            };
        }

        static <T> ValueListSupplier<T> m_168971_(BooleanSupplier altListSelector, List<T> defaultList, List<T> selectedList) {
            List<T> defaults = ImmutableList.copyOf(defaultList);
            List<T> alternates = ImmutableList.copyOf(selectedList);
            return new ValueListSupplier<>() {
                @Override
                public List<T> m_142477_() {
                    return altListSelector.getAsBoolean() ? alternates : defaults;
                }

                @Override
                public List<T> m_142478_() {
                    return defaults;
                }
            };
        }
    }
}
