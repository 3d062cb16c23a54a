// Stand-in for Forge 1.18.2: net.minecraftforge.fml.ModList (the mods the stand-in host has loaded).
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    // Host side: makes a mod known (done by ModLoader.constructMod).
    public synchronized void addMod(ModContainer container) {
        // Only this stub adds mods while running, since Forge builds its ModList once from the
        // discovered mods; a repeated mod id replaces the earlier container but keeps its place in
        // the order.
        this.mods.put(container.getModId(), container);
    }

    public synchronized boolean isLoaded(String modId) {
        return this.mods.containsKey(modId);
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(this.mods.get(modId));
    }

    public synchronized IModFileInfo getModFileById(String modId) {
        ModContainer container = this.mods.get(modId);
        return container == null ? null : container.getModInfo().getOwningFile();
    }

    public synchronized List<IModInfo> getMods() {
        List<IModInfo> list = new ArrayList<>();
        for (ModContainer container : this.mods.values()) {
            list.add(container.getModInfo());
        }
        return list;
    }

    public synchronized List<ModContainer> getContainers() {
        return new ArrayList<>(this.mods.values());
    }

    public void forEachModContainer(java.util.function.BiConsumer<String, ModContainer> action) {
        for (ModContainer container : this.getContainers()) {
            action.accept(container.getModId(), container);
        }
    }

    public void forEachModFile(Consumer<IModFileInfo> action) {
        for (ModContainer container : this.getContainers()) {
            action.accept(container.getModInfo().getOwningFile());
        }
    }

    public synchronized int size() {
        return this.mods.size();
    }
}
