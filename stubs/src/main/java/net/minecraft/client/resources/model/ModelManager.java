// Stand-in for Minecraft 1.18.2: net.minecraft.client.resources.model.ModelManager (only what the mod uses).
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager implements AutoCloseable {
    private final Map<ResourceLocation, BakedModel> bakedRegistry = new HashMap<>();
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final BlockModelShaper blockModelShaper = new BlockModelShaper(this);
    /**
     * It has no quads and all flags false, unlike Minecraft's baked cube with the missing texture,
     * and it fetches its particle sprite from the blocks atlas on each call.
     */
    private final BakedModel missingModel = new BakedModel() {
        @Override
        public List<BakedQuad> m_6840_(@Nullable BlockState state, @Nullable Direction side, Random random) {
            return List.of();
        }

        @Override
        public boolean m_7541_() {
            return false;
        }

        @Override
        public boolean m_7539_() {
            return false;
        }

        @Override
        public boolean m_7547_() {
            return false;
        }

        @Override
        public boolean m_7521_() {
            return false;
        }

        @Override
        public TextureAtlasSprite m_6160_() {
            return ModelManager.this.m_119428_(TextureAtlas.f_118259_).m_118316_(MissingTextureAtlasSprite.m_118071_());
        }

        @Override
        public ItemOverrides m_7343_() {
            return ItemOverrides.f_111734_;
        }
    };

    public BakedModel m_119422_(ModelResourceLocation location) {
        return this.bakedRegistry.getOrDefault(location, this.missingModel);
    }

    // Forge: a baked model by its plain location (extra models registered for baking), or the missing model.
    public BakedModel getModel(ResourceLocation modelLocation) {
        return this.bakedRegistry.getOrDefault(modelLocation, this.missingModel);
    }

    public BakedModel m_119409_() {
        return this.missingModel;
    }

    public BlockModelShaper m_119430_() {
        return this.blockModelShaper;
    }

    public TextureAtlas m_119428_(ResourceLocation location) {
        return this.atlases.computeIfAbsent(location, TextureAtlas::new);
    }

    @Override
    public void close() {
    }
}
