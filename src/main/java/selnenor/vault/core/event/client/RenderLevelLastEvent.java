package selnenor.vault.core.event.client;

import selnenor.vault.core.event.Event;

import com.mojang.blaze3d.vertex.PoseStack;

/**
 * Fired after the level has been drawn, for drawing in the world (health bars, outlines ...).
 */
public class RenderLevelLastEvent extends Event<RenderLevelLastEvent, RenderLevelLastEvent.Data> {
    public RenderLevelLastEvent() {
    }

    protected RenderLevelLastEvent(RenderLevelLastEvent parent) {
        super(parent);
    }

    @Override
    public RenderLevelLastEvent createChild() {
        return new RenderLevelLastEvent(this);
    }

    public Data invoke(PoseStack poseStack, float partialTicks) {
        return this.invoke(new Data(poseStack, partialTicks));
    }

    public record Data(PoseStack poseStack, float partialTicks) {
    }
}
