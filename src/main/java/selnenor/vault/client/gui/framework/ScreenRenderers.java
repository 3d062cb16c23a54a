/*
 * Builds the two shared element renderers from one implementation, which differ only in the
 * buffered flag. Every draw is wrapped in a Runnable and passed through draw. That runs it at once
 * unless the renderer is buffered and batching; otherwise it is queued until end or endFrame
 * flushes the queue in order. capture gives each queued draw its own pose. Clip regions form a
 * stack, each cut to its enclosing region, and their scissor changes also go through draw, so they
 * stay in order with queued draws. Frames run beginFrame, then begin/end pairs around batched
 * drawing, then endFrame.
 */
package selnenor.vault.client.gui.framework;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.render.NineSlice;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IMutableSpatial;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.util.FormattedCharSequence;

/**
 * The two shared element renderers. The immediate one draws each call at once; the buffered one
 * collects draws between begin and end and flushes them at end (and at endFrame). Both keep a
 * stack of clip regions.
 */
public final class ScreenRenderers {

    /**
     * One instance is shared by every caller, so its batching flag, queue and clip stack are
     * shared too.
     */
    private static final IElementRenderer IMMEDIATE = new ElementRenderer(false);
    private static final IElementRenderer BUFFERED = new ElementRenderer(true);

    private ScreenRenderers() {
    }

    public static IElementRenderer getImmediate() {
        return IMMEDIATE;
    }

    public static IElementRenderer getBuffered() {
        return BUFFERED;
    }

    private static final class ElementRenderer implements IElementRenderer {

        private final boolean buffered;
        /**
         * Used as a stack: the head, reached by push and peek, is the innermost region.
         */
        private final Deque<ISpatial> clipRegions = new ArrayDeque<>();
        private final Deque<Runnable> pending = new ArrayDeque<>();
        /**
         * Only takes effect when buffered is set; the immediate renderer records it but draw and
         * capture ignore it.
         */
        private boolean batching;

        private ElementRenderer(boolean buffered) {
            this.buffered = buffered;
        }

        private void draw(Runnable call) {
            if (this.buffered && this.batching) {
                this.pending.add(call);
            } else {
                call.run();
            }
        }

        private PoseStack capture(PoseStack poseStack) {
            // Queued draws keep the transform that was current when they were queued.
            if (!(this.buffered && this.batching)) {
                // Drawing at once needs no copy, because the call runs before the caller can
                // change its stack.
                return poseStack;
            }
            // Each queued draw gets a PoseStack of its own, so later changes to the caller's stack
            // cannot reach it.
            PoseStack copy = new PoseStack();
            copy.m_166854_(poseStack.m_85850_().m_85861_());
            return copy;
        }

        private void flush() {
            while (!this.pending.isEmpty()) {
                // Runs queued draws first in, first out, so they appear in the order they were
                // issued.
                this.pending.poll().run();
            }
        }

        @Override
        public void beginFrame() {
            // Drops anything still queued from the last frame, for example after a begin with no
            // matching end.
            this.pending.clear();
            this.batching = false;
        }

        @Override
        public void endFrame() {
            // Flushes draws left queued when a batch was not closed with end.
            this.flush();
            this.batching = false;
        }

        @Override
        public void begin() {
            this.batching = true;
        }

        @Override
        public void end() {
            // Flushes before the flag is cleared; the queued Runnables call the drawing code
            // directly, so none of them is queued again.
            this.flush();
            this.batching = false;
        }

        @Override
        public void render(TextureAtlasRegion region, PoseStack poseStack, ISpatial spatial) {
            // The spatial overloads take x, y, z, width and height from the spatial and forward
            // them.
            this.render(region, poseStack, spatial.x(), spatial.y(), spatial.z(), spatial.width(), spatial.height());
        }

        @Override
        public void render(TextureAtlasRegion region, PoseStack poseStack, int x, int y, int z) {
            PoseStack pose = this.capture(poseStack);
            this.draw(() -> region.blit(pose, x, y, z));
        }

        @Override
        public void render(TextureAtlasRegion region, PoseStack poseStack, int x, int y, int z, int width, int height) {
            PoseStack pose = this.capture(poseStack);
            this.draw(() -> region.blit(pose, x, y, z, width, height));
        }

