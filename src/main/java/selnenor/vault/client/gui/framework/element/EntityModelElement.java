package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.client.gui.framework.render.NineSlice;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;

import java.util.function.Supplier;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A living entity standing in a box, over an optional nine-slice background, turning its head and
 * body toward the mouse. The entity is asked of its supplier on every frame (nothing is drawn
 * while it gives none); its feet stand centred near the bottom edge, moved by the model offset,
 * and it is sized so that a player fills the box's height, times the model scale.
 */
public class EntityModelElement<E extends EntityModelElement<E>> extends ElasticContainerElement<E> {

    private static final float PLAYER_HEIGHT = 1.8F;
    private static final float BOX_HEIGHT_PER_PLAYER_SCALE = 2.4F;
    private static final float MIN_ENTITY_HEIGHT = 0.3F;
    private static final int FEET_INSET = 5;

    protected final Supplier<? extends LivingEntity> entitySupplier;
    protected Vector3f modelOffset;
    protected float modelScale;
    private float lookX;
    private float lookY;

    public EntityModelElement(IPosition position, ISize size, Supplier<? extends LivingEntity> entitySupplier) {
        this(position, size, entitySupplier, new Vector3f(), 1.0F, null);
    }

    public EntityModelElement(IPosition position, ISize size, Supplier<? extends LivingEntity> entitySupplier, IPosition modelOffset, float modelScale) {
        this(position, size, entitySupplier, new Vector3f(modelOffset.x(), modelOffset.y(), modelOffset.z()), modelScale, null);
    }

    public EntityModelElement(IPosition position, ISize size, Supplier<? extends LivingEntity> entitySupplier, Vector3f modelOffset, float modelScale,
                              @Nullable NineSlice.TextureRegion backgroundTexture) {
        super(Spatials.positionXYZ(position).size(size));
        this.entitySupplier = entitySupplier;
        this.modelOffset = new Vector3f(modelOffset.m_122239_(), modelOffset.m_122260_(), modelOffset.m_122269_());
        this.modelScale = modelScale;
        if (backgroundTexture != null) {
            this.addElement(new NineSliceElement<>(Spatials.size(size), backgroundTexture).layout(this.translateWorldSpatial()));
        }
    }

    @Nullable
    public LivingEntity getEntity() {
        return this.entitySupplier.get();
    }

    public E setModelOffset(Vector3f offset) {
        this.modelOffset = new Vector3f(offset.m_122239_(), offset.m_122260_(), offset.m_122269_());
        return this.me();
    }

    public E setModelScale(float modelScale) {
        this.modelScale = modelScale;
        return this.me();
    }

    /**
     * The mouse's offset from the entity's feet (x) and eyes (y) at the last frame, which sets
     * where the entity looks.
     */
    public float getLookX() {
        return this.lookX;
    }

    public float getLookY() {
        return this.lookY;
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        super.render(renderer, poseStack, mouseX, mouseY, partialTick);
        LivingEntity entity = this.getEntity();
        if (entity == null) {
            return;
        }
        int posX = Math.round(this.worldSpatial.x() + this.worldSpatial.width() / 2.0F + this.modelOffset.m_122239_());
        int posY = Math.round(this.worldSpatial.bottom() - FEET_INSET + this.modelOffset.m_122260_());
        float entityHeight = Math.max(MIN_ENTITY_HEIGHT, entity.m_20206_());
        int scale = Math.max(1, Math.round(this.worldSpatial.height() / BOX_HEIGHT_PER_PLAYER_SCALE * this.modelScale * PLAYER_HEIGHT / entityHeight));
        this.lookX = posX - mouseX;
        this.lookY = posY - entity.m_20192_() * scale - mouseY;
        renderer.beginClipRegion(this.worldSpatial);
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.0, this.worldSpatial.z() + this.modelOffset.m_122269_());
        InventoryScreen.m_98850_(posX, posY, scale, this.lookX, this.lookY, entity);
        poseStack.m_85849_();
        renderer.endClipRegion();
    }

    @SuppressWarnings("unchecked")
    private E me() {
        return (E) this;
    }

}
