/*
 * Base for GUI panels that let the user pan content by dragging and zoom it with the scroll wheel,
 * with drawing clipped to the panel. A Camera holds the content point shown at the panel middle
 * and a zoom in real screen pixels per content pixel. getOrigin turns the camera into the GUI
 * position of content (0,0), and the coordinate conversions, rendering, hover and click handling
 * all go through it. The camera is created lazily, either from a static map keyed by getCameraKey
 * or from the start view, and each change is written back to that map, so a new instance with the
 * same key reopens the saved view. Press, drag and release share the press fields: a press records
 * the button, position and target, a drag past a small slop pans the view, and a release without
 * movement counts as a click.
 */
package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IGuiEventElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderer;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.Vec2;

import org.jetbrains.annotations.NotNull;

public abstract class PanZoomClipElement<E extends PanZoomClipElement<E>> extends AbstractSpatialElement<E> implements IRenderedElement, IGuiEventElement {
   /**
    * Shared by all instances; the key from getCameraKey decides which elements share a saved view,
    * by default one per subclass.
    */
   private static final Map<Object, PanZoomClipElement.Camera> REMEMBERED_CAMERAS = new HashMap<>();
   private static final double CLICK_SLOP_SCREEN_PIXELS = 4.0;
   /**
    * Upper zoom limit in real screen pixels per content pixel, not in GUI units.
    */
   private final int maxScreenPixelsPerContentPixel;
   /**
    * Null until first read through camera(); other code reads it only through that method.
    */
   private PanZoomClipElement.Camera camera;
   private boolean visible = true;
   private boolean pressed;
   private boolean movedSincePress;
   private double pressScreenX;
   private double pressScreenY;
   private int pressedButton;
   /**
    * Result of getClickTarget at press time, compared again at release so that a press and a
    * release on different targets do not make a click.
    */
   private Object pressedTarget;

   protected PanZoomClipElement(ISpatial parentSpatial, int maxZoom) {
      super(parentSpatial);
      this.maxScreenPixelsPerContentPixel = maxZoom;
   }

   /**
    * Extent of the content in content coordinates; fitting and the default start center use it.
    */
   protected abstract PanZoomClipElement.Bounds getContentBounds();

   /**
    * Called with the pose already translated and scaled, so content is drawn in content
    * coordinates; contentPosition is the mouse position in those coordinates.
    */
   protected abstract void renderContent(IElementRenderer renderer, PoseStack matrixStack, int mouseX, int mouseY, Vec2 contentPosition, float partialTicks);

   /**
    * Drawn after the content transform is popped, so it uses GUI coordinates, but it is still
    * inside the clip region.
    */
   protected void renderOverlay(IElementRenderer renderer, PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
   }

   protected void onContentClicked(Vec2 contentPosition, int button) {
   }

   protected boolean onContentHoverTooltip(ITooltipRenderer tooltipRenderer, PoseStack matrixStack, int mouseX, int mouseY, Vec2 contentPosition) {
      return false;
   }

   /**
    * Added once to the fitted zoom when no camera is saved; with the default step factor, each
    * step adds one screen pixel per content pixel.
    */
   protected int getStartZoomStepsIn() {
      return 0;
   }

   protected Vec2 getStartCenter(PanZoomClipElement.Bounds contentBounds) {
      return new Vec2(contentBounds.centerX(), contentBounds.centerY());
   }

   protected Vec2 getShakeOffset() {
      return Vec2.f_82462_;
   }

   /**
    * Zoom in GUI units per content pixel; for example, 4 screen pixels per content pixel at GUI
    * scale 2 gives 2.
    */
   public final float getZoom() {
      return this.camera().screenPixelsPerContentPixel() / (float)guiScale();
   }

   public final Vec2 screenToContent(double screenX, double screenY) {
      Vec2 origin = this.getOrigin();
      float zoom = this.getZoom();
      return new Vec2((float)((screenX - origin.f_82470_) / zoom), (float)((screenY - origin.f_82471_) / zoom));
   }

