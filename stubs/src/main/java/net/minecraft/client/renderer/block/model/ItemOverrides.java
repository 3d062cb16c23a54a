// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.block.model.ItemOverrides (only what the mod uses).
package net.minecraft.client.renderer.block.model;

import javax.annotation.Nullable;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ItemOverrides {
    public static final ItemOverrides f_111734_ = new ItemOverrides();

    protected ItemOverrides() {
    }

    @Nullable
    public BakedModel m_173464_(BakedModel model, ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity, int seed) {
        // Always returns the given model; the game's class returns a matching override's model
        // instead.
        return model;
    }
}
