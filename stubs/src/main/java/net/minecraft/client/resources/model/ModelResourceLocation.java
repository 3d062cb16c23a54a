// Stand-in for Minecraft 1.18.2: net.minecraft.client.resources.model.ModelResourceLocation (only what the mod uses).
package net.minecraft.client.resources.model;

import java.util.Locale;
import net.minecraft.resources.ResourceLocation;

public class ModelResourceLocation extends ResourceLocation {
    private final String variant;

    public ModelResourceLocation(String location) {
        this(decomposeModel(location));
    }

    public ModelResourceLocation(String location, String variant) {
        this(new ResourceLocation(location), variant);
    }

    public ModelResourceLocation(ResourceLocation location, String variant) {
        this(new String[]{location.m_135827_(), location.m_135815_(), variant});
    }

    public ModelResourceLocation(String namespace, String path, String variant) {
        this(new String[]{namespace, path, variant});
    }

    protected ModelResourceLocation(String[] parts) {
        super(new String[]{parts[0], parts[1]});
        this.variant = parts[2].toLowerCase(Locale.ROOT);
    }

    private static String[] decomposeModel(String location) {
        String[] parts = new String[]{null, location, ""};
        int hash = location.indexOf('#');
        String path = location;
        if (hash >= 0) {
            parts[2] = location.substring(hash + 1);
            path = location.substring(0, hash);
        }
        String[] id = decompose(path, ':');
        parts[0] = id[0];
        parts[1] = id[1];
        return parts;
    }

    @Override
    public String toString() {
        return super.toString() + "#" + this.variant;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other instanceof ModelResourceLocation mrl && super.equals(other) && this.variant.equals(mrl.variant);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + this.variant.hashCode();
    }
}
