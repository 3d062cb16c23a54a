// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.entity.MobRenderer (only what the mod uses).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Mob;

/**
 * Unlike vanilla, this stub draws no leash for leashed mobs.
 */
public abstract class MobRenderer<T extends Mob, M extends EntityModel<T>> extends LivingEntityRenderer<T, M> {
    public MobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
    }

    @Override
    protected boolean m_6512_(T entity) {
        return super.m_6512_(entity) && entity.m_8077_();
    }
}
