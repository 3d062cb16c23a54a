// Stand-in for Forge 1.18.2: net.minecraftforge.registries.RegistryBuilder.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public class RegistryBuilder<T extends IForgeRegistryEntry<T>> {
    private ResourceLocation registryName;
    private Class<T> type;
    private ResourceLocation defaultKey;

    public RegistryBuilder<T> setName(ResourceLocation name) {
        this.registryName = name;
        return this;
    }

    public RegistryBuilder<T> setType(Class<T> type) {
        this.type = type;
        return this;
    }

    public RegistryBuilder<T> setDefaultKey(ResourceLocation key) {
        this.defaultKey = key;
        return this;
    }

    public ResourceLocation getName() {
        return this.registryName;
    }

    public Class<T> getType() {
        return this.type;
    }

    /**
     * Every registry built here gets a tag manager, unlike Forge, where tags() gives null unless
     * the builder was marked with hasTags().
     */
    IForgeRegistry<T> create() {
        return RegistryManager.ACTIVE.add(new ForgeRegistry<>(this.registryName, this.type, this.defaultKey, null));
    }
}
