package selnenor.vault.mixin;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.screens.worldselection.WorldPreset;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(WorldPreset.class)
public interface AccessorWorldPreset {
    /**
     * The world types the create-world screen offers, and the customise screens by world type.
     */
    @Accessor
    static List<WorldPreset> getPresets() {
        throw new AssertionError();
    }

    @Accessor
    static Map<Optional<WorldPreset>, WorldPreset.PresetEditor> getEditor() {
        throw new AssertionError();
    }
}
