// Stand-in for Forge 1.18.2: net.minecraftforge.client.extensions.IForgeKeyMapping (KeyMapping implements it).
package net.minecraftforge.client.extensions;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraftforge.client.settings.KeyModifier;

public interface IForgeKeyMapping {
    InputConstants.Key getKey();

    KeyModifier getKeyModifier();

    void setKeyModifierAndCode(KeyModifier keyModifier, InputConstants.Key keyCode);

    /**
     * Unlike Forge, the key conflict context is not checked, only the key and its modifier.
     */
    default boolean isActiveAndMatches(InputConstants.Key keyCode) {
        return keyCode != InputConstants.f_84822_ && keyCode.equals(this.getKey()) && this.getKeyModifier().isActive();
    }
}
