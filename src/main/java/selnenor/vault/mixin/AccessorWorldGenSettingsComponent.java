/*
 * Mixin accessor that reads and replaces the selected world preset and the world generation
 * settings held by a world generation settings component.
 */
package selnenor.vault.mixin;

import java.util.Optional;

import net.minecraft.client.gui.screens.worldselection.WorldGenSettingsComponent;
import net.minecraft.client.gui.screens.worldselection.WorldPreset;
import net.minecraft.world.level.levelgen.WorldGenSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(WorldGenSettingsComponent.class)
public interface AccessorWorldGenSettingsComponent {
    @Accessor
    Optional<WorldPreset> getPreset();

    /**
     * Takes an Optional, so pass Optional.empty() rather than null to clear the preset.
     */
    @Accessor
    void setPreset(Optional<WorldPreset> preset);

    @Accessor
    WorldGenSettings getSettings();

    @Accessor
    void setSettings(WorldGenSettings settings);
}
