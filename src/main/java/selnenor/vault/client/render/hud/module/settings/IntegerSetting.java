/*
 * Exposes an integer value through a menu slider with a step of 1, rounding slider values to whole
 * numbers on the way in and out. Ranges that are empty, inverted or wider than 1000 produce no
 * entry at all.
 */
package selnenor.vault.client.render.hud.module.settings;

import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.SliderElement;
import selnenor.vault.client.gui.framework.element.spi.IElement;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.gui.screen.options.entry.SliderEntry;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** Whole-number slider. Only ranges no wider than {@link #WIDEST_SLIDER_RANGE} with max above min get a menu entry;
 *  other ranges keep their stored value but can't be edited from the menu. */
public class IntegerSetting extends AbstractModuleSetting {

    private static final int WIDEST_SLIDER_RANGE = 1000;

    private final Supplier<Integer> valueGetter;
    private final Consumer<Integer> valueSetter;
    private final int min;
    private final int max;

    public IntegerSetting(String key, Component displayName, Component tooltip, Supplier<Integer> valueGetter,
                          Consumer<Integer> valueSetter) {
        // With the full int range as default, this constructor always yields a setting with no
        // menu entry.
        this(key, displayName, tooltip, valueGetter, valueSetter, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public IntegerSetting(String key, Component displayName, Component tooltip, Supplier<Integer> valueGetter,
                          Consumer<Integer> valueSetter, int min, int max) {
        super(key, displayName, tooltip);
        this.valueGetter = valueGetter;
        this.valueSetter = valueSetter;
        this.min = min;
        this.max = max;
    }

    @Override
    @Nullable
    public OptionEntry toOptionEntry(String pieceId, String section) {
        // max is widened to long before subtracting, since the full range gives 4294967295, which
        // overflows int. A range of 0 to 1000 passes; 0 to 1001 or min equal to max returns null.
        if ((long) max - min > WIDEST_SLIDER_RANGE || max <= min) {
            return null;
        }
        // Each slider value is rounded before reaching the setter, and the last argument reads the
        // starting value once, when the entry is built.
        return new SliderEntry(ModuleSetting.entryId(pieceId, key), OptionsMenuTab.HUD, section,
                displayName.getString(), tooltip.getString(), () -> valueGetter.get(),
                value -> valueSetter.accept((int) Math.round(value)), min, max, 1.0,
                value -> Integer.toString((int) Math.round(value)), valueGetter.get());
    }

    /**
     * A slider over min..max in whole steps; a setting with no usable range shows only its name
     * and value.
     */
    @Override
    public IElement createElement(int x, int y, int width, Runnable onChanged) {
        if ((long) max - min > WIDEST_SLIDER_RANGE || max <= min) {
            return new LabelElement<>(Spatials.positionXY(x, y + 6).size(width, this.getHeight() - 6),
                    (Supplier<Component>) () -> displayName.m_6881_().m_130946_(": " + valueGetter.get()), LabelTextStyle.shadow());
        }
        return new SliderElement(Spatials.positionXY(x, y).size(width, this.getHeight()),
                () -> displayName.m_6881_().m_130946_(": " + valueGetter.get()),
                () -> (valueGetter.get() - min) / (float) (max - min),
                fraction -> valueSetter.accept(min + Math.round(fraction * (max - min))))
                .hidePercentage(true)
                .tooltip(Tooltips.single(() -> tooltip));
    }
}