   public final Vec2 contentToScreen(float contentX, float contentY) {
      Vec2 origin = this.getOrigin();
      float zoom = this.getZoom();
      return new Vec2(origin.f_82470_ + contentX * zoom, origin.f_82471_ + contentY * zoom);
   }

   /**
    * Resets to the start center at the fitted zoom and saves that view; unlike startView, it
    * ignores getStartZoomStepsIn.
    */
   public void fitView() {
      PanZoomClipElement.Bounds bounds = this.getContentBounds();
      Vec2 center = this.getStartCenter(bounds);
      this.setCamera(new PanZoomClipElement.Camera(center.f_82470_, center.f_82471_, this.fittingScreenPixelsPerContentPixel(bounds)));
   }

   private void startView() {
      PanZoomClipElement.Bounds bounds = this.getContentBounds();
      Vec2 center = this.getStartCenter(bounds);
      // The start zoom is the fitted zoom plus the extra steps, kept between the minimum and the
      // maximum zoom.
      float zoom = Mth.m_14036_(
         this.fittingScreenPixelsPerContentPixel(bounds) + this.getStartZoomStepsIn(),
         this.getMinimumScreenPixelsPerContentPixel(),
         this.maxScreenPixelsPerContentPixel
      );
      this.setCamera(new PanZoomClipElement.Camera(center.f_82470_, center.f_82471_, zoom));
   }

   /**
    * Largest zoom at which the whole bounds fit: the smaller of the width and height ratios,
    * converted to screen pixels. Bound sizes below 1 count as 1, so empty content cannot divide by
    * zero. Without a multiplicative step factor, the result is floored to whole pixels. For
    * example, a 200x100 panel, 50x50 bounds and GUI scale 2 give min(4, 2) * 2 = 4.
    */
   protected float fittingScreenPixelsPerContentPixel(PanZoomClipElement.Bounds bounds) {
      double fitScreenPixels = Math.min(this.width() / Math.max(1.0, bounds.width()), this.height() / Math.max(1.0, bounds.height())) * guiScale();
      return Mth.m_14036_(
         this.getZoomStepFactor() > 1.0F ? (float)fitScreenPixels : (float)Math.floor(fitScreenPixels),
         this.getMinimumScreenPixelsPerContentPixel(),
         this.maxScreenPixelsPerContentPixel
      );
   }

   /**
    * Loads the saved camera for this key, or builds and saves the start view if none is stored.
    */
   private PanZoomClipElement.Camera camera() {
      if (this.camera == null) {
         this.camera = REMEMBERED_CAMERAS.get(this.getCameraKey());
         if (this.camera == null) {
            this.startView();
         }
      }

      return this.camera;
   }

   /**
    * Rounds both the panel middle and the camera center's pixel offset to whole screen pixels
    * before dividing by the scale, so content pixels sit on the screen pixel grid. Example: x 10,
    * width 101 and scale 2 give a middle of 121; a camera center of 25 at 4 pixels gives 100;
    * origin x is (121 - 100) / 2 = 10.5. The shake offset is added after rounding.
    */
   private Vec2 getOrigin() {
      double scale = guiScale();
      PanZoomClipElement.Camera view = this.camera();
      double centerScreenPixels = Math.round((this.x() + this.width() / 2.0) * scale);
      double middleScreenPixels = Math.round((this.y() + this.height() / 2.0) * scale);
      double originX = (centerScreenPixels - Math.round(view.centerX() * view.screenPixelsPerContentPixel())) / scale;
      double originY = (middleScreenPixels - Math.round(view.centerY() * view.screenPixelsPerContentPixel())) / scale;
      Vec2 shake = this.getShakeOffset();
      return new Vec2((float)originX + shake.f_82470_, (float)originY + shake.f_82471_);
   }

   /**
    * The scale never drops below 1, so the divisions by it elsewhere stay finite.
    */
   private static double guiScale() {
      return Math.max(1.0, Minecraft.m_91087_().m_91268_().m_85449_());
   }

