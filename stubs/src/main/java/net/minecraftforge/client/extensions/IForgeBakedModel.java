// Stand-in for Forge 1.18.2: net.minecraftforge.client.extensions.IForgeBakedModel (only what the mod uses).
package net.minecraftforge.client.extensions;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import java.util.Random;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.IModelData;

public interface IForgeBakedModel {
    private BakedModel self() {
        return (BakedModel) this;
    }

    default List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, Random rand, IModelData extraData) {
        return this.self().m_6840_(state, side, rand);
    }

    default IModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, IModelData modelData) {
        return modelData;
    }

    default TextureAtlasSprite getParticleIcon(IModelData data) {
        return this.self().m_6160_();
    }

    default boolean isLayered() {
        return false;
    }

    default List<Pair<BakedModel, RenderType>> getLayerModels(ItemStack itemStack, boolean fabulous) {
        return List.of(Pair.of(this.self(), ItemBlockRenderTypes.m_109279_(itemStack, fabulous)));
    }
}
