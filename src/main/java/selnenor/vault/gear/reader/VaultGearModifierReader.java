package selnenor.vault.gear.reader;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.LogicalSide;

/**
 * Turns the value of one gear attribute into text: a tooltip line, the bare value, a config range
 * and a JSON form (the modifier name, its colour and the text pieces).
 */
public abstract class VaultGearModifierReader<T> {
    private static final DecimalFormat VALUE_FORMAT = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

    private final String modifierName;
    private final int rgbColor;

    protected VaultGearModifierReader(String modifierName, int rgbColor) {
        this.modifierName = modifierName;
        this.rgbColor = rgbColor;
    }

    public String getModifierName() {
        return this.modifierName;
    }

    public int getRgbColor() {
        return this.rgbColor;
    }

    public Style getColoredTextStyle() {
        return Style.f_131099_.m_131148_(TextColor.m_131266_(this.rgbColor));
    }

    public Style getValueStyle() {
        return this.getColoredTextStyle();
    }

    protected String formatValue(float value) {
        return VALUE_FORMAT.format(value);
    }

    @Nullable
    public abstract MutableComponent getDisplay(VaultGearAttributeInstance<T> instance, VaultGearModifier.AffixType type);

    @Nullable
    public abstract MutableComponent getValueDisplay(T value);

    /**
     * The line as shown on a stack; the base form needs neither the gear data nor the stack.
     */
    @Nullable
    public MutableComponent getDisplay(VaultGearAttributeInstance<T> instance, VaultGearData data, VaultGearModifier.AffixType type, ItemStack stack, boolean displayDetail) {
        return this.getDisplay(instance, type);
    }

    /**
     * The line in its short form, used where implicit lines are packed side by side; readers
     * without a shorter form give the full line.
     */
    @Nullable
    public MutableComponent getCompactDisplay(VaultGearAttributeInstance<T> instance, VaultGearModifier.AffixType type) {
        return this.getDisplay(instance, type);
    }

    /**
     * A change of the value (the difference between two rolls) in this reader's value format.
     */
    @Nullable
    public MutableComponent getChangeDisplay(T value) {
        return this.getValueDisplay(value);
    }

    /**
     * A range from the config ("1-5") shown as this modifier: the range followed by the name.
     */
    @Nullable
    public MutableComponent formatConfigDisplay(LogicalSide side, Component configRange) {
        return new TextComponent("").m_7220_(configRange).m_130946_(" " + this.modifierName).m_6270_(this.getColoredTextStyle());
    }

    protected abstract void serializeTextElements(JsonArray out, VaultGearAttributeInstance<T> instance, VaultGearModifier.AffixType type);

    public JsonObject serializeDisplay(VaultGearAttributeInstance<T> instance, VaultGearModifier.AffixType type) {
        JsonObject object = new JsonObject();
        object.addProperty("name", this.modifierName);
        object.addProperty("color", this.rgbColor);
        JsonArray text = new JsonArray();
        this.serializeTextElements(text, instance, type);
        object.add("text", text);
        return object;
    }

    /**
     * A reader that shows nothing, for data the gear keeps about itself.
     */
    public static <T> VaultGearModifierReader<T> none() {
        return new VaultGearModifierReader<>("", 0xFFFFFF) {
            @Override
            public MutableComponent getDisplay(VaultGearAttributeInstance<T> instance, VaultGearModifier.AffixType type) {
                return null;
            }

            @Override
            public MutableComponent getValueDisplay(T value) {
                return null;
            }

            @Override
            public MutableComponent formatConfigDisplay(LogicalSide side, Component configRange) {
                return null;
            }

            @Override
            protected void serializeTextElements(JsonArray out, VaultGearAttributeInstance<T> instance, VaultGearModifier.AffixType type) {
            }
        };
    }

    /**
     * A copy of the line whose colours are kept where they are set; plain parts take the white of
     * the tooltip so they stay readable on the dark background.
     */
    public static MutableComponent applyAccessibilityColour(Component component) {
        MutableComponent copy = component.m_6881_();
        if (copy.m_7383_().m_131135_() == null) {
            copy.m_6270_(copy.m_7383_().m_131148_(TextColor.m_131266_(0xFFFFFF)));
        }
        return copy;
    }

    /**
     * Rebuilds the line from its plain text, colouring runs of digits (with signs, points and the
     * percent sign) in numberColour and every other run in wordColour.
     */
    public static MutableComponent recolourNumbersAndWords(Component line, TextColor numberColour, TextColor wordColour) {
        String text = line.getString();
        MutableComponent result = new TextComponent("");
        StringBuilder run = new StringBuilder();
        Boolean numeric = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean isNumber = Character.isDigit(c) || ((c == '.' || c == ',' || c == '%' || c == '+' || c == '-')
                    && (i + 1 < text.length() && Character.isDigit(text.charAt(i + 1)) || i > 0 && Character.isDigit(text.charAt(i - 1))));
            if (numeric != null && numeric != isNumber) {
                result.m_7220_(new TextComponent(run.toString()).m_6270_(Style.f_131099_.m_131148_(numeric ? numberColour : wordColour)));
                run.setLength(0);
            }
            numeric = isNumber;
            run.append(c);
        }
        if (run.length() > 0) {
            result.m_7220_(new TextComponent(run.toString()).m_6270_(Style.f_131099_.m_131148_(numeric ? numberColour : wordColour)));
        }
        return result;
    }
}
