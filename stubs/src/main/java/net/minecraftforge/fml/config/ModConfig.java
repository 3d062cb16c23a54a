// Stand-in for Forge 1.18.2: net.minecraftforge.fml.config.ModConfig.
package net.minecraftforge.fml.config;

import net.minecraftforge.fml.ModContainer;

public class ModConfig {
    private final Type type;
    private final IConfigSpec<?> spec;
    private final ModContainer container;
    private final String fileName;

    /**
     * Only stores its arguments here; Forge's constructor also registers the config with its
     * config tracker.
     */
    public ModConfig(Type type, IConfigSpec<?> spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return this.type;
    }

    public IConfigSpec<?> getSpec() {
        return this.spec;
    }

    public String getModId() {
        return this.container.getModId();
    }

    public String getFileName() {
        return this.fileName;
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER;

        public String extension() {
            return this.name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
