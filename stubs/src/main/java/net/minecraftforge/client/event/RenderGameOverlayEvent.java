// Stand-in for Forge 1.18.2: net.minecraftforge.client.event.RenderGameOverlayEvent.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraftforge.client.gui.IIngameOverlay;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class RenderGameOverlayEvent extends Event {
    private final PoseStack mStack;
    private final float partialTicks;
    private final Window window;
    private final ElementType type;

    public RenderGameOverlayEvent(PoseStack mStack, float partialTicks, Window window) {
        this(mStack, partialTicks, window, null);
    }

    public RenderGameOverlayEvent(PoseStack mStack, float partialTicks, Window window, ElementType type) {
        this.mStack = mStack;
        this.partialTicks = partialTicks;
        this.window = window;
        this.type = type;
    }

    public PoseStack getMatrixStack() {
        return this.mStack;
    }

    public float getPartialTicks() {
        return this.partialTicks;
    }

    public Window getWindow() {
        return this.window;
    }

    public ElementType getType() {
        return this.type;
    }

    public enum ElementType {
        ALL,
        LAYER,
        BOSSINFO,
        PLAYER_LIST,
        DEBUG,
        TEXT,
        CHAT
    }

    @Cancelable
    public static class Pre extends RenderGameOverlayEvent {
        public Pre(PoseStack mStack, RenderGameOverlayEvent parent, ElementType type) {
            super(mStack, parent.getPartialTicks(), parent.getWindow(), type);
        }
    }

    public static class Post extends RenderGameOverlayEvent {
        public Post(PoseStack mStack, RenderGameOverlayEvent parent, ElementType type) {
            super(mStack, parent.getPartialTicks(), parent.getWindow(), type);
        }
    }

    @Cancelable
    public static class PreLayer extends RenderGameOverlayEvent {
        private final IIngameOverlay overlay;

        public PreLayer(PoseStack mStack, RenderGameOverlayEvent parent, IIngameOverlay overlay) {
            super(mStack, parent.getPartialTicks(), parent.getWindow(), ElementType.LAYER);
            this.overlay = overlay;
        }

        public IIngameOverlay getOverlay() {
            return this.overlay;
        }
    }

    public static class PostLayer extends RenderGameOverlayEvent {
        private final IIngameOverlay overlay;

        public PostLayer(PoseStack mStack, RenderGameOverlayEvent parent, IIngameOverlay overlay) {
            super(mStack, parent.getPartialTicks(), parent.getWindow(), ElementType.LAYER);
            this.overlay = overlay;
        }

        public IIngameOverlay getOverlay() {
            return this.overlay;
        }
    }
}
