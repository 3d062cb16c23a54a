/*
 * Shows a gear stack as a 3D model that the user turns by dragging. A click inside starts a drag,
 * drag events then change yaw and pitch, and a release ends it. Each frame draws the background
 * children first, then the stack from the supplier with the current angles, centred in a square
 * the size of the element's shorter side and clipped to the element.
 */
package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.render.NineSlice;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.render.UniqueGearPreview;

import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A turnable 3D preview of a gear stack (armour as its worn model, other gear as its item model)
 * over an optional nine-slice background. Dragging with the mouse pressed inside turns it: across
 * for yaw, up and down for pitch (held within a quarter turn). The stack is asked of its supplier
 * on every frame.
 */
public class GearModelPreviewElement<E extends GearModelPreviewElement<E>> extends ElasticContainerElement<E> {

    /**
     * Each pixel dragged turns the model 2 degrees: a 10 px drag across adds 20 degrees of yaw.
     */
    private static final float DEGREES_PER_PIXEL = 2.0F;
    private static final float MAX_PITCH = 90.0F;
    /**
     * Added to the element's z so the model is drawn in front of the background.
     */
    private static final float DEPTH = 150.0F;

    protected final Supplier<ItemStack> gearStack;
    private float yaw;
    private float pitch;
    /**
     * Set by any click on the element and cleared by any release.
     */
    private boolean dragging;

    public GearModelPreviewElement(IPosition position, ISize size, Supplier<ItemStack> gearStack) {
        this(position, size, gearStack, ScreenTextures.INSET_BLACK_BACKGROUND);
    }

    public GearModelPreviewElement(IPosition position, ISize size, Supplier<ItemStack> gearStack, @Nullable NineSlice.TextureRegion backgroundTexture) {
        super(Spatials.positionXYZ(position).size(size));
        this.gearStack = gearStack;
        if (backgroundTexture != null) {
            this.addElement(new NineSliceElement<>(Spatials.size(size), backgroundTexture).layout(this.translateWorldSpatial()));
        }
    }

    public ItemStack getGearStack() {
        ItemStack stack = this.gearStack.get();
        // A null stack becomes ItemStack.f_41583_, so render only has to check for an empty stack.
        return stack == null ? ItemStack.f_41583_ : stack;
    }

    public float getYaw() {
        return this.yaw;
    }

    public float getPitch() {
        return this.pitch;
    }

    /**
     * Turns the model back to its front view.
     */
    public void resetRotation() {
        this.yaw = 0.0F;
        this.pitch = 0.0F;
    }

    @Override
    public boolean onMouseClicked(double mouseX, double mouseY, int button) {
        // Children still see the click, but the click always starts a drag and is always consumed.
        super.onMouseClicked(mouseX, mouseY, button);
        this.dragging = true;
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        boolean wasDragging = this.dragging;
        this.dragging = false;
        // A release that ends a drag reports itself handled even when the children did not handle
        // it.
        return super.m_6348_(mouseX, mouseY, button) || wasDragging;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Without a drag, or while the element is disabled, moves go to the default handling and
        // the angles stay put.
        if (!this.dragging || !this.isEnabled()) {
            return super.m_7979_(mouseX, mouseY, button, deltaX, deltaY);
        }
        // Wraps yaw within one turn while keeping its sign: 350 + 20 gives 10, and -350 - 20 gives
        // -10.
        this.yaw = (this.yaw + (float) deltaX * DEGREES_PER_PIXEL) % 360.0F;
        // Pitch is clamped, not wrapped: 80 plus a 15 px drag (30 degrees) stops at 90.
        this.pitch = Math.max(-MAX_PITCH, Math.min(MAX_PITCH, this.pitch + (float) deltaY * DEGREES_PER_PIXEL));
        return true;
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        super.render(renderer, poseStack, mouseX, mouseY, partialTick);
        ItemStack stack = this.getGearStack();
        if (stack.m_41619_()) {
            return;
        }
        // Using the shorter side keeps the model inside the box in both directions.
        float canvasSize = Math.min(this.worldSpatial.width(), this.worldSpatial.height());
        float centerX = this.worldSpatial.x() + this.worldSpatial.width() / 2.0F;
        float centerY = this.worldSpatial.y() + this.worldSpatial.height() / 2.0F;
        // Clipping keeps a model turned or scaled past the box from drawing outside it.
        renderer.beginClipRegion(this.worldSpatial);
        UniqueGearPreview.render(stack, centerX, centerY, this.worldSpatial.z() + DEPTH, canvasSize,
                new UniqueGearPreview.Pose(this.yaw, this.pitch, 1.0F, 0.0F, 0.0F));
        renderer.endClipRegion();
    }

}
