/*
 * Two cake generation modes; each is identified by its lowercase serialized name, which fits the
 * enum bound of EnumGameRuleValue.
 */
package selnenor.vault.world;

import net.minecraft.util.StringRepresentable;

public enum CakeGenerationMode implements StringRepresentable {
    LEGACY("legacy"),
    MODERN("modern");

    private final String serializedName;

    CakeGenerationMode(String serializedName) {
        this.serializedName = serializedName;
    }

    @Override
    public String m_7912_() {
        return this.serializedName;
    }
}
