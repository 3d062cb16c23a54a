/*
 * Maps a float value onto a menu slider split into 100 steps across its range. The text beside the
 * slider comes from the label supplier, not the slider's number, so callers can display it in any
 * form.
 */
package selnenor.vault.client.render.hud.module.settings;

import selnenor.vault.client.gui.framework.element.SliderElement;
import selnenor.vault.client.gui.framework.element.spi.IElement;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.gui.screen.options.entry.SliderEntry;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * A slider surfaced in the option menu; its shown label comes from {@link #labelSupplier} rather than from the
 * stored number.
 */
public class SliderSetting extends AbstractModuleSetting {

    /**
     * The slider step is one hundredth of the range.
     */
    private static final int SLIDER_STEPS = 100;

    private final Supplier<Component> labelSupplier;
    private final Supplier<Float> valueGetter;
    private final Consumer<Float> valueSetter;
    private final float min;
    private final float max;

    public SliderSetting(String key, Component displayName, Component tooltip, Supplier<Component> labelSupplier,
                         Supplier<Float> valueGetter, Consumer<Float> valueSetter) {
        // Default range 0 to 1 gives a step of 0.01.
        this(key, displayName, tooltip, labelSupplier, valueGetter, valueSetter, 0.0f, 1.0f);
    }

    public SliderSetting(String key, Component displayName, Component tooltip, Supplier<Component> labelSupplier,
                         Supplier<Float> valueGetter, Consumer<Float> valueSetter, float min, float max) {
        super(key, displayName, tooltip);
        this.labelSupplier = labelSupplier;
        this.valueGetter = valueGetter;
        this.valueSetter = valueSetter;
        this.min = min;
        this.max = max;
    }

    @Override
    public OptionEntry toOptionEntry(String pieceId, String section) {
        // Step is (max - min) / 100, for example 0.015 for a range of 0.5 to 2. The formatter
        // ignores the slider value, and the starting value is read once when the entry is built.
        return new SliderEntry(ModuleSetting.entryId(pieceId, key), OptionsMenuTab.HUD, section,
                displayName.getString(), tooltip.getString(), valueGetter::get,
                value -> valueSetter.accept((float) value), min, max, (max - min) / SLIDER_STEPS,
                unused -> labelSupplier.get().getString(), valueGetter.get());
    }

    /** The slider runs over 0..1, mapped onto min..max. */
    @Override
    public IElement createElement(int x, int y, int width, Runnable onChanged) {
        return new SliderElement(Spatials.positionXY(x, y).size(width, this.getHeight()), labelSupplier,
                () -> max <= min ? 0.0F : (valueGetter.get() - min) / (max - min),
                fraction -> valueSetter.accept(min + fraction * (max - min)))
                .hidePercentage(true)
                .tooltip(Tooltips.single(() -> tooltip));
    }
}
