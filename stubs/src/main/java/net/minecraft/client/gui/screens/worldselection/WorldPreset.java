// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.screens.worldselection.WorldPreset (only what the mod uses).
package net.minecraft.client.gui.screens.worldselection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.level.levelgen.WorldGenSettings;

public abstract class WorldPreset {
    /**
     * Only the default preset joins this list here; the game also lists flat, amplified, large
     * biome and debug presets.
     */
    private static final List<WorldPreset> PRESETS = new ArrayList<>();
    protected static final Map<Optional<WorldPreset>, PresetEditor> EDITORS = new HashMap<>();
    public static final WorldPreset f_101506_ = new WorldPreset("default") {
        @Override
        protected WorldGenSettings generator(RegistryAccess registryAccess, long seed, boolean generateFeatures, boolean generateBonusChest) {
            // Ignores the registry access, which the game uses to build the default settings.
            return new WorldGenSettings(seed, generateFeatures, generateBonusChest);
        }
    };
    private final Component description;

    private WorldPreset(String description) {
        this.description = new TranslatableComponent("generator." + description);
        PRESETS.add(this);
    }

    public Component m_101523_() {
        return this.description;
    }

    public boolean m_170301_() {
        return true;
    }

    public WorldGenSettings m_205485_(RegistryAccess registryAccess, long seed, boolean generateFeatures, boolean generateBonusChest) {
        return this.generator(registryAccess, seed, generateFeatures, generateBonusChest);
    }

    protected abstract WorldGenSettings generator(RegistryAccess registryAccess, long seed, boolean generateFeatures, boolean generateBonusChest);

    public interface PresetEditor {
        Screen m_101642_(CreateWorldScreen screen, WorldGenSettings settings);
    }
}
