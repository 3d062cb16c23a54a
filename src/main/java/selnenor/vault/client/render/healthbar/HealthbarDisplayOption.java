/*
 * Gives the three healthbar display modes a lowercase serialized name and a spaced Title Case
 * label. fromString resolves a mode by that name in any case, and cycle steps through declaration
 * order, wrapping from VAULT_ONLY back to ENABLED.
 */
package selnenor.vault.client.render.healthbar;

import com.google.common.base.Functions;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import net.minecraft.util.StringRepresentable;

public enum HealthbarDisplayOption implements StringRepresentable {
    ENABLED, DISABLED, VAULT_ONLY;
    private static final Map<String, HealthbarDisplayOption> NAME_TO_TYPE =
            Arrays.stream(HealthbarDisplayOption.values())
                    .collect(Collectors.toMap(HealthbarDisplayOption::m_7912_, Functions.identity()));
    public static HealthbarDisplayOption fromString(String name) {
        // A name with no match gives null, and "Vault_Only" finds VAULT_ONLY through lowercasing.
        return NAME_TO_TYPE.get(name.toLowerCase(Locale.ROOT));
    }
    public HealthbarDisplayOption cycle() {
        HealthbarDisplayOption[] values = values();
        int index = (this.ordinal() + 1) % values.length;
        return values[index];
    }
    @Nonnull
    @Override
    public String m_7912_() {
        return name().toLowerCase(Locale.ROOT);
    }
    // Provides the name of the value in Title Case, as opposed to the name in lowercase.
    public @Nonnull String getSerializedNameUpper() {
        String result = name().toLowerCase(Locale.ROOT).replace("_", " ");
        // After underscores become spaces, each letter at the start or after whitespace is
        // upper-cased, so VAULT_ONLY becomes "vault only" and then "Vault Only".
        Matcher m = Pattern.compile("(?<=\\s|^)([a-z])").matcher(result);
        StringBuilder sb = new StringBuilder();
        while(m.find()) {
            m.appendReplacement(sb, m.group(1).toUpperCase(Locale.ROOT));
        }
        m.appendTail(sb);

        return sb.toString();

    }
}
