/*
 * Gives four healthbar sizes, each with an int height, a lowercase name and a place in a
 * height-sorted array. fromString looks a size up by the lowercase name that m_7912_ returns,
 * whatever case it is given in. byHeight and cycle both index into the sorted array.
 */
package selnenor.vault.client.render.healthbar;

import com.google.common.base.Functions;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import net.minecraft.util.StringRepresentable;

public enum HealthbarAccessibilityHeightOption implements StringRepresentable {
    XS(2),
    SMALL(4),
    MEDIUM(8),
    LARGE(10);
    private final int height;
    HealthbarAccessibilityHeightOption(int height) {
        this.height = height;
    }
    public int getHeight() {
        return this.height;
    }
    private static final Map<String, HealthbarAccessibilityHeightOption> NAME_TO_TYPE =
            Arrays.stream(HealthbarAccessibilityHeightOption.values())
                    .collect(Collectors.toMap(HealthbarAccessibilityHeightOption::m_7912_, Functions.identity()));
    /**
     * Sorted ascending by getHeight, so cycle steps XS, SMALL, MEDIUM, LARGE and then wraps back
     * to XS.
     */
    private static final HealthbarAccessibilityHeightOption[] BY_HEIGHT = Arrays.stream(values())
            .sorted(Comparator.comparingInt(HealthbarAccessibilityHeightOption::getHeight))
            .toArray(HealthbarAccessibilityHeightOption[]::new);
    public static HealthbarAccessibilityHeightOption byHeight(int height) {
        // The argument is used as an index modulo the number of values and is not matched against
        // getHeight: byHeight(5) gives 5 % 4 = 1, which is SMALL, and byHeight(8) gives 0, which
        // is XS.
        return BY_HEIGHT[height % BY_HEIGHT.length];
    }
    public static HealthbarAccessibilityHeightOption fromString(String name) {
        // Lowercasing first lets "Large" and "LARGE" both find LARGE; a name with no match gives
        // null.
        return NAME_TO_TYPE.get(name.toLowerCase(Locale.ROOT));
    }
    public HealthbarAccessibilityHeightOption cycle() {
        if(this == BY_HEIGHT[BY_HEIGHT.length - 1]) {
            return BY_HEIGHT[0];
        }
        return BY_HEIGHT[Arrays.asList(BY_HEIGHT).indexOf(this) + 1];
    }
    @Nonnull
    @Override
    public String m_7912_() {
        return name().toLowerCase(Locale.ROOT);
    }
    // Provides the name of the value in Uppercase, as opposed to the name in lowercase.
    public @Nonnull String getSerializedNameUpper() {
        return name().toUpperCase(Locale.ROOT);
    }
}
