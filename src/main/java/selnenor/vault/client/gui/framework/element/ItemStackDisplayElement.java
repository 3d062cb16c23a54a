package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * One item icon, drawn at the element's top left corner at 16 px times its scale. Given a spatial
 * with no size, the element takes the size of the scaled icon.
 */
public class ItemStackDisplayElement<E extends ItemStackDisplayElement<E>> extends AbstractSpatialElement<E> implements IRenderedElement {

    public static final int ITEM_SIZE = 16;

    protected final ItemStack itemStack;
    private final boolean fitsIcon;
    protected float scale;
    protected boolean usePrevPose;
    protected boolean visible;

    public ItemStackDisplayElement(ISpatial spatial, ItemStack itemStack) {
        super(spatial.width() > 0 ? spatial : Spatials.copy(spatial).size(ITEM_SIZE, ITEM_SIZE));
        this.itemStack = itemStack == null ? ItemStack.f_41583_ : itemStack;
        this.fitsIcon = spatial.width() <= 0;
        this.scale = 1.0F;
        this.visible = true;
    }

    public ItemStack getItemStack() {
        return this.itemStack;
    }

    public float getScale() {
        return this.scale;
    }

    /**
     * Scales the icon; an element sized by its icon takes the scaled size.
     */
    public void setScale(float scale) {
        this.scale = scale;
        if (this.fitsIcon) {
            int size = Math.round(ITEM_SIZE * scale);
            this.spatial.size(size, size);
            this.worldSpatial.size(size, size);
        }
    }

    /**
     * Whether the icon takes its depth from the pose stack handed to render alone (for example
     * one an animating subclass moved), leaving out the element's own z.
     */
    public E setUsePrevPose(boolean usePrevPose) {
        this.usePrevPose = usePrevPose;
        return this.me();
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        renderItem(poseStack, this.itemStack, this.worldSpatial.x(), this.worldSpatial.y(), this.usePrevPose ? 0 : this.worldSpatial.z(), this.scale, true);
    }

    /**
     * Draws an item icon with its top left corner at the given point, 16 px times the scale, with
     * its count and damage bar when decorated. The icon goes through the model-view stack, moved
     * first by the given pose (so it follows, for example, a scrolled container's content).
     */
    static void renderItem(PoseStack pose, ItemStack stack, float x, float y, float z, float scale, boolean decorated) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        PoseStack modelView = RenderSystem.m_157191_();
        modelView.m_85836_();
        if (pose != null) {
            modelView.m_166854_(pose.m_85850_().m_85861_());
        }
        modelView.m_85837_(x, y, z);
        modelView.m_85841_(scale, scale, 1.0F);
        RenderSystem.m_157182_();
        Minecraft minecraft = Minecraft.m_91087_();
        ItemRenderer itemRenderer = minecraft.m_91291_();
        itemRenderer.m_115123_(stack, 0, 0);
        if (decorated) {
            itemRenderer.m_115169_(minecraft.f_91062_, stack, 0, 0);
        }
        modelView.m_85849_();
        RenderSystem.m_157182_();
    }

    @SuppressWarnings("unchecked")
    private E me() {
        return (E) this;
    }

}
