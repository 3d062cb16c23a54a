// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.entity.EntityRenderer (only what the mod uses).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    private final Font font;
    protected float f_114477_;
    protected float f_114478_ = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
        this.font = context.m_174028_();
    }

    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // Vanilla first checks entity.shouldRender and the no-culling flag and handles degenerate
        // boxes, while this stub only tests the inflated box.
        AABB box = entity.m_142469_().m_82400_(0.5D);
        return frustum.m_113029_(box);
    }

    public Vec3 m_7860_(T entity, float partialTick) {
        return Vec3.f_82478_;
    }

    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (this.m_6512_(entity)) {
            this.m_7649_(entity, entity.m_5446_(), poseStack, buffer, packedLight);
        }
    }

    protected boolean m_6512_(T entity) {
        return entity.m_20151_() && entity.m_8077_();
    }

    public abstract ResourceLocation m_5478_(T entity);

    public Font m_114481_() {
        return this.font;
    }

    protected int m_6086_(T entity, BlockPos pos) {
        return entity.m_6060_() ? 15 : entity.f_19853_.m_45517_(net.minecraft.world.level.LightLayer.BLOCK, pos);
    }

    protected int m_114508_(T entity, BlockPos pos) {
        return entity.f_19853_.m_45517_(net.minecraft.world.level.LightLayer.SKY, pos);
    }

    /**
     * The body is empty in this stub, while vanilla draws the name text above the entity.
     */
    protected void m_7649_(T entity, Component name, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
    }
}
