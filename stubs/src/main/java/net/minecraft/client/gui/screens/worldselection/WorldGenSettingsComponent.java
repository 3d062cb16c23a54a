// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.screens.worldselection.WorldGenSettingsComponent (only what the mod uses).
package net.minecraft.client.gui.screens.worldselection;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Optional;
import net.minecraft.client.gui.components.Widget;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.WorldGenSettings;

public class WorldGenSettingsComponent implements Widget {
    private final RegistryAccess registryHolder;
    private WorldGenSettings settings;
    private Optional<WorldPreset> preset;

    public WorldGenSettingsComponent(RegistryAccess registryHolder, WorldGenSettings settings, Optional<WorldPreset> preset) {
        this.registryHolder = registryHolder;
        this.settings = settings;
        this.preset = preset;
    }

    /**
     * The game draws the seed field and world type controls here; this stub draws nothing.
     */
    @Override
    public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
    }

    public RegistryAccess m_205473_() {
        return this.registryHolder;
    }
}
