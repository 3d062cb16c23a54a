package selnenor.vault.client.gui.screen.canvas;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.player.board.BoardFrames;

import net.minecraft.resources.ResourceLocation;

/**
 * An {@link CanvasBigSlot.EmptyIcon} for an animated icon strip: a vertical stack of square {@code width × width} frames, cycling one
 * frame every {@code frameMs}, scaled to the requested size.
 */
public final class CanvasIconStrip implements CanvasBigSlot.EmptyIcon {

    private final ResourceLocation texture;
    private final long frameMs;
    /**
     * −1 means the image has not been read yet; 0 means reading failed, so nothing is drawn.
     */
    private int width = -1;
    private int height;

    public CanvasIconStrip(ResourceLocation texture, long frameMs) {
        this.texture = texture;
        this.frameMs = frameMs;
    }

    @Override
    public void draw(OptionsCanvas canvas, float x, float y, float size, long nowMs) {
        if (this.width < 0) {
            // Dimensions are read once; an unreadable strip draws nothing.
            BoardFrames.readImage(this.texture).ifPresentOrElse(image -> {
                this.width = image.width();
                this.height = image.height();
            }, () -> this.width = 0);
        }
        if (this.width <= 0) {
            return;
        }
        // Integer division drops any partial frame, and there is always at least one frame. A
        // 16×64 strip gives 4 frames.
        int frames = Math.max(1, this.height / this.width);
        // frameMs must be above zero. With 100ms and 4 frames, nowMs 1250 gives 12 % 4 = frame 0.
        int frame = (int) ((nowMs / this.frameMs) % frames);
        PoseStack pose = canvas.pose();
        pose.m_85836_();
        pose.m_85837_(x, y, 0.0);
        // This maps one frame's width in pixels onto the requested size.
        pose.m_85841_(size / this.width, size / this.width, 1f);
        // Frames are stacked vertically, so frame n starts at v = n × width.
        canvas.textureRegion(this.texture, 0f, 0f, 0, frame * this.width, this.width, this.width, this.width, this.height);
        pose.m_85849_();
    }
}
