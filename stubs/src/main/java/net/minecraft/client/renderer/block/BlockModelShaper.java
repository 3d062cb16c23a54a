// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.block.BlockModelShaper (only what the mod uses).
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    private final ModelManager modelManager;

    public BlockModelShaper(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public BakedModel m_110893_(BlockState state) {
        // Ignores state properties (empty variant); Minecraft looks up a separate model for each
        // block state.
        return this.modelManager.m_119422_(new ModelResourceLocation(state.m_60734_().getRegistryName(), ""));
    }

}
