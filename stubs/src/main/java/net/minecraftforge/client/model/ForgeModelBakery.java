// Stand-in for Forge 1.18.2: net.minecraftforge.client.model.ForgeModelBakery (models to load besides the
// block and item models).
package net.minecraftforge.client.model;

import net.minecraft.resources.ResourceLocation;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ForgeModelBakery {
    private static final Set<ResourceLocation> specialModels = new LinkedHashSet<>();

    public static void addSpecialModel(ResourceLocation rl) {
        specialModels.add(rl);
    }

    public static Set<ResourceLocation> getSpecialModels() {
        return Collections.unmodifiableSet(specialModels);
    }
}
