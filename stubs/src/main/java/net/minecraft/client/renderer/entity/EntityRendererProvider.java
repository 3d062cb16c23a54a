// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.entity.EntityRendererProvider (only what the mod uses).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context context);

    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final ItemRenderer itemRenderer;
        private final ResourceManager resourceManager;
        private final EntityModelSet modelSet;
        private final Font font;

        public Context(EntityRenderDispatcher entityRenderDispatcher, ItemRenderer itemRenderer,
                       ResourceManager resourceManager, EntityModelSet modelSet, Font font) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.itemRenderer = itemRenderer;
            this.resourceManager = resourceManager;
            this.modelSet = modelSet;
            this.font = font;
        }

        public EntityRenderDispatcher m_174022_() {
            return this.entityRenderDispatcher;
        }

        public ItemRenderer m_174025_() {
            return this.itemRenderer;
        }

        public EntityModelSet m_174027_() {
            return this.modelSet;
        }

        public ModelPart m_174023_(ModelLayerLocation layer) {
            return this.modelSet.m_171103_(layer);
        }

        public Font m_174028_() {
            return this.font;
        }
    }
}
