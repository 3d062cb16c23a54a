/*
 * Base class for readers that turn a value into text and then place that text into a sentence
 * template, which may hold color tags. Tooltip lines, config range text and JSON output all go
 * through the same two functions, so they read alike. Only the bare value display skips the
 * sentence.
 */
package selnenor.vault.gear.reader;

import com.google.gson.JsonArray;

import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.util.TextUtil;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraftforge.fml.LogicalSide;

public abstract class SentenceValueModifierReader<T> extends VaultGearModifierReader<T> {
    private final Function<T, String> valueText;
    private final Function<String, String> sentence;

    protected SentenceValueModifierReader(String modifierName, int rgbColor, Function<T, String> valueText, Function<String, String> sentence) {
        super(modifierName, rgbColor);
        this.valueText = valueText;
        this.sentence = sentence;
    }

    @Nullable
    @Override
    public MutableComponent getDisplay(VaultGearAttributeInstance<T> instance, VaultGearModifier.AffixType type) {
        return this.sentenceDisplay(this.valueText.apply(instance.getValue()));
    }

    @Nullable
    @Override
    public MutableComponent getValueDisplay(T value) {
        return new TextComponent(this.valueText.apply(value));
    }

    @Override
    public MutableComponent formatConfigDisplay(LogicalSide side, Component configRange) {
        // The config range component is flattened to a plain string and placed where the value
        // would go. The parent's formatting is used only when tag parsing gives null.
        MutableComponent display = this.sentenceDisplay(configRange.getString());
        return display == null ? super.formatConfigDisplay(side, configRange) : display;
    }

    @Override
    protected void serializeTextElements(JsonArray out, VaultGearAttributeInstance<T> instance, VaultGearModifier.AffixType type) {
        // The JSON gets the sentence with its color tags still unparsed, unlike getDisplay, which
        // resolves them through TextUtil.
        out.add(this.sentence.apply(this.valueText.apply(instance.getValue())));
    }

    @Nullable
    private MutableComponent sentenceDisplay(String shownValue) {
        MutableComponent display = TextUtil.applyColorTags(this.sentence.apply(shownValue));
        // A null result from tag parsing becomes a null display, and formatConfigDisplay depends
        // on that null to choose its fallback.
        return display == null ? null : display.m_130948_(this.getColoredTextStyle());
    }
}
