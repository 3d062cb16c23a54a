// Stand-in for Forge 1.18.2: net.minecraftforge.fml.ModContainer (one loaded mod: its info, its mod event bus, its instance).
package net.minecraftforge.fml;

import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.forgespi.language.IModInfo;

import java.util.ArrayList;
import java.util.List;

public class ModContainer {
    private final IModInfo modInfo;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private Object mod;

    public ModContainer(IModInfo modInfo) {
        this.modInfo = modInfo;
        this.eventBus = BusBuilder.builder().build();
    }

    public String getModId() {
        return this.modInfo.getModId();
    }

    public String getNamespace() {
        return this.modInfo.getNamespace();
    }

    public IModInfo getModInfo() {
        return this.modInfo;
    }

    public IEventBus getEventBus() {
        return this.eventBus;
    }

    public Object getMod() {
        return this.mod;
    }

    public void setMod(Object mod) {
        this.mod = mod;
    }

    /**
     * Forge keeps one config per type, with a later one replacing the earlier; this stub keeps
     * every config added, in order.
     */
    public void addConfig(ModConfig config) {
        this.configs.add(config);
    }

    public List<ModConfig> getConfigs() {
        return this.configs;
    }

    @Override
    public String toString() {
        return "ModContainer[" + this.getModId() + "]";
    }
}