   @Override
   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   @Override
   public boolean isVisible() {
      return this.visible;
   }

   @Override
   public void render(IElementRenderer renderer, @NotNull PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
      // Clips to the panel and draws content under a translate to the origin and a scale by zoom.
      // The transform is popped before the overlay, so the overlay is not scaled.
      renderer.beginClipRegion(this.getWorldSpatial());
      matrixStack.m_85836_();
      Vec2 origin = this.getOrigin();
      float zoom = this.getZoom();
      matrixStack.m_85837_(origin.f_82470_, origin.f_82471_, this.z());
      matrixStack.m_85841_(zoom, zoom, 1.0F);
      this.renderContent(renderer, matrixStack, mouseX, mouseY, this.screenToContent(mouseX, mouseY), partialTicks);
      matrixStack.m_85849_();
      this.renderOverlay(renderer, matrixStack, mouseX, mouseY, partialTicks);
      renderer.endClipRegion();
   }

   @Override
   public boolean onMouseClicked(double mouseX, double mouseY, int button) {
      // Only the left and right buttons start a press, and the click target is captured now so the
      // release can compare it.
      if (button != 0 && button != 1) {
         return false;
      } else {
         this.pressedButton = button;
         this.pressedTarget = this.getClickTarget(this.screenToContent(mouseX, mouseY));
         this.pressed = true;
         this.movedSincePress = false;
         this.pressScreenX = mouseX;
         this.pressScreenY = mouseY;
         return true;
      }
   }

