// Stand-in for Forge 1.18.2: net.minecraftforge.registries.ForgeRegistryEntry.
package net.minecraftforge.registries;

import com.google.common.reflect.TypeToken;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModLoadingContext;

import javax.annotation.Nullable;

public abstract class ForgeRegistryEntry<V extends IForgeRegistryEntry<V>> implements IForgeRegistryEntry<V> {
    @SuppressWarnings({"serial", "unchecked", "UnstableApiUsage"})
    private final TypeToken<V> token = new TypeToken<V>(this.getClass()) {
    };
    private ResourceLocation registryName = null;

    @SuppressWarnings("unchecked")
    public final V setRegistryName(String name) {
        if (this.getRegistryName() != null) {
            throw new IllegalStateException("Attempted to set registry name with existing registry name! New: " + name + " Old: " + this.getRegistryName());
        }
        int colon = name.indexOf(':');
        // A name without a colon takes the active mod's namespace; an explicit namespace that
        // differs from it passes silently here, where Forge logs a message about the prefix.
        String namespace = colon < 0 ? ModLoadingContext.get().getActiveNamespace() : name.substring(0, colon);
        String path = colon < 0 ? name : name.substring(colon + 1);
        this.registryName = new ResourceLocation(namespace, path);
        return (V) this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final V setRegistryName(ResourceLocation name) {
        return this.setRegistryName(name.toString());
    }

    public final V setRegistryName(String modID, String name) {
        return this.setRegistryName(modID + ":" + name);
    }

    @Nullable
    @Override
    public final ResourceLocation getRegistryName() {
        return this.registryName;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final Class<V> getRegistryType() {
        return (Class<V>) this.token.getRawType();
    }
}
