// Stand-in for Minecraft 1.18.2: net.minecraft.client.resources.model.BakedModel (only what the mod uses).
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Random;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.extensions.IForgeBakedModel;

public interface BakedModel extends IForgeBakedModel {
    List<BakedQuad> m_6840_(@Nullable BlockState state, @Nullable Direction side, Random random);

    boolean m_7541_();

    boolean m_7539_();

    boolean m_7547_();

    boolean m_7521_();

    TextureAtlasSprite m_6160_();

    default ItemTransforms m_7442_() {
        return ItemTransforms.f_111786_;
    }

    ItemOverrides m_7343_();
}