        @Override
        public void render(TextureAtlasRegion region, PoseStack poseStack, int x, int y, int z, int width, int height, float u0, float u1, float v0, float v1) {
            PoseStack pose = this.capture(poseStack);
            this.draw(() -> region.blit(pose, x, y, z, width, height, u0, u1, v0, v1));
        }

        @Override
        public void render(NineSlice.TextureRegion region, PoseStack poseStack, ISpatial spatial) {
            this.render(region, poseStack, spatial.x(), spatial.y(), spatial.z(), spatial.width(), spatial.height());
        }

        @Override
        public void render(NineSlice.TextureRegion region, PoseStack poseStack, int x, int y, int z, int width, int height) {
            PoseStack pose = this.capture(poseStack);
            this.draw(() -> region.blit(pose, x, y, z, width, height));
        }

        @Override
        public void renderColoredQuad(PoseStack poseStack, int argb, ISpatial spatial) {
            this.renderColoredQuad(poseStack, argb, spatial.x(), spatial.y(), spatial.z(), spatial.width(), spatial.height());
        }

        @Override
        public void renderColoredQuad(PoseStack poseStack, int argb, int x, int y, int z, int width, int height) {
            // z is not passed to the quad draw; it is applied through the pose inside the call,
            // and text below does the same.
            PoseStack pose = this.capture(poseStack);
            this.draw(() -> {
                pose.m_85836_();
                pose.m_85837_(0.0, 0.0, z);
                GuiComponent.m_93172_(pose, x, y, x + width, y + height, argb);
                pose.m_85849_();
            });
        }

        @Override
        public void renderPlain(FormattedCharSequence text, Font font, PoseStack poseStack, int x, int y, int z, int color) {
            PoseStack pose = this.capture(poseStack);
            this.draw(() -> {
                pose.m_85836_();
                pose.m_85837_(0.0, 0.0, z);
                font.m_92877_(pose, text, x, y, color);
                pose.m_85849_();
            });
        }

        @Override
        public void beginClipRegion(ISpatial spatial) {
            // A nested region is cut down to the part inside the enclosing one.
            IMutableSpatial region = Spatials.copy(spatial);
            // Null when no region is open, so the first region is used as given.
            ISpatial outer = this.clipRegions.peek();
            if (outer != null) {
                int left = Math.max(region.x(), outer.x());
                int top = Math.max(region.y(), outer.y());
                int right = Math.min(region.right(), outer.right());
                int bottom = Math.min(region.bottom(), outer.bottom());
                // Example: region (0, 0, 100, 40) inside outer (20, 10, 50, 50) gives left 20, top
                // 10, right 70, bottom 40, so 50 by 30. Regions that do not overlap end up with
                // zero size, never negative.
                region.positionXY(left, top).size(Math.max(0, right - left), Math.max(0, bottom - top));
            }
            // The push happens at call time, even when the scissor change is queued, so a nested
            // begin right after this intersects with this region.
            this.clipRegions.push(region);
            // Going through draw keeps the scissor change in order with queued draws during a
            // batch.
            this.draw(() -> this.applyScissor(region));
        }

        @Override
        public void endClipRegion() {
            if (this.clipRegions.isEmpty()) {
                // An end with no open region is ignored.
                return;
            }
            this.clipRegions.pop();
            // The enclosing region is captured now, so a queued call restores the region that
            // enclosed this one when it was popped.
            ISpatial outer = this.clipRegions.peek();
            this.draw(() -> {
                if (outer == null) {
                    RenderSystem.m_69471_();
                } else {
                    this.applyScissor(outer);
                }
            });
        }

        private void applyScissor(ISpatial region) {
            // The scissor box is in window pixels with its origin at the bottom left.
            double scale = Minecraft.m_91087_().m_91268_().m_85449_();
            int windowHeight = Minecraft.m_91087_().m_91268_().m_85442_();
            // Region coordinates are used as screen coordinates in GUI units; no pose transform is
            // applied. Example: scale 2, window height 480, region y 20 and height 100 gives
            // bottom 120, so y = 480 - 240 = 240 and height 200.
            RenderSystem.m_69488_((int) (region.x() * scale), (int) (windowHeight - region.bottom() * scale), (int) (region.width() * scale), (int) (region.height() * scale));
        }

    }

}
