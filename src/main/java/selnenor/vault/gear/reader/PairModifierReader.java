/*
 * Turns a two-part gear modifier value into chat text, either through a display function given
 * directly or through a sentence built from per-element text functions. Only the sentence form
 * keeps its parts, so only it can render min/max ranges. getDisplay, serializeTextElements and the
 * range methods all go through the same display or sentence parts, so tooltip, JSON and range
 * output stay consistent.
 */
package selnenor.vault.gear.reader;

import com.google.gson.JsonArray;
import com.mojang.datafixers.util.Pair;

import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.util.TextUtil;

import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;

public class PairModifierReader<F, S> extends VaultGearModifierReader<Pair<F, S>> {

    /**
     * Renders one pair; in the sentence constructor it is composed from the stored parts, so both
     * paths share this field.
     */
    private final BiFunction<F, S, MutableComponent> display;
    @Nullable
    private final SentenceParts<F, S> sentenceParts;

    public PairModifierReader(String key, int rgbColor, BiFunction<F, S, MutableComponent> display) {
        super(key, rgbColor);
        this.display = display;
        // With no sentence parts, both range methods return null for this reader.
        this.sentenceParts = null;
    }

    public PairModifierReader(String key, int rgbColor, Function<F, String> firstText, Function<S, String> secondText, BiFunction<String, String, String> sentence) {
        super(key, rgbColor);
        this.sentenceParts = new SentenceParts<>(firstText, secondText, sentence);
        // Each element is converted to text first, then the sentence combines them, and colour
        // tags are applied last to the finished string.
        this.display = (first, second) -> TextUtil.applyColorTags(sentence.apply(firstText.apply(first), secondText.apply(second)));
    }

    // Keeps the text parts so ranges can be rendered per element of the pair
    private record SentenceParts<F, S>(Function<F, String> firstText, Function<S, String> secondText, BiFunction<String, String, String> sentence) {
    }

    @Nullable
    @Override
    public MutableComponent getDisplay(VaultGearAttributeInstance<Pair<F, S>> instance, VaultGearModifier.AffixType type) {
        var value = this.getValueDisplay(instance.getValue());
        // A null value display suppresses the whole line rather than showing a bare affix prefix.
        if (value == null) {
            return null;
        } else {
            return new TextComponent(type.getAffixPrefix(true)).m_7220_(value).m_6270_(this.getColoredTextStyle());
        }
    }

    @Nullable
    @Override
    public MutableComponent getValueDisplay(Pair<F, S> value) {
        return this.display.apply(value.getFirst(), value.getSecond());
    }

    @Nullable
    public MutableComponent getRangeDisplay(Pair<F, S> min, Pair<F, S> max) {
        if (this.sentenceParts == null) {
            return null;
        } else {
            // If firstText gives "2" and "5" and secondText gives "10" for both bounds, this
            // yields "2-5, 10".
            return new TextComponent(this.firstRange(min, max) + ", " + this.secondRange(min, max));
        }
    }

    @Nullable
    public MutableComponent getSentenceWithRanges(Pair<F, S> min, Pair<F, S> max) {
        if (this.sentenceParts == null) {
            return null;
        } else {
            String first = this.firstRange(min, max);
            String second = this.secondRange(min, max);
            return TextUtil.applyColorTags(this.sentenceParts.sentence.apply(first, second)).m_130948_(this.getColoredTextStyle());
        }
    }

    private String firstRange(Pair<F, S> min, Pair<F, S> max) {
        // Dereferences sentenceParts without a check, so callers must test it for null first, as
        // both range methods do.
        return range(this.sentenceParts.firstText.apply(min.getFirst()), this.sentenceParts.firstText.apply(max.getFirst()));
    }

    private String secondRange(Pair<F, S> min, Pair<F, S> max) {
        return range(this.sentenceParts.secondText.apply(min.getSecond()), this.sentenceParts.secondText.apply(max.getSecond()));
    }

    // Collapses equal bounds into a single value
    private static String range(String min, String max) {
        // For example, "3" and "3" gives "3", while "3" and "7" gives "3-7".
        if (min.equals(max)) {
            return min;
        } else {
            return min + "-" + max;
        }
    }

    @Override
    protected void serializeTextElements(JsonArray out, VaultGearAttributeInstance<Pair<F, S>> instance, VaultGearModifier.AffixType type) {
        var value = this.getValueDisplay(instance.getValue());
        if (value != null) {
            // The prefix and the plain string are added as two separate array entries, in that
            // order, and nothing is added when the display is null.
            out.add(type.getAffixPrefix(true));
            out.add(value.getString());
        }
    }
}
