// Stand-in for Forge 1.18.2: net.minecraftforge.fml.ModLoadingContext.
package net.minecraftforge.fml;

import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    /**
     * This is one instance for every thread, whereas Forge keeps one context per thread.
     */
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private ModContainer activeContainer;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public ModContainer getActiveContainer() {
        return this.activeContainer;
    }

    public void setActiveContainer(ModContainer container) {
        this.activeContainer = container;
    }

    public String getActiveNamespace() {
        return this.activeContainer == null ? "minecraft" : this.activeContainer.getNamespace();
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
        this.registerConfig(type, spec, String.format("%s-%s.toml", this.getActiveNamespace(), type.extension()));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec, String fileName) {
        this.activeContainer.addConfig(new ModConfig(type, spec, this.activeContainer, fileName));
    }
}
