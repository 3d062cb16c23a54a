// Stand-in for Forge 1.18.2: net.minecraftforge.client.event.EntityViewRenderEvent.
package net.minecraftforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.FogRenderer.FogMode;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class EntityViewRenderEvent extends Event {
    private final GameRenderer renderer;
    private final Camera camera;
    private final double partialTicks;

    public EntityViewRenderEvent(GameRenderer renderer, Camera camera, double partialTicks) {
        this.renderer = renderer;
        this.camera = camera;
        this.partialTicks = partialTicks;
    }

    public GameRenderer getRenderer() {
        return this.renderer;
    }

    public Camera getCamera() {
        return this.camera;
    }

    public double getPartialTicks() {
        return this.partialTicks;
    }

    // Cancel it to apply the distances set here.
    @Cancelable
    public static class RenderFogEvent extends EntityViewRenderEvent {
        private final FogMode mode;
        private float farPlaneDistance;
        private float nearPlaneDistance;

        public RenderFogEvent(FogMode mode, Camera camera, float partialTicks, float nearPlaneDistance, float farPlaneDistance) {
            // This stub passes no renderer, so getRenderer gives null for fog events, while
            // Forge's own event passes the client's game renderer.
            super(null, camera, partialTicks);
            this.mode = mode;
            this.farPlaneDistance = farPlaneDistance;
            this.nearPlaneDistance = nearPlaneDistance;
        }

        public FogMode getMode() {
            return this.mode;
        }

        public float getFarPlaneDistance() {
            return this.farPlaneDistance;
        }

        public float getNearPlaneDistance() {
            return this.nearPlaneDistance;
        }

        public void setFarPlaneDistance(float distance) {
            this.farPlaneDistance = distance;
        }

        public void setNearPlaneDistance(float distance) {
            this.nearPlaneDistance = distance;
        }
    }
}
