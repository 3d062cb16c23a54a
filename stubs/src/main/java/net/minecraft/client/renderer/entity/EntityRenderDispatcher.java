// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.entity.EntityRenderDispatcher (only what the mod uses).
package net.minecraft.client.renderer.entity;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Quaternion;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class EntityRenderDispatcher {
    private final TextureManager textureManager;
    public Camera f_114358_;
    /**
     * Nothing in this stub ever changes this, so m_114470_ always returns the identity rotation,
     * unlike vanilla, where prepare sets it from the camera each frame.
     */
    private Quaternion cameraOrientation = new Quaternion(0.0F, 0.0F, 0.0F, 1.0F);
    // The entity under the crosshair.
    public Entity f_114359_;
    public final Options f_114361_;
    private Level level;
    private Map<EntityType<?>, EntityRenderer<?>> renderers = ImmutableMap.of();
    private final ItemRenderer itemRenderer;
    private final BlockRenderDispatcher blockRenderDispatcher;
    private final Font font;
    private final EntityModelSet entityModels;
    private boolean shouldRenderShadow = true;

    public EntityRenderDispatcher(TextureManager textureManager, ItemRenderer itemRenderer, BlockRenderDispatcher blockRenderDispatcher,
                                  Font font, Options options, EntityModelSet entityModels) {
        this.textureManager = textureManager;
        this.itemRenderer = itemRenderer;
        this.blockRenderDispatcher = blockRenderDispatcher;
        this.font = font;
        this.f_114361_ = options;
        this.entityModels = entityModels;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        return (EntityRenderer<? super T>) this.renderers.get(entity.m_6095_());
    }

    public void m_114406_(ResourceManager resourceManager) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, this.itemRenderer, resourceManager,
                this.entityModels, this.font);
        this.renderers = EntityRenderers.m_174049_(context);
    }

    public Quaternion m_114470_() {
        return this.cameraOrientation;
    }

    public void m_114468_(boolean renderShadow) {
        this.shouldRenderShadow = renderShadow;
    }

    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float rotationYaw, float partialTick,
                                             PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = this.m_114382_(entity);
        // In this stub an entity type with no renderer is skipped silently, and no shadow, fire or
        // hitbox is drawn and no crash report is built, unlike vanilla.
        if (renderer == null) {
            return;
        }
        Vec3 offset = renderer.m_7860_(entity, partialTick);
        poseStack.m_85836_();
        poseStack.m_85837_(x + offset.f_82479_, y + offset.f_82480_, z + offset.f_82481_);
        renderer.m_7392_(entity, rotationYaw, partialTick, poseStack, buffer, packedLight);
        poseStack.m_85849_();
    }

    public double m_114378_(double x, double y, double z) {
        // Vanilla has no null check here.
        if (this.f_114358_ == null) {
            return 0.0D;
        }
        return this.f_114358_.m_90583_().m_82531_(x, y, z);
    }

}