   @Override
   public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
      // Drags are forwarded only while the element is enabled.
      return this.isEnabled() && this.onMouseDragged(mouseX, mouseY, button, dragX, dragY);
   }

   @Override
   public boolean onMouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
      if (!this.pressed) {
         return false;
      } else {
         // Distance from the press point in real screen pixels. Beyond 4, the press becomes a drag
         // and stays one until the next press, so moving back near the start does not restore a
         // click.
         double screenPixelsMoved = Math.hypot(mouseX - this.pressScreenX, mouseY - this.pressScreenY) * guiScale();
         if (screenPixelsMoved > 4.0) {
            this.movedSincePress = true;
         }

         if (this.movedSincePress) {
            this.onViewChanged();
            PanZoomClipElement.Camera view = this.camera();
            float zoom = this.getZoom();
            // Drag deltas are in GUI units; dividing by zoom turns them into content units.
            // Subtracting them moves the camera opposite to the drag, so the content follows the
            // pointer.
            this.setCamera(new PanZoomClipElement.Camera(view.centerX() - (float)(dragX / zoom), view.centerY() - (float)(dragY / zoom), view.screenPixelsPerContentPixel()));
         }

         return true;
      }
   }

   @Override
   public boolean onMouseReleased(double mouseX, double mouseY, int button) {
      // A click needs the same button, no drag, a release inside the panel and the same target as
      // at press; Objects.equals also handles a null target.
      boolean wasClick = this.pressed
         && this.pressedButton == button
         && !this.movedSincePress
         && this.containsMouse(mouseX, mouseY)
         && Objects.equals(this.pressedTarget, this.getClickTarget(this.screenToContent(mouseX, mouseY)));
      // Any release ends the press, and the event is consumed whether or not it was a click.
      this.pressed = false;
      if (wasClick) {
         this.onContentClicked(this.screenToContent(mouseX, mouseY), button);
      }

      return true;
   }

   @Override
   public boolean onMouseScrolled(double mouseX, double mouseY, double scrollY) {
      PanZoomClipElement.Camera view = this.camera();
      // Only the sign of the scroll amount matters, so each event is one zoom step.
      int direction = scrollY > 0.0 ? 1 : (scrollY < 0.0 ? -1 : 0);
      // While a button is held, scrolling does not zoom; it marks the press as moved so the
      // release is not taken as a click.
      if (this.pressed) {
         this.movedSincePress = true;
         this.onViewChanged();
         return true;
      } else {
         float factor = this.getZoomStepFactor();
         // With a step factor above 1, the zoom is multiplied or divided by it; otherwise it moves
         // by one screen pixel per content pixel. The result is then kept within the limits.
         float screenPixelsPerContentPixel = Mth.m_14036_(
            factor > 1.0F
               ? view.screenPixelsPerContentPixel() * (float)Math.pow(factor, direction)
               : view.screenPixelsPerContentPixel() + direction,
            this.getMinimumScreenPixelsPerContentPixel(),
            this.maxScreenPixelsPerContentPixel
         );
         // At a limit nothing changes, and onViewChanged is not called.
         if (screenPixelsPerContentPixel == view.screenPixelsPerContentPixel()) {
            return true;
         } else {
            this.onViewChanged();
            // The anchor is read with the old camera. The new center is then chosen so that the
            // same content point stays under the mouse at the new zoom.
            Vec2 anchor = this.screenToContent(mouseX, mouseY);
            float newZoom = screenPixelsPerContentPixel / (float)guiScale();
            float centerScreenX = this.x() + this.width() / 2.0F;
            float centerScreenY = this.y() + this.height() / 2.0F;
            this.setCamera(
               new PanZoomClipElement.Camera(
                  anchor.f_82470_ - (float)(mouseX - centerScreenX) / newZoom, anchor.f_82471_ - (float)(mouseY - centerScreenY) / newZoom, screenPixelsPerContentPixel
               )
            );
            return true;
         }
      }
   }

   @Override
   public boolean onHoverTooltip(ITooltipRenderer tooltipRenderer, @NotNull PoseStack matrixStack, int mouseX, int mouseY, TooltipFlag mouseHoverContext) {
      return this.onContentHoverTooltip(tooltipRenderer, matrixStack, mouseX, mouseY, this.screenToContent(mouseX, mouseY));
   }

   /**
    * Overriding this changes which elements share a saved camera.
    */
   protected Object getCameraKey() {
      return this.getClass();
   }

   /**
    * Every camera change goes through here, so the map holds the latest view for the key.
    */
   private void setCamera(PanZoomClipElement.Camera camera) {
      this.camera = camera;
      REMEMBERED_CAMERAS.put(this.getCameraKey(), camera);
   }

   /**
    * Content extent in content coordinates; width and height are plain differences and their order
    * is not checked.
    */
   public static record Bounds(float minX, float minY, float maxX, float maxY) {
      public float width() {
         return this.maxX - this.minX;
      }

      public float height() {
         return this.maxY - this.minY;
      }

      public float centerX() {
         return (this.minX + this.maxX) / 2.0F;
      }

      public float centerY() {
         return (this.minY + this.maxY) / 2.0F;
      }
   }

   /**
    * centerX and centerY are the content point at the panel middle; the zoom is in real screen
    * pixels per content pixel.
    */
   private static record Camera(float centerX, float centerY, float screenPixelsPerContentPixel) {
   }

   /**
    * A value of 1 or below selects additive one-pixel zoom steps and whole-pixel fitting.
    */
   protected float getZoomStepFactor() {
      return 0.0F;
   }

   protected float getMinimumScreenPixelsPerContentPixel() {
      return 1.0F;
   }

   /**
    * The default target is the element itself, so any press and release inside the panel match;
    * returning content-specific objects requires both to hit the same thing.
    */
   protected Object getClickTarget(Vec2 contentPosition) {
      return this;
   }

   protected void onViewChanged() {
   }

   /**
    * True only after a press has moved past the slop or seen a scroll while held.
    */
   public final boolean isDraggingView() {
      return this.pressed && this.movedSincePress;
   }

   /**
    * Drops the current press so the next release is not a click; movedSincePress is reset by the
    * next press.
    */
   public final void cancelPointer() {
      this.pressed = false;
      this.pressedTarget = null;
   }
}
