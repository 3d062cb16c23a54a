package selnenor.vault.gear.attribute;

import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.attribute.type.VaultGearAttributeType;
import selnenor.vault.gear.comparator.VaultGearAttributeComparator;
import selnenor.vault.gear.reader.VaultGearModifierReader;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistryEntry;

/**
 * One kind of gear attribute: how its value is stored (type), rolled from config (generator),
 * shown (reader) and compared or merged (comparator, may be absent).
 */
public class VaultGearAttribute<T> extends ForgeRegistryEntry<VaultGearAttribute<?>> {
    private final VaultGearAttributeType<T> type;
    private final ConfigurableAttributeGenerator<T, ?> generator;
    private final VaultGearModifierReader<T> reader;
    @Nullable
    private final VaultGearAttributeComparator<T> comparator;
    /** How the value's rolled numbers are shown; as rolled unless set at registration. */
    private ShownNumbers shownNumbers = ShownNumbers.AS_ROLLED;

    public VaultGearAttribute(ResourceLocation id, VaultGearAttributeType<T> type, ConfigurableAttributeGenerator<T, ?> generator,
                              VaultGearModifierReader<T> reader, @Nullable VaultGearAttributeComparator<T> comparator) {
        this.type = type;
        this.generator = generator;
        this.reader = reader;
        this.comparator = comparator;
        this.setRegistryName(id);
    }

    public VaultGearAttributeType<T> getType() {
        return this.type;
    }

    public ConfigurableAttributeGenerator<T, ?> getGenerator() {
        return this.generator;
    }

    public VaultGearModifierReader<T> getReader() {
        return this.reader;
    }

    @Nullable
    public VaultGearAttributeComparator<T> getAttributeComparator() {
        return this.comparator;
    }

    public VaultGearAttribute<T> withShownNumbers(ShownNumbers shownNumbers) {
        this.shownNumbers = shownNumbers;
        return this;
    }

    /**
     * The named numbers a value shows: a number is "value"; a record gives its number components
     * by name; anything else shows none. They then go through the attribute's shown-number steps.
     */
    public java.util.Map<String, Double> shownNumbersOf(Object value) {
        java.util.Map<String, Double> rolled = new java.util.LinkedHashMap<>();
        if (value instanceof Number number) {
            rolled.put("value", number.doubleValue());
        } else if (value != null && value.getClass().isRecord()) {
            for (java.lang.reflect.RecordComponent component : value.getClass().getRecordComponents()) {
                try {
                    if (component.getAccessor().invoke(value) instanceof Number number) {
                        rolled.put(component.getName(), number.doubleValue());
                    }
                } catch (ReflectiveOperationException e) {
                    // A component that can't be read shows no number.
                }
            }
        }
        return this.shownNumbers.show(rolled);
    }

    public java.util.Map<String, Number> fixedNumbers() {
        return this.shownNumbers.fixedNumbers();
    }

    public boolean isStrongerWhenShownLower() {
        return this.shownNumbers.isStrongerWhenLower();
    }

    /**
     * A new modifier of this attribute with the value scaled: numbers are multiplied (whole-number
     * kinds rounded), any other value is kept as it is.
     */
    @SuppressWarnings("unchecked")
    public VaultGearModifier<T> scaleValue(VaultGearModifier<T> modifier, float scale) {
        Object value = modifier.getValue();
        Object scaled;
        if (value instanceof Integer i) {
            scaled = Math.round(i * scale);
        } else if (value instanceof Long l) {
            scaled = Math.round(l * (double) scale);
        } else if (value instanceof Float f) {
            scaled = f * scale;
        } else if (value instanceof Double d) {
            scaled = d * scale;
        } else {
            scaled = value;
        }
        return new VaultGearModifier<>(this, (T) scaled);
    }

    @Override
    public String toString() {
        return "VaultGearAttribute{" + this.getRegistryName() + "}";
    }
}
